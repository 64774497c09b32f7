/*
 * The plug-in point for renderers. A component creates a ComponentFactory, which reports the track
 * types it handles and whether it needs a surface, and builds renderers or capability objects for
 * those types.
 */
package com.branovex.android.player;

import android.content.Context;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.RendererCapabilities;

public interface PlayerComponent {

    enum TrackType {
        Video,
        Audio,
        Subtitle,
        DtsAudio,
        Other
    }

    /**
     * Pairs a renderer with an Integer tag; DefaultSubtitleComponent puts its subtitle view id in
     * that tag.
     */
    final class RendererResult {
        public final BaseRenderer renderer;
        public final Integer trackType;

        public RendererResult(BaseRenderer renderer, Integer trackType) {
            this.renderer = renderer;
            this.trackType = trackType;
        }
    }

    public interface ComponentFactory {

        /**
         * Takes the DRM configuration, so support can depend on it.
         */
        boolean supportsTrackType(TrackType trackType, DrmConfiguration configuration);

        boolean isSurfaceRequired();

        /**
         * A factory may return null for a type it does not handle, as the subtitle factory does.
         */
        RendererResult createRenderer(
            TrackType trackType,
            PlayerController player,
            DrmConfiguration drmConfiguration) throws BranovexPlayerException;

        /**
         * Answers capability queries with only a Context, without a player.
         */
        RendererCapabilities createCapabilities(Context context,
            TrackType trackType,
            DrmConfiguration drmConfiguration);
    }

    ComponentFactory createFactory();
}
