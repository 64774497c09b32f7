/*
 * Parses a three-set DASH manifest held in a string and checks the track lists TrackSelectionApi
 * builds from it: one video track with its qualities, one audio track and one text track. Each
 * track's group index is the position of its adaptation set in the period, so video, audio and
 * text come out as 0, 1 and 2. The preferLower flag of getVideoTracks must drop the 1280×720
 * representation and keep the 640×360 one, whose format index is its position within its own set.
 */
package com.branovex.sdk.downloader.track;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.android.player.track.VideoTrack;
import com.branovex.testing.SdkHost;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The track lists TrackSelectionApi offers for a DASH manifest on a device with an H.264 and an
 * AAC decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackSelectionApiTest {

    /**
     * A video set with two H.264 representations, 720p listed first, then a German AAC audio set
     * and an English WebVTT set; the order of the sets fixes the group indices asserted below, and
     * the order of the video representations fixes the format index.
     */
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

    @Test
    public void listsTheDecodableTracksOfAManifest() throws Exception {
        // The SDK is started on the Robolectric application before the API is used.
        SdkHost.start(RuntimeEnvironment.getApplication());
        // The URI only serves as the base for resolving the relative segment and BaseURL paths;
        // nothing is fetched, because the bytes come from the string.
        DashManifest manifest = new DashManifestParser().parse(Uri.parse("http://127.0.0.1/stream.mpd"),
                new ByteArrayInputStream(MANIFEST.getBytes(StandardCharsets.UTF_8)));
        TrackSelectionApi api = new TrackSelectionApi();

        List<VideoTrack> video = api.getVideoTracks(manifest, false, 0);
        assertEquals(1, video.size());
        // Both representations are gathered under one video track rather than split into separate
        // tracks.
        assertEquals(0, video.get(0).getGroupIndex());
        assertEquals(2, video.get(0).getQualities().size());
        // preferLower leaves out the HD quality.
        List<VideoQuality> lower = api.getVideoTracks(manifest, true, 0).get(0).getQualities();
        assertEquals(1, lower.size());
        assertEquals(640, lower.get(0).getWidth());
        assertEquals("the representation index within its set", 1, lower.get(0).getFormatIndex());

        List<AudioTrack> audio = api.getAudioTracks(manifest, 0);
        assertEquals(1, audio.size());
        assertEquals("de", audio.get(0).getLanguage());
        assertEquals(1, audio.get(0).getGroupIndex());

        List<SubtitleTrack> text = api.getTextTracks(manifest, 0);
        assertEquals(1, text.size());
        assertEquals("en", text.get(0).getLanguage());
        assertEquals(2, text.get(0).getGroupIndex());
        // The subtitle set has a single representation, so its track index is 0.
        assertEquals(0, text.get(0).getTrackIndex());
    }
}
