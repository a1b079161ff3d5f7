/*
 * Control runs in one pass through launch: probe or start the back end, grant the permission, set
 * up Splash, poll for the next started activity, then build that activity and walk its view tree
 * with print.
 */
package com.bramebex.views;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.time.Duration;

import stubs.BackendStub;

/**
 * Host side of the README's start command (mvn test -Dtest=StartApp), not a test: launches Splash
 * as a phone would, with location permission allowed and the back-end stand-in running (started
 * here when it isn't), and prints the screen that Splash leads to with its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launch() throws Exception {
        // Connecting succeeds only when something already listens on the port; a refused
        // connection throws IOException, and a new stub is started in this process instead.
        try (Socket running = new Socket("localhost", BackendStub.PORT)) {
            System.out.println("Back-end stand-in already running");
        } catch (java.io.IOException notRunning) {
            new BackendStub().start(BackendStub.PORT);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(Splash.class).setup();
        Intent next = null;
        // Polls up to 100 times with 100 ms of looper time each, so Splash gets at most 10 seconds
        // of simulated time, stopping at the first started activity.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(app).getNextStartedActivity();
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (next == null) {
            System.out.println("Splash stays on screen");
            return;
        }
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // Building the screen from the same intent passes Splash's extras on to it; idling
        // afterwards runs work posted during setup before the texts are read.
        Activity shown = Robolectric.buildActivity(screen, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + screen.getSimpleName() + " (" + shown.getTitle() + ")");
        print(shown.getWindow().getDecorView());
    }

    static void print(View view) {
        // Walks the tree depth first, skipping a view that is not shown together with its whole
        // subtree; an empty TextView, Buttons and EditTexts included, prints its hint in brackets.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + text.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
