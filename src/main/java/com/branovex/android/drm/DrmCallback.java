/*
 * Declares a single no-argument onEvent notification for implementers.
 */
package com.branovex.android.drm;

public interface DrmCallback {
    void onEvent();
}
