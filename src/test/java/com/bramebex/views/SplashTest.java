/*
 * Robolectric tests of how Splash routes at launch: through the location permission request, then
 * to Login, HomeScreen or StartTracking, depending on the stored session and the backend's reply.
 * Each test relies on BackendTest helpers such as logIn, startJourney, idle and nextActivity, and
 * on its BackendStub, whose sessions are cleared or which is stopped to produce expired sessions
 * and network loss.
 */
package com.bramebex.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bramebex.models.BramebexUserManager;

import stubs.BackendStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SplashTest extends BackendTest {

    /** Opens Splash with the permission granted and returns the screen it routes to. */
    Intent route() {
        Robolectric.buildActivity(Splash.class).setup();
        // Advancing the main looper by a second runs any work Splash posts with up to that delay;
        // idle() then lets the backend request finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        idle();
        // Returns null when Splash started no screen, as the network-error case checks.
        return nextActivity();
    }

    @Test
    public void asksForLocationPermissionThenRetriesOrRestarts() {
        // Denying first makes Splash request the permission during setup.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION};
        // The result callback is called directly with a denial, as the system would do after its
        // dialog.
        splash.onRequestPermissionsResult(splash.MY_PERMISSIONS_REQUEST_LOCATION, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Location Permission denied.", ((TextView) splash.findViewById(R.id.status)).getText().toString());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.button6).getVisibility());

        // A later grant makes Splash launch itself again, seen as a new Splash intent.
        splash.onRequestPermissionsResult(splash.MY_PERMISSIONS_REQUEST_LOCATION, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Splash.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void routesByStoredSession() throws Exception {
        assertEquals(Login.class.getName(), route().getComponent().getClassName());

        logIn("sam@example.com", "sam123");
        assertEquals(HomeScreen.class.getName(), route().getComponent().getClassName());
    }

    @Test
    public void resumesTheActiveJourney() throws Exception {
        BramebexUserManager um = logIn("sam@example.com", "sam123");
        BackendStub.Journey j = startJourney(um);
        // Only local tracking is cleared while the journey stays open on the backend, so the
        // resumed journey ID has to come from the server.
        um.stopTracking();

        assertEquals(StartTracking.class.getName(), route().getComponent().getClassName());
        assertUploaderStarted(j.id);
    }

    @Test
    public void turnsAwayDisabledDriversAndLostSessions() throws Exception {
        // This account is the one the stub reports as disabled.
        logIn("lee@example.com", "lee123");
        assertEquals(Login.class.getName(), route().getComponent().getClassName());
        assertEquals("User disabled contact admin", ShadowToast.getTextOfLatestToast());
        assertFalse(new BramebexUserManager(app).isUserIN());

        logIn("sam@example.com", "sam123");
        // Dropping the stub's sessions makes the stored key unknown to the backend.
        stub.sessions.clear();
        assertEquals(Login.class.getName(), route().getComponent().getClassName());
        assertEquals("Session expired, log in again", ShadowToast.getTextOfLatestToast());
        assertFalse(new BramebexUserManager(app).isUserIN());

        logIn("sam@example.com", "sam123");
        // With the stub stopped no screen opens; it is restarted afterwards on its usual port for
        // the tests that follow.
        stub.stop();
        assertEquals(null, route());
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        stub.start(BackendStub.PORT);
    }
}
