/*
 * Exercises CanDelivery against the stub back end after logging in and starting journey 7. Each
 * recorded entry is read from journey.drums. The third value is the can count, positive for a
 * delivery and negated for a collection. The tests cover a passed shop, the nearest shop found
 * from the journey's last position, refused counts, and the redirect when no journey is running.
 */
package com.bramebex.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bramebex.models.BramebexUserManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendStub;

public class CanDeliveryTest extends BackendTest {
    BackendStub.Journey journey;

    @Before
    public void startJourney() throws Exception {
        // Runs before every test, so each one starts with a logged-in driver tracking journey 7.
        journey = startJourney(logIn("sam@example.com", "sam123"));
    }

    CanDelivery open(Intent intent) {
        CanDelivery screen = Robolectric.buildActivity(CanDelivery.class, intent).setup().get();
        // idle() lets onPostExecute of the screen's load run, so its views are filled before any
        // assertion.
        idle();
        return screen;
    }

    void confirm(CanDelivery screen, String count) {
        ((EditText) screen.findViewById(R.id.et_oil)).setText(count);
        screen.findViewById(R.id.btn_confirm).performClick();
        // idle() again delivers the reply to the confirm request before the drums list is checked.
        idle();
    }

    @Test
    public void deliversToThePassedShop() throws Exception {
        CanDelivery screen = open(new Intent().putExtra("type", 1).putExtra("shop", "2"));
        assertEquals("Spice Corner", ((TextView) screen.findViewById(R.id.tvsname)).getText().toString());
        confirm(screen, "5");
        // The passed shop 2 becomes the first value, and 5 becomes the count.
        assertArrayEquals(new int[]{2, 1, 5}, journey.drums.get(0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void collectsFromTheNearestShopAsANegativeCount() throws Exception {
        // Giving the journey a position lets CanDelivery build its nearby list, with the nearest
        // shop first.
        journey.positions.add(new double[]{6.9001, 79.8551});
        CanDelivery screen = open(new Intent().putExtra("type", 2));
        Spinner shops = screen.findViewById(R.id.sp_shop);
        assertEquals(4, shops.getCount());
        assertEquals("Harbour Grill", shops.getItemAtPosition(0));
        ((Spinner) screen.findViewById(R.id.sp_can)).setSelection(1);
        // Choosing position 1 of the can spinner changes the middle value of the record to 2.
        confirm(screen, "3");
        assertArrayEquals(new int[]{3, 2, -3}, journey.drums.get(0));
    }

    @Test
    public void refusesACountOfZeroOrNotANumber() throws Exception {
        CanDelivery screen = open(new Intent().putExtra("type", 1).putExtra("shop", "1"));
        confirm(screen, "0");
        assertEquals("Invalid entry number of cans", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        confirm(screen, "many");
        assertEquals("Invalid entry number of cans", ShadowToast.getTextOfLatestToast());
        // Neither refused count reached the back end.
        assertTrue(journey.drums.isEmpty());
    }

    @Test
    public void sendsADriverWhoIsNotTrackingToStartTracking() throws Exception {
        new BramebexUserManager(app).stopTracking();
        // Built without extras, because the redirect is decided before any shop is read.
        CanDelivery screen = Robolectric.buildActivity(CanDelivery.class).setup().get();
        assertEquals(StartTracking.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
