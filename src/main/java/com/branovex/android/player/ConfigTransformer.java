package com.branovex.android.player;

import com.branovex.android.drm.DrmConfiguration;

/**
 * Transforms a {@link MediaItemConfig} and a {@link DrmConfiguration}.
 */
public interface ConfigTransformer {
    /**
     * The media item config and its DRM configuration are transformed through separate methods.
     */
    MediaItemConfig transformSource(MediaItemConfig source);

    DrmConfiguration transformConfig(DrmConfiguration configuration);
}
