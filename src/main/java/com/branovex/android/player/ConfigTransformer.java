package com.branovex.android.player;

/**
 * Transforms a {@link MediaItemConfig} and a {@link com.branovex.android.drm.DrmConfiguration}.
 */
public interface ConfigTransformer {
    /**
     * The media item config and its DRM configuration are transformed through separate methods.
     */
    MediaItemConfig transformSource(MediaItemConfig source);

    com.branovex.android.drm.DrmConfiguration transformConfig(com.branovex.android.drm.DrmConfiguration configuration);
}
