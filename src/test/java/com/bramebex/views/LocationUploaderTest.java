/*
 * Runs LocationUploader for journey 7 and checks its lifecycle end to end. It checks the
 * notification posted at start, the upload of a simulated GPS fix into the journey's positions,
 * the notification's tap intent opening UserOnline in journey mode, and the removal of the
 * notification when the service is destroyed.
 */
package com.bramebex.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.bramebex.tracking.LocationUploader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import stubs.BackendStub;

public class LocationUploaderTest extends BackendTest {

    @Test
    public void uploadsEachFixUnderItsNotificationUntilDestroyed() throws Exception {
        BackendStub.Journey journey = startJourney(logIn("sam@example.com", "sam123"));
        Intent start = new Intent(app, LocationUploader.class).putExtra("user", 1).putExtra("journey", journey.id);
        // create() then startCommand() passes the journey and user extras, as a real start would.
        ServiceController<LocationUploader> service =
                Robolectric.buildService(LocationUploader.class, start).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The first posted notification is kept so its content intent can be read later.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(6.91);
        fix.setLongitude(79.86);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // idle() lets the upload triggered by the fix finish before the journey's positions are
        // read.
        idle();
        // The uploaded coordinates must match the fix to within 1e-9.
        assertArrayEquals(new double[]{6.91, 79.86}, journey.positions.get(0), 1e-9);

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UserOnline.class.getName(), open.getComponent().getClassName());
        UserOnline online = Robolectric.buildActivity(UserOnline.class, open).setup().get();
        // UserOnline shows journey 7 in progress because startJourney set tracking on before it
        // was built.
        assertEquals("Journey 7 in progress", ((TextView) online.findViewById(R.id.tv_journey)).getText().toString());

        service.destroy();
        // Destroying the service must remove every notification it posted.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
