/*
 * Picks a component factory for a track type and DRM configuration and uses it either to build a
 * renderer or to report renderer capabilities. The factory list is built once, lazily, from
 * PlayerSDK.getRenderers() and then reused; findBuilder scans it and prefers factories that need a
 * surface. createTrackRenderer turns a missing factory, a factory exception or a null result into
 * one BranovexPlayerException.
 */
package com.branovex.android.player;

import android.content.Context;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.RendererCapabilities;

import java.util.ArrayList;
import java.util.List;

/**
 * A registry containing all available track renderer builders.
 */
public class PlayerModelBuilderRegistry {

    /**
     * Null until the first getBuilders call; afterwards the same list is returned, so later
     * changes to PlayerSDK.getRenderers() are not seen.
     */
    private List<PlayerComponent.ComponentFactory> builders;

    protected PlayerComponent.ComponentFactory findBuilder(final PlayerComponent.TrackType playbackType, DrmConfiguration drmConfiguration) {
        final List<PlayerComponent.ComponentFactory> builders = getBuilders();
        PlayerComponent.ComponentFactory candidate = null;
        PlayerComponent.ComponentFactory candidateWithSurface = null;
        // Every factory is checked, so when several match, the last matching one of each kind in
        // list order is kept.
        for (PlayerComponent.ComponentFactory builder : builders) {
            if (builder.supportsTrackType(playbackType, drmConfiguration)) {
                if (builder.isSurfaceRequired()) {
                    candidateWithSurface = builder;
                } else {
                    candidate = builder;
                }
            }
        }

        // A surface-requiring match wins over any other. Example: with factories X (no surface), Y
        // (surface) and Z (no surface) all matching, Y is returned; with only X and Z matching, Z
        // is returned.
        if (candidateWithSurface != null) {
            return candidateWithSurface;
        } else if (candidate != null) {
            return candidate;
        }

        return null;
    }

    protected PlayerComponent.RendererResult createTrackRenderer(final PlayerController player,
                                                                 final DrmConfiguration dc,
                                                                 final PlayerComponent.TrackType playbackType) throws BranovexPlayerException {
        // A BranovexPlayerException from the factory is only logged, so callers get the generic
        // no-builder error below instead of the factory's own exception.
        PlayerComponent.ComponentFactory builder = findBuilder(playbackType, dc);
        PlayerComponent.RendererResult rendererResult = null;
        if (builder != null) {
            // Builders will either return a TrackRenderer or throw an exception (drm errors)
            try {
                rendererResult = builder.createRenderer(playbackType, player, dc);
            } catch (BranovexPlayerException e) {
                Logger.warn("BasePlayerModelBuilder", "Unable to create track renderer for builder " + builder + " with drm configuration " + dc + ": " + e.getMessage(), e);
            }
        }

        // Covers three cases: no factory was found, the factory threw and was logged above, or it
        // returned null.
        if (rendererResult == null) {
            String reason;
            if (dc == null) {
                reason = "No builder to playback type " + playbackType + " was found!";
            } else {
                reason = "No builder to playback type " + playbackType + " with DRM configuration " + dc + " was found!";
            }

            throw new BranovexPlayerException(2, 9, reason, null);
        }

        return rendererResult;
    }


    /**
     * Uses the same selection as createTrackRenderer, so the capabilities come from the factory
     * that would build the renderer; returns null when none matches.
     */
    public RendererCapabilities getRendererCapabilities(Context context, PlayerComponent.TrackType playbackType, DrmConfiguration dc) {
        PlayerComponent.ComponentFactory builder = findBuilder(playbackType, dc);
        if (builder != null) {
            return builder.createCapabilities(context, playbackType, dc);
        }
        return null;
    }

    protected List<PlayerComponent.ComponentFactory> getBuilders() {
        if (builders == null) {
            builders = new ArrayList<>();
            for (PlayerComponent tcb : PlayerSDK.getRenderers()) {
                builders.add(tcb.createFactory());
            }
        }
        return builders;
    }
}
