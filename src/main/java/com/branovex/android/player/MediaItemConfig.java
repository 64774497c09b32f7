/*
 * Holds every setting for one playback and moves it between components in two wire forms. One is a
 * Parcel stream whose field order is fixed by writeToParcel and readBuilder; the other is a Bundle
 * of string keys, written by save and read by the Builder's Bundle constructor. All construction
 * goes through Builder: the private constructor copies its fields, resolves an unknown content
 * type from the URL and freezes the two lists. buildUpon and the Builder copy constructor let a
 * caller change a few settings of an existing config. SafeCast.cast is the shared type check
 * behind every object read from a Bundle; it logs a mismatch and falls back instead of throwing.
 */
package com.branovex.android.player;

import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.branovex.analytics.AnalyticsMeta;
import com.branovex.android.PlayerSDK;
import com.branovex.android.PlayerUtils;
import com.branovex.android.analytics.ParcelableBundle;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.player.track.TrackDescriptor;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.C;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable description of one playback: what is played and how. It travels as a Parcelable or
 * through the "INTENT_*" keys of a {@link Bundle} ({@link #save(Bundle)}, {@link Builder#Builder(Bundle)}).
 * Content types: 0 DASH, 1 HLS, 2 SmoothStreaming, 3 progressive; positions are in microseconds.
 */
public class MediaItemConfig implements Parcelable {
    /**
     * Log tag for the type-mismatch messages SafeCast.cast writes while a Bundle is read.
     */
    private static final String TAG = "MediaItemConfig";

    /**
     * Android requires a public static CREATOR on every Parcelable and uses it when a config is
     * read back from a Parcel or from a Bundle that holds one.
     */
    public static final Parcelable.Creator<MediaItemConfig> CREATOR = new MediaItemConfigCreator();

    public final String id;
    public final String contentUrl;
    /**
     * Resolved at build time to one of the four codes in the class comment, or left at -1 when the
     * builder held -1 and had no URL.
     */
    public final int contentType;
    public final DrmConfiguration drmConfiguration;
    public final String userId;
    /**
     * Ad request data handed to the registered ads handler factories.
     */
    public final ParcelableBundle adsData;
    /**
     * Like adsData, read from a Bundle either as a ParcelableBundle or as a plain Bundle, which
     * toParcelableBundle wraps.
     */
    public final ParcelableBundle adSchedule;
    /**
     * Start position of the playback.
     */
    public final long positionUs;
    /**
     * Overrides the start of the live window; 0 means no override.
     */
    public final long windowStartPosition;
    /**
     * Offset of this item on an outer time line, {@link C#TIME_UNSET} when there is none.
     */
    public final long positionOffset;
    /**
     * Both bounds default to C.TIME_UNSET in the builder and pass unchanged through Parcel and
     * Bundle.
     */
    public final long clipStartUs;
    public final long clipEndUs;
    public final boolean autoPlay;
    public final float volume;
    public final int videoGroupIndex;
    public final int audioGroupIndex;
    public final int audioTrackIndex;
    public final int subtitleGroupIndex;
    public final int subtitleTrackIndex;
    public final String audioLanguage;
    public final String subtitleLanguage;
    /**
     * Unmodifiable copy of the builder's list, so later edits to the builder never reach this
     * config.
     */
    public final List<StringPair> preferredDecoders;
    public final int decoderFilterMode;
    public final int playerOptions;
    public final int secondaryDisplayMode;
    public final AnalyticsMeta analyticsMeta;
    public final int analyticsStartMode;
    public final TrackSelectionParams videoSizeFilter;
    public final Point maxVideoSize;
    public final AbrConfiguration abrConfig;
    public final BufferConfiguration bufferConfiguration;
    public final LiveConfiguration liveConfiguration;
    public final NetworkConfiguration networkConfig;
    public final boolean trickplayEnabled;
    public final PlaybackConfig trickplayConfig;
    /**
     * These bundles are shared by reference with the builder and with any builder made by
     * buildUpon, so mutating one changes every config that holds it.
     */
    public final Bundle manifestHeaders;
    public final Bundle manifestQueryParams;
    public final Bundle segmentHeaders;
    public final Bundle segmentQueryParams;
    /**
     * Side-loaded subtitle and thumbnail tracks.
     */
    public final List<TrackDescriptor> tracks;
    public final String downloadFolder;
    public final boolean dashRequestModifierEnabled;
    public final int playbackTuningMode;
    public final float playbackTuningValue;
    public final boolean preserveSurface;
    /**
     * Audio attributes as (content type, flags, usage) = (mode, count, level); null for the
     * defaults.
     */
    public final MediaFormatKey audioAttributes;
    public final boolean pauseOnHdmiDisconnect;
    public final boolean feedAlignedWithAudio;
    public final boolean tsDashEnabled;
    public final boolean clipPeriods;
    public final boolean syncFrameWorkaround;
    public final boolean enableTunneling;
    public final boolean videoOnlyTunneling;
    public final boolean pushBlankBuffers;

    /**
     * Only build() and the Parcel constructor reach this. It copies every builder field, so a
     * field added to Builder must also be copied here or it is silently dropped.
     */
    private MediaItemConfig(Builder b) {
        id = b.id;
        contentUrl = b.contentUrl;
        // An unknown content type is taken from the URL.
        contentType = b.contentType == -1 && b.contentUrl != null ? getContentType(b.contentUrl) : b.contentType;
        drmConfiguration = b.drmConfiguration;
        userId = b.userId;
        adsData = b.adsData;
        adSchedule = b.adSchedule;
        positionUs = b.positionUs;
        windowStartPosition = b.windowStartPosition;
        positionOffset = b.positionOffset;
        clipStartUs = b.clipStartUs;
        clipEndUs = b.clipEndUs;
        autoPlay = b.autoPlay;
        volume = b.volume;
        videoGroupIndex = b.videoGroupIndex;
        audioGroupIndex = b.audioGroupIndex;
        audioTrackIndex = b.audioTrackIndex;
        subtitleGroupIndex = b.subtitleGroupIndex;
        subtitleTrackIndex = b.subtitleTrackIndex;
        audioLanguage = b.audioLanguage;
        subtitleLanguage = b.subtitleLanguage;
        // Copied, then wrapped, so the builder may keep changing its list after build() without
        // touching this config.
        preferredDecoders = Collections.unmodifiableList(new ArrayList<>(b.preferredDecoders));
        decoderFilterMode = b.decoderFilterMode;
        playerOptions = b.playerOptions;
        secondaryDisplayMode = b.secondaryDisplayMode;
        analyticsMeta = b.analyticsMeta;
        analyticsStartMode = b.analyticsStartMode;
        videoSizeFilter = b.videoSizeFilter;
        maxVideoSize = b.maxVideoSize;
        abrConfig = b.abrConfig;
        bufferConfiguration = b.bufferConfiguration;
        liveConfiguration = b.liveConfiguration;
        networkConfig = b.networkConfig;
        trickplayEnabled = b.trickplayEnabled;
        trickplayConfig = b.trickplayConfig;
        manifestHeaders = b.manifestHeaders;
        manifestQueryParams = b.manifestQueryParams;
        segmentHeaders = b.segmentHeaders;
        segmentQueryParams = b.segmentQueryParams;
        // Same copy-and-freeze as preferredDecoders.
        tracks = Collections.unmodifiableList(new ArrayList<>(b.tracks));
        downloadFolder = b.downloadFolder;
        dashRequestModifierEnabled = b.dashRequestModifierEnabled;
        playbackTuningMode = b.playbackTuningMode;
        playbackTuningValue = b.playbackTuningValue;
        preserveSurface = b.preserveSurface;
        audioAttributes = b.audioAttributes;
        pauseOnHdmiDisconnect = b.pauseOnHdmiDisconnect;
        feedAlignedWithAudio = b.feedAlignedWithAudio;
        tsDashEnabled = b.tsDashEnabled;
        clipPeriods = b.clipPeriods;
        syncFrameWorkaround = b.syncFrameWorkaround;
        enableTunneling = b.enableTunneling;
        videoOnlyTunneling = b.videoOnlyTunneling;
        pushBlankBuffers = b.pushBlankBuffers;
    }

    /**
     * Reads the fields in the order {@link #writeToParcel(Parcel, int)} writes them.
     */
    MediaItemConfig(Parcel in) {
        // Reads into a fresh Builder and then goes through the regular constructor, so a parceled
        // config gets the same content-type resolution and list copies as a built one.
        this(readBuilder(in));
    }

    private static Builder readBuilder(Parcel in) {
        // This class's loader is passed to every nested read so that the SDK's own Parcelable
        // classes can be resolved while unmarshalling.
        ClassLoader loader = MediaItemConfig.class.getClassLoader();
        // A fresh Builder starts with its defaults and empty lists; every field is then
        // overwritten from the stream, and the two lists are filled in place.
        Builder b = new Builder();
        b.id = in.readString();
        b.contentUrl = in.readString();
        // The value was written after resolution, so -1 shows up here only when the URL was null;
        // the constructor then leaves it at -1.
        b.contentType = in.readInt();
        b.drmConfiguration = in.readParcelable(loader);
        b.userId = in.readString();
        b.adsData = in.readParcelable(loader);
        b.adSchedule = in.readParcelable(loader);
        b.positionUs = in.readLong();
        b.windowStartPosition = in.readLong();
        b.positionOffset = in.readLong();
        b.clipStartUs = in.readLong();
        b.clipEndUs = in.readLong();
        // Booleans travel as one byte each, 1 for true and 0 for false; any nonzero byte reads
        // back as true.
        b.autoPlay = in.readByte() != 0;
        b.volume = in.readFloat();
        b.videoGroupIndex = in.readInt();
        b.audioGroupIndex = in.readInt();
        b.audioTrackIndex = in.readInt();
        b.subtitleGroupIndex = in.readInt();
        b.subtitleTrackIndex = in.readInt();
        b.audioLanguage = in.readString();
        b.subtitleLanguage = in.readString();
        // Fills the builder's final list in place. writeTypedList puts the count first, so this
        // read must stay at the same position in the stream.
        in.readTypedList(b.preferredDecoders, StringPair.CREATOR);
        b.decoderFilterMode = in.readInt();
        b.playerOptions = in.readInt();
        b.secondaryDisplayMode = in.readInt();
        b.analyticsMeta = in.readParcelable(loader);
        b.analyticsStartMode = in.readInt();
        b.videoSizeFilter = in.readParcelable(loader);
        b.maxVideoSize = in.readParcelable(loader);
        b.abrConfig = in.readParcelable(loader);
        b.bufferConfiguration = in.readParcelable(loader);
        b.liveConfiguration = in.readParcelable(loader);
        b.networkConfig = in.readParcelable(loader);
        b.trickplayEnabled = in.readByte() != 0;
        b.trickplayConfig = in.readParcelable(loader);
        // readBundle gives back null when null was written, so unset header and query bundles
        // survive the round trip as null.
        b.manifestHeaders = in.readBundle(loader);
        b.manifestQueryParams = in.readBundle(loader);
        b.segmentHeaders = in.readBundle(loader);
        b.segmentQueryParams = in.readBundle(loader);
        in.readTypedList(b.tracks, TrackDescriptor.CREATOR);
        b.downloadFolder = in.readString();
        b.dashRequestModifierEnabled = in.readByte() != 0;
        b.playbackTuningMode = in.readInt();
        b.playbackTuningValue = in.readFloat();
        b.preserveSurface = in.readByte() != 0;
        // Null audio attributes are written as a null Parcelable and come back as null, keeping
        // the defaults.
        b.audioAttributes = in.readParcelable(loader);
        b.pauseOnHdmiDisconnect = in.readByte() != 0;
        b.feedAlignedWithAudio = in.readByte() != 0;
        b.tsDashEnabled = in.readByte() != 0;
        b.clipPeriods = in.readByte() != 0;
        b.syncFrameWorkaround = in.readByte() != 0;
        b.enableTunneling = in.readByte() != 0;
        b.videoOnlyTunneling = in.readByte() != 0;
        b.pushBlankBuffers = in.readByte() != 0;
        return b;
    }

    /**
     * Every field goes out in exactly the order readBuilder reads it. A field added here must be
     * read at the same spot there, and must also be handled in the constructor, in both Builder
     * constructors and in save, or it is lost on that path.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(contentUrl);
        dest.writeInt(contentType);
        dest.writeParcelable(drmConfiguration, flags);
        dest.writeString(userId);
        dest.writeParcelable(adsData, flags);
        dest.writeParcelable(adSchedule, flags);
        dest.writeLong(positionUs);
        dest.writeLong(windowStartPosition);
        dest.writeLong(positionOffset);
        dest.writeLong(clipStartUs);
        dest.writeLong(clipEndUs);
        dest.writeByte((byte) (autoPlay ? 1 : 0));
        dest.writeFloat(volume);
        dest.writeInt(videoGroupIndex);
        dest.writeInt(audioGroupIndex);
        dest.writeInt(audioTrackIndex);
        dest.writeInt(subtitleGroupIndex);
        dest.writeInt(subtitleTrackIndex);
        dest.writeString(audioLanguage);
        dest.writeString(subtitleLanguage);
        // The list count goes first, then each element; readBuilder reads them back with
        // StringPair.CREATOR.
        dest.writeTypedList(preferredDecoders);
        dest.writeInt(decoderFilterMode);
        dest.writeInt(playerOptions);
        dest.writeInt(secondaryDisplayMode);
        dest.writeParcelable(analyticsMeta, flags);
        dest.writeInt(analyticsStartMode);
        dest.writeParcelable(videoSizeFilter, flags);
        dest.writeParcelable(maxVideoSize, flags);
        dest.writeParcelable(abrConfig, flags);
        dest.writeParcelable(bufferConfiguration, flags);
        dest.writeParcelable(liveConfiguration, flags);
        dest.writeParcelable(networkConfig, flags);
        dest.writeByte((byte) (trickplayEnabled ? 1 : 0));
        dest.writeParcelable(trickplayConfig, flags);
        dest.writeBundle(manifestHeaders);
        dest.writeBundle(manifestQueryParams);
        dest.writeBundle(segmentHeaders);
        dest.writeBundle(segmentQueryParams);
        dest.writeTypedList(tracks);
        dest.writeString(downloadFolder);
        dest.writeByte((byte) (dashRequestModifierEnabled ? 1 : 0));
        dest.writeInt(playbackTuningMode);
        dest.writeFloat(playbackTuningValue);
        dest.writeByte((byte) (preserveSurface ? 1 : 0));
        dest.writeParcelable(audioAttributes, flags);
        dest.writeByte((byte) (pauseOnHdmiDisconnect ? 1 : 0));
        dest.writeByte((byte) (feedAlignedWithAudio ? 1 : 0));
        dest.writeByte((byte) (tsDashEnabled ? 1 : 0));
        dest.writeByte((byte) (clipPeriods ? 1 : 0));
        dest.writeByte((byte) (syncFrameWorkaround ? 1 : 0));
        dest.writeByte((byte) (enableTunneling ? 1 : 0));
        dest.writeByte((byte) (videoOnlyTunneling ? 1 : 0));
        dest.writeByte((byte) (pushBlankBuffers ? 1 : 0));
    }

    /**
     * Returns no special content flags for the marshalled data.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes this config into the given bundle under the keys {@link Builder#Builder(Bundle)}
     * reads, so a new config can be built from it.
     */
    public void save(Bundle state) {
        state.putString("INTENT_CONFIGURATION_ID", id);
        state.putString("INTENT_URL", contentUrl);
        // The resolved type is saved, so a config rebuilt from this bundle guesses again from the
        // URL only when the saved value is -1.
        state.putInt("INTENT_CONTENT_TYPE", contentType);
        state.putParcelable("INTENT_DRM_CONFIGURATION", drmConfiguration);
        state.putString("INTENT_USER_ID", userId);
        // adsData is saved as a ParcelableBundle; the bundle constructor also accepts a plain
        // Bundle under this key.
        state.putParcelable("INTENT_ADVERTS_DATA", adsData);
        state.putParcelable("INTENT_ADVERTS_SCHEDULE", adSchedule);
        state.putLong("INTENT_POSITION_TO_PLAY", positionUs);
        state.putLong("INTENT_WINDOW_START_POSITION", windowStartPosition);
        state.putLong("INTENT_POSITION_OFFSET", positionOffset);
        state.putLong("INTENT_CLIPPING_START", clipStartUs);
        state.putLong("INTENT_CLIPPING_END", clipEndUs);
        state.putBoolean("INTENT_AUTO_PLAY", autoPlay);
        state.putFloat("INTENT_VOLUME", volume);
        state.putInt("INTENT_VIDEO_TRACK_GROUP_IDX", videoGroupIndex);
        state.putInt("INTENT_AUDIO_TRACK_GROUP_IDX", audioGroupIndex);
        state.putInt("INTENT_AUDIO_TRACK_IDX", audioTrackIndex);
        state.putInt("INTENT_SUBTITLE_TRACK_GROUP_IDX", subtitleGroupIndex);
        state.putInt("INTENT_SUBTITLE_TRACK_IDX", subtitleTrackIndex);
        state.putString("INTENT_PREFERRED_AUDIO_LANGUAGE", audioLanguage);
        state.putString("INTENT_PREFERRED_TEXT_LANGUAGE", subtitleLanguage);
        // putParcelableArrayList takes an ArrayList, so the unmodifiable list is copied into one;
        // the bundle constructor reads it back through addAll.
        state.putParcelableArrayList("INTENT_PREFERRED_DECODERS", new ArrayList<Parcelable>(preferredDecoders));
        state.putInt("INTENT_VIDEO_CODEC_FILTER", decoderFilterMode);
        state.putInt("INTENT_PLAYER_OPTIONS", playerOptions);
        state.putInt("INTENT_SECONDARY_DISPLAY", secondaryDisplayMode);
        state.putParcelable("INTENT_ANALYTICS_DATA", analyticsMeta);
        state.putInt("INTENT_ANALYTICS_START_MODE", analyticsStartMode);
        // The key names swap here: videoSizeFilter goes under INTENT_VIDEO_SIZE_PARAMS and
        // maxVideoSize under INTENT_VIDEO_SIZE_FILTER. This matches the reads in Builder(Bundle),
        // so change both together.
        state.putParcelable("INTENT_VIDEO_SIZE_PARAMS", videoSizeFilter);
        state.putParcelable("INTENT_VIDEO_SIZE_FILTER", maxVideoSize);
        state.putParcelable("INTENT_ABR_CONFIGURATION", abrConfig);
        state.putParcelable("INTENT_BUFFER_CONFIGURATION", bufferConfiguration);
        state.putParcelable("INTENT_LIVE_CONFIGURATION", liveConfiguration);
        state.putParcelable("INTENT_NETWORK_CONFIGURATION", networkConfig);
        state.putBoolean("INTENT_TRICKPLAY_ENABLED", trickplayEnabled);
        state.putParcelable("INTENT_TRICKPLAY_CONFIGURATION", trickplayConfig);
        state.putBundle("INTENT_MANIFEST_HEADERS", manifestHeaders);
        state.putBundle("INTENT_MANIFEST_QUERY_PARAMS", manifestQueryParams);
        state.putBundle("INTENT_SEGMENT_HEADERS", segmentHeaders);
        state.putBundle("INTENT_SEGMENT_QUERY_PARAMS", segmentQueryParams);
        // Subtitle tracks are saved only in this list and no INTENT_SUBTITLE_BUNDLE_ARRAYLIST is
        // written. On reading, addSubtitles skips any entry whose URL is already in this list.
        state.putParcelableArrayList("INTENT_SIDELOADED_TRACKS_ARRAYLIST", new ArrayList<Parcelable>(tracks));
        state.putString("INTENT_DOWNLOAD_FOLDER", downloadFolder);
        state.putBoolean("INTENT_DASH_REQUEST_MODIFIER", dashRequestModifierEnabled);
        state.putInt("INTENT_PLAYBACK_TUNING_MODE", playbackTuningMode);
        state.putFloat("INTENT_PLAYBACK_TUNING_VALUE", playbackTuningValue);
        state.putBoolean("INTENT_PRESERVE_SURFACE", preserveSurface);
        state.putParcelable("INTENT_AUDIO_ATTRIBUTES", audioAttributes);
        state.putBoolean("INTENT_PAUSE_ON_HDMI_DISCONNECT", pauseOnHdmiDisconnect);
        state.putBoolean("INTENT_FEED_ALIGNED_WITH_AUDIO", feedAlignedWithAudio);
        state.putBoolean("INTENT_TS_DASH_ENABLED", tsDashEnabled);
        state.putBoolean("INTENT_CLIP_PERIODS", clipPeriods);
        state.putBoolean("INTENT_ENABLE_WORKAROUND_EVERY_VIDEO_FRAME_IS_SYNC_FRAME", syncFrameWorkaround);
        state.putBoolean("INTENT_ENABLE_TUNNELING", enableTunneling);
        state.putBoolean("INTENT_VIDEO_ONLY_TUNNELING", videoOnlyTunneling);
        state.putBoolean("INTENT_PUSH_BLANK_BUFFERS", pushBlankBuffers);
    }

    /**
     * A new bundle holding this config, see {@link #save(Bundle)}.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        save(bundle);
        return bundle;
    }

    /**
     * A builder that starts from this config.
     */
    public SafeCast buildUpon() {
        // The result is typed as SafeCast but is used like any Builder. Its lists are copies,
        // while bundles and nested configurations stay shared with this config.
        return new SafeCast(this);
    }

    /**
     * Guesses the content type from the path of the URL: ".mpd" is DASH (0), ".m3u8" HLS (1),
     * ".ism"/".isml" and their "/Manifest" SmoothStreaming (2), anything else progressive (3).
     */
    public static int getContentType(String url) {
        // Uri.parse keeps the query and fragment out of getPath, so a URL with path
        // /live/index.m3u8 and a query string still ends in .m3u8 and gives 1.
        Uri uri = Uri.parse(url);
        // When the parsed URL has no path, the whole string is tested instead.
        String path = uri.getPath() != null ? uri.getPath() : url;
        // Lower-casing makes every check case-insensitive, so a path ending in .MPD gives 0.
        path = path.toLowerCase();
        if (path.endsWith(".mpd")) {
            return 0;
        }
        if (path.endsWith(".m3u8")) {
            return 1;
        }
        // After lower-casing, the pattern matches paths such as
        // /video.isml/manifest(format=mpd-time-csf). The .mpd check above does not catch that path
        // because it ends in a closing parenthesis.
        if (path.endsWith(".ism") || path.endsWith(".isml") || path.matches(".*\\.isml?/manifest(\\(.*\\))?$")) {
            return 2;
        }
        // Any path not recognised above falls back to 3.
        return 3;
    }

    /**
     * Builds a {@link MediaItemConfig}. Unset values keep their defaults: autoplay at volume 1,
     * no position, no clipping, SDK-wide defaults for the size filter, codec filter and DASH
     * options.
     */
    public static class Builder {
        String id;
        String contentUrl;
        /**
         * -1 means unknown; build() then resolves it from the URL through getContentType.
         */
        int contentType = -1;
        DrmConfiguration drmConfiguration;
        String userId;
        ParcelableBundle adsData;
        ParcelableBundle adSchedule;
        long positionUs;
        long windowStartPosition;
        /**
         * C.TIME_UNSET marks no offset and no clip bound.
         */
        long positionOffset = C.TIME_UNSET;
        long clipStartUs = C.TIME_UNSET;
        long clipEndUs = C.TIME_UNSET;
        boolean autoPlay = true;
        float volume = 1f;
        int videoGroupIndex = -2;
        int audioGroupIndex = -2;
        int audioTrackIndex;
        int subtitleGroupIndex = -1;
        int subtitleTrackIndex;
        String audioLanguage;
        String subtitleLanguage;
        /**
         * These lists are final: the Bundle and copy constructors and readBuilder all add to them
         * rather than replace them, and build() copies them.
         */
        final List<StringPair> preferredDecoders = new ArrayList<>();
        /**
         * This default, like the other PlayerSDK and PlayerUtils defaults below, is read from a
         * static field when the Builder is created, so a later change there does not reach an
         * existing builder.
         */
        int decoderFilterMode = PlayerSDK.bufferLevelFlag;
        int playerOptions;
        int secondaryDisplayMode = PlayerSDK.DEFAULT_SECONDARY_DISPLAY;
        AnalyticsMeta analyticsMeta;
        int analyticsStartMode;
        TrackSelectionParams videoSizeFilter = PlayerSDK.defaultRenderMode;
        Point maxVideoSize = PlayerUtils.emptyPoint;
        AbrConfiguration abrConfig;
        BufferConfiguration bufferConfiguration;
        LiveConfiguration liveConfiguration;
        NetworkConfiguration networkConfig = PlayerUtils.dataSourceHelper;
        boolean trickplayEnabled;
        /**
         * Each builder gets its own PlaybackConfig unless one is set or copied from a config.
         */
        PlaybackConfig trickplayConfig = new PlaybackConfig();
        Bundle manifestHeaders;
        Bundle manifestQueryParams;
        Bundle segmentHeaders;
        Bundle segmentQueryParams;
        final List<TrackDescriptor> tracks = new ArrayList<>();
        String downloadFolder;
        boolean dashRequestModifierEnabled;
        int playbackTuningMode;
        float playbackTuningValue;
        boolean preserveSurface;
        MediaFormatKey audioAttributes;
        boolean pauseOnHdmiDisconnect;
        boolean feedAlignedWithAudio;
        boolean tsDashEnabled = PlayerSDK.defaultTsDashEnabled;
        boolean clipPeriods = PlayerSDK.defaultClipPeriods;
        boolean syncFrameWorkaround = PlayerSDK.defaultSyncFrameWorkaround;
        boolean enableTunneling;
        boolean videoOnlyTunneling;
        boolean pushBlankBuffers;

        /**
         * All values come from the field initializers: content type -1 until build(), empty lists,
         * and the SDK-wide defaults.
         */
        public Builder() {
        }

        /**
         * Starts from a copy of the given config.
         */
        public Builder(MediaItemConfig config) {
            // Lists are added to the empty final lists, while all other reference fields, such as
            // bundles and nested configurations, are shared with the source config.
            id = config.id;
            contentUrl = config.contentUrl;
            contentType = config.contentType;
            drmConfiguration = config.drmConfiguration;
            userId = config.userId;
            adsData = config.adsData;
            adSchedule = config.adSchedule;
            positionUs = config.positionUs;
            windowStartPosition = config.windowStartPosition;
            positionOffset = config.positionOffset;
            clipStartUs = config.clipStartUs;
            clipEndUs = config.clipEndUs;
            autoPlay = config.autoPlay;
            volume = config.volume;
            videoGroupIndex = config.videoGroupIndex;
            audioGroupIndex = config.audioGroupIndex;
            audioTrackIndex = config.audioTrackIndex;
            subtitleGroupIndex = config.subtitleGroupIndex;
            subtitleTrackIndex = config.subtitleTrackIndex;
            audioLanguage = config.audioLanguage;
            subtitleLanguage = config.subtitleLanguage;
            preferredDecoders.addAll(config.preferredDecoders);
            decoderFilterMode = config.decoderFilterMode;
            playerOptions = config.playerOptions;
            secondaryDisplayMode = config.secondaryDisplayMode;
            analyticsMeta = config.analyticsMeta;
            analyticsStartMode = config.analyticsStartMode;
            videoSizeFilter = config.videoSizeFilter;
            maxVideoSize = config.maxVideoSize;
            abrConfig = config.abrConfig;
            bufferConfiguration = config.bufferConfiguration;
            liveConfiguration = config.liveConfiguration;
            networkConfig = config.networkConfig;
            trickplayEnabled = config.trickplayEnabled;
            trickplayConfig = config.trickplayConfig;
            manifestHeaders = config.manifestHeaders;
            manifestQueryParams = config.manifestQueryParams;
            segmentHeaders = config.segmentHeaders;
            segmentQueryParams = config.segmentQueryParams;
            tracks.addAll(config.tracks);
            downloadFolder = config.downloadFolder;
            dashRequestModifierEnabled = config.dashRequestModifierEnabled;
            playbackTuningMode = config.playbackTuningMode;
            playbackTuningValue = config.playbackTuningValue;
            preserveSurface = config.preserveSurface;
            audioAttributes = config.audioAttributes;
            pauseOnHdmiDisconnect = config.pauseOnHdmiDisconnect;
            feedAlignedWithAudio = config.feedAlignedWithAudio;
            tsDashEnabled = config.tsDashEnabled;
            clipPeriods = config.clipPeriods;
            syncFrameWorkaround = config.syncFrameWorkaround;
            enableTunneling = config.enableTunneling;
            videoOnlyTunneling = config.videoOnlyTunneling;
            pushBlankBuffers = config.pushBlankBuffers;
        }

        /**
         * Reads the "INTENT_*" keys of an intent or of a bundle written by
         * {@link MediaItemConfig#save(Bundle)}; a missing key keeps the default, a value of the
         * wrong type is logged and ignored. Subtitles given as "INTENT_SUBTITLE_BUNDLE_ARRAYLIST"
         * entries become side-loaded subtitle tracks.
         */
        public Builder(Bundle bundle) {
            // Field initializers have already set the defaults, and each read passes the current
            // field as its fallback, so a missing key leaves the default in place.
            id = SafeCast.cast(bundle.get("INTENT_CONFIGURATION_ID"), String.class, id, "INTENT_CONFIGURATION_ID");
            contentUrl = SafeCast.cast(bundle.get("INTENT_URL"), String.class, contentUrl, "INTENT_URL");
            // Primitive reads use Bundle's typed getters, which return the given default when the
            // key is missing or holds another type.
            contentType = bundle.getInt("INTENT_CONTENT_TYPE", contentType);
            drmConfiguration = SafeCast.cast(bundle.get("INTENT_DRM_CONFIGURATION"), DrmConfiguration.class, drmConfiguration, "INTENT_DRM_CONFIGURATION");
            userId = SafeCast.cast(bundle.get("INTENT_USER_ID"), String.class, userId, "INTENT_USER_ID");
            // Ads data may arrive as a plain Bundle, for example from an intent extra, or as a
            // ParcelableBundle written by save; toParcelableBundle accepts both.
            adsData = toParcelableBundle(bundle.get("INTENT_ADVERTS_DATA"), adsData);
            adSchedule = toParcelableBundle(bundle.get("INTENT_ADVERTS_SCHEDULE"), adSchedule);
            positionUs = bundle.getLong("INTENT_POSITION_TO_PLAY", positionUs);
            windowStartPosition = bundle.getLong("INTENT_WINDOW_START_POSITION", windowStartPosition);
            positionOffset = bundle.getLong("INTENT_POSITION_OFFSET", positionOffset);
            clipStartUs = bundle.getLong("INTENT_CLIPPING_START", clipStartUs);
            clipEndUs = bundle.getLong("INTENT_CLIPPING_END", clipEndUs);
            autoPlay = bundle.getBoolean("INTENT_AUTO_PLAY", autoPlay);
            volume = bundle.getFloat("INTENT_VOLUME", volume);
            videoGroupIndex = bundle.getInt("INTENT_VIDEO_TRACK_GROUP_IDX", videoGroupIndex);
            audioGroupIndex = bundle.getInt("INTENT_AUDIO_TRACK_GROUP_IDX", audioGroupIndex);
            audioTrackIndex = bundle.getInt("INTENT_AUDIO_TRACK_IDX", audioTrackIndex);
            subtitleGroupIndex = bundle.getInt("INTENT_SUBTITLE_TRACK_GROUP_IDX", subtitleGroupIndex);
            subtitleTrackIndex = bundle.getInt("INTENT_SUBTITLE_TRACK_IDX", subtitleTrackIndex);
            audioLanguage = SafeCast.cast(bundle.get("INTENT_PREFERRED_AUDIO_LANGUAGE"), String.class, audioLanguage, "INTENT_PREFERRED_AUDIO_LANGUAGE");
            subtitleLanguage = SafeCast.cast(bundle.get("INTENT_PREFERRED_TEXT_LANGUAGE"), String.class, subtitleLanguage, "INTENT_PREFERRED_TEXT_LANGUAGE");
            // Adds to the list rather than replacing it, and keeps only StringPair elements.
            addAll(preferredDecoders, bundle.get("INTENT_PREFERRED_DECODERS"), StringPair.class, "INTENT_PREFERRED_DECODERS");
            decoderFilterMode = bundle.getInt("INTENT_VIDEO_CODEC_FILTER", decoderFilterMode);
            playerOptions = bundle.getInt("INTENT_PLAYER_OPTIONS", playerOptions);
            secondaryDisplayMode = bundle.getInt("INTENT_SECONDARY_DISPLAY", secondaryDisplayMode);
            analyticsMeta = SafeCast.cast(bundle.get("INTENT_ANALYTICS_DATA"), AnalyticsMeta.class, analyticsMeta, "INTENT_ANALYTICS_DATA");
            analyticsStartMode = bundle.getInt("INTENT_ANALYTICS_START_MODE", analyticsStartMode);
            videoSizeFilter = SafeCast.cast(bundle.get("INTENT_VIDEO_SIZE_PARAMS"), TrackSelectionParams.class, videoSizeFilter, "INTENT_VIDEO_SIZE_PARAMS");
            maxVideoSize = SafeCast.cast(bundle.get("INTENT_VIDEO_SIZE_FILTER"), Point.class, maxVideoSize, "INTENT_VIDEO_SIZE_FILTER");
            abrConfig = SafeCast.cast(bundle.get("INTENT_ABR_CONFIGURATION"), AbrConfiguration.class, abrConfig, "INTENT_ABR_CONFIGURATION");
            bufferConfiguration = SafeCast.cast(bundle.get("INTENT_BUFFER_CONFIGURATION"), BufferConfiguration.class, bufferConfiguration, "INTENT_BUFFER_CONFIGURATION");
            liveConfiguration = SafeCast.cast(bundle.get("INTENT_LIVE_CONFIGURATION"), LiveConfiguration.class, liveConfiguration, "INTENT_LIVE_CONFIGURATION");
            networkConfig = SafeCast.cast(bundle.get("INTENT_NETWORK_CONFIGURATION"), NetworkConfiguration.class, networkConfig, "INTENT_NETWORK_CONFIGURATION");
            trickplayEnabled = bundle.getBoolean("INTENT_TRICKPLAY_ENABLED", trickplayEnabled);
            trickplayConfig = SafeCast.cast(bundle.get("INTENT_TRICKPLAY_CONFIGURATION"), PlaybackConfig.class, trickplayConfig, "INTENT_TRICKPLAY_CONFIGURATION");
            manifestHeaders = SafeCast.cast(bundle.get("INTENT_MANIFEST_HEADERS"), Bundle.class, manifestHeaders, "INTENT_MANIFEST_HEADERS");
            manifestQueryParams = SafeCast.cast(bundle.get("INTENT_MANIFEST_QUERY_PARAMS"), Bundle.class, manifestQueryParams, "INTENT_MANIFEST_QUERY_PARAMS");
            segmentHeaders = SafeCast.cast(bundle.get("INTENT_SEGMENT_HEADERS"), Bundle.class, segmentHeaders, "INTENT_SEGMENT_HEADERS");
            segmentQueryParams = SafeCast.cast(bundle.get("INTENT_SEGMENT_QUERY_PARAMS"), Bundle.class, segmentQueryParams, "INTENT_SEGMENT_QUERY_PARAMS");
            // Side-loaded tracks must be added before addSubtitles runs, because it skips
            // subtitles whose URL is already in tracks. With the two lines reversed, a track
            // present in both keys would be added twice.
            addAll(tracks, bundle.get("INTENT_SIDELOADED_TRACKS_ARRAYLIST"), TrackDescriptor.class, "INTENT_SIDELOADED_TRACKS_ARRAYLIST");
            addSubtitles(bundle.get("INTENT_SUBTITLE_BUNDLE_ARRAYLIST"));
            downloadFolder = SafeCast.cast(bundle.get("INTENT_DOWNLOAD_FOLDER"), String.class, downloadFolder, "INTENT_DOWNLOAD_FOLDER");
            dashRequestModifierEnabled = bundle.getBoolean("INTENT_DASH_REQUEST_MODIFIER", dashRequestModifierEnabled);
            playbackTuningMode = bundle.getInt("INTENT_PLAYBACK_TUNING_MODE", playbackTuningMode);
            playbackTuningValue = bundle.getFloat("INTENT_PLAYBACK_TUNING_VALUE", playbackTuningValue);
            preserveSurface = bundle.getBoolean("INTENT_PRESERVE_SURFACE", preserveSurface);
            audioAttributes = SafeCast.cast(bundle.get("INTENT_AUDIO_ATTRIBUTES"), MediaFormatKey.class, audioAttributes, "INTENT_AUDIO_ATTRIBUTES");
            pauseOnHdmiDisconnect = bundle.getBoolean("INTENT_PAUSE_ON_HDMI_DISCONNECT", pauseOnHdmiDisconnect);
            feedAlignedWithAudio = bundle.getBoolean("INTENT_FEED_ALIGNED_WITH_AUDIO", feedAlignedWithAudio);
            tsDashEnabled = bundle.getBoolean("INTENT_TS_DASH_ENABLED", tsDashEnabled);
            clipPeriods = bundle.getBoolean("INTENT_CLIP_PERIODS", clipPeriods);
            syncFrameWorkaround = bundle.getBoolean("INTENT_ENABLE_WORKAROUND_EVERY_VIDEO_FRAME_IS_SYNC_FRAME", syncFrameWorkaround);
            enableTunneling = bundle.getBoolean("INTENT_ENABLE_TUNNELING", enableTunneling);
            videoOnlyTunneling = bundle.getBoolean("INTENT_VIDEO_ONLY_TUNNELING", videoOnlyTunneling);
            pushBlankBuffers = bundle.getBoolean("INTENT_PUSH_BLANK_BUFFERS", pushBlankBuffers);
        }

        /**
         * Wraps a plain Bundle. Otherwise SafeCast returns a ParcelableBundle as it is, the
         * fallback for null, or logs and returns the fallback for any other type; the fixed
         * message is used for both ads keys.
         */
        private static ParcelableBundle toParcelableBundle(Object value, ParcelableBundle fallback) {
            if (value instanceof Bundle) {
                return new ParcelableBundle((Bundle) value);
            }
            return SafeCast.cast(value, ParcelableBundle.class, fallback, "Expected a ParcelableBundle for the ads data");
        }

        /**
         * Appends every element of type T from a List value. A non-list value is logged and
         * ignored, a wrong-typed element is logged and skipped, and a null element is skipped
         * without a log because cast returns the null fallback. Example: [pair, "x", null] for
         * StringPair adds one pair and logs one error.
         */
        private static <T> void addAll(List<T> target, Object value, Class<T> type, String key) {
            List<?> list = SafeCast.cast(value, List.class, null, "Expected a list for " + key);
            if (list != null) {
                for (Object item : list) {
                    T typed = SafeCast.cast(item, type, null, "Expected a " + type.getSimpleName() + " in " + key);
                    if (typed != null) {
                        target.add(typed);
                    }
                }
            }
        }

        /**
         * A subtitle whose URL is already among the tracks is not added twice.
         */
        private void addSubtitles(Object value) {
            // Goes through addAll so that only Bundle entries are used; other entries are logged
            // and dropped.
            List<Bundle> subtitles = new ArrayList<>();
            addAll(subtitles, value, Bundle.class, "INTENT_SUBTITLE_BUNDLE_ARRAYLIST");
            for (Bundle subtitle : subtitles) {
                String url = subtitle.getString("INTENT_SUBTITLE_URL");
                // An entry without a URL is dropped. Because each added subtitle joins tracks, a
                // second entry with the same URL in this list is dropped too.
                if (url == null || hasTrack(url)) {
                    continue;
                }
                // Mime type, name and language stay null when the entry lacks them.
                tracks.add(new TrackDescriptor(TrackDescriptor.TrackType.SUBTITLE, url,
                        subtitle.getString("INTENT_SUBTITLE_MIME_TYPE"), -1, -1, -1,
                        subtitle.getString("INTENT_SUBTITLE_NAME"), subtitle.getString("INTENT_SUBTITLE_LANGUAGE"), null));
            }
        }

        /**
         * Compares the whole URL string exactly and case-sensitively. A track with a null url
         * never matches, since equals is called on the non-null argument.
         */
        private boolean hasTrack(String url) {
            for (TrackDescriptor track : tracks) {
                if (url.equals(track.url)) {
                    return true;
                }
            }
            return false;
        }

        public Builder contentUrl(String url) {
            this.contentUrl = url;
            return this;
        }

        public Builder setPosition(long positionUs) {
            this.positionUs = positionUs;
            return this;
        }

        public Builder setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        public Builder setVolume(float volume) {
            // Stored as given with no range check; setMuted treats exactly 0 as muted.
            this.volume = volume;
            return this;
        }

        /**
         * Muting sets the volume to 0; unmuting a muted config restores full volume.
         */
        public Builder setMuted(boolean muted) {
            // Example: from volume 0.4, setMuted(true) gives 0 and a later setMuted(false) gives
            // 1, not 0.4. setMuted(false) at 0.4 leaves 0.4.
            if (muted) {
                this.volume = 0f;
            } else if (this.volume == 0f) {
                this.volume = 1f;
            }
            return this;
        }

        public Builder setVideoGroupIndex(int index) {
            this.videoGroupIndex = index;
            return this;
        }

        public Builder setAudioGroupIndex(int index) {
            this.audioGroupIndex = index;
            return this;
        }

        public Builder setAudioTrackIndex(int index) {
            this.audioTrackIndex = index;
            return this;
        }

        public Builder setSubtitleGroupIndex(int index) {
            this.subtitleGroupIndex = index;
            return this;
        }

        public Builder setSubtitleTrackIndex(int index) {
            this.subtitleTrackIndex = index;
            return this;
        }

        public Builder setAudioLanguage(String language) {
            this.audioLanguage = language;
            return this;
        }

        public Builder setSubtitleLanguage(String language) {
            this.subtitleLanguage = language;
            return this;
        }

        public Builder setAnalyticsStartMode(int mode) {
            this.analyticsStartMode = mode;
            return this;
        }

        public Builder setVideoSizeFilter(TrackSelectionParams filter) {
            this.videoSizeFilter = filter;
            return this;
        }

        public Builder setMaxVideoSize(Point size) {
            this.maxVideoSize = size;
            return this;
        }

        public Builder setAbrConfig(AbrConfiguration config) {
            this.abrConfig = config;
            return this;
        }

        public Builder setBufferConfig(BufferConfiguration config) {
            this.bufferConfiguration = config;
            return this;
        }

        public Builder setLiveConfig(LiveConfiguration config) {
            this.liveConfiguration = config;
            return this;
        }

        public Builder setNetworkConfiguration(NetworkConfiguration config) {
            this.networkConfig = config;
            return this;
        }

        public Builder setTrickplayEnabled(boolean enabled) {
            this.trickplayEnabled = enabled;
            return this;
        }

        public Builder setTrickplayConfig(PlaybackConfig config) {
            this.trickplayConfig = config;
            return this;
        }

        /**
         * Can be called repeatedly. Each config gets its own copies of the lists, so one builder
         * can make several configs that differ only in later setter calls.
         */
        public MediaItemConfig build() {
            return new MediaItemConfig(this);
        }
    }

    /**
     * The builder handed out by {@link #buildUpon()}, with the type-checked reads of bundle
     * values the bundle constructor uses.
     */
    public static class SafeCast extends Builder {
        /**
         * Delegates to the Builder copy constructor, which buildUpon relies on.
         */
        public SafeCast(MediaItemConfig config) {
            super(config);
        }

        public SafeCast(Bundle bundle) {
            super(bundle);
        }

        /**
         * Returns the value as the given type, the fallback for null, and logs the message and
         * returns the fallback when the value has another type.
         */
        public static <T> T cast(Object value, Class<T> type, T fallback, String message) {
            if (value == null) {
                return fallback;
            }
            // isInstance also accepts subclasses, so an instance of a subtype is returned as it
            // is.
            if (type.isInstance(value)) {
                return type.cast(value);
            }
            // Example: an Integer found under INTENT_URL logs "INTENT_URL (found
            // java.lang.Integer)", and the URL keeps its previous value.
            Logger.error(TAG, message + " (found " + value.getClass().getName() + ")");
            return fallback;
        }
    }
}
