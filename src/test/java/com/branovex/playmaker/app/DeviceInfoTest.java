/*
 * Binds the app's services, starts MainActivity, clicks the drawer's "Device info" entry and reads
 * the newest alert dialog through Robolectric's shadow. Only the parts built from Build.MODEL, the
 * SDK level and the player SDK label are checked, so the rest of the message's wording may change.
 */
package com.branovex.playmaker.app;

import com.branovex.testing.Looping;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Device info from the drawer opens a dialog with the facts of this device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void drawerShowsDeviceFacts() throws Exception {
        Host.bindAppServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Looping.idle();
        Host.click(activity, "Device info");

        // Host.click has already idled the main looper, so the dialog it opened is the latest one
        // here.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("Model: " + Build.MODEL));
        assertTrue(message, message.contains("(API " + Build.VERSION.SDK_INT + ")"));
        assertTrue(message, message.contains("Player SDK: "));
    }
}
