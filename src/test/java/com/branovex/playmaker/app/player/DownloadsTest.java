/*
 * Exercises downloads end to end against the local stream server of PlayerHost, with storage
 * permission granted before each test. One test starts from a row's actions dialog, picks tracks
 * in the track dialog, and waits on notification 1234 and the files under Movies/Downloads/<asset
 * id>. It then plays the local copy and checks the server saw no new requests. Another test drives
 * pause, resume and delete through the row's popup menu in the downloads list. The last test has
 * the offline licence fetch meet a refusing licence server and reads the error toast. The private
 * helpers find a row by its text and climb to the view that holds its more button or progress bar.
 */
package com.branovex.playmaker.app.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.branovex.android.player.PlayerController;
import com.branovex.playmaker.app.AppPreferences;
import com.branovex.playmaker.app.Host;
import com.branovex.playmaker.app.MainActivity;
import com.branovex.playmaker.app.R;
import com.branovex.playmaker.app.data.Asset;
import com.branovex.playmaker.app.downloads.DownloadTrackSelectionDialog;
import com.branovex.playmaker.app.streamlist.StreamActionsDialog;
import com.branovex.testing.ShadowDeviceDrm;
import com.branovex.testing.Looping;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's downloads: a stream served from this machine is prepared from its actions dialog, its
 * tracks are chosen in the track dialog, it downloads with the app's notification, is listed in
 * the downloads screen, is paused, resumed and deleted from its menu there, and plays from the
 * local copy; the offline licence fetch of the actions dialog meets a refusing licence server and
 * the app shows the error. (The device has a full-HD screen, so both video qualities are offered.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public class DownloadsTest {

    /**
     * Supplies the stream server and saves assets that point at it.
     */
    @Rule
    public final PlayerHost host = new PlayerHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void dashDownloadIsListedAndPlaysFromTheLocalCopy() throws Exception {
        // Its viisights data, beside the manifest, is downloaded with it.
        Asset asset = PlayerHost.saveAsset(21, "Offline DASH", host.server.url("/offline/manifest.mpd"));
        // The extra JSON names a track file relative to the manifest, so the download must fetch
        // it from beside the manifest.
        asset.extra = "{\"tracks\":{\"viisights\":{\"url\":\"viisights/data.json\"}}}";
        asset.save();
        // Served beside the manifest under /offline/, where the relative url resolves.
        host.server.put("/offline/viisights/data.json", "{}");
        new AppPreferences(app).setViewFragment(1);
        // The activity opens on view fragment 1, set just above, where the row for asset 21
        // appears.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The row's actions dialog (a long press): Download prepares the stream and opens the
        // track dialog.
        Looping.runUntil("the stream list", () -> row(main, "21 Offline DASH") != null);
        Host.longClick(main, "21 Offline DASH");
        Dialog actions = ShadowDialog.getLatestDialog();
        actions.findViewById(R.id.buttonDownload).performClick();
        // Preparing the stream is asynchronous; the next dialog must be the track dialog, not only
        // any dialog.
        Looping.runUntil("the track dialog", () -> ShadowDialog.getLatestDialog() instanceof DownloadTrackSelectionDialog);
        Dialog tracks = ShadowDialog.getLatestDialog();

        // The higher quality and the English audio.
        Spinner quality = tracks.findViewById(R.id.videoQualitySpinner);
        // Two qualities are offered because the configured full-HD screen allows both.
        assertEquals(2, quality.getCount());
        for (int i = 0; i < quality.getCount(); i++) {
            // Matched by the label's prefix; the 1280x720 entry is selected.
            if (String.valueOf(quality.getItemAtPosition(i)).startsWith("1280x720")) {
                quality.setSelection(i);
            }
        }
        ((CheckBox) ((ViewGroup) tracks.findViewById(R.id.audioTracksContainer)).getChildAt(0)).setChecked(true);
        // Starts the download with the 720p video and the first audio track checked.
        tracks.findViewById(R.id.okBtn).performClick();

        // The downloads screen lists it; the notification tells when it is done.
        main.findViewById(R.id.nav_downloads).performClick();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Looping.runUntil("the finished download", () -> {
            // 1234 is the id the app's download notification uses; its text changes to the
            // finished message when the download completes.
            Notification shown = shadowOf(notifications).getNotification(1234);
            return shown != null && "Downloads finished".equals(shown.extras.getString(Notification.EXTRA_TEXT));
        });
        File folder = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_MOVIES), "Downloads/21");
        // The chosen video and audio tracks are on disk down to their later segments, while the
        // 360 quality that was not chosen was never written.
        assertTrue(new File(folder, "v720/seg-2.m4s").isFile());
        assertTrue(new File(folder, "aen/seg-2.m4s").isFile());
        assertFalse(new File(folder, "v360").exists());
        // The extra track file was saved byte for byte as served.
        assertEquals("{}", new String(Files.readAllBytes(new File(folder, "viisights/data.json").toPath())));
        Looping.runUntil("the listed download", () -> row(main, "Offline DASH") != null);

        // A tap on the finished download plays the local copy, with no request to the server.
        int requests = host.server.paths().size();
        Host.click(main, "Offline DASH");
        PlayerActivity player = PlayerHost.startNext(main, PlayerActivity.class);
        PlayerController controller = player.getPlayerController().getPlayerController();
        Looping.runUntil("playing", () -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);
        // The player was given the local manifest as a file URL, not the server URL.
        assertEquals("file://" + new File(folder, "manifest.mpd").getAbsolutePath(), controller.getContentUrl());
        // The message lists the extra paths if the count grew.
        assertEquals(host.server.paths().subList(requests, host.server.paths().size()).toString(),
                requests, host.server.paths().size());
    }

    @Test
    public void downloadIsPausedResumedAndDeletedFromItsMenu() throws Exception {
        Asset asset = PlayerHost.saveAsset(22, "Offline MP4", host.server.url("/media/video.mp4"));
        // The activity opens on view fragment 4, where the download is then listed with its menu.
        new AppPreferences(app).setViewFragment(4);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The actions dialog is built directly for the asset instead of through a long press.
        StreamActionsDialog actions = new StreamActionsDialog(main, asset);
        actions.show();
        Looping.idle();
        actions.findViewById(R.id.buttonDownload).performClick();
        Looping.runUntil("the track dialog", () -> ShadowDialog.getLatestDialog() instanceof DownloadTrackSelectionDialog);
        // OK with the dialog's default track choices.
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();

        // Listed while it loads, with its progress (the file is sent slowly).
        Looping.runUntil("the progress", () -> {
            ProgressBar bar = progressBar(main);
            return bar != null && bar.getProgress() > 0;
        });
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1234);
        // While the download runs, notification 1234 reads as in progress.
        assertEquals("Downloading content", shown.extras.getString(Notification.EXTRA_TEXT));

        menu(main, "Pause");
        // After a pause the menu offers Resume.
        Looping.runUntil("the pause", () -> entries(main).contains("Resume"));
        menu(main, "Resume");
        // Done once the row is still listed but its progress bar is gone or hidden.
        Looping.runUntil("the completed download", () -> row(main, "Offline MP4") != null && progressBar(main) == null);
        File file = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_MOVIES), "Downloads/22/video.mp4");
        // The stored file equals the bytes the server holds for that path.
        assertArrayEquals(host.server.files.get("/media/video.mp4"), Files.readAllBytes(file.toPath()));

        menu(main, "Delete");
        Looping.runUntil("the deletion", () -> row(main, "Offline MP4") == null);
        // Deleting the download also removes its file.
        assertFalse(file.exists());
    }

    @Test
    @Config(shadows = ShadowDeviceDrm.class)
    public void refusedOfflineLicenceIsShown() throws Exception {
        Asset asset = PlayerHost.saveAsset(23, "Protected", host.server.url("/offline-drm/manifest.mpd"));
        // These fields send the asset to a custom Widevine licence URL on the local server, which
        // refuses the request.
        asset.assetId = "drm-asset";
        asset.drmEnvironment = "custom";
        asset.customWidevineUrl = host.server.url("/licence");
        asset.merchant = "demo";
        asset.userId = "user";
        asset.sessionId = "session";
        asset.save();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StreamActionsDialog actions = new StreamActionsDialog(main, asset);
        actions.show();
        Looping.idle();

        actions.findViewById(R.id.buttonFetch).performClick();
        // The error comes back as a toast once the asynchronous fetch fails.
        Looping.runUntil("the licence error", () -> ShadowToast.getLatestToast() != null);
        // The licence server was really called; the message lists every path the server saw.
        assertTrue(host.server.paths().toString(), host.server.paths().stream().anyMatch(r -> r.startsWith("/licence")));
        assertEquals("Error while fetching licenses: The license request could not be authorized",
                ShadowToast.getTextOfLatestToast());
    }

    /** The entries of the listed MP4 download's menu, as its more button opens it. */
    private static List<String> entries(MainActivity main) {
        // Opening the menu and reading its titles has the side effect of showing a popup.
        Menu menu = openMenu(main);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            entries.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        // Dismissed so the next openMenu starts from a closed menu.
        ShadowPopupMenu.getLatestPopupMenu().dismiss();
        return entries;
    }

    /** Opens the listed MP4 download's menu and picks the entry. */
    private static void menu(MainActivity main, String entry) {
        Menu menu = openMenu(main);
        for (int i = 0; i < menu.size(); i++) {
            if (entry.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                // An entry that exists but is disabled fails the test instead of being invoked.
                assertTrue(entry, menu.getItem(i).isEnabled());
                // As a tap on the entry: its click listener runs.
                ReflectionHelpers.callInstanceMethod(menu.getItem(i), "invoke");
                Looping.idle();
                return;
            }
        }
        // Reached when no title matched the entry, so a missing entry fails with its name.
        throw new AssertionError("No menu entry " + entry);
    }

    private static Menu openMenu(MainActivity main) {
        // The text view is nested inside the row; the loop climbs parents until it reaches the
        // view that holds the more button. The row must be shown, or the loop fails on a null
        // view.
        View listed = row(main, "Offline MP4");
        while (listed.findViewById(R.id.moreBtn) == null) {
            listed = (View) listed.getParent();
        }
        listed.findViewById(R.id.moreBtn).performClick();
        Looping.idle();
        // The popup the more button opened is the latest one Robolectric recorded.
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    /** The progress bar of the listed download, while it is shown. */
    private static ProgressBar progressBar(MainActivity main) {
        View listed = row(main, "Offline MP4");
        // Climbs the same way, but a missing row or reaching the root ends with null instead of
        // failing.
        while (listed != null && listed.findViewById(R.id.progressBar) == null) {
            listed = (View) listed.getParent();
        }
        // A bar that is present but hidden counts as no bar, which marks the download as finished.
        return listed == null || !listed.findViewById(R.id.progressBar).isShown() ? null
                : (ProgressBar) listed.findViewById(R.id.progressBar);
    }

    private static TextView row(android.app.Activity activity, String text) {
        // Searches the whole window, including views outside the content frame.
        return Host.findText(activity.getWindow().getDecorView(), text);
    }
}
