/*
 * Builds the Intent that starts a player activity for an Asset. It reads app preferences and the
 * asset's extra JSON and metadata, and packs DRM, bitrate, filter, ad, analytics, subtitle,
 * thumbnail and buffer settings into intent extras. The public launch and intent methods all
 * funnel into buildIntent, with a DrmConfiguration from createDrmConfiguration or from a stored
 * download. buildIntent also writes static fields on PlayerSDK and enables or disables plugins, so
 * each call changes global player state for later playback. Playlists take a separate route
 * through buildPlaylistIds and launchPlaylist, which pass only asset ids.
 */
package com.branovex.playmaker.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.branovex.analytics.AnalyticsMeta;
import com.branovex.android.PlayerSDK;
import com.branovex.android.PlayerUtils;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmHelper;
import com.branovex.android.drm.DrmScheme;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.SecurityLevel;
import com.branovex.android.player.AbrConfiguration;
import com.branovex.android.player.BufferConfiguration;
import com.branovex.android.player.LiveConfiguration;
import com.branovex.android.player.track.ThumbnailTrack;
import com.branovex.android.player.track.TrackDescriptor;
import com.branovex.conviva.ConvivaPlugin;
import com.branovex.ima.AdTagConfig;
import com.branovex.ima.ImaPlugin;
import com.branovex.nielsen.NielsenPlugin;
import com.branovex.playmaker.app.data.Asset;
import com.branovex.playmaker.app.player.Player360Activity;
import com.branovex.playmaker.app.player.PlayerActivity;
import com.branovex.playmaker.app.player.PlayerPlaylistActivity;
import com.branovex.sdk.downloader.Download;
import com.branovex.sdk.subtitles.SubtitlesPlugin;
import com.branovex.sdk.viisights.ViisightsTracks;
import com.branovex.utils.TimeUtils;
import com.branovex.youbora.YouboraPlugin;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerLauncher {
    /**
     * Always asks for a registered DRM configuration (register = true), unlike
     * createDefaultIntent, which takes that flag from the offline-keys preference.
     */
    public static Intent createIntent(Context context, Asset asset) {
        return buildIntent(context, asset, null, createDrmConfiguration(context, asset, true));
    }

    /**
     * Returns null for unprotected assets, so buildIntent then stores a null DRM extra. When
     * register is true, the asset id is passed to the plain configuration and set as the DRMtoday
     * license url; otherwise those get null or are left unset.
     */
    private static DrmConfiguration createDrmConfiguration(Context context, Asset asset, boolean register) {
        if (!asset.isProtected()) {
            return null;
        }

        AppPreferences prefs = new AppPreferences(context);
        // The preference maps "Widevine" and "OMA" to their schemes, and any other value keeps
        // BestAvailable.
        DrmScheme scheme = DrmScheme.BestAvailable;
        String drmSelection = prefs.getDrmSelection();
        if (drmSelection.equals("Widevine")) {
            scheme = DrmScheme.Widevine;
        } else if (drmSelection.equals("OMA")) {
            scheme = DrmScheme.Oma;
        }
        // bestScheme only chooses between the custom license urls below; the DRMtoday builder is
        // given the preference scheme, not the resolved one.
        DrmScheme bestScheme = DrmHelper.selectBestScheme(scheme);

        // check custom widevine/playready license configurations
        if (!asset.drmtodayOnboard) {
            // Custom urls apply only to assets that are not onboarded to DRMtoday and only when
            // the url is non-empty; otherwise control falls through to the DRMtoday configuration.
            if (bestScheme == DrmScheme.Widevine && asset.customWidevineUrl != null && !asset.customWidevineUrl.isEmpty()) {
                return new DrmConfiguration(asset.customWidevineUrl, true, register ? asset.assetId : null);
            } else if (bestScheme == DrmScheme.Playready && asset.customPlayreadyUrl != null && !asset.customPlayreadyUrl.isEmpty()) {
                return new DrmConfiguration(asset.customPlayreadyUrl, true, register ? asset.assetId : null);
            }
        }

        // use DRMtoday configuration with common user, session and merchant
        String user = asset.userId;
        String session = asset.sessionId;
        String merchant = asset.merchant;
        String token = asset.authToken;
        // Asset values win, and a null or whitespace-only user or session falls back to the stored
        // preference. Merchant and token have no fallback.
        if (user == null || user.trim().isEmpty()) {
            user = prefs.getDrmUser();
        }
        if (session == null || session.trim().isEmpty()) {
            session = prefs.getDrmSessionId();
        }
        DrmTodayConfiguration.DrmTodayConfigurationBuilder todayBuilder = new DrmTodayConfiguration.DrmTodayConfigurationBuilder(asset.resolveDrmUrl(scheme), user, session, merchant, asset.assetId, scheme);
        todayBuilder.setOnboardServer(asset.drmtodayOnboard);
        todayBuilder.setServerUrl(asset.customOmaUrl);
        if (register) {
            todayBuilder.setLicenseUrl(asset.assetId);
        }
        // Variant id and user token are set only when non-empty, so empty strings leave the
        // builder defaults.
        if (asset.variantId != null && !asset.variantId.isEmpty()) {
            todayBuilder.setVariantId(asset.variantId);
        }
        if (token != null && !token.isEmpty()) {
            todayBuilder.setUserToken(token);
        }

        return todayBuilder.build();
    }

    /**
     * Returns null for a null or empty string, a missing "tracks" object, tracks without "thumbnails", or
     * any JSON error such as a missing url. Optional fields are applied only when present.
     */
    public static ThumbnailTrack parseThumbnails(String extra) {
        try {
            if (extra == null || extra.isEmpty()) {
                return null;
            }
            JSONObject json = new JSONObject(extra);
            JSONObject tracks = json.getJSONObject("tracks");
            if (tracks != null) {
                ThumbnailTrack thumbnailTrack = null;
                if (tracks.has("thumbnails")) {
                    JSONObject thumbnails = tracks.getJSONObject("thumbnails");
                    thumbnailTrack = new ThumbnailTrack();
                    // getString throws when "url" is missing, which is caught below and yields
                    // null.
                    thumbnailTrack.setUrlTemplate(thumbnails.getString("url"));
                    if (thumbnails.has("timeMs")) {
                        // JSON keys feed differently named setters: timeMs goes to the timescale,
                        // gridWidth to tile rows, gridHeight to thumbnails per tile and maxIndex
                        // to tile count.
                        thumbnailTrack.setTimescale(thumbnails.getLong("timeMs"));
                    }
                    if (thumbnails.has("gridWidth")) {
                        thumbnailTrack.setTileRows(thumbnails.getInt("gridWidth"));
                    }
                    if (thumbnails.has("gridHeight")) {
                        thumbnailTrack.setThumbnailsPerTile(thumbnails.getInt("gridHeight"));
                    }
                    if (thumbnails.has("maxIndex")) {
                        thumbnailTrack.setTileCount(thumbnails.getInt("maxIndex"));
                    }
                }
                return thumbnailTrack;
            }
        } catch (JSONException e) {
            Log.e("Player", "Error while loading extra data!");
        }
        return null;
    }

    public static void launch(Activity activity, Asset asset) {
        Intent intent = createDefaultIntent(activity, asset);
        // Request code 1 is used by all three launch methods, so a result handler cannot tell a
        // single, download or playlist launch apart by code.
        activity.startActivityForResult(intent, 1);
    }

    public static void launchDownload(Activity activity, Download download) {
        // The asset is found by parsing the download id as a long, and the stored DRM configuration
        // of the download is reused.
        Asset item = Asset.get(Long.parseLong(download.getDownloadId()));

        // Passing the download makes buildIntent play its local url and skip both kinds of
        // sideloaded subtitles.
        Intent intent = buildIntent(activity, item, download, download.getContentInfo());
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Only asset ids are sent; no DRM configuration or preference-based extras are built on this
     * path.
     */
    public static void launchPlaylist(Activity activity, long[] playlist) {
        Intent intent = new Intent(activity, PlayerPlaylistActivity.class);
        intent.putExtra("PLAYLIST_ASSET_IDS_KEY", playlist);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Rotates the list so playback starts at mediaItem and wraps around. For items [A, B, C, D]
     * and mediaItem C, the first equals match is index 2 and the result is the ids of [C, D, A,
     * B]. A negative playlist position gives just the item's own id, and an item not in the list
     * gives an empty array.
     */
    public static long[] buildPlaylistIds(Asset mediaItem, List<Asset> items) {
        if (mediaItem.getPlaylistPosition() < 0) {
            // Not a playlist item
            return new long[]{mediaItem.id};
        }
        int startIdx = -1;
        for (int i = 0; i<items.size() && startIdx == -1; i++) {
            if (mediaItem.equals(items.get(i))) {
                startIdx = i;
            }
        }
        if (startIdx == -1) {
            Log.w("Player", "Starting asset id is not found");
            return new long[0];
        }

        long[] result = new long[items.size()];
        int outIdx = 0;
        for (int i = startIdx; i < items.size(); i++) {
            result[outIdx++] = items.get(i).id;
        }

        for (int i = 0; i < startIdx; i++) {
            result[outIdx++] = items.get(i).id;
        }

        return result;
    }
    /**
     * Registration follows the offline-keys preference, unlike createIntent, which always
     * registers.
     */
    public static Intent createDefaultIntent(Context context, Asset asset) {
        AppPreferences preferences = new AppPreferences(context);
        DrmConfiguration drmConfig = createDrmConfiguration(context, asset, preferences.isOfflineKeys());
        return buildIntent(context, asset, null, drmConfig);
    }

    /**
     * A non-null download replaces the manifest url with the local file url and suppresses
     * sideloaded subtitles. drmConfig is stored as given and may be null.
     */
    public static Intent buildIntent(Context context, Asset asset, Download download, DrmConfiguration drmConfig) {
        AppPreferences preferences = new AppPreferences(context);
        String method = preferences.getFbs();
        // A value other than these three leaves PlayerSDK.fastBitrateSwitchMode as it was.
        if ("Enabled".equals(method)) {
            PlayerSDK.fastBitrateSwitchMode = 1;
        } else if ("Disabled".equals(method)) {
            PlayerSDK.fastBitrateSwitchMode = 2;
        } else if ("Auto".equals(method)) {
            PlayerSDK.fastBitrateSwitchMode = 0;
        }

        // Chooses one of two filter values by the HD preference and stores it globally for every
        // later playback.
        PlayerSDK.defaultHdContentFilter = preferences.isOmaHd() ? 18 : 6;

        PlayerSDK.flagV2 = preferences.isPrescanDash();

        // Starts from the Widevine L3 preference; the VP9 check below can still force it to true.
        PlayerSDK.sslEnabled = preferences.isWidevineL3();

        SubtitlesPlugin subtitles = PlayerSDK.getPlugin(SubtitlesPlugin.class);
        if (subtitles != null) {
            subtitles.setSubtitlesEnabled(preferences.isClSubtitles());
        }

        ImaPlugin imaPlugin = PlayerSDK.getPlugin(ImaPlugin.class);
        if (imaPlugin != null) {
            imaPlugin.setEnabled(preferences.isImaEnabled());
        }

        // enable/disable Analytics
        int selectedAnalytics = preferences.getAnalyticsType();
        ConvivaPlugin conviva = PlayerSDK.getPlugin(ConvivaPlugin.class);
        YouboraPlugin youbora = PlayerSDK.getPlugin(YouboraPlugin.class);
        NielsenPlugin nielsen = PlayerSDK.getPlugin(NielsenPlugin.class);
        if (youbora != null) {
            youbora.setEnabled(selectedAnalytics == 1);
        }
        if (conviva != null) {
            conviva.setEnabled(selectedAnalytics == 2);
        }
        if (nielsen != null) {
            nielsen.setEnabled(selectedAnalytics == 3);
        }

        String url;
        if (download != null) {
            url = download.getLocalUrl();
        } else {
            url = asset.manifest;
        }

        // Runs only for VP9 assets on devices reporting the secure media path Widevine level. If
        // no secure VP9 decoder exists, sslEnabled is forced on; a failed query is only logged and
        // leaves the flag as set above.
        if (asset.isVideoCodec("vp-9") && DrmHelper.getSecurityLevel(DrmScheme.Widevine) == SecurityLevel.SECURE_MEDIA_PATH) {
            try {
                MediaCodecInfo vp9Decoder = MediaCodecUtil.getDecoderInfo(MimeTypes.VIDEO_VP9, true, false);
                if (vp9Decoder == null) {
                    Log.w("Player", "No secure decoder found for VP-9! Falling back to Widevine L3");
                    PlayerSDK.sslEnabled = true;
                }
            } catch (MediaCodecUtil.DecoderQueryException e) {
                Log.e("Player", "Unable to check decoder information: " + e.getMessage());
            }
        }

        Intent intent;
        // The 360 player is chosen either by the asset flag or by view type 2 in preferences.
        if (asset.threesixty || preferences.getViewType() == 2) {
            intent = new Intent(context, Player360Activity.class);
        } else {
            intent = new Intent(context, PlayerActivity.class);
        }

        // type detection
        if (asset.disableTypeDetection) {
            boolean isDash = asset.isType("dash");
            boolean isSs = asset.isType("Smooth Streaming");
            boolean isHls = asset.isType("hls");
            boolean isMp4 = asset.isType("mp4");
            if (isDash) {
                intent.putExtra("INTENT_CONTENT_TYPE", 0);
            } else if (isSs) {
                intent.putExtra("INTENT_CONTENT_TYPE", 2);
            } else if (isHls) {
                intent.putExtra("INTENT_CONTENT_TYPE", 1);
            } else if (isMp4) {
                intent.putExtra("INTENT_CONTENT_TYPE", 3);
            } else {
                Log.e("Player", "Unable to identify content type '" + asset.contentType + "'");
            }
        }
        intent.putExtra("Asset-ID", asset.id);
        intent.putExtra("INTENT_CONFIGURATION_ID", Long.toString(asset.id));
        intent.putExtra("INTENT_URL", url);
        // Defaults to the start; a "position" entry in the extra data may overwrite this below.
        intent.putExtra("INTENT_POSITION_TO_PLAY", 0L);
        intent.putExtra("INTENT_ENABLE_LOOPING", preferences.isLoop());
        intent.putExtra("INTENT_ENABLE_WORKAROUND_EVERY_VIDEO_FRAME_IS_SYNC_FRAME", preferences.isKeyFrameWorkaround());
        intent.putExtra("INTENT_MERGE_VIDEO_TRACKS", preferences.isMergeVideo());

        // Video quality selection
        String quality = preferences.getVideoQuality();
        AbrConfiguration.AbrConfigurationBuilder configuration = new AbrConfiguration.AbrConfigurationBuilder();
        // Highest and Lowest set an initial track with negative values, while Iterate, Flip and
        // Common set methods 2, 3 and 4. Any other label leaves the builder defaults.
        switch (quality) {
            case "Highest":
                configuration.setInitialTrack(-2000, true);
                break;
            case "Lowest":
                configuration.setInitialTrack(-1000, true);
                break;
            case "Iterate":
                configuration.setMethod(2);
                break;
            case "Flip":
                configuration.setMethod(3);
                break;
            case "Common":
                configuration.setMethod(4);
                break;
        }

        intent.putExtra("INTENT_ABR_CONFIGURATION", configuration.build());
        intent.putExtra("INTENT_DRM_CONFIGURATION", drmConfig);

        if (preferences.isDisableAudio()) {
            // A group index of -1 goes with the disable-audio preference; without that preference
            // no audio index is sent.
            intent.putExtra("INTENT_AUDIO_TRACK_GROUP_IDX", -1);
        }

        intent.putExtra("INTENT_TITLE", asset.name);

        String sizeFilter = preferences.getVideoSizeFilter();
        // Only this exact label selects the maxViewport filter. Every other value, including unknown
        // ones, gets the emptyPoint filter.
        switch (sizeFilter) {
            case "None (consider setting Video codec filter to Capabilities)":
                intent.putExtra("INTENT_VIDEO_SIZE_FILTER", PlayerUtils.maxViewport);
                break;
            default:
                intent.putExtra("INTENT_VIDEO_SIZE_FILTER", PlayerUtils.emptyPoint);
                break;
        }

        // Only "Capabilities" sends 1; "None" and any unknown value send 0.
        switch (preferences.getVideoCodecFilter()) {
            case "Capabilities":
                intent.putExtra("INTENT_VIDEO_CODEC_FILTER", 1);
                break;
            case "None":
            default:
                intent.putExtra("INTENT_VIDEO_CODEC_FILTER", 0);
                break;
        }

        // A parse failure leaves extraData null, so the ads, language, position and subtitle steps
        // are skipped. parseThumbnails and ViisightsTracks.parse still receive the raw string.
        JSONObject extraData = null;
        try {
            if (asset.extra != null && asset.extra.length() > 0) {
                extraData = new JSONObject(asset.extra);
            }
        } catch (JSONException e) {
            Log.w("Player", "Unable to parse Asset extra data!");
        }

        // Only when IMA is enabled: the extra's "ads" entry wins, and the preference tag is the
        // fallback. A metadata "ads" entry later replaces this extra regardless of the IMA
        // setting.
        String imaTag = null;
        if (preferences.isImaEnabled()) {
            if (extraData != null && extraData.has("ads")) {
                try {
                    imaTag = extraData.getString("ads");
                } catch (JSONException e) {
                    Log.w("Player", "Unable to read Asset extra data!");
                }
            }
            if (imaTag == null) {
                imaTag = preferences.getImaTag();
            }

            if (imaTag != null) {
                AdTagConfig config = new AdTagConfig(imaTag);
                intent.putExtra("INTENT_ADVERTS_DATA", config.toBundle());
            }
        }

        // analytics session metadata
        c.f.a.a.g_2.b(c.f.a.a.g_2.b_2.VERBOSE);
        c.f.a.a.g.a_2 e = new c.f.a.a.g.a_2();
        e.ma(asset.name);
        Bundle extras2 = new Bundle();
        extras2.putString("language", "English");
        extras2.putString("year", "2017");
        extras2.putString("price", "Free as in Beer");
        e.d(extras2);

        // An empty or null assetId falls back to the asset name; live is fixed to false for every
        // asset.
        String mediaName = asset.assetId != null && !asset.assetId.isEmpty() ? asset.assetId : asset.name;
        boolean live = false;
        AnalyticsMeta config = YouboraPlugin.buildOptions(live, mediaName, e);
        config.viewerId = preferences.getUsername();
        config.extra.putString("applicationName", "PlayMaker App");
        intent.putExtra("INTENT_ANALYTICS_DATA", config);

        // Each asset gets its own folder, "Downloads/<id>", under the public Movies directory; the
        // same numeric id is sent as a decimal string.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File location = new File(folder, "Downloads/" + asset.id);
        intent.putExtra("INTENT_DOWNLOAD_ID", String.valueOf(asset.id));
        intent.putExtra("INTENT_DOWNLOAD_FOLDER", location.getAbsolutePath());
        // May be replaced below when the metadata holds a "thumbnails" url.
        intent.putExtra("com.branovex.thumbnail.data", parseThumbnails(asset.extra));
        intent.putExtra("INTENT_VIISIGHTS_DATA", ViisightsTracks.parse(asset.extra));

        // The products evaluate to 16,777,216, 15,000 and 60,000; playback and rebuffer starts
        // then wait for 2,500 and 5,000 ms.
        BufferConfiguration bufferConfig = new BufferConfiguration(16 * 1024 * 1024, 15 * 1000, 60 * 1000);
        bufferConfig.minPlaybackStartMs = 2500;
        bufferConfig.minRebufferStartMs = 5000;
        intent.putExtra("INTENT_BUFFER_CONFIGURATION", bufferConfig);

        // One try block covers every extra-data step, so a JSONException in one entry, such as a
        // subtitle without "name", stops the remaining steps. Extras already put stay on the
        // intent.
        if (extraData != null) {
            try {
                // force audio and subtitle language
                if (extraData.has("language")) {
                    String language = extraData.getString("language");
                    intent.putExtra("INTENT_PREFERRED_TEXT_LANGUAGE", language);
                    intent.putExtra("INTENT_PREFERRED_AUDIO_LANGUAGE", language);
                }

                // start position or live edge offset
                if (extraData.has("position")) {
                    // The time is parsed to milliseconds and converted to microseconds. A
                    // non-negative result becomes the start position. A negative one is read as a
                    // distance from the live edge: a position of -30000 ms gives a latency of
                    // 30000 ms.
                    long position = TimeUtils.parseTime(extraData.getString("position"));
                    long startPosition = TimeUtils.msToMicros(position);
                    if (startPosition >= 0) {
                        Log.e("Player", "Setting start position to: " + startPosition);
                        intent.putExtra("INTENT_POSITION_TO_PLAY", startPosition);
                    } else {
                        Log.e("Player", "Setting live edge position to: " + position);
                        // Reuses any live configuration already on the intent, and sets the
                        // latency only while it is still -1, so an existing value is never
                        // overwritten.
                        LiveConfiguration liveConfig = intent.getParcelableExtra("INTENT_LIVE_CONFIGURATION");
                        if (liveConfig == null) {
                            liveConfig = new LiveConfiguration();
                        }
                        if (liveConfig.liveEdgeLatencyMs == -1) {
                            liveConfig.liveEdgeLatencyMs = Long.valueOf((-1) * position).intValue();
                            intent.putExtra("INTENT_LIVE_CONFIGURATION", liveConfig);
                        }
                    }
                }

                // Player internal subloading of subtitles
                if (extraData.has("enable_subtitles") && extraData.getBoolean("enable_subtitles")) {
                    // Index -2 goes with the enable_subtitles flag and is sent only when that flag
                    // is true.
                    intent.putExtra("INTENT_SUBTITLE_TRACK_GROUP_IDX", -2);
                }

                // sideloaded subtitles listed in the extra data
                if (extraData.has("tracks")) {
                    JSONObject tracks = extraData.getJSONObject("tracks");
                    // Subtitles are already sideloaded downloads
                    if (download == null && tracks.has("subtitles")) {
                        JSONArray subtitleArray = tracks.getJSONArray("subtitles");
                        if (subtitleArray != null && subtitleArray.length() > 0) {
                            ArrayList<Bundle> subs = new ArrayList<>(subtitleArray.length());
                            for (int i = 0; i < subtitleArray.length(); i++) {
                                JSONObject subTrack = subtitleArray.getJSONObject(i);
                                String name = subTrack.getString("name");
                                String mime = subTrack.getString("mime");
                                String language = subTrack.getString("language");
                                String url2 = subTrack.getString("url");

                                // Entries with an empty url or mime are skipped with a warning. A
                                // missing key makes getString throw and ends the whole loop
                                // instead.
                                if (url2 != null && url2.length() != 0 && mime != null && mime.length() != 0) {
                                    Bundle subtitle = new Bundle();
                                    subtitle.putString("INTENT_SUBTITLE_URL", url2);
                                    subtitle.putString("INTENT_SUBTITLE_MIME_TYPE", mime);
                                    subtitle.putString("INTENT_SUBTITLE_LANGUAGE", language);
                                    subtitle.putString("INTENT_SUBTITLE_NAME", name);
                                    subs.add(subtitle);
                                } else {
                                    Log.w("Player", "Cannot add subtitles without url or mime");
                                }
                            }

                            // The list is sent only when at least one subtitle passed the check.
                            if (subs.size() > 0) {
                                intent.putExtra("INTENT_SUBTITLE_BUNDLE_ARRAYLIST", subs);
                            }
                        }
                    }
                }
            } catch (JSONException e2) {
                Log.e("Player", "Error while parsing extra data: " + e2.getMessage());
            }
        }

        // subtitle loading
        if (download == null && asset.subtitleTracks != null && asset.subtitleTracks.size() > 0) {
            Log.d("Player", "Adding " + asset.subtitleTracks.size() + " subtitle tracks to asset: " + url);
            ArrayList sideloadedTracks = new ArrayList(asset.subtitleTracks.size());
            for (int i = 0; i < asset.subtitleTracks.size(); i++) {
                Asset.SideloadedTrack sideTrack = (Asset.SideloadedTrack) asset.subtitleTracks.get(i);
                // setUrl returns the base Builder type, so the cast back to SubtitleBuilder is
                // needed for the language, id and label setters.
                TrackDescriptor.Builder trackBuilder = new TrackDescriptor.SubtitleBuilder()
                        .setUrl(sideTrack.src);
                trackBuilder.setMimeType(sideTrack.mimeType);
                TrackDescriptor.SubtitleBuilder subtitleBuilder = (TrackDescriptor.SubtitleBuilder) trackBuilder;
                subtitleBuilder.setLanguage(sideTrack.language);
                subtitleBuilder.setId(sideTrack.kind);
                subtitleBuilder.setLabel(sideTrack.label);
                sideloadedTracks.add(subtitleBuilder.build());
            }
            intent.putExtra("INTENT_SIDELOADED_TRACKS_ARRAYLIST", sideloadedTracks);
        }
        Map<String, String> metaData = asset.getMetaData();
        if (metaData != null) {
            try {
                // A missing key or non-numeric value makes parseLong throw, and the failure is
                // swallowed so that clip bound is simply left out; start and end are handled
                // independently.
                intent.putExtra("INTENT_CLIPPING_START", Long.valueOf(Long.parseLong(metaData.get("clipStart"))));
            } catch (Exception e2) {
            }

            try {
                intent.putExtra("INTENT_CLIPPING_END", Long.valueOf(Long.parseLong(metaData.get("clipEnd"))));
            } catch (Exception e2) {
            }

            String data = metaData.get("ads");
            AdTagConfig config2;
            if (data != null) {
                config2 = new AdTagConfig(data);
                intent.putExtra("INTENT_ADVERTS_DATA", config2.toBundle());
            }

            String data2 = metaData.get("thumbnails");
            if (data2 != null) {
                // The bare url is wrapped in the JSON shape parseThumbnails expects, so only the
                // url template is set. If the url breaks the JSON, parseThumbnails returns null
                // and that null replaces the earlier extra.
                intent.putExtra("com.branovex.thumbnail.data", parseThumbnails("{\"tracks\": {\"thumbnails\": {\"url\": \"" + data2 + "\"}}}"));
            }
        }
        return intent;
    }
}
