/*
 * Holds the IMA stream settings, which fromBundle reads from a ParcelableBundle's extras; the
 * private constructor makes fromBundle the only way to create one outside the class.
 * ImaStreamLoader uses the ids and keys for the stream request, fallbackUrl on ad errors and
 * adSnapback for seek redirection. equals and hashCode both compare all seven fields.
 */
package com.branovex.ima;

import android.os.Bundle;

import com.branovex.android.analytics.ParcelableBundle;
import com.google.android.exoplayer2.util.Util;

public final class StreamConfig {

    /**
     * Bundle keys read by fromBundle; all seven must be present for a config to be created.
     */
    static final String CONTENT_SOURCE_ID_KEY = "CONTENT_SOURCE_ID_KEY";
    static final String VIDEO_ID_KEY = "VIDEO_ID_KEY";
    static final String API_KEY_KEY = "API_KEY_KEY";
    static final String ASSET_KEY_KEY = "ASSET_KEY_KEY";
    static final String FALLBACK_URL_KEY = "FALLBACK_URL_KEY";
    static final String IS_LIVE_KEY = "IS_LIVE_KEY";
    static final String AD_SNAPBACK_KEY = "AD_SNAPBACK_KEY";

    public final String contentSourceId;
    public final String videoId;
    public final String apiKey;
    public final String assetKey;
    public final String fallbackUrl;
    public final boolean adSnapback;

    /**
     * When true, a live stream request by asset key is made instead of a VOD request.
     */
    boolean live;
    private StreamConfig(String contentSourceId, String videoId, String apiKey, String assetKey, String fallbackUrl, boolean live, boolean adSnapback) {
        this.contentSourceId = contentSourceId;
        this.videoId = videoId;
        this.apiKey = apiKey;
        this.assetKey = assetKey;
        this.fallbackUrl = fallbackUrl;
        this.live = live;
        this.adSnapback = adSnapback;
    }

    /**
     * Returns null when the extras are null or any of the seven keys is missing. A key that is
     * present but mapped to null yields a null field, and each boolean reads false unless true is
     * stored under it.
     */
    static StreamConfig fromBundle(ParcelableBundle analyticsBundle) {
        Bundle config = analyticsBundle.extras;
        if (config == null) {
            return null;
        }
        if (config.containsKey(CONTENT_SOURCE_ID_KEY)
                && config.containsKey(VIDEO_ID_KEY)
                && config.containsKey(API_KEY_KEY)
                && config.containsKey(ASSET_KEY_KEY)
                && config.containsKey(FALLBACK_URL_KEY)
                && config.containsKey(AD_SNAPBACK_KEY)
                && config.containsKey(IS_LIVE_KEY)) {
            return new StreamConfig(
                    config.getString(CONTENT_SOURCE_ID_KEY),
                    config.getString(VIDEO_ID_KEY),
                    config.getString(API_KEY_KEY),
                    config.getString(ASSET_KEY_KEY),
                    config.getString(FALLBACK_URL_KEY),
                    config.getBoolean(IS_LIVE_KEY),
                    config.getBoolean(AD_SNAPBACK_KEY));
        } else {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StreamConfig other = (StreamConfig) o;

        // Strings are compared with Util.areEqual, so two null values count as equal.
        return Util.areEqual(contentSourceId, other.contentSourceId)
                && Util.areEqual(videoId, other.videoId)
                && Util.areEqual(apiKey, other.apiKey)
                && Util.areEqual(assetKey, other.assetKey)
                && Util.areEqual(fallbackUrl, other.fallbackUrl)
                && live == other.live
                && adSnapback == other.adSnapback;
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals with the usual 31 multiplier. With all strings null
        // and both flags false, the string steps leave 0, Boolean.FALSE's hash 1237 gives 1237,
        // and the last step gives 31 × 1237 + 1237 = 39584.
        int result = 0;
        result = 31 * result + (contentSourceId != null ? contentSourceId.hashCode() : 0);
        result = 31 * result + (videoId != null ? videoId.hashCode() : 0);
        result = 31 * result + (apiKey != null ? apiKey.hashCode() : 0);
        result = 31 * result + (assetKey != null ? assetKey.hashCode() : 0);
        result = 31 * result + (fallbackUrl != null ? fallbackUrl.hashCode() : 0);
        result = 31 * result + Boolean.valueOf(live).hashCode();
        result = 31 * result + Boolean.valueOf(adSnapback).hashCode();
        return result;
    }

}
