/*
 * Starts the local CMS with user demo and an empty asset list, binds the app's services and drives
 * MainActivity's login form. A wrong password must show the error and leave the service logged
 * out. The right password must bring up the stream list, store the user name in AppPreferences and
 * put it in the drawer header.
 */
package com.branovex.playmaker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.branovex.playmaker.app.data.CmsService;
import com.branovex.testing.Looping;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The first screen is the CMS login: a wrong password is refused with a message, the right one
 * logs in and the stream list follows.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public final Host.Cms cms = new Host.Cms();

    @Test
    public void logsInAndRefusesAWrongPassword() throws Exception {
        // The CMS is started before the services are bound, so its URL property is set when they
        // are created.
        cms.start("[]");
        CmsService.Local service = Host.bindAppServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Looping.idle();
        EditText username = activity.findViewById(R.id.edittext_username);
        EditText password = activity.findViewById(R.id.edittext_password);

        username.setText("demo");
        password.setText("wrong");
        activity.findViewById(R.id.button_login).performClick();
        // The server answers in the background, so the message is awaited rather than checked
        // right after the click.
        Looping.runUntil("the login error", () -> Host.shows(activity, "Login Error. Check your username and password."));
        assertFalse(service.isLoggedIn());

        // The user name typed before is kept; only the password changes for the second attempt.
        password.setText("demo");
        activity.findViewById(R.id.button_login).performClick();
        // The list view exists only once the stream list has replaced the login form, so its
        // presence marks a successful login.
        Looping.runUntil("the stream list", () -> activity.findViewById(R.id.listView) != null);
        assertTrue(service.isLoggedIn());
        assertEquals("demo", new AppPreferences(activity).getUsername());
        assertEquals("Logged in as demo", ((TextView) activity.findViewById(R.id.nav_header_user)).getText().toString());
    }
}
