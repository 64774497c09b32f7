/*
 * Holds the Nielsen tracking state for one player and shares it with four listener objects that
 * act on it. onPlaybackConfigured stores the controller and attaches the playback, state, metadata
 * and ad break listeners; onPlayerDestroyed detaches them, stops tracking and drops the
 * controller. Those listeners read and write stopped, started, contentPending, currentChannelName
 * and currentAd to decide when to call play, stop, end and loadMetadata. The metadata builders
 * here produce the JSON passed to the tracker.
 */
package com.branovex.nielsen;

import android.os.Bundle;

import com.branovex.android.analytics.MetadataProvider;
import com.branovex.android.analytics.PlaybackController;
import com.branovex.android.analytics.TrackInfo;
import com.branovex.android.player.MediaItemConfig;
import com.branovex.android.player.MetadataListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerEventListener;
import com.branovex.android.player.PlayerStateListener;
import com.branovex.android.player.PlayerViewFactory;
import com.branovex.android.util.DataUtils;
import com.branovex.utils.Logger;
import com.branovex.utils.StringFormatter;
import com.branovex.utils.TimeUtils;

import org.json.JSONObject;

class NielsenComponent implements PlayerViewFactory.PlayerViewListener, NielsenApi {

    private final PlayerStateListener controllerListener = new NielsenControllerListener(this);
    private final PlayerEventListener playbackListener = new NielsenPlaybackListener(this);
    private final MetadataListener metadataListener = new NielsenMetadataListener(this);
    private final PlaybackController.PlaybackListener adListener = new NielsenAdListener(this);
    PlayerController player;
    boolean stopped = false;
    boolean started = false;
    NielsenApi.NielsenTracker tracker;

    NielsenComponent(NielsenPlugin plugin) {
        // getSession creates the tracker once per plugin and returns that same one afterwards, so
        // every component of a plugin feeds one session.
        this.tracker = plugin.getSession();
    }

    /**
     * Starts from the metadata provider's bundle for the ad when a converter exists. It then sets
     * type from groupIndex and overwrites length (taken from startTimeUs), assetid and title. A
     * groupIndex outside 0 to 2 leaves any converted type as it is. On an exception, the error is
     * logged and the object built so far is returned.
     */
    JSONObject createAdMetadata(TrackInfo info) {
        JSONObject obj = new JSONObject();

        try {
            if (this.player != null) {
                MetadataProvider.BundleConverter converter = player.getMetadataProvider().getBundleConverter();
                if (converter != null) {
                    obj = DataUtils.bundleToJson(converter.toBundle(info));
                }
            }

            switch (info.groupIndex) {
                case 0:
                    obj.put("type", "preroll");
                    break;
                case 1:
                    obj.put("type", "midroll");
                    break;
                case 2:
                    obj.put("type", "postroll");
                    break;
            }

            obj.put("length", TimeUtils.millisToSeconds(TimeUtils.usToMs(info.startTimeUs)));
            obj.put("assetid", info.id);
            obj.put("title", info.label);
        } catch (Exception e) {
            Logger.e("Nielsen-Component", "Error while creating content metadata: " + e.getMessage(), e);
        }

        Logger.d("Nielsen-Component", "Ad metadata: " + obj.toString());

        return obj;
    }

    @Override
    public void onPlayerDestroyed(PlayerController controller) {
        // Listeners are removed first so the controller being destroyed sends no further events to
        // them.
        this.detachListeners(controller);
        // Stops when content tracking is still running or an ad break is open. With no ad open,
        // contentPending makes the next Playing state reload content metadata.
        if (this.tracker != null && (!this.stopped || this.currentAd != null)) {
            Logger.d("Nielsen-Component", "Stop");
            this.tracker.stop();
            if (this.currentAd == null) {
                this.contentPending = true;
            }
        }

        this.player = null;
    }

