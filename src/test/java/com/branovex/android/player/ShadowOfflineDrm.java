package com.branovex.android.player;

import android.media.MediaDrm;

import com.branovex.sdk.downloader.ShadowDeviceDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

/**
 * {@link ShadowDeviceDrm} that also serves stored (offline) licences: the request to release one
 * has no init data, so its body is the licence's key set id; and a session with restored keys
 * reports no key status (an empty map, where Robolectric's native call gives none).
 */
@Implements(MediaDrm.class)
public class ShadowOfflineDrm extends ShadowDeviceDrm {

    @Implementation
    @Override
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) {
        return super.getKeyRequestNative(scope, keyType == MediaDrm.KEY_TYPE_RELEASE ? scope : init, mimeType, keyType,
                optionalParameters);
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        return new HashMap<>();
    }
}
