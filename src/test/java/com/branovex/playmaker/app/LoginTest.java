package com.branovex.playmaker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.branovex.playmaker.app.data.CmsService;
import com.branovex.playmaker.cms.LocalCmsServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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
    public TemporaryFolder folder = new TemporaryFolder();
    private LocalCmsServer cms;

    @After
    public void stopCms() {
        Host.stopCms(cms);
    }

    @Test
    public void logsInAndRefusesAWrongPassword() throws Exception {
        cms = Host.startCms(folder.newFile("assets.json"), "[]");
        CmsService.Local service = Host.bindAppServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        EditText username = activity.findViewById(R.id.edittext_username);
        EditText password = activity.findViewById(R.id.edittext_password);

        username.setText("demo");
        password.setText("wrong");
        activity.findViewById(R.id.button_login).performClick();
        Host.waitFor("the login error", () -> Host.shows(activity, "Login Error. Check your username and password."));
        assertFalse(service.isLoggedIn());

        password.setText("demo");
        activity.findViewById(R.id.button_login).performClick();
        Host.waitFor("the stream list", () -> activity.findViewById(R.id.listView) != null);
        assertTrue(service.isLoggedIn());
        assertEquals("demo", new AppPreferences(activity).getUsername());
        assertEquals("Logged in as demo", ((TextView) activity.findViewById(R.id.nav_header_user)).getText().toString());
    }
}
