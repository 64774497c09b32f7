package com.branovex.sdk.downloader.track;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.NativeLibraryLoader;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.AudioTrack2;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.android.player.track.VideoTrack;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The track lists TrackSelectionApi offers for a DASH manifest on a device with an H.264 and an
 * AAC decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackSelectionApiTest {

    private static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT4S\">"
            + "<Period id=\"0\">"
            + "<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">"
            + "<SegmentTemplate timescale=\"1000\" duration=\"2000\" media=\"$RepresentationID$/$Number$.m4s\"/>"
            + "<Representation id=\"v720\" codecs=\"avc1.4d401f\" width=\"1280\" height=\"720\" bandwidth=\"1500000\"/>"
            + "<Representation id=\"v360\" codecs=\"avc1.4d401e\" width=\"640\" height=\"360\" bandwidth=\"500000\"/>"
            + "</AdaptationSet>"
            + "<AdaptationSet mimeType=\"audio/mp4\" contentType=\"audio\" lang=\"de\">"
            + "<SegmentTemplate timescale=\"1000\" duration=\"2000\" media=\"$RepresentationID$/$Number$.m4s\"/>"
            + "<Representation id=\"ade\" codecs=\"mp4a.40.2\" audioSamplingRate=\"48000\" bandwidth=\"128000\"/>"
            + "</AdaptationSet>"
            + "<AdaptationSet mimeType=\"text/vtt\" contentType=\"text\" lang=\"en\">"
            + "<Representation id=\"sen\" bandwidth=\"1000\"><BaseURL>subs_en.vtt</BaseURL></Representation>"
            + "</AdaptationSet>"
            + "</Period></MPD>";

    private static void addDecoder(String mimeType, int profile, int level) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mimeType);
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.decoder." + mimeType)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setProfileLevels(new CodecProfileLevel[]{profileLevel})
                        .setColorFormats(mimeType.startsWith("video/")
                                ? new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible} : null)
                        .build())
                .build());
    }

    /** The API reads the SDK's context: the SDK is started behind the licence gate. */
    private static void startSdk() throws Exception {
        for (String name : new String[]{"appContext", "initError"}) {
            Field field = PlayerSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field initialized = PlayerSDK.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        Field initStarted = PlayerSDK.class.getDeclaredField("initStarted");
        initStarted.setAccessible(true);
        initStarted.setBoolean(null, false);
        NativeLibraryLoader.loadingEnabled = false;
        PlayerSDK.init(RuntimeEnvironment.getApplication(), () -> null);
        long deadline = System.currentTimeMillis() + 5000;
        while (!initialized.getBoolean(null) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void listsTheDecodableTracksOfAManifest() throws Exception {
        addDecoder("video/avc", CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCLevel51);
        addDecoder("audio/mp4a-latm", CodecProfileLevel.AACObjectLC, 0);
        startSdk();
        DashManifest manifest = new DashManifestParser().parse(Uri.parse("http://127.0.0.1/stream.mpd"),
                new ByteArrayInputStream(MANIFEST.getBytes(StandardCharsets.UTF_8)));
        TrackSelectionApi api = new TrackSelectionApi();

        List<VideoTrack> video = api.getVideoTracks(manifest, false, 0);
        assertEquals(1, video.size());
        assertEquals(0, video.get(0).getGroupIndex());
        assertEquals(2, video.get(0).getQualities().size());
        // preferLower leaves out the HD quality.
        List<VideoQuality> lower = api.getVideoTracks(manifest, true, 0).get(0).getQualities();
        assertEquals(1, lower.size());
        assertEquals(640, lower.get(0).getWidth());
        assertEquals("the representation index within its set", 1, lower.get(0).getBitDepth());

        List<AudioTrack> audio = api.getAudioTracks(manifest, 0);
        assertEquals(1, audio.size());
        assertEquals("de", audio.get(0).getLanguage());
        assertEquals(1, audio.get(0).getGroupIndex());

        List<AudioTrack2> text = api.getTextTracks(manifest, 0);
        assertEquals(1, text.size());
        assertEquals("en", text.get(0).getLanguage());
        assertEquals(2, text.get(0).getGroupIndex());
        assertEquals(0, text.get(0).getTrackIndex());
    }
}
