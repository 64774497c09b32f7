// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.drm;

import android.annotation.TargetApi;
import android.media.DeniedByServerException;
import android.media.MediaCrypto;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** An {@link ExoMediaDrm} backed by android.media.MediaDrm. */
@TargetApi(18)
public final class FrameworkMediaDrm implements ExoMediaDrm<FrameworkMediaCrypto> {

    private final UUID uuid;
    private final MediaDrm mediaDrm;
    private final boolean offlineEnabled;

    /**
     * Creates a DRM for the scheme. {@code offlineEnabled} tells whether offline (persistent)
     * licences are used with it; it is kept for the caller to read.
     */
    public static FrameworkMediaDrm newInstance(UUID uuid, boolean offlineEnabled) throws UnsupportedDrmException {
        try {
            return new FrameworkMediaDrm(uuid, offlineEnabled);
        } catch (UnsupportedSchemeException e) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME, e);
        } catch (Exception e) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_INSTANTIATION_ERROR, e);
        }
    }

    private FrameworkMediaDrm(UUID uuid, boolean offlineEnabled) throws UnsupportedSchemeException {
        this.uuid = uuid;
        this.offlineEnabled = offlineEnabled;
        // The UUID goes to MediaDrm as given, unlike ExoPlayer, which below API 27 passes the
        // common PSSH UUID in place of the ClearKey one.
        this.mediaDrm = new MediaDrm(uuid);
    }

    public boolean isOfflineEnabled() {
        return offlineEnabled;
    }

    /** Forwards the framework's events to the listener. */
    public void setOnEventListener(@Nullable final ExoMediaDrm.OnEventListener<? super FrameworkMediaCrypto> listener) {
        mediaDrm.setOnEventListener(listener == null ? null : new MediaDrm.OnEventListener() {
            @Override
            public void onEvent(MediaDrm md, @Nullable byte[] sessionId, int event, int extra, @Nullable byte[] data) {
                listener.onEvent(FrameworkMediaDrm.this, sessionId, event, extra, data);
            }
        });
    }

    public byte[] openSession() throws MediaDrmException {
        return mediaDrm.openSession();
    }

    public void closeSession(byte[] sessionId) {
        mediaDrm.closeSession(sessionId);
    }

    /**
     * Builds a key request from the first scheme data (none for a release request, where
     * {@code scope} is the key set id).
     */
    public KeyRequest getKeyRequest(byte[] scope, @Nullable List<DrmInitData.SchemeData> schemeDatas, int keyType,
            @Nullable HashMap<String, String> optionalParameters) throws NotProvisionedException {
        byte[] initData = null;
        String mimeType = null;
        if (schemeDatas != null && !schemeDatas.isEmpty()) {
            DrmInitData.SchemeData schemeData = schemeDatas.get(0);
            initData = schemeData.data;
            mimeType = schemeData.mimeType;
        }
        MediaDrm.KeyRequest request = mediaDrm.getKeyRequest(scope, initData, mimeType, keyType, optionalParameters);
        // The licence URL is only the DRM's default URL, unlike ExoPlayer, which falls back to the
        // scheme data's licenseServerUrl when the default is empty.
        return new KeyRequest(request.getData(), request.getDefaultUrl());
    }

    public byte[] provideKeyResponse(byte[] scope, byte[] response)
            throws NotProvisionedException, DeniedByServerException {
        // The response is passed on unchanged, unlike ExoPlayer, which first rewrites ClearKey
        // responses.
        return mediaDrm.provideKeyResponse(scope, response);
    }

    public ProvisionRequest getProvisionRequest() {
        MediaDrm.ProvisionRequest request = mediaDrm.getProvisionRequest();
        return new ProvisionRequest(request.getData(), request.getDefaultUrl());
    }

    public void provideProvisionResponse(byte[] response) throws DeniedByServerException {
        mediaDrm.provideProvisionResponse(response);
    }

    public Map<String, String> queryKeyStatus(byte[] sessionId) {
        return mediaDrm.queryKeyStatus(sessionId);
    }

    public void release() {
        mediaDrm.release();
    }

    public void restoreKeys(byte[] sessionId, byte[] keySetId) {
        mediaDrm.restoreKeys(sessionId, keySetId);
    }

    public String getPropertyString(String propertyName) {
        return mediaDrm.getPropertyString(propertyName);
    }

    public void setPropertyString(String propertyName, String value) {
        mediaDrm.setPropertyString(propertyName, value);
    }

    /** A crypto object for the open session. */
    public FrameworkMediaCrypto createMediaCrypto(byte[] sessionId) throws MediaCryptoException {
        return new FrameworkMediaCrypto(new MediaCrypto(uuid, sessionId));
    }
}