    @Override
    public void onRestoreState(PlayerController controller, Bundle savedInstanceState) {
    }

    @Override
    public void onPlaybackConfigured(PlayerController controller, MediaItemConfig config) {
        this.player = controller;
        Logger.d("Nielsen-Component", "Controller connected, adding listeners");
        this.attachListeners(controller);
    }

    /**
     * Starts true so the first Playing state loads content metadata; pausing, destruction outside
     * an ad, and finishing set it again.
     */
    boolean contentPending = true;
    /**
     * Asset id recorded when play is sent or Preparing runs; cleared when tracking is stopped on
     * release or ended.
     */
    String currentChannelName = null;
    /**
     * The ad break in progress, set by onAdBreakStarted and cleared by onAdBreakFinished. While it
     * is set, Playing does not restart content tracking.
     */
    TrackInfo currentAd = null;


    /**
     * The playback, state and metadata listeners go on the controller and the ad break listener on
     * its analytics callbacks; detachListeners removes the same four.
     */
    private void attachListeners(PlayerController controller) {
        controller.addListener(this.playbackListener);
        controller.addListener(this.controllerListener);
        controller.addListener(this.metadataListener);

        controller.getAnalyticsCallbacks().addListener(this.adListener);
    }

    private void detachListeners(PlayerController controller) {
        controller.removeListener(this.playbackListener);
        controller.removeListener(this.controllerListener);
        controller.removeListener(this.metadataListener);

        controller.getAnalyticsCallbacks().removeListener(this.adListener);
    }
    /**
     * Falls back to empty strings for channelName and videoUrl when there is no player, analytics
     * meta or current config.
     */
    final JSONObject createChannelInfo() {
        JSONObject channelParams = new JSONObject();

        String channelName = "";
        String videoUrl = "";
        if (this.player != null) {
            if (this.player.getAnalyticsMeta() != null) {
                channelName = this.player.getAnalyticsMeta().assetId;
            }


            if (this.player.buildCurrentConfig() != null) {
                videoUrl = this.player.buildCurrentConfig().contentUrl;
            }

        }

        try {
            channelParams.put("videoUrl", videoUrl).put("channelName", channelName);
        } catch (Exception e) {
            Logger.e("Nielsen-Component", "Error while creating channel info: " + e.getMessage(), e);
        }

        return channelParams;
    }

    /**
     * Starts from the analytics metadata bundle and adds assetid and length only when the bundle
     * lacks them. A zero durationSeconds falls back to the player's content duration when that is
     * positive, cut to whole seconds by the int cast; otherwise 0 is sent. type defaults to
     * content, also when there is no player.
     */
    final JSONObject createContentMetadata() {
        JSONObject obj = new JSONObject();

        try {
            if (this.player != null && this.player.getAnalyticsMeta() != null) {
                obj = DataUtils.bundleToJson(this.player.getAnalyticsMeta().metadata);
                if (!obj.has("assetid")) {
                    obj.put("assetid", this.player.getAnalyticsMeta().assetId);
                }

                int duration;
                if (!obj.has("length")) {
                    duration = this.player.getAnalyticsMeta().durationSeconds;
                    if (duration == 0 && player.getContentDurationUs() > 0L) {
                        duration = (int) TimeUtils.microsToSeconds(player.getContentDurationUs());
                        Logger.d("Nielsen-Component", "Reporting content length for non-live content as " + StringFormatter.formatDuration(duration));
                    }

                    obj.put("length", duration);
                }
            }

            if (!obj.has("type")) {
                obj.put("type", "content");
            }
        } catch (Exception e) {
            Logger.e("Nielsen-Component", "Error while creating content metadata: " + e.getMessage(), e);
        }

        Logger.d("Nielsen-Component", "Content metadata: " + obj.toString());
        return obj;
    }

    @Override
    public Class id() {
        // Reports NielsenApi as the type this component is identified by.
        return NielsenApi.class;
    }
}
