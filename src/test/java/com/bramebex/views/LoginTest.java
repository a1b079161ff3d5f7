/*
 * Fills Login's form, clicks login and runs the main looper so the reply is handled. It then
 * checks what the stored session, the stub back end's sessions and the started activity show.
 * Right credentials must store driver 2 and go to Splash. A wrong password must show the server's
 * message, store nothing and leave Login open.
 */
package com.bramebex.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.bramebex.models.BramebexUserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends BackendTest {

    Login logInAs(String email, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // idle() runs onPostExecute, where the session is stored or the toast shown.
        idle();
        return login;
    }

    @Test
    public void rightCredentialsStoreTheDriverAndGoOnThroughSplash() throws Exception {
        Login login = logInAs("kim@example.com", "kim123");
        BramebexUserManager um = new BramebexUserManager(app);
        assertTrue(um.isUserIN());
        assertEquals(2, um.getUserID());
        assertEquals("Kim Silva", BramebexUserManager.name);
        assertEquals("kim@example.com", BramebexUserManager.email);
        // The stored key must be one the back end issued, so later requests sent with it are
        // accepted.
        assertTrue(stub.sessions.containsKey(BramebexUserManager.key));
        assertEquals(Splash.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStoresNothing() throws Exception {
        Login login = logInAs("kim@example.com", "nope");
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(new BramebexUserManager(app).isUserIN());
        // No activity was started, so the driver stays on the form.
        assertNull(nextActivity());
        assertFalse(login.isFinishing());
    }
}
