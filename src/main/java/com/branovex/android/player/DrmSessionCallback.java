/*
 * Combines ExoPlayer's MediaDrmCallback with DrmSupport, and adds a list of supported DRM scheme
 * UUIDs and a reset.
 */
package com.branovex.android.player;

import com.branovex.android.drm.DrmSupport;
import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.util.List;
import java.util.UUID;

interface DrmSessionCallback extends MediaDrmCallback, DrmSupport {
    List<UUID> getSupportedUuids();

    void reset();
}
