/*
 * Robolectric tests of StartTracking against the inherited BackendStub. planRoute opens the
 * screen, clicks add and answers the SelectShops request with a JSON shop list, as if that screen
 * had returned. The tests then check the stub's journeys, the tracking flag, the uploader service
 * and the next screen.
 */
package com.bramebex.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bramebex.models.BramebexUserManager;
import com.bramebex.models.TouchHelperCallback;
import com.bramebex.tracking.LocationUploader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendStub;

public class StartTrackingTest extends BackendTest {
    StartTracking screen;
    RecyclerView route;

    /** Opens the screen and adds shops as SelectShops hands them back. */
    void planRoute(String shops) {
        screen = Robolectric.buildActivity(StartTracking.class).setup().get();
        screen.findViewById(R.id.btn_add).performClick();
        Intent select = shadowOf(app).getNextStartedActivity();
        assertEquals(SelectShops.class.getName(), select.getComponent().getClassName());
        shadowOf(screen).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("SHOPS", shops));
        route = screen.findViewById(R.id.rv_route);
        // findViewHolderForAdapterPosition finds only items that have been laid out, which is why
        // the list is laid out here and again after each change.
        layout(route);
    }

    String title(int position) {
        return ((TextView) route.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void startsTheJourneyOverTheRouteAsReordered() throws Exception {
        logIn("sam@example.com", "sam123");
        planRoute("[{\"ID\":1,\"name\":\"Golden Fry\"},{\"ID\":2,\"name\":\"Spice Corner\"},{\"ID\":4,\"name\":\"Rice Bowl\"}]");
        assertEquals(3, route.getAdapter().getItemCount());

        // The callback is driven directly over the screen's adapter, not through touch gestures.
        // From shops 1, 2, 4, moving position 0 to 2 must shift the others up, giving 2, 4, 1 with
        // Golden Fry last. Swiping position 0 then drops shop 2, so the journey is posted with 4,
        // 1.
        TouchHelperCallback callback = new TouchHelperCallback(screen.mAdapter);
        callback.onMove(route, route.findViewHolderForAdapterPosition(0), route.findViewHolderForAdapterPosition(2));
        layout(route);
        assertEquals("Golden Fry", title(2));
        callback.onSwiped(route.findViewHolderForAdapterPosition(0), 0);
        layout(route);
        assertEquals(2, route.getAdapter().getItemCount());

        screen.findViewById(R.id.btn_start).performClick();
        idle();
        // Reads the first journey the stub recorded, taken to be the one this click started.
        BackendStub.Journey journey = stub.journeys.get(0);
        assertEquals(java.util.Arrays.asList(4, 1), journey.shops);
        assertTrue(journey.active);
        assertTrue(BramebexUserManager.isTracking());
        assertUploaderStarted(journey.id);
    }

    @Test
    public void refusesAnEmptyRoute() throws Exception {
        logIn("sam@example.com", "sam123");
        planRoute("[]");
        screen.findViewById(R.id.btn_start).performClick();
        idle();
        // The expected toast is the text the stub returns for start_journey with no shop IDs;
        // tracking must stay off and no service may be started.
        assertEquals("Add at least one shop to the route", ShadowToast.getTextOfLatestToast());
        assertFalse(BramebexUserManager.isTracking());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void whileTrackingOpensDeliveriesThenEndsTheJourney() throws Exception {
        BackendStub.Journey journey = startJourney(logIn("sam@example.com", "sam123"));
        planRoute("[{\"ID\":3,\"name\":\"Harbour Grill\"}]");
        // Clicking a route row opens an AlertDialog. Its negative button is expected to open
        // CanDelivery for that shop, with the ID as a string and type 2, while btn_deliver opens
        // it with type 1 and no shop.
        route.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent delivery = nextActivity();
        assertEquals(CanDelivery.class.getName(), delivery.getComponent().getClassName());
        assertEquals("3", delivery.getStringExtra("shop"));
        assertEquals(2, delivery.getIntExtra("type", 0));

        screen.findViewById(R.id.btn_deliver).performClick();
        delivery = nextActivity();
        assertEquals(1, delivery.getIntExtra("type", 0));
        assertFalse(delivery.hasExtra("shop"));

        screen.findViewById(R.id.btn_end).performClick();
        idle();
        // journey is the stub's own object, so the end_journey call shows up directly in its
        // active flag.
        assertFalse(journey.active);
        assertFalse(BramebexUserManager.isTracking());
        assertEquals(LocationUploader.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(HomeScreen.class.getName(), nextActivity().getComponent().getClassName());
    }
}
