/*
 * Drives AddStreamActivity twice against the app's bound services: first with a title and URL
 * typed in, then with nothing entered. Each time, a click on the add button must show the
 * not-implemented message and finish the activity. The CMS binder returned by Host.bindAppServices
 * lets the test confirm at the end that neither attempt stored an asset.
 */
package com.branovex.playmaker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branovex.playmaker.app.data.CmsService;
import com.branovex.testing.Looping;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Adding a stream: the form takes the focus once the CMS is connected; the CMS manager answers
 * that adding is not implemented and the form closes, with filled and with empty fields, and no
 * asset is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class AddStreamTest {

    @Test
    public void addStreamReportsNotImplementedAndCloses() throws Exception {
        CmsService.Local service = Host.bindAppServices();

        AddStreamActivity filled = Robolectric.buildActivity(AddStreamActivity.class).setup().get();
        // The main looper's pending work is run first, so whatever start-up posted has happened
        // before focus is checked.
        Looping.idle();
        assertTrue(filled.titleField.hasFocus());
        filled.titleField.setText("My stream");
        filled.urlField.setText("streams/my/manifest.mpd");
        filled.findViewById(R.id.add_stream_button).performClick();
        // Idling after the click lets the message show and the finish take effect before the
        // checks.
        Looping.idle();
        assertTrue(Host.shows(filled, "Add stream not implemented!"));
        assertTrue(filled.isFinishing());

        AddStreamActivity empty = Robolectric.buildActivity(AddStreamActivity.class).setup().get();
        Looping.idle();
        empty.findViewById(R.id.add_stream_button).performClick();
        Looping.idle();
        assertTrue(Host.shows(empty, "Add stream not implemented!"));
        assertTrue(empty.isFinishing());

        // A count of zero after both attempts shows that neither the filled nor the empty form
        // added an asset.
        assertEquals(0, service.getCount());
    }
}
