// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

/**
 * Display container of a DAI stream: also holds the player that plays the stream.
 */
public class StreamDisplayContainer extends BaseDisplayContainer {

    private VideoStreamPlayer videoStreamPlayer;

    StreamDisplayContainer() {
    }

    public void setVideoStreamPlayer(VideoStreamPlayer videoStreamPlayer) {
        this.videoStreamPlayer = videoStreamPlayer;
    }

    public VideoStreamPlayer getVideoStreamPlayer() {
        return videoStreamPlayer;
    }
}
