/*
 * Drives the stream list of MainActivity against a local CMS, using the options menu the way the
 * system would. The test fills a Menu by calling onCreatePanelMenu and triggers actions with
 * onMenuItemSelected. Each step then waits on the looper until the expected rows appear. Row texts
 * are matched as the asset id, a space and the name. The CMS binder returned at login gives the
 * database count, and Asset.get reads the stored rows directly.
 */
package com.branovex.playmaker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.Menu;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.branovex.playmaker.app.data.Asset;
import com.branovex.playmaker.app.data.CmsService;
import com.branovex.testing.Looping;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The stream list: a refresh syncs the CMS asset list into the database and shows it, a search
 * narrows it, a later refresh brings the CMS's new assets, and the actions dialog of a row shows
 * the stored asset.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamListTest {
    /**
     * The initial CMS list of two assets; the extra field is empty, so no extra tracks are
     * described.
     */
    private static final String TWO_ASSETS = "["
            + "{\"id\":1,\"name\":\"Big Buck Bunny\",\"codec\":\"H264\",\"extra\":\"\",\"manifest\":\"bbb/manifest.mpd\"},"
            + "{\"id\":2,\"name\":\"Sintel\",\"codec\":\"H264\",\"extra\":\"\",\"manifest\":\"sintel/manifest.mpd\"}]";
    /**
     * The same two assets plus id 3, so the second refresh must add exactly one row.
     */
    private static final String THREE_ASSETS = "["
            + "{\"id\":1,\"name\":\"Big Buck Bunny\",\"codec\":\"H264\",\"extra\":\"\",\"manifest\":\"bbb/manifest.mpd\"},"
            + "{\"id\":2,\"name\":\"Sintel\",\"codec\":\"H264\",\"extra\":\"\",\"manifest\":\"sintel/manifest.mpd\"},"
            + "{\"id\":3,\"name\":\"Elephants Dream\",\"codec\":\"H265\",\"extra\":\"\",\"manifest\":\"ed/manifest.mpd\"}]";

    @Rule
    public final Host.Cms cms = new Host.Cms();

    @Test
    public void refreshSearchAndActionsOfTheCmsStreams() throws Exception {
        // Starts the CMS with the two-asset list and logs in; the returned binder is used to count
        // stored streams.
        CmsService.Local service = cms.startAndLogIn(TWO_ASSETS);
        // Stored before the activity is built, so MainActivity opens on view fragment 1 when it is
        // created.
        new AppPreferences(RuntimeEnvironment.getApplication()).setViewFragment(1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Looping.idle();
        // The PopupMenu only supplies an empty Menu; onCreatePanelMenu fills it with the
        // activity's options.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.content_frame)).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_refresh));
        // The sync runs asynchronously, so the looper runs until both rows are shown, for example
        // "1 Big Buck Bunny".
        Looping.runUntil("the synced list", () -> Host.shows(activity, "1 Big Buck Bunny") && Host.shows(activity, "2 Sintel"));
        // The rows are in the database as well as on screen.
        assertEquals(2, service.getCount());

        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // With submit set to false, the query text filters the list without submitting a search.
        search.setQuery("sint", false);
        Looping.idle();
        assertTrue(Host.shows(activity, "2 Sintel"));
        assertFalse(Host.shows(activity, "1 Big Buck Bunny"));
        // The query is cleared, otherwise the "sint" filter would hide id 3 after the next
        // refresh.
        search.setQuery("", false);
        Looping.idle();

        // Replaces the list the CMS serves, so the next refresh finds one new asset.
        cms.write(THREE_ASSETS);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_refresh));
        Looping.runUntil("the new asset", () -> Host.shows(activity, "3 Elephants Dream"));
        // Reads id 3 from the database, which proves the refresh stored the new asset and did not
        // only display it.
        assertEquals("Elephants Dream", Asset.get(3).name);

        // The storage permission is granted before the long press opens the actions dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.longClick(activity, "2 Sintel");
        // The dialog shown last is the one the long press on "2 Sintel" opened.
        Dialog actions = ShadowDialog.getLatestDialog();
        assertTrue(actions.isShowing());
        assertEquals("Sintel", ((TextView) actions.findViewById(R.id.text_stream_name)).getText().toString());
        // The info line shows the manifest path stored for the asset.
        assertEquals("sintel/manifest.mpd", ((TextView) actions.findViewById(R.id.text_stream_info)).getText().toString());
    }
}
