/*
 * Checks, with Robolectric's application as context, that loginUser keeps a session only when the
 * reply has status 1 and every field it needs. It also checks that BramebexUtil.format turns null,
 * the text null and empty text into empty text, and trims the rest.
 */
package com.bramebex.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BramebexUserManagerTest {

    @Test
    public void loginUserKeepsNothingWithoutStatusOneAndEveryField() throws Exception {
        BramebexUserManager um = new BramebexUserManager(RuntimeEnvironment.getApplication());
        assertFalse(um.loginUser(new JSONObject("{status:0,msg:'Wrong email or password'}")));
        // Status 1 alone is not enough: without email the reply is refused and the user ID stays
        // at -1.
        assertFalse(um.loginUser(new JSONObject("{status:1,ID:4,key:'k',name:'Ann'}")));
        assertEquals(-1, um.getUserID());
        // A fresh manager also reports no login, so the refused replies stored nothing that a new
        // instance could read.
        assertFalse(new BramebexUserManager(RuntimeEnvironment.getApplication()).isUserIN());

        assertTrue(um.loginUser(new JSONObject("{status:1,ID:4,key:'k',name:'Ann',email:'a@b.c'}")));
        assertEquals(4, um.getUserID());
        // isUserIN is static, so it is called on the class here and through an instance above.
        assertTrue(BramebexUserManager.isUserIN());
    }

    @Test
    public void formatBlanksNullAndTrims() {
        assertEquals("", BramebexUtil.format(null));
        assertEquals("", BramebexUtil.format("null"));
        assertEquals("", BramebexUtil.format(""));
        assertEquals("a", BramebexUtil.format("  a "));
    }
}
