/*
 * Defines what a playback factory must provide for the controller: a support check per content
 * type and DRM configuration, the media source for a config, renderers and their capabilities, and
 * a manifest loader.
 */
package com.branovex.android.player;

import android.content.Context;

import com.branovex.android.drm.DrmInitDataPair;
import com.branovex.android.network.HeaderDataSourceFactory;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.offline.FilterableManifest;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.List;

public interface RendererFactory {
    /**
     * Loads a manifest and can pass it through an optional filter; the no-argument constructor
     * leaves the filter null.
     */
    abstract class ManifestLoader<T extends FilterableManifest> {
        private final ManifestFilter<T> manifestFilter;

        public ManifestLoader() {
            this.manifestFilter = null;
        }

        public ManifestLoader(ManifestFilter<T> manifestFilter) {
            this.manifestFilter = manifestFilter;
        }

        /**
         * Package-private and abstract, so only subclasses in this package can be concrete.
         */
        abstract DrmInitDataPair loadManifest(String url,
                                              boolean startBuffering,
                                              HeaderDataSourceFactory dataSourceFactory) throws Exception;

        protected T filterManifest(T manifest) {
            // With no filter the manifest comes back unchanged.
            return manifestFilter != null ? manifestFilter.filter(manifest) : manifest;
        }
    }

    boolean isSupported(final int contentType, com.branovex.android.drm.DrmConfiguration drmConfiguration);

    MediaSource createMediaSource(MediaItemConfig config,
                                  PlayerController controller);

    /**
     * Declared to throw BranovexPlayerException, which callers must handle.
     */
    List<PlayerComponent.RendererResult> createRenderers(PlayerController controller,
                                                         com.branovex.android.drm.DrmConfiguration drmConfiguration)
            throws BranovexPlayerException;

    RendererCapabilities[] createRendererCapabilities(Context context,
                                                      com.branovex.android.drm.DrmConfiguration drmConfiguration);

    ManifestLoader createManifestFilter(ManifestFilter manifestFilter);
}
