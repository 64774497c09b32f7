// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.drm;

import androidx.annotation.Nullable;

/** A DRM of the device (wraps android.media.MediaDrm). */
public interface ExoMediaDrm<T extends ExoMediaCrypto> {

    /** Told of DRM events (e.g. MediaDrm.EVENT_KEY_REQUIRED). */
    interface OnEventListener<T extends ExoMediaCrypto> {
        void onEvent(ExoMediaDrm<? extends T> mediaDrm, @Nullable byte[] sessionId, int event, int extra,
                @Nullable byte[] data);
    }

    /** A key request: the opaque request data and the server it goes to. */
    final class KeyRequest {
        private final byte[] data;
        private final String licenseServerUrl;

        public KeyRequest(byte[] data, String licenseServerUrl) {
            this.data = data;
            this.licenseServerUrl = licenseServerUrl;
        }

        public byte[] getData() {
            return data;
        }

        public String getLicenseServerUrl() {
            return licenseServerUrl;
        }
    }

    /** A provisioning request: the opaque request data and the default provisioning server. */
    final class ProvisionRequest {
        private final byte[] data;
        private final String defaultUrl;

        public ProvisionRequest(byte[] data, String defaultUrl) {
            this.data = data;
            this.defaultUrl = defaultUrl;
        }

        public byte[] getData() {
            return data;
        }

        public String getDefaultUrl() {
            return defaultUrl;
        }
    }
}
