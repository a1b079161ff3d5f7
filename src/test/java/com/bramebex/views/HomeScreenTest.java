/*
 * Clicks each of the home screen's two buttons and reads the activity started by each, in order.
 */
package com.bramebex.views;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeScreenTest extends BackendTest {

    @Test
    public void opensRoutePlanningAndChangePassword() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.btn_plan).performClick();
        // nextActivity takes started intents one at a time, so the second read sees only the
        // second click.
        assertEquals(StartTracking.class.getName(), nextActivity().getComponent().getClassName());
        home.findViewById(R.id.btn_change_password).performClick();
        assertEquals(ChangePassword.class.getName(), nextActivity().getComponent().getClassName());
    }
}
