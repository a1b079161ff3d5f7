/*
 * Types a query into SelectShops and lays the list out so its rows bind. It then taps rows and
 * reads the result SelectShops sets. In normal mode, taps toggle shops and the floating button
 * returns the toggled ones as a SHOPS array. With a no_items extra, the button is hidden and a
 * single tap returns one SHOP and finishes.
 */
package com.bramebex.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SelectShopsTest extends BackendTest {
    RecyclerView list;

    SelectShops search(Intent intent, String query) throws Exception {
        // A login first, since the shop search uses the driver's session.
        logIn("sam@example.com", "sam123");
        SelectShops screen = Robolectric.buildActivity(SelectShops.class, intent).setup().get();
        ((TextView) screen.findViewById(R.id.search)).setText(query);
        idle();
        list = screen.findViewById(R.id.rv_placelist);
        // Without a layout pass the list binds no rows, so findViewHolderForAdapterPosition would
        // return null.
        layout(list);
        return screen;
    }

    void tap(int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Laying out again after each tap rebinds the rows so the next tap finds its holder.
        layout(list);
    }

    @Test
    public void typingListsTheMatchingShopsAndTheButtonReturnsTheToggledOnes() throws Exception {
        SelectShops screen = search(new Intent(), "NORTHPORT");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Golden Fry", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // Tapping 0, then 1, then 0 again switches the first shop on and off, leaving only the
        // second shop to return.
        tap(0);
        tap(1);
        tap(0);
        screen.findViewById(R.id.floatingActionButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JSONArray shops = new JSONArray(shadowOf(screen).getResultIntent().getStringExtra("SHOPS"));
        assertEquals(1, shops.length());
        assertEquals("Spice Corner", shops.getJSONObject(0).getString("name"));
    }

    @Test
    public void withNoItemsOneTapReturnsTheShop() throws Exception {
        SelectShops screen = search(new Intent().putExtra("no_items", 1), "grill");
        assertEquals(View.GONE, screen.findViewById(R.id.floatingActionButton).getVisibility());
        tap(0);
        JSONObject shop = new JSONObject(shadowOf(screen).getResultIntent().getStringExtra("SHOP"));
        // The single shop comes back under SHOP, not SHOPS, and the screen finishes at once.
        assertEquals(3, shop.getInt("ID"));
        assertEquals(true, screen.isFinishing());
    }
}
