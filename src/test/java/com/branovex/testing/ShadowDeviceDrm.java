/*
 * Robolectric shadow that replaces MediaDrm's native entry points with fixed answers, so that DRM
 * code runs on the JVM. Every session gets the same id and closing one does nothing. A key request
 * carries its input back as its data, key status is always empty, and only securityLevel has a
 * property value.
 */
package com.branovex.testing;

import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

/**
 * The device's DRM module (Robolectric has none: the framework's native calls return nothing): it
 * opens sessions and turns the content's init data into a licence request, which the code under
 * test sends to the licence server. A request to release a stored licence has no init data: its
 * body is the licence's key set id. A session with restored keys reports no key status.
 */
@Implements(MediaDrm.class)
public class ShadowDeviceDrm {

    @Implementation
    protected byte[] openSessionNative(int level) {
        // Every opened session gets this same id.
        return new byte[]{1, 2, 3, 4};
    }

    @Implementation
    protected void closeSessionNative(byte[] sessionId) {
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) {
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        // For KEY_TYPE_RELEASE the scope argument, the key set id, becomes the body; otherwise the
        // init data does, so the licence server receives it unchanged.
        ReflectionHelpers.setField(request, "mData", keyType == MediaDrm.KEY_TYPE_RELEASE ? scope : init);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        // Every request has an empty default URL and is marked initial, whatever the key type.
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        return new HashMap<>();
    }

    @Implementation
    protected String getPropertyString(String name) {
        // Only securityLevel has a value; every other property reads as an empty string.
        return "securityLevel".equals(name) ? "L3" : "";
    }
}
