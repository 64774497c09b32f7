// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

/**
 * A DAI stream request: live (asset key) or VOD (content source id and video id), with the api
 * key and the stream format.
 */
public class StreamRequest {

    /** Stream format. */
    public enum StreamFormat {
        DASH, HLS
    }

    private final String assetKey;
    private final String contentSourceId;
    private final String videoId;
    /**
     * The api key is kept but nothing returns or reads it, unlike the IMA SDK's StreamRequest,
     * which has getApiKey.
     */
    private final String apiKey;
    private StreamFormat format = StreamFormat.HLS;

    StreamRequest(String assetKey, String contentSourceId, String videoId, String apiKey) {
        this.assetKey = assetKey;
        this.contentSourceId = contentSourceId;
        this.videoId = videoId;
        this.apiKey = apiKey;
    }

    public void setFormat(StreamFormat format) {
        this.format = format;
    }

    public StreamFormat getFormat() {
        return format;
    }

    /** The asset key of a live request, null for VOD. */
    public String getAssetKey() {
        return assetKey;
    }

    /** The content source id of a VOD request, null for live. */
    public String getContentSourceId() {
        return contentSourceId;
    }

    /** The video id of a VOD request, null for live. */
    public String getVideoId() {
        return videoId;
    }
}
