package com.bramebex.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bramebex.models.BramebexUserManager;
import com.bramebex.tracking.LocationUploader;
import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.BackendStub;

/**
 * Runs each test against a fresh back-end stand-in, with location permission granted and
 * AsyncTask's background work run at once (its onPostExecute still waits for idle()).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    final Application app = RuntimeEnvironment.getApplication();
    BackendStub stub;

    @Before
    public void startBackend() throws Exception {
        stub = new BackendStub();
        stub.start(BackendStub.PORT);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopBackend() {
        stub.stop();
    }

    /** Logs the driver in on the stand-in and stores the session, as Login does. */
    BramebexUserManager logIn(String email, String password) throws Exception {
        String reply = HttpRequest.post(app.getString(R.string.api_url) + "drivermanage/login")
                .form("email", email).form("password", password).body();
        BramebexUserManager um = new BramebexUserManager(app);
        um.loginUser(new JSONObject(reply));
        return um;
    }

    /** Starts a journey over shops 1 and 2 for the logged-in driver, on the stand-in and here. */
    BackendStub.Journey startJourney(BramebexUserManager um) {
        BackendStub.Journey j = new BackendStub.Journey();
        j.id = 7;
        j.driver = BramebexUserManager.id;
        stub.journeys.add(j);
        um.startTracking(j.id);
        um.readSettings();
        return j;
    }

    /** LocationUploader was started for that journey of driver 1, as Splash and StartTracking do. */
    void assertUploaderStarted(int journey) {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationUploader.class.getName(), service.getComponent().getClassName());
        assertEquals(journey, service.getIntExtra("journey", -1));
        assertEquals(1, service.getIntExtra("user", -1));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays a view out on a phone-sized screen, so lists bind their rows. */
    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }
}
