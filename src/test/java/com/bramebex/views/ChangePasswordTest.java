/*
 * Drives ChangePassword's three fields and button against the stub back end, and reads both the
 * toast and the stored driver record. A mismatch or a wrong old password must leave the password
 * as it was. A correct change must finish the screen and make the new password work for login.
 */
package com.bramebex.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ChangePasswordTest extends BackendTest {

    ChangePassword change(String old, String password, String confirm) throws Exception {
        // Logs in on every call, so the second change in a test runs with a session of its own.
        logIn("sam@example.com", "sam123");
        ChangePassword screen = Robolectric.buildActivity(ChangePassword.class).setup().get();
        ((EditText) screen.findViewById(R.id.editText)).setText(old);
        ((EditText) screen.findViewById(R.id.editText2)).setText(password);
        ((EditText) screen.findViewById(R.id.editText3)).setText(confirm);
        screen.findViewById(R.id.button).performClick();
        idle();
        return screen;
    }

    @Test
    public void rightOldPasswordChangesIt() throws Exception {
        ChangePassword screen = change("sam123", "fresh1", "fresh1");
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // A login with the new password that yields user 1 shows the back end stored it.
        assertEquals(1, logIn("sam@example.com", "fresh1").getUserID());
    }

    @Test
    public void refusesAMismatchOrAWrongOldPassword() throws Exception {
        ChangePassword screen = change("sam123", "fresh1", "fresh2");
        assertEquals("Password and confirm password doesnot match", ShadowToast.getTextOfLatestToast());
        // Driver 1's stored password is unchanged, so the mismatch was refused before or instead
        // of a request.
        assertEquals("sam123", stub.drivers.get(1).password);

        screen = change("wrong", "fresh1", "fresh1");
        assertEquals("Old password is wrong", ShadowToast.getTextOfLatestToast());
        // The screen stays open on a wrong old password so the driver can retry.
        assertFalse(screen.isFinishing());
        assertEquals("sam123", stub.drivers.get(1).password);
    }
}
