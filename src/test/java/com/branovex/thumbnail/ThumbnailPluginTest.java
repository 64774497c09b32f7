package com.branovex.thumbnail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.branovex.android.PlayerSDK;
import com.branovex.android.datasource.DownloadTarget;
import com.branovex.android.datasource.SourceFactory;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.track.ThumbnailTrack;
import com.branovex.testing.Looping;
import com.branovex.testing.RecordingPlayer;
import com.branovex.testing.SdkHost;
import com.branovex.testing.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Seek-preview thumbnails of each kind, served from this machine: the plug-in is registered as the
 * app registers it, a PlayerView plays a DASH stream, and the preview is asked for a position as
 * the app's seek preview asks for it (ThumbnailViewPlugin.show, then hidden). The thumbnail drawn
 * in the ThumbnailView is the tile of that position, and the files are cached on disk. The
 * downloader's targets list the index and every sprite or BIF.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailPluginTest {

    private static final int W = 80;
    private static final int H = 45;
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
            Color.CYAN, Color.MAGENTA, Color.WHITE, Color.DKGRAY};

    /** A 12 s DASH stream; with a thumbnail track of 2x2 tiles, 8 s per tile, when asked. */
    private static String mpd(boolean thumbnails) {
        return "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT12S\" minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">\n"
            + " <Period id=\"p0\" start=\"PT0S\">\n"
            + "  <AdaptationSet id=\"1\" contentType=\"video\" mimeType=\"video/mp4\">\n"
            + "   <SegmentTemplate timescale=\"1000\" duration=\"2000\" initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/$Number$.m4s\" startNumber=\"1\"/>\n"
            + "   <Representation id=\"v1\" codecs=\"avc1.64001f\" bandwidth=\"1500000\" width=\"1280\" height=\"720\"/>\n"
            + "  </AdaptationSet>\n"
            + "  <AdaptationSet id=\"2\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"en\">\n"
            + "   <SegmentTemplate timescale=\"1000\" duration=\"2000\" initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/$Number$.m4s\" startNumber=\"1\"/>\n"
            + "   <Representation id=\"a1\" codecs=\"mp4a.40.2\" bandwidth=\"128000\" audioSamplingRate=\"48000\"/>\n"
            + "  </AdaptationSet>\n"
            + (thumbnails
            ? "  <AdaptationSet id=\"3\" contentType=\"image\" mimeType=\"image/jpeg\">\n"
            + "   <SegmentTemplate timescale=\"1000\" duration=\"8000\" media=\"tiles/$Number$.jpg\" startNumber=\"1\"/>\n"
            + "   <Representation id=\"t1\" bandwidth=\"12000\" width=\"" + 2 * W + "\" height=\"" + 2 * H + "\">\n"
            + "    <EssentialProperty schemeIdUri=\"http://dashif.org/guidelines/thumbnail_tile\" value=\"2x2\"/>\n"
            + "   </Representation>\n"
            + "  </AdaptationSet>\n" : "")
            + " </Period>\n"
            + "</MPD>\n";
    }

    private static final String VTT = "WEBVTT\n\n"
            + "00:00:00.000 --> 00:00:04.000\nsprite_a.jpg#xywh=0,0," + W + "," + H + "\n\n"
            + "00:00:04.000 --> 00:00:08.000\nsprite_a.jpg#xywh=" + W + ",0," + W + "," + H + "\n\n"
            + "00:00:08.000 --> 00:00:12.000\nsprite_b.jpg#xywh=0," + H + "," + W + "," + H + "\n";

    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final StreamServer server = new StreamServer();
    @Rule
    public final SdkHost.Registrations registrations = new SdkHost.Registrations();
    private String baseUrl;
    private PlayerView playerView;
    private PlayerController controller;
    private byte[] sprite1;
    private byte[] sprite2;
    private byte[] bif;

    @Before
    public void setUp() throws Exception {
        sprite1 = jpeg(sprite(0, 1, 2, 3));
        sprite2 = jpeg(sprite(4, 5, 6, 7));
        bif = bif(4000, jpeg(frame(0)), jpeg(frame(1)), jpeg(frame(2)));
        server.put("/vod/stream.mpd", mpd(false));
        server.files.put("/vod/thumbs/sprite_1.jpg", sprite1);
        server.files.put("/vod/thumbs/sprite_2.jpg", sprite2);
        server.put("/vod/thumbs/thumbs.vtt", VTT);
        server.files.put("/vod/thumbs/sprite_a.jpg", sprite1);
        server.files.put("/vod/thumbs/sprite_b.jpg", sprite2);
        server.files.put("/vod/thumbs/thumbs.bif", bif);
        server.put("/dash/stream.mpd", mpd(true));
        server.files.put("/dash/tiles/1.jpg", sprite1);
        server.files.put("/dash/tiles/2.jpg", sprite2);
        baseUrl = server.url("");

        // The app registers the plug-in before the start; the start stays behind the licence gate.
        SdkHost.register(new ThumbnailPlugin(true));
        SdkHost.start(context);
    }

    @After
    public void tearDown() {
        RecordingPlayer.destroy(controller);
    }

    @Test
    public void jpegSpriteGridIsShownAtTheSeekPosition() throws Exception {
        // One 2x2 sprite per 8 s, a thumbnail every 2 s: 10 s is the second tile of sprite 2.
        ThumbnailTrack track = track("thumbs/sprite_$index$.jpg");
        track.setTimescale(2000);
        track.setTileRows(2);
        track.setThumbnailsPerTile(2);
        open("/vod/stream.mpd", track);
        assertShown(COLORS[5], showAt(10_000_000L));
        assertCached(sprite1, sprite2);
    }

    @Test
    public void webVttSpritesAreShownAtTheSeekPosition() throws Exception {
        open("/vod/stream.mpd", track("thumbs/thumbs.vtt"));
        // 9 s is in the last cue: the bottom-left tile of sprite_b.
        assertShown(COLORS[6], showAt(9_000_000L));
        assertCached(VTT.getBytes(StandardCharsets.UTF_8), sprite1, sprite2);
    }

    @Test
    public void bifFramesAreShownAtTheSeekPosition() throws Exception {
        open("/vod/stream.mpd", track("thumbs/thumbs.bif"));
        // A frame every 4 s: 9 s shows the last one.
        assertShown(COLORS[2], showAt(9_000_000L));
        assertCached(bif);
        // A negative position clears the shown preview, and the view must be drawn again to drop the frame.
        ThumbnailPlugin.ThumbnailViewPlugin preview = playerView.findComponent(ThumbnailPlugin.ThumbnailViewPlugin.class);
        ThumbnailView.ThumbnailLayout layout = (rect, width, height, smallScreen) -> rect.set(0, 0, width, height);
        preview.show(9_000_000L, layout);
        Looping.idle();
        preview.getView().draw(new Canvas(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888)));
        preview.show(-1, layout);
        assertTrue(preview.getView().isDirty());
    }

    @Test
    public void dashThumbnailTrackIsShownAtTheSeekPosition() throws Exception {
        open("/dash/stream.mpd", null);
        // The track comes from the manifest's image adaptation set (the app's seek preview starts
        // only once there is one).
        Looping.runUntil(() -> controller.getThumbnailTracks().size() == 1);
        // 2x2 tiles of 8 s: 6 s is the last thumbnail of tile 1.
        assertShown(COLORS[3], showAt(6_000_000L));
        assertCached(sprite1, sprite2);
    }

    @Test
    public void downloadTargetsListTheIndexAndEverySpriteOrBif() throws Exception {
        SourceFactory resolver = null;
        for (SourceFactory factory : PlayerSDK.getDownloadablePlugins()) {
            if (factory.getClass().getName().startsWith("com.branovex.thumbnail.")) {
                resolver = factory;
            }
        }
        assertNotNull(resolver);
        String manifest = baseUrl + "/vod/stream.mpd";
        File dir = new File(context.getFilesDir(), "downloads/asset1");

        DownloadTarget[] vtt = resolver.createSources(manifest, dir, bundle(manifest, track("thumbs/thumbs.vtt")));
        assertTargets(dir, vtt, "thumbs/thumbs.vtt", "thumbs/sprite_a.jpg", "thumbs/sprite_b.jpg");

        DownloadTarget[] bifs = resolver.createSources(manifest, dir, bundle(manifest, track("thumbs/thumbs.bif")));
        assertTargets(dir, bifs, "thumbs/thumbs.bif");
    }

    @Test
    public void aLoadLeftUnfinishedIsNotServedFromTheCache() throws Exception {
        ThumbnailSource origin = new ThumbnailSource() {
            @Override public boolean isReady() { return true; }
            @Override public InputStream openStream(Uri path) { return new ByteArrayInputStream(bif); }
            @Override public byte[] readBytes(Uri path) { return bif; }
            @Override public void release() { }
        };
        CachedThumbnailLoader cache = new CachedThumbnailLoader(origin, new File(context.getCacheDir(), "unfinished"), false);
        Uri uri = Uri.parse(baseUrl + "/vod/thumbs/thumbs.bif");
        // A load that stops after its first bytes and is never closed, then the next load.
        assertEquals(100, cache.openStream(uri).read(new byte[100]));
        assertArrayEquals(bif, cache.readBytes(uri));
    }

    private void assertTargets(File dir, DownloadTarget[] targets, String... paths) {
        assertNotNull(targets);
        List<String> uris = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (DownloadTarget target : targets) {
            assertEquals(4, target.priority);
            uris.add(target.uri.toString());
            names.add(target.name);
        }
        List<String> expectedUris = new ArrayList<>();
        List<String> expectedNames = new ArrayList<>();
        for (String path : paths) {
            expectedUris.add(baseUrl + "/vod/" + path);
            expectedNames.add(new File(dir, path).toString());
        }
        assertEquals(expectedUris, uris);
        assertEquals(expectedNames, names);
    }

    private static ThumbnailTrack track(String url) {
        ThumbnailTrack track = new ThumbnailTrack();
        track.setUrlTemplate(url);
        return track;
    }

    private static Bundle bundle(String url, ThumbnailTrack track) {
        Bundle bundle = new Bundle();
        bundle.putString("INTENT_URL", url);
        if (track != null) {
            bundle.putParcelable("com.branovex.thumbnail.data", track);
        }
        return bundle;
    }

    /** A PlayerView opens the stream as the app's player screen does, plays, and is paused for seeking. */
    private void open(String path, ThumbnailTrack track) throws Exception {
        playerView = new PlayerView(context);
        playerView.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        playerView.layout(0, 0, 640, 360);
        controller = playerView.getPlayerController();
        controller.openBundle(bundle(baseUrl + path, track));
        Looping.runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);
        controller.pausePlayback();
        Looping.runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Pausing);
    }

    /** Shows the preview at the position, draws the ThumbnailView and returns the colour shown, then hides it. */
    private int showAt(long positionUs) throws Exception {
        ThumbnailPlugin.ThumbnailViewPlugin preview = playerView.findComponent(ThumbnailPlugin.ThumbnailViewPlugin.class);
        assertNotNull(preview);
        ThumbnailView view = preview.getView();
        assertEquals(view, controller.getView(ThumbnailPlugin.defaultThumbnailViewId));
        // In-line preview: the thumbnail at twice its size in the top-left corner.
        ThumbnailView.ThumbnailLayout layout = (rect, width, height, smallScreen) -> rect.set(0, 0, width * 2, height * 2);
        preview.show(positionUs, layout);
        assertEquals(View.VISIBLE, view.getVisibility());
        // A request whose lookup meets an index reload is dropped; the seek preview asks again on
        // its next step, and so does this wait.
        Looping.runUntil(() -> {
            if (view.thumbnail == null) {
                preview.show(positionUs, layout);
            }
            return view.thumbnail != null;
        });
        Bitmap shot = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        preview.hide();
        assertEquals(View.GONE, view.getVisibility());
        return shot.getPixel(W, H);
    }

    private static void assertShown(int expected, int shown) {
        boolean close = Math.abs(Color.red(expected) - Color.red(shown)) < 40
                && Math.abs(Color.green(expected) - Color.green(shown)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(shown)) < 40;
        assertTrue(String.format("expected #%08X, shown #%08X", expected, shown), close);
    }

    /** Every body is on disk in the thumbnail cache, whole. */
    private void assertCached(byte[]... bodies) throws Exception {
        File cacheDir = new File(context.getCacheDir(), "thumbnail-cache");
        Looping.runUntil(() -> {
            List<byte[]> files = new ArrayList<>();
            File[] list = cacheDir.listFiles();
            for (File file : list == null ? new File[0] : list) {
                try {
                    files.add(Files.readAllBytes(file.toPath()));
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            }
            for (byte[] body : bodies) {
                if (files.stream().noneMatch(file -> Arrays.equals(file, body))) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Four tiles of W x H in a 2x2 grid, row by row, in the given colours. */
    private static Bitmap sprite(int... colors) {
        Bitmap bitmap = Bitmap.createBitmap(2 * W, 2 * H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(COLORS[colors[i]]);
            canvas.drawRect((i % 2) * W, (i / 2) * H, (i % 2 + 1) * W, (i / 2 + 1) * H, paint);
        }
        return bitmap;
    }

    private static Bitmap frame(int color) {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(COLORS[color]);
        return bitmap;
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out));
        return out.toByteArray();
    }

    /** A BIF file: 64-byte header, index of (frame, offset) pairs ending in 0xFFFFFFFF, then the frames. */
    private static byte[] bif(int intervalMs, byte[]... frames) {
        int dataStart = 64 + (frames.length + 1) * 8;
        int size = dataStart;
        for (byte[] frame : frames) {
            size += frame.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(new byte[] {(byte) 0x89, 'B', 'I', 'F', 0x0d, 0x0a, 0x1a, 0x0a});
        buffer.putInt(0).putInt(frames.length).putInt(intervalMs).put(new byte[44]);
        int offset = dataStart;
        for (int i = 0; i < frames.length; i++) {
            buffer.putInt(i).putInt(offset);
            offset += frames[i].length;
        }
        buffer.putInt(0xFFFFFFFF).putInt(offset);
        for (byte[] frame : frames) {
            buffer.put(frame);
        }
        return buffer.array();
    }
}
