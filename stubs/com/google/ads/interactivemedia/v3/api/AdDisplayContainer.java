// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

/**
 * Display container of client-side ads: also holds the player that plays the ads.
 */
public class AdDisplayContainer extends BaseDisplayContainer {

    private VideoAdPlayer player;

    AdDisplayContainer() {
    }

    public void setPlayer(VideoAdPlayer player) {
        this.player = player;
    }

    public VideoAdPlayer getPlayer() {
        return player;
    }
}
