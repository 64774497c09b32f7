/*
 * Exercises the downloader through DownloadService's binder, following the app's steps, with a
 * local StreamServer serving MP4, DASH, Smooth Streaming and DRM-protected content. setUp
 * registers the DownloaderPlugin with a ProgressNotification before starting the SDK, records
 * every download broadcast by its action suffix, and binds the service. prepare, saveDownload and
 * the binder's pause, resume and delete calls are each followed by await on the recorded
 * broadcasts. Downloaded files are checked by listing the download folder as sorted paths relative
 * to it. The last test drives ThreadPoolLoader directly.
 */
package com.branovex.sdk.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.testing.Looping;
import com.branovex.testing.SdkHost;
import com.branovex.testing.ShadowDeviceDrm;
import com.branovex.testing.StreamServer;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.RetryCounter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The download jobs as the app drives them: bind DownloadService, prepare a stream served from
 * this machine through DownloadBinder.startDownloader, choose tracks on the Download, save it with
 * auto-start, then list, pause, resume and delete it through the binder. The device has a full-HD
 * screen and H.264 and AAC decoders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public class DownloadServiceTest {

    /** The host's notification: one progress notification over all downloads. */
    static final class ProgressNotification extends DownloadNotification {
        ProgressNotification() {
            // 4711 is the id the tests later look up in NotificationManager and as the service's
            // foreground notification id.
            super(4711);
        }

        @Override
        public boolean isNotificationNeeded(DownloadBinder downloadBinder) {
            // Always true, so a notification is built on every update whatever state the downloads
            // are in.
            return true;
        }

        @Override
        public Notification createNotification(DownloadBinder downloadBinder, Context context) {
            // done sums getTotalSize and total sums computeSize over all downloads, and the
            // percentage is done * 100 / total in long arithmetic before the cast. For example, 30
            // of 120 gives 25. A total of 0 shows 0 instead of dividing by zero.
            long done = 0;
            long total = 0;
            try {
                for (Download download : downloadBinder.getDownloads()) {
                    done += download.getTotalSize();
                    total += download.computeSize();
                }
            } catch (java.io.IOException e) {
                // A size that cannot be computed fails the test from inside the service's
                // notification update.
                throw new AssertionError(e);
            }
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // The channel is created on every call; NotificationManager accepts an existing id,
            // and a Notification.Builder with a channel id needs that channel to exist.
            manager.createNotificationChannel(new android.app.NotificationChannel("downloads", "Downloads",
                    NotificationManager.IMPORTANCE_LOW));
            return new Notification.Builder(context, "downloads")
                    .setContentTitle("Downloads")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setProgress(100, total > 0 ? (int) (done * 100 / total) : 0, false)
                    .build();
        }
    }

    private Application context;
    @Rule
    public final StreamServer server = new StreamServer();
    private ServiceController<DownloadService> serviceController;
    private DownloadBinder binder;
    /**
     * Action suffixes in arrival order, so tests can check both whether a broadcast came and in
     * what sequence.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * The most recent error broadcast, kept for its extras.
     */
    private Intent lastError;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith(".error")) {
                lastError = intent;
            }
            // Strips the shared action prefix, so the completed action is recorded as completed.
            broadcasts.add(intent.getAction().substring("com.branovex.downloads.action.".length()));
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The plugin is registered before SdkHost.start, so the downloader and its notification
        // are in place when the SDK starts.
        PlayerSDK.registerPlugin(new DownloaderPlugin(new ProgressNotification()));
        SdkHost.start(context);
        IntentFilter filter = new IntentFilter();
        filter.addCategory("com.branovex.intent.downloads");
        // Registers every action, not only the ones the tests wait for, so broadcasts holds the
        // full sequence.
        for (String action : new String[]{"no.pending", "progress", "completed", "created", "deleted", "error",
                "started", "stopped", "storage_low", "storage_ok"}) {
            filter.addAction("com.branovex.downloads.action." + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
        // Bound after the receiver is registered, so no broadcast from the service's start is
        // lost.
        bindService();
    }

    @After
    public void tearDown() {
        if (serviceController != null) {
            // Ends the service and its work between tests; the check covers a setUp that failed
            // before binding.
            serviceController.destroy();
        }
    }

    private void bindService() {
        serviceController = Robolectric.buildService(DownloadService.class).create();
        // onCreate has run through create(). onBind is called directly instead of through
        // bindService, so binder is the service's own object and its methods are called on the
        // test thread.
        binder = (DownloadBinder) serviceController.get().onBind(new Intent(context, DownloadService.class));
    }

    /** Runs the main looper until the condition holds; the download threads post to it. */
    private static void await(BooleanSupplier condition) {
        // Once the condition holds, idle also runs the work already posted, so follow-up work from
        // the last broadcast is done before any assertion.
        Looping.runUntil(condition);
        Looping.idle();
    }

    private static Bundle request(String id, String url, int contentType) {
        Bundle bundle = new Bundle();
        bundle.putString("INTENT_URL", url);
        bundle.putInt("INTENT_CONTENT_TYPE", contentType);
        bundle.putString("INTENT_DOWNLOAD_ID", id);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // Each download gets its own folder, Downloads/<id>, under the public Movies directory.
        bundle.putString("INTENT_DOWNLOAD_FOLDER", new File(movies, "Downloads/" + id).getAbsolutePath());
        return bundle;
    }

    /** DownloadBinder.startDownloader, as the stream list's download button calls it. */
    private Download prepare(Bundle bundle) throws Exception {
        // One-element arrays let the anonymous callback store results that the method reads after
        // await.
        final Download[] prepared = new Download[1];
        final Exception[] failed = new Exception[1];
        binder.startDownloader(context, bundle, new DownloadRequest.DownloadCallback() {
            @Override
            public void onSuccess(Download download) {
                prepared[0] = download;
            }

            @Override
            public void onError(Exception e) {
                failed[0] = e;
            }
        });
        // Waits for either outcome; an error is rethrown as an AssertionError with the callback's
        // exception as its cause.
        await(() -> prepared[0] != null || failed[0] != null);
        if (failed[0] != null) {
            throw new AssertionError("prepare failed", failed[0]);
        }
        return prepared[0];
    }

    private Download stored(String id) throws Exception {
        // Scans the binder's list; returns null when no download has that id, as after a delete.
        for (Download download : binder.getDownloads()) {
            if (download.getDownloadId().equals(id)) {
                return download;
            }
        }
        return null;
    }

    /** The system's part of the service's startForegroundService: deliver the start command. */
    private void deliverStartCommand() {
        // Robolectric only records startForegroundService, so the test takes the intent and runs
        // startCommand itself; without this the service would never get onStartCommand.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // No flags, start id 1.
        serviceController.startCommand(0, 1);
    }

    private static List<String> files(File folder) {
        List<String> names = new ArrayList<>();
        collect(folder, folder, names);
        // Sorted so the list compares equal however listFiles happens to order entries.
        java.util.Collections.sort(names);
        return names;
    }

    private static void collect(File base, File file, List<String> names) {
        File[] children = file.listFiles();
        // listFiles returns null for a folder that does not exist, so a deleted download folder
        // gives an empty list.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(base, child, names);
            } else {
                // relativize gives the path below the base with / separators, for example
                // v360/seg-1.m4s.
                names.add(base.toURI().relativize(child.toURI()).getPath());
            }
        }
    }

    @Test
    public void mp4IsDownloadedWithProgressBroadcastsAndTheNotification() throws Exception {
        Download download = prepare(request("mp4", server.url("/media/video.mp4"), 3));

        // Saved with auto-start, which asks for the foreground start that deliverStartCommand then
        // completes.
        binder.saveDownload(download, true);
        deliverStartCommand();
        await(() -> broadcasts.contains("completed"));

        File file = new File(download.getLocalBaseFolder(), "video.mp4");
        assertArrayEquals(server.files.get("/media/video.mp4"), Files.readAllBytes(file.toPath()));
        // Only the first three broadcasts are fixed; more progress broadcasts may arrive before
        // completed.
        assertEquals(List.of("created", "started", "progress"), broadcasts.subList(0, 3));
        assertEquals(3, stored("mp4").getState());
        // getTotalSize must equal the served file's size, MP4_SIZE.
        assertEquals(StreamServer.MP4_SIZE, stored("mp4").getTotalSize());
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(4711);
        assertNotNull("the notification is posted on the downloader's broadcasts", shown);
        assertEquals(4711, shadowOf(serviceController.get()).getLastForegroundNotificationId());
    }

    @Test
    public void dashDownloadGetsTheChosenTracks() throws Exception {
        Download download = prepare(request("dash", server.url("/offline/manifest.mpd"), 0));
        VideoQuality[] qualities = download.getVideoTracks();
        assertEquals(2, qualities.length);
        assertEquals(1, download.getAudioTracks().length);

        // Picks whichever quality is 640 wide, without relying on list order; the file listing
        // below expects it to be stored under v360.
        int lower = qualities[0].getWidth() == 640 ? 0 : 1;
        download.setVideoTrackIndex(lower);
        // The value passed is the track's format index, not its position in getAudioTracks.
        download.setAudioTrackIndices(new int[]{download.getAudioTracks()[0].getFormatIndex()});
        binder.saveDownload(download, true);
        await(() -> broadcasts.contains("completed"));

        // download.info is the track selection the player reads back beside the local manifest.
        assertEquals(List.of("aen/init.mp4", "aen/seg-1.m4s", "aen/seg-2.m4s", "download.info", "manifest.mpd",
                "v360/init.mp4", "v360/seg-1.m4s", "v360/seg-2.m4s"), files(download.getLocalBaseFolder()));
        // The exact listing already shows that only the chosen audio and video tracks were
        // fetched; one segment is also compared byte for byte.
        assertArrayEquals(server.files.get("/offline/v360/seg-2.m4s"),
                Files.readAllBytes(new File(download.getLocalBaseFolder(), "v360/seg-2.m4s").toPath()));
        assertEquals(3, stored("dash").getState());
    }

    @Test
    public void smoothStreamingDownloadGetsTheChosenTracks() throws Exception {
        Download download = prepare(request("ss", server.url("/offline/ss/stream.ism/Manifest"), 2));
        assertEquals(2, download.getVideoTracks().length);
        assertEquals(1, download.getAudioTracks().length);

        // Picks the 1280-wide quality; the file checks then expect the 1500000 level's fragments
        // and none from the 500000 level.
        int higher = download.getVideoTracks()[0].getWidth() == 1280 ? 0 : 1;
        download.setVideoTrackIndex(higher);
        download.setAudioTrackIndices(new int[]{download.getAudioTracks()[0].getFormatIndex()});
        binder.saveDownload(download, true);
        await(() -> broadcasts.contains("completed"));

        List<String> files = files(download.getLocalBaseFolder());
        assertTrue(files.toString(), files.contains("QualityLevels(1500000)/Fragments(video=20000000)"));
        assertTrue(files.toString(), files.contains("QualityLevels(128000)/Fragments(audio_en=20000000)"));
        assertFalse(files.toString(), files.contains("QualityLevels(500000)/Fragments(video=0)"));
        assertEquals(3, stored("ss").getState());
    }

    @Test
    public void downloadIsPausedResumedAndDeleted() throws Exception {
        Download download = prepare(request("paused", server.url("/media/video.mp4"), 3));
        binder.saveDownload(download, true);
        // Waits for the first progress broadcast so that the pause hits a running download.
        await(() -> broadcasts.contains("progress"));

        binder.pauseDownload("paused");
        await(() -> broadcasts.contains("stopped"));
        assertEquals(4, stored("paused").getState());
        File file = new File(download.getLocalBaseFolder(), "video.mp4");
        // The finished file is absent while paused; the range check below shows the partial data
        // was kept.
        assertFalse(file.exists());

        binder.resumeDownload("paused");
        await(() -> broadcasts.contains("completed"));
        assertArrayEquals(server.files.get("/media/video.mp4"), Files.readAllBytes(file.toPath()));
        boolean rangeRequested = false;
        for (String request : server.paths()) {
            // Each recorded request is a path with its range. Only a range starting past zero
            // counts, for example bytes=65536-; bytes=0- would mean the download started over.
            rangeRequested |= request.startsWith("/media/video.mp4 bytes=") && !request.endsWith("bytes=0-");
        }
        assertTrue("the resumed download continues where it stopped: " + server.paths(), rangeRequested);

        binder.deleteDownload("paused");
        await(() -> broadcasts.contains("deleted"));
        assertNull(stored("paused"));
        // Deleting removes both the stored record and the folder on disk.
        assertFalse(download.getLocalBaseFolder().exists());
    }

    @Test
    public void savedDownloadSurvivesAServiceRestart() throws Exception {
        Download download = prepare(request("restart", server.url("/offline/manifest.mpd"), 0));
        download.setVideoTrackIndex(0);
        download.setAudioTrackIndices(new int[]{download.getAudioTracks()[0].getFormatIndex()});
        // Saved without auto-start, so the download waits and the new service must find it again.
        binder.saveDownload(download, false);

        serviceController.destroy();
        // A new service instance and binder are created, so the checks below read the download as
        // the new service sees it.
        bindService();

        Download restored = stored("restart");
        assertNotNull(restored);
        // The same state value the pause test expects for a paused download.
        assertEquals(4, restored.getState());
        assertEquals(0, restored.getVideoTrackIndex());
        for (int i = 0; i < 2; i++) {
            VideoQuality before = download.getVideoTracks()[i];
            VideoQuality after = restored.getVideoTracks()[i];
            // Qualities are compared field by field through a text of size, bitrate and codecs,
            // plus the format index.
            assertEquals(before.getWidth() + "x" + before.getHeight() + "@" + before.getBitrate() + " " + before.getCodecs(),
                    after.getWidth() + "x" + after.getHeight() + "@" + after.getBitrate() + " " + after.getCodecs());
            assertEquals(before.getFormatIndex(), after.getFormatIndex());
        }
        AudioTrack audio = restored.getAudioTracks()[0];
        assertEquals(download.getAudioTracks()[0].getGroupIndex(), audio.getGroupIndex());
        assertEquals(download.getAudioTracks()[0].getTrackIndex(), audio.getTrackIndex());

        binder.resumeDownload("restart");
        await(() -> broadcasts.contains("completed"));
        // The stored group and track indices point at the chosen representations again.
        String chosen = restored.getVideoTracks()[0].getWidth() == 1280 ? "v720" : "v360";
        List<String> files = files(restored.getLocalBaseFolder());
        assertTrue(files.toString(), files.containsAll(List.of(chosen + "/seg-2.m4s", "aen/seg-2.m4s")));
        // Eight files: an init file and two segments for each of the two tracks, plus
        // download.info and manifest.mpd, as in the DASH test's listing.
        assertEquals(files.toString(), 8, files.size());
    }

    @Test
    @Config(shadows = ShadowDeviceDrm.class)
    public void refusedLicenceFetchIsReported() throws Exception {
        Bundle bundle = request("drm", server.url("/offline-drm/manifest.mpd"), 0);
        // As the app builds it: the licence server and the asset id the offline keys are kept under.
        bundle.putParcelable("INTENT_DRM_CONFIGURATION", new DrmConfiguration(server.url("/licence"), true, "drm-asset"));
        Download download = prepare(bundle);
        download.setVideoTrackIndex(0);
        binder.saveDownload(download, true);
        // Waits on lastError rather than on a broadcast name, so that its extras can be read.
        await(() -> lastError != null);

        assertEquals("drm", lastError.getStringExtra("com.branovex.intent.download_id"));
        assertEquals("a DRM error", 3, lastError.getIntExtra("com.branovex.intent.error.type", 0));
        assertEquals(2, stored("drm").getState());
        // The licence path among the server's requests shows a licence request was made before the
        // error was reported.
        assertTrue(server.paths().toString(), server.paths().contains("/licence"));
    }

    @Test
    public void cancellingALoadThatWaitsForItsRetryLeavesTheNextLoadAlone() throws Exception {
        // The pool has one thread, so the second load can run only because the first gave up the
        // thread while it waits for its retry.
        ThreadPoolLoader loader = new ThreadPoolLoader("Offline-Downloader", 1, Thread.NORM_PRIORITY);
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch ended = new CountDownLatch(1);
        CountDownLatch stop = new CountDownLatch(1);
        boolean[] failed = new boolean[1];
        boolean[] endedBeforeItsCancel = new boolean[1];
        List<Loader.Loadable> cancelled = new ArrayList<>();
        // Every attempt throws, so onLoadError runs and the retry wait begins.
        Loader.Loadable failing = new Loader.Loadable() {
            @Override public void cancelLoad() { }
            @Override public void load() throws IOException { throw new IOException("connection reset"); }
        };
        // Blocks until its cancelLoad releases stop; running and ended mark when its load began
        // and when it returned.
        Loader.Loadable next = new Loader.Loadable() {
            @Override public void cancelLoad() { stop.countDown(); }
            @Override public void load() throws InterruptedException {
                running.countDown();
                try {
                    stop.await();
                } finally {
                    ended.countDown();
                }
            }
        };
        Loader.Callback<Loader.Loadable> callback = new Loader.Callback<Loader.Loadable>() {
            @Override public void onLoadCompleted(Loader.Loadable l, long t, long d, RetryCounter c) { }
            @Override public void onLoadCanceled(Loader.Loadable l, long t, long d, boolean released, RetryCounter c) {
                if (l == failing) {
                    try {
                        // When the cancel of failing is reported, this waits up to 1 s for next's
                        // load to have returned. If it had, cancelling failing would also have
                        // stopped next.
                        endedBeforeItsCancel[0] = ended.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                cancelled.add(l);
            }
            @Override public Loader.LoadErrorAction onLoadError(Loader.Loadable l, long t, long d, IOException e, RetryCounter c) {
                failed[0] = true;
                // RETRY has the loader schedule another attempt after the RetryCounter's delay.
                return Loader.RETRY;
            }
        };
        // The first load fails and waits a minute for its retry; the pool's one thread takes the next.
        loader.startLoading(Looper.getMainLooper(), failing, callback, new RetryCounter(3, 60_000, 1f, 0f, 60_000));
        // Once onLoadError has run, failing sits in its retry wait.
        await(() -> failed[0]);
        loader.startLoading(Looper.getMainLooper(), next, callback, RetryCounter.DEFAULT_VOD.copy());
        // Shows that next got the single thread while failing waits.
        assertTrue(running.await(5, TimeUnit.SECONDS));

        loader.cancelLoading();
        assertFalse("the next load was stopped by the other's cancel", endedBeforeItsCancel[0]);
        await(() -> cancelled.size() == 2);
        // Both loads are cancelled, and the order is fixed: failing is reported first, then next.
        assertEquals(List.of(failing, next), cancelled);
        // Releases the loader and its pool at the end of the test.
        loader.release();
    }
}
