package com.branovex.android.player;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmScheme;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.android.player.track.VideoTrack;
import com.branovex.testing.SdkHost;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectorResult;
import com.google.android.exoplayer2.util.MimeTypes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Track selection of one video group: the size and HD limits decide which qualities reach the
 * catalog the quality dialogs list, and the bandwidth ABR picks the quality that fits the estimate.
 * Encrypted audio takes the DRM configuration's fallback (audio) scheme.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackEngineTest {

    private static final int[] BITRATES = {5000000, 2500000, 1000000, 450000, 200000};
    private static final int[][] SIZES = {{1920, 1080}, {1280, 720}, {854, 480}, {640, 360}, {426, 240}};

    private static final RendererCapabilities VIDEO_RENDERER = renderer(C.TRACK_TYPE_VIDEO);

    /** A renderer of the track type that handles every format. */
    private static RendererCapabilities renderer(int trackType) {
        return new RendererCapabilities() {
            @Override
            public int getTrackType() {
                return trackType;
            }

            @Override
            public int supportsFormat(Format format) {
                return FORMAT_HANDLED;
            }

            @Override
            public int supportsMixedMimeTypeAdaptation() {
                return ADAPTIVE_NOT_SEAMLESS;
            }
        };
    }

    private TrackGroupArray groups;

    @Before
    public void setUp() {
        SdkHost.start(RuntimeEnvironment.getApplication());
        Format[] formats = new Format[BITRATES.length];
        for (int i = 0; i < formats.length; i++) {
            formats[i] = Format.createVideoSampleFormat(String.valueOf(i), MimeTypes.VIDEO_H264, "avc1.640028",
                    BITRATES[i], Format.NO_VALUE, SIZES[i][0], SIZES[i][1], 25f, null, null);
        }
        groups = new TrackGroupArray(new TrackGroup(formats));
    }

    private TrackSelectorResult select(PlaybackEngine engine) throws Exception {
        engine.setViewport(new Point(1920, 1080));
        return engine.selectTracks(new RendererCapabilities[]{VIDEO_RENDERER}, groups, false, Timeline.EMPTY);
    }

    private static List<Integer> catalogHeights(PlaybackEngine engine, TrackSelectorResult result) {
        List<Integer> heights = new ArrayList<>();
        for (VideoTrack track : engine.getSelectionState(result).tracks.getTrackGroups()) {
            for (VideoQuality quality : track.getQualities()) {
                heights.add(quality.getHeight());
            }
        }
        return heights;
    }

    @Test
    public void sizeAndHdLimitsFilterTheCatalog() throws Exception {
        PlaybackEngine engine = new PlaybackEngine();
        assertEquals(List.of(1080, 720, 480, 360, 240), catalogHeights(engine, select(engine)));

        engine.setBitrateRanges(new TrackSelectionParams.Builder().maxWidth(1280).maxHeight(720).build(), null);
        assertEquals(List.of(720, 480, 360, 240), catalogHeights(engine, select(engine)));

        engine.setResolutionLimitEnabled(false);
        assertEquals(List.of(480, 360, 240), catalogHeights(engine, select(engine)));
    }

    @Test
    public void encryptedAudioCarriesTheFallbackScheme() throws Exception {
        MediaItemConfig.Builder config = new MediaItemConfig.Builder();
        config.drmConfiguration = new DrmConfiguration("http://127.0.0.1:9/licence", true,
                DrmScheme.Widevine, DrmScheme.Playready, null);
        PlaybackEngine engine = new PlaybackEngine(new VideoTrackSelection.VideoTrackSelectionFactory(), null, null,
                config.build());
        DrmInitData drm = new DrmInitData(new DrmInitData.SchemeData(UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"), MimeTypes.VIDEO_MP4, new byte[1]));
        Format audio = Format.createAudioSampleFormat("a", MimeTypes.AUDIO_AAC, "mp4a.40.2", 128000,
                Format.NO_VALUE, 2, 48000, null, drm, 0, "en");
        engine.setViewport(new Point(1920, 1080));
        TrackSelectorResult result = engine.selectTracks(new RendererCapabilities[]{renderer(C.TRACK_TYPE_AUDIO)},
                new TrackGroupArray(new TrackGroup(audio)), false, Timeline.EMPTY);

        AudioTrack expected = new AudioTrack(-1L, audio);
        expected.setGroupIndex(0);
        expected.setTrackIndex(0);
        expected.setFormatIndex(0);
        expected.setDrmInfo(DrmScheme.Playready);
        assertEquals(List.of(expected), engine.getSelectionState(result).tracks.getAudioTracks());
    }

    @Test
    public void bandwidthAbrPicksTheQualityThatFitsTheEstimate() throws Exception {
        PlaybackEngine engine = new PlaybackEngine();
        TrackSelectorResult result = select(engine);

        // Before any measurement the estimate is the configured initial bitrate, 500 kbps.
        Format selected = result.selections.get(0).getSelectedFormat();
        assertEquals(450000, selected.bitrate);
    }

    @Test
    public void initialIndexPastTheLastQualityFallsBackToTheBandwidthRule() throws Exception {
        PlayerController controller = new PlayerController(RuntimeEnvironment.getApplication());
        controller.setAbrConfig(new AbrConfiguration.AbrConfigurationBuilder().setInitialTrack(BITRATES.length, false).build());
        PlaybackEngine engine = new PlaybackEngine(new VideoTrackSelection.VideoTrackSelectionFactory(controller, null),
                null, null, null);

        assertEquals(450000, select(engine).selections.get(0).getSelectedFormat().bitrate);
    }
}
