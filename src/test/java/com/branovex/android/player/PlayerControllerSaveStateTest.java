package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.branovex.android.player.track.TrackDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Save and restore of a playback, as the lifecycle helper does it: the controller writes its
 * state into a Bundle, the Bundle goes through a Parcel like an activity's saved state, and a new
 * controller reopens the playback from it with the same media item settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerControllerSaveStateTest {

    private static final String URL = "http://127.0.0.1:9/live/manifest.mpd";
    private static final String SUBTITLE_URL = "http://127.0.0.1:9/live/subtitles_de.vtt";

    @Test
    public void savedStateReopensTheSamePlayback() {
        Context context = RuntimeEnvironment.getApplication();

        // The extras a launcher puts into the player's intent.
        Bundle extras = new Bundle();
        extras.putString("INTENT_URL", URL);
        extras.putLong("INTENT_POSITION_TO_PLAY", 42_000_000L);
        extras.putString("INTENT_PREFERRED_AUDIO_LANGUAGE", "de");
        BufferConfiguration bufferConfig = new BufferConfiguration(16 * 1024 * 1024, 15000, 60000);
        bufferConfig.minPlaybackStartMs = 2500;
        extras.putParcelable("INTENT_BUFFER_CONFIGURATION", bufferConfig);
        LiveConfiguration liveConfig = new LiveConfiguration();
        liveConfig.liveEdgeLatencyMs = 5000;
        extras.putParcelable("INTENT_LIVE_CONFIGURATION", liveConfig);
        extras.putParcelable("INTENT_ABR_CONFIGURATION", new AbrConfiguration.AbrConfigurationBuilder().setMethod(2).build());
        Bundle subtitle = new Bundle();
        subtitle.putString("INTENT_SUBTITLE_URL", SUBTITLE_URL);
        subtitle.putString("INTENT_SUBTITLE_MIME_TYPE", "text/vtt");
        subtitle.putString("INTENT_SUBTITLE_LANGUAGE", "de");
        subtitle.putString("INTENT_SUBTITLE_NAME", "Deutsch");
        ArrayList<Bundle> subtitles = new ArrayList<>();
        subtitles.add(subtitle);
        extras.putParcelableArrayList("INTENT_SUBTITLE_BUNDLE_ARRAYLIST", subtitles);
        extras.putInt("INTENT_SECONDARY_DISPLAY", 8);

        PlayerController controller = new PlayerController(context);
        controller.openBundle(extras);
        controller.setVolume(0.5f);

        Bundle state = new Bundle();
        assertTrue(controller.saveState(state));

        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        restored.setClassLoader(MediaItemConfig.class.getClassLoader());

        PlayerController reopened = new PlayerController(context);
        reopened.reopen(restored);
        MediaItemConfig config = reopened.buildCurrentConfig();

        assertEquals(URL, reopened.getContentUrl());
        assertEquals(0, config.contentType);
        assertEquals(42_000_000L, reopened.getPositionUs());
        assertEquals(0.5f, reopened.getVolumeLevel(), 0f);
        assertEquals("de", config.audioLanguage);
        assertEquals(8, reopened.getSecondaryDisplayMode());
        assertEquals(bufferConfig, reopened.getBufferConfig());
        assertEquals(5000, reopened.getLiveConfig().liveEdgeLatencyMs);
        assertEquals(2, reopened.getAbrConfig().method);
        assertEquals(1, config.tracks.size());
        TrackDescriptor track = config.tracks.get(0);
        assertEquals(TrackDescriptor.TrackType.SUBTITLE, track.type);
        assertEquals(SUBTITLE_URL, track.url);
        assertEquals("text/vtt", track.mimeType);
        assertEquals("Deutsch", track.label);
        assertEquals(1, reopened.getSubtitleTracks().size());

        // The config itself travels as a Parcelable, too.
        Parcel configParcel = Parcel.obtain();
        config.writeToParcel(configParcel, 0);
        configParcel.setDataPosition(0);
        MediaItemConfig copy = MediaItemConfig.CREATOR.createFromParcel(configParcel);
        configParcel.recycle();
        assertEquals(URL, copy.contentUrl);
        assertEquals(42_000_000L, copy.positionUs);
        assertEquals(bufferConfig, copy.bufferConfiguration);
        assertEquals(SUBTITLE_URL, copy.tracks.get(0).url);
        assertFalse(copy.trickplayEnabled);
    }
}
