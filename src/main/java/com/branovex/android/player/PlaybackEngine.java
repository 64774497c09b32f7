/*
 * Chooses which audio, video, text and metadata tracks an ExoPlayer instance plays, and records
 * the choice for the app in a track catalog. On each selectTracks pass, every track group goes to
 * the renderer that supports its first format best. That group's formats are then screened by
 * allow lists, renderer support, the format filter chain and viewport size. Per-type select
 * methods build the catalog inside a SelectionState and pick one track by override, language,
 * default flag or list order. The result also carries tunneling configurations. Once the player
 * activates it, onSelectionActivated adds subtitle URLs, DASH thumbnails and descriptors and
 * notifies the listener.
 */
package com.branovex.android.player;

import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import com.branovex.android.PlayerSDK;
import com.branovex.android.PlayerUtils;
import com.branovex.android.drm.DrmScheme;
import com.branovex.android.player.selection.TrackFilter;
import com.branovex.android.player.selection.TrackListener;
import com.branovex.android.player.selection.VideoTrackFilter;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.android.player.track.BaseTrack;
import com.branovex.android.player.track.ThumbnailTrack;
import com.branovex.android.player.track.TrackCatalog;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.android.player.track.VideoTrack;
import com.branovex.android.player.track.VideoTrackGroup;
import com.branovex.utils.Logger;
import com.branovex.utils.StringFormatter;
import com.branovex.utils.TimeUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.RendererConfiguration;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Descriptor;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectorResult;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Setters that change selection inputs call invalidate, which asks the player to run selectTracks
 * again; the others only take effect at the next pass that something else triggers.
 */
public class PlaybackEngine extends TrackSelector {

    private final static String TAG = "ExtendedTrackSelector";
    /**
     * A null config means no DRM schemes are attached to tracks and tunneling is never requested.
     */
    private final MediaItemConfig tuningConfig;
    private final boolean adaptive;
    /**
     * Run in list order by filterFormat for every video format that passed the renderer check; the
     * constructor puts the built-in VideoTrackFilter first.
     */
    private List<TrackFilter> formatFilters;
    /**
     * Told about the freshly built audio, subtitle and video lists before a choice is made, and
     * allowed to change them in place.
     */
    private List<TrackListener> trackFilters;
    private SelectionListener listener;
    /**
     * Indexes into the renderer array passed to selectTracks; these renderers are skipped when
     * track groups are matched to renderers.
     */
    private Set<Integer> disabledRenderers;
    private int viewportWidth;
    private int viewportHeight;
    /**
     * Video format indexes that may be kept within each video group; null keeps all indexes, and
     * an empty set keeps none.
     */
    private Set<Integer> preferredTrackIds;
    private boolean resolutionLimitEnabled = true;
    /**
     * When it equals 1, a format must be fully handled by its renderer; any other value also keeps
     * formats that exceed the renderer's capabilities.
     */
    private int supportLevel = PlayerSDK.bufferLevelFlag;
    /**
     * Works as an allow list: its keys are the audio group indexes that are kept, and each value
     * lists the format indexes kept in that group. A null map keeps everything.
     */
    private Map<Integer, Set<Integer>> audioBlacklist;
    private Map<Integer, Set<Integer>> subtitleBlacklist;
    private PlaybackConfig playbackState;
    /**
     * -2 means no preference, so the best-scoring group is chosen; -1 selects no video at all; a
     * value of 0 or more names the wanted video group index.
     */
    private int preferredIndex = -2;
    /**
     * Holds the default and preferred constraints that setBitrateRanges and setVideoBitrateLimits
     * update; it is also the first entry of formatFilters.
     */
    private VideoTrackFilter parameters;
    private VideoTrackSelection.VideoTrackSelectionFactory trackSelectionFactory;
    private AudioTrack audioOverride;
    private VideoTrack videoOverride;
    private SubtitleTrack subtitleOverride;
    /**
     * Group index in first and format index in second. It is matched against the built audio
     * tracks in place of a track object.
     */
    private IntPair audioFormatOverride;
    private IntPair subtitleFormatOverride;
    private String preferredAudioLanguage;
    private String preferredSubtitleLanguage;
    private ManifestSource manifestSource;
    // Global selection settings
    private boolean selectionDisabled;
    /**
     * Becomes true when an audio override setter receives null. Audio tracks are still listed, but
     * none is selected, so the audio renderer is left disabled.
     */
    private boolean audioOverrideDisabled;
    private boolean subtitleOverrideDisabled;
    /**
     * Subtitle URLs, not ids. createTextGroup lets a track through a blocked group when its
     * EmbeddedTrackInfo URL is in this set.
     */
    private Set<String> selectedSubtitleIds;
    /**
     * Applies to one pass only: selectVideoTracks clears it at its end, whether or not it matched.
     */
    private TrackCatalog forcedSelection;
    /**
     * Generated on the first pass that enables tunneling and then reused, so later tunneled
     * configurations share one session id.
     */
    private int audioSessionId = C.AUDIO_SESSION_ID_UNSET;

    /**
     * The screened state of one track group, built by the create*Group methods and read by the
     * select* methods. Its index is the position in the TrackGroupArray handed to selectTracks.
     */
    private class TrackGroupInfo {
        /**
         * The pixel cap for this group's formats. MAX_VALUE means no cap; createVideoGroup may
         * lower it from the viewport.
         */
        int maxPixels = Integer.MAX_VALUE;
        /**
         * Removal reasons ORed together while screening, such as 2 for lists, 4 for the resolution
         * limit, 0x10 for renderer support, or filter flags.
         */
        int flags;
        final String groupId;
        int[] trickModeIds;
        final List<TrackCandidate> formats;
        final int index;
        final int trackType;
        /**
         * For video, the sum of the accepted formats' scores; audio and text groups always get
         * 1.0.
         */
        float score;

        TrackGroupInfo(String groupId, List<TrackCandidate> formats, int index, int[] trickModeIds, int trackType, float score) {
            this.groupId = groupId;
            this.formats = formats;
            this.index = index;
            this.trickModeIds = trickModeIds;
            this.trackType = trackType;
            this.score = score;
        }

        /**
         * Groups with trick modes are left out of the score-based choice in selectVideoTracks.
         * They are picked only through the muted playback state.
         */
        boolean hasTrickModes() {
            return trickModeIds.length != 0;
        }
    }

    /**
     * A format that passed screening, with its index inside the track group. Video candidates
     * store the PlayerSDK format support value as adaptationType, together with their computed
     * score.
     */
    private class TrackCandidate {
        final Format format;
        final int formatIndex;
        final int adaptationType;
        final float formatScore;

        TrackCandidate(Format format, int formatIndex, int adaptationType, float score) {
            this.format = format;
            this.formatIndex = formatIndex;
            this.adaptationType = adaptationType;
            formatScore = score;
        }
    }

    /**
     * Builds an engine with no manifest source, listener or config, so subtitle URLs from
     * manifests, thumbnails, DRM schemes and tunneling are all unavailable.
     */
    public PlaybackEngine() {
        this(new VideoTrackSelection.VideoTrackSelectionFactory(), null, null, null);
    }

    public PlaybackEngine(VideoTrackSelection.VideoTrackSelectionFactory trackSelectionFactory, ManifestSource manifestSource, SelectionListener listener, MediaItemConfig tuningConfig) {
        adaptive = true;
        this.trackSelectionFactory = trackSelectionFactory;
        this.manifestSource = manifestSource;
        this.listener = listener;
        this.tuningConfig = tuningConfig;

        formatFilters = new LinkedList<>();
        parameters = new VideoTrackFilter(PlayerSDK.defaultRenderMode, null);
        // Adding the VideoTrackFilter here makes it the first filter that filterFormat runs.
        addFormatFilter(parameters);

        trackFilters = new LinkedList<>();
    }

    /**
     * Weighted sum of four factors, all taken from PlayerSDK settings: decoder path, track-type
     * weight, codec family, and resolution relative to 3840x2160. The tunneling argument is the
     * hardware-preference result from checkRendererSupport, and it picks between paired decoder
     * and codec factors.
     */
    private float getTrackScore(Format track, int trackType, boolean tunneling) {
        float qualityFactor = PlayerSDK.playerFactory.getTrackWeight(trackType);
        // Example: 1920x1080 gives 2073600 / 8294400 = 0.25, and 3840x2160 gives 1.0. A format
        // with no pixel count contributes 0.
        float resolutionFactor = track.getPixelCount() != Format.NO_VALUE ? 1F  * track.getPixelCount() / (3840 * 2160) : 0F;
        float codecFactor = 0;
        // The codec family comes from the codecs string, not from sampleMimeType. Anything other
        // than H.264 or H.265, including a missing codec, gets the seventh factor.
        String codec = MimeTypes.getVideoMediaMimeType(track.codecs);
        if (MimeTypes.VIDEO_H264.equals(codec)) {
            codecFactor = tunneling ? PlayerSDK.fifthSpeedFactor : PlayerSDK.sixthSpeedFactor;
        } else if (MimeTypes.VIDEO_H265.equals(codec)) {
            codecFactor = tunneling ? PlayerSDK.thirdSpeedFactor : PlayerSDK.fourthSpeedFactor;
        } else {
            codecFactor = PlayerSDK.seventhSpeedFactor;
        }
        float decoderFactor = tunneling ? PlayerSDK.firstSpeedFactor : PlayerSDK.secondSpeedFactor;

        return PlayerSDK.firstBufferThreshold * decoderFactor +
                PlayerSDK.secondBufferThreshold * qualityFactor +
                PlayerSDK.thirdBufferThreshold * codecFactor +
                PlayerSDK.fourthBufferThreshold * resolutionFactor;
    }

    /**
     * Runs each filter on the candidate until one marks it rejected, then returns that rejection's
     * flags. Later filters are not run. A return of 0 means every filter accepted it.
     */
    private int filterFormat(com.branovex.android.player.selection.TrackCandidate track) {
        Iterator<TrackFilter> it = formatFilters.iterator();
        while (it.hasNext()) {
            TrackFilter filter = it.next();
            filter.applyFilter(track);
            if (track.isRejected()) {
                return track.getRejectionFlags();
            }
        }
        return 0;
    }

    /**
     * The player passes in the info object of the activated TrackSelectorResult, which
     * selectTracks sets to its SelectionState. Ad selections are not reported.
     */
    @Override
    public void onSelectionActivated(Object info) {
        if (info instanceof SelectionState) {
            SelectionState selection = (SelectionState) info;
            if (!selection.isAd) {
                for (SubtitleTrack track : selection.tracks.getTextTracks()) {
                    // Tracks marked selected already got their URL from
                    // EmbeddedTrackInfo. The remaining ones receive a subtitle URL derived from
                    // the manifest through setUrl.
                    if (!track.isSelected() && manifestSource != null) {
                        track.setUrl(getSubtitleUrl(manifestSource, track.getFormat(), track.getGroupIndex(), track.getTrackIndex()));
                    }
                }
                // Called after the URLs are set and before the listener, so the listener sees
                // subtitle URLs, thumbnail tracks and descriptors together.
                populateManifestTracks(selection);
                if (listener != null) {
                    listener.onSelectionResult(selection);
                }
            }
        }
    }

    /**
     * Returns null for results whose info is not a SelectionState, such as those made by another
     * selector.
     */
    public SelectionState getSelectionState(TrackSelectorResult selection) {
        if (selection.info instanceof SelectionState) {
            return (SelectionState) selection.info;
        } else {
            return null;
        }
    }

    /**
     * Turns the screened audio groups into AudioTrack objects, lets the track listeners change
     * that list, adds every remaining track to the catalog and picks one. It returns a fixed
     * selection, or null, together with the ORed removal flags of all groups.
     */
    private Pair<TrackSelection, Integer> selectAudioTracks(SelectionState selection, List<TrackGroupInfo> audioGroups, TrackGroupArray trackGroups) {
        int flags = 0;
        List<AudioTrack> tracks = new LinkedList<>();
        for (TrackGroupInfo group : audioGroups) {
            for (TrackCandidate track : group.formats) {
                AudioTrack a = new AudioTrack(-1L, track.format);
                a.setGroupIndex(group.index);
                a.setTrackIndex(track.formatIndex);
                a.setDrmInfo(getDrmSettings(track.format, C.TRACK_TYPE_AUDIO));
                tracks.add(a);
            }
            flags |= group.flags;
        }

        // Only a change in count sets 0x400. A listener that swaps tracks while keeping the count
        // does not set it.
        int numTracks = tracks.size();
        Iterator<TrackListener> it = trackFilters.iterator();
        while (it.hasNext()) {
            it.next().onAudioTracksChanged(tracks);
        }

        if (numTracks != tracks.size()) {
            // Tracks were modified by a listener
            flags |= 0x400;
        }

        TrackSelection audioSelection = null;
        AudioTrack currentDefaultAudioGroup = null;
        AudioTrack defaultLocaleAudioGroup = null;
        AudioTrack selectedAudioGroup = null;

        for (AudioTrack track : tracks) {
            // The last track whose group and format index match the override wins. If none
            // matches, selectedAudioGroup stays null and the priority chain below selects nothing.
            if (audioFormatOverride != null && audioFormatOverride.first == track.getGroupIndex() && audioFormatOverride.second == track.getTrackIndex()) {
                selectedAudioGroup = track;
            }

            boolean isDefault = (track.getSelectionFlags() & Format.SELECTION_FLAG_DEFAULT) != 0;
            // Two comparisons are made: one with the normalized preferred code and one with the
            // lowercased raw preference. The track's language is used as stored.
            String normalizedLanguage = Util.normalizeLanguageCode(preferredAudioLanguage);
            boolean hasLocaleMatch = normalizedLanguage != null && normalizedLanguage.equals(track.getLanguage());
            if (!hasLocaleMatch && preferredAudioLanguage != null) {
                hasLocaleMatch = preferredAudioLanguage.toLowerCase().equals(track.getLanguage());
            }

            // Only the first track with the default flag and the first language match are kept, so
            // list order breaks ties.
            if (currentDefaultAudioGroup == null && isDefault) {
                currentDefaultAudioGroup = track;
            }

            if (defaultLocaleAudioGroup == null && hasLocaleMatch) {
                defaultLocaleAudioGroup = track;
            }

            // Every track goes into the catalog, selected or not, so the app can offer all of
            // them.
            selection.tracks.addAudioTrack(track);
        }

        // Priority for content: track override, then index override, then preferred language, then
        // default flag, then first track. A track override that TrackMatcher cannot match leaves
        // no selection; it does not fall through.
        if (!audioOverrideDisabled) {
            if (!selection.isAd) {
                if (audioOverride != null) {
                    selection.audioSelection = TrackMatcher.findMatchingTrack(selection.tracks.getAudioTracks(), audioOverride);
                } else if (audioFormatOverride != null) {
                    selection.audioSelection = selectedAudioGroup;
                } else if (defaultLocaleAudioGroup != null) {
                    selection.audioSelection = defaultLocaleAudioGroup;
                } else if (currentDefaultAudioGroup != null) {
                    selection.audioSelection = currentDefaultAudioGroup;
                } else if (selection.tracks.getAudioTracks().size() > 0) {
                    //NOTE: If there is no preferred language set, we should just use the first available audio track
                    selection.audioSelection = selection.tracks.getAudioTracks().get(0);
                }
            } else {
                // Ads ignore overrides and language preference, and take the default-flagged track
                // or else the first one.
                if (currentDefaultAudioGroup != null) {
                    selection.audioSelection = currentDefaultAudioGroup;
                } else if (selection.tracks.getAudioTracks().size() > 0) {
                    //NOTE: If there is no preferred language set, we should just use the first available audio track
                    selection.audioSelection = selection.tracks.getAudioTracks().get(0);
                }
            }

            if (selection.audioSelection != null) {
                // The group index points into trackGroups, the same array handed to selectTracks.
                audioSelection = new FixedTrackSelection(trackGroups.get(selection.audioSelection.getGroupIndex()), selection.audioSelection.getTrackIndex(), C.SELECTION_REASON_MANUAL, null);
            }
        }
        return new Pair<>(audioSelection, flags);
    }

    /**
     * Returns first as true when the format should be removed and second as the
     * hardware-preference flag that feeds getTrackScore. A renderer that throws counts as removing
     * the format.
     */
    private Pair<Boolean, Boolean> checkRendererSupport(String trackType, Format format, RendererCapabilities capabilities) {
        boolean removed = false;
        boolean preferHardware = true;

        try {
            int support = capabilities.supportsFormat(format);
            if (supportLevel == 1) {
                // FORMAT_HANDLED is the top support level, so level 1 drops anything less.
                // Otherwise a format that exceeds capabilities is still kept, and only unsupported
                // ones are removed.
                removed |= (support & RendererCapabilities.FORMAT_SUPPORT_MASK) < RendererCapabilities.FORMAT_HANDLED;
            } else {
                removed |= (support & RendererCapabilities.FORMAT_SUPPORT_MASK) < RendererCapabilities.FORMAT_EXCEEDS_CAPABILITIES;
            }
            // preferHardware stays true only when bit 0x8000 of the raw support value is set.
            if ((support & 0x8000) != 0x8000) {
                preferHardware = false;
            }
        } catch (ExoPlaybackException ex) {
            Logger.warn(TAG, formatRemovalMessage(trackType, format, "Error: " + ex.getMessage()));
            removed = true;
        }
        return new Pair<>(removed, preferHardware);
    }

    // Track type 1 selects the audio DRM configuration, 0 the video one
    private DrmScheme getDrmSettings(Format track, int trackType) {
        // No DRM scheme is returned unless a config with a DRM configuration exists and the format
        // carries DRM init data with a scheme type or at least one scheme data entry.
        if (tuningConfig == null || tuningConfig.drmConfiguration == null) {
            return null;
        }

        DrmInitData drmInitItem = track.drmInitData;
        boolean containsDrmData = drmInitItem != null && (drmInitItem.schemeType != null || drmInitItem.schemeDataCount > 0);
        if (!containsDrmData) {
            return null;
        }
        if (trackType == C.TRACK_TYPE_AUDIO) {
            return tuningConfig.drmConfiguration.fallbackScheme;
        }
        if (trackType == 0) {
            return tuningConfig.drmConfiguration.drmScheme;
        }
        return null;
    }

    /**
     * Builds the audio group info. Formats are dropped by the allow list (flag 2) or by renderer
     * support (flag 0x10), and each survivor becomes a candidate with score 1.0. Ads
     * (selectFirstTrack) bypass the allow list but still go through the renderer check.
     */
    private TrackGroupInfo createAudioGroup(RendererCapabilities capabilities, TrackGroup group, int index, boolean selectFirstTrack) {
        List<TrackCandidate> list = new ArrayList<>();
        int flags = 0;

        // A group missing from a non-null allow list is dropped whole, with an empty candidate
        // list, so its tracks never reach the catalog.
        if (audioBlacklist != null && !audioBlacklist.containsKey(index) && !selectFirstTrack) {
            Logger.info(TAG, "Audio track group blacklisted with index: " + index);
            flags |= 2;
        } else {
            for (int i = 0; i < group.length; i++) {
                Format format = group.getFormat(i);

                if (!selectFirstTrack) {
                    // A listed group with an empty index set drops all its formats.
                    Set<Integer> formatBlacklist = audioBlacklist == null ? null : audioBlacklist.get(index);
                    if (formatBlacklist != null && !formatBlacklist.contains(i)) {
                        flags |= 2;
                        Logger.info(TAG, formatRemovalMessage(getTrackTypeName(C.TRACK_TYPE_AUDIO), format, "Track blacklisted"));
                        continue;
                    }
                }

                Pair<Boolean, Boolean> support = checkRendererSupport(getTrackTypeName(C.TRACK_TYPE_AUDIO), format, capabilities);
                if (support.first) {
                    flags |= 0x10;
                    Logger.info(TAG, formatRemovalMessage(getTrackTypeName(C.TRACK_TYPE_AUDIO), format, "No codec support"));
                } else {
                    list.add(new TrackCandidate(format, i, 0, 1.0F));
                }
            }
        }

        // The group is returned even when no candidate is left, so its flags still reach the
        // onTracksFiltered report.
        final TrackGroupInfo result = new TrackGroupInfo(group.id, list, index, group.trickModeIds, 0, 1.0F);
        result.flags = flags;
        return result;
    }

    /**
     * Returns the first non-disabled renderer that fully handles the group's first format.
     * Otherwise it returns the renderer with the highest support level above zero, where an
     * earlier renderer keeps a tie. It returns null if every renderer reports unsupported type or
     * throws.
     */
    private RendererCapabilities findRendererForGroup(RendererCapabilities[] renderers, TrackGroup trackGroup) {
        RendererCapabilities foundRenderer = null;
        int bestSupport = 0;

        for (int i = 0; i < renderers.length; i++) {
            if (disabledRenderers != null && disabledRenderers.contains(i)) {
                continue;
            }
            RendererCapabilities capabilities = renderers[i];
            try {
                // Only the first format is tested, so a group is routed by its first entry even
                // when other formats differ.
                Format format = trackGroup.getFormat(0);
                int renderersupport = capabilities.supportsFormat(format);
                int support = renderersupport & RendererCapabilities.FORMAT_SUPPORT_MASK;
                // Example: renderer 0 reports exceeds-capabilities (3) and renderer 1 reports
                // handled (4). Renderer 0 is held as best, then renderer 1 is returned at once.
                if (support > bestSupport) {
                    bestSupport = support;
                    foundRenderer = capabilities;
                }
                if (support == RendererCapabilities.FORMAT_HANDLED) {
                    return capabilities;
                }
            } catch (ExoPlaybackException e) {
                Logger.error(TAG, "Cannot determine format support: " + e.getMessage());
            }
        }
        return foundRenderer;
    }

    /**
     * Resolves a subtitle URL from whichever manifest type the source currently holds. Group and
     * format indexes are used as adaptation set and representation indexes for DASH, and as stream
     * element and quality index for SmoothStreaming; HLS matches by format instead.
     */
    private String getSubtitleUrl(ManifestSource manifestSource, Format track, int groupIndex, int formatIndex) {
        Object m = manifestSource.getManifest();

        if (m instanceof DashManifest) {
            int periodIndex = manifestSource.getPeriodIndex();
            // DASH needs a known current period and non-negative indexes. A group index past the
            // period's adaptation sets returns null.
            if (periodIndex != C.INDEX_UNSET && groupIndex >= 0 && formatIndex >= 0) {
                DashManifest localManifest = (DashManifest) m;
                Period period = localManifest.getPeriod(periodIndex);
                List<AdaptationSet> adaptationSets = period.adaptationSets;

                if (groupIndex < adaptationSets.size()) {
                    AdaptationSet adaptationSet = adaptationSets.get(groupIndex);
                    Representation representation = adaptationSet.representations.get(formatIndex);
                    return representation.baseUrl;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else if (m instanceof HlsManifest) {
            String manifestUrl = null;
            HlsManifest hlsManifest = (HlsManifest) m;
            // Each subtitle rendition whose format equals the track's format overwrites the
            // result, so the last match wins and no match returns null.
            for (HlsMasterPlaylist.Rendition playlistUrl : hlsManifest.masterPlaylist.subtitles) {
                if (playlistUrl.format.equals(track)) {
                    if (playlistUrl.url != null && playlistUrl.url.isAbsolute()) {
                        manifestUrl = playlistUrl.url.toString();
                    } else {
                        String baseUri = hlsManifest.masterPlaylist.baseUri;
                        // A relative URL is appended to the base URI's directory. For example,
                        // base "a/b/master.m3u8" with "subs/en.m3u8" gives "a/b/subs/en.m3u8".
                        manifestUrl = baseUri.substring(0, baseUri.lastIndexOf("/")) + "/" + playlistUrl.url;
                    }
                }
            }
            return manifestUrl;
        } else if (m instanceof SsManifest) {
            SsManifest localManifest = (SsManifest) m;
            if (localManifest.streamElements != null && groupIndex >= 0 && groupIndex < localManifest.streamElements.length) {
                SsManifest.StreamElement streamElement = localManifest.streamElements[groupIndex];
                // Builds the request URI for chunk 0 of this stream element at the given quality
                // index. An out-of-range group index falls through to return null.
                Uri uri = streamElement.buildRequestUri(formatIndex, 0);
                return uri.toString();
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * Builds the log line used for every dropped format. Width, height and frame rate appear as
     * stored, so unset values show as the Format sentinel.
     */
    private static String formatRemovalMessage(String trackType, Format track, String reason, Object... args) {
        // The reason is itself a format pattern expanded with args, so a literal percent sign in a
        // reason without args would be read as a conversion.
        String expandedReason = String.format(reason, args);
        // The bitrate is divided by 1000 as an int. For example, 2,500,000 bps prints as 2500
        // kbps, and an unset bitrate of -1 prints as 0.
        return StringFormatter.format(Locale.ENGLISH, "Removed %s representation: %dx%d@%d kbps Framerate: %.2f [%s]",
                trackType,
                track.width,
                track.height,
                track.bitrate / 1000,
                track.frameRate,
                expandedReason);
    }

    /**
     * Assigns each non-empty track group to a renderer and builds its screened info, collecting
     * the infos per renderer in track group order. Groups with no usable renderer are logged and
     * reported to the listener as unavailable types.
     */
    private Map<RendererCapabilities, List<TrackGroupInfo>> groupTracksByRenderer(RendererCapabilities[] rendererCapabilities, TrackGroupArray trackGroups, boolean selectFirstTrack) {
        Map<RendererCapabilities, List<TrackGroupInfo>> trackGroupMap = new HashMap<>();

        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup trackGroup = trackGroups.get(i);

            if (trackGroup.length <= 0) {
                Logger.warn(TAG, "Empty track group with index: " + i);
                continue;
            }

            RendererCapabilities renderer = findRendererForGroup(rendererCapabilities, trackGroup);
            if (renderer == null) {
                final String type = trackGroup.getFormat(0).sampleMimeType;
                Logger.warn(TAG, "Unsupported track group with index: " + i + ", type: " + type);
                if (listener != null) {
                    // The mime type's ExoPlayer track type is mapped to the listener's 0 video, 1
                    // audio, 2 text, 3 other codes.
                    listener.onTrackTypeUnavailable(mapRendererType(MimeTypes.getTrackType(type)));
                }
                continue;
            }
            // Null comes back for renderer types other than audio, video, text and metadata; such
            // groups are left out of the map.
            final TrackGroupInfo createdTrackGroup = createTrackGroup(renderer, trackGroup, i, selectFirstTrack);
            if (createdTrackGroup != null) {
                if (!trackGroupMap.containsKey(renderer)) {
                    List<TrackGroupInfo> trackGroupInfoList = new ArrayList<>();
                    trackGroupMap.put(renderer, trackGroupInfoList);
                }
                trackGroupMap.get(renderer).add(createdTrackGroup);
            }
        }
        return trackGroupMap;
    }

    /**
     * Turns a flag value into readable text through PlayerUtils and logs it with the format
     * details at info level.
     */
    private void logFormatRemoval(int reason, int rendererType, Format track) {
        String log = formatRemovalMessage(getTrackTypeName(rendererType), track, PlayerUtils.restrictionsToString(reason));
        Logger.info(TAG, log);
    }

    /**
     * Only a DASH manifest is processed. Thumbnail tracks are collected from image adaptation sets
     * of every period, and descriptors are applied only for the current period.
     */
    private void populateManifestTracks(SelectionState selection) {
        if (manifestSource != null && manifestSource.getManifest() instanceof DashManifest) {
            DashManifest localManifest = (DashManifest) manifestSource.getManifest();

            int numPeriods = localManifest.getPeriodCount();
            for (int i = 0; i < numPeriods; i++) {
                Period period = localManifest.getPeriod(i);
                List<AdaptationSet> adaptationSets = period.adaptationSets;
                for (AdaptationSet adaptationSet : adaptationSets) {
                    // Only the first representation of each adaptation set is examined, both for
                    // the image check and for the thumbnail details.
                    Representation representation = adaptationSet.representations.get(0);
                    if (MimeTypes.isImage(representation.format.containerMimeType)) {
                        ThumbnailTrack track = new ThumbnailTrack(representation.format);
                        track.setPrecise(false);
                        // The period's start time in milliseconds is what goes to setBitrate.
                        track.setBitrate(period.startMs);

                        // The track gets the period's duration. When that is unknown, it is
                        // the duration of the first timeline window that contains this period.
                        long periodDurationMs = localManifest.getPeriodDurationMs(i);
                        if (periodDurationMs == C.TIME_UNSET) {
                            Timeline.Window window = new Timeline.Window();
                            for (int j = 0; j < selection.timeline.getWindowCount(); j++) {
                                selection.timeline.getWindow(j, window);
                                // A window covers a period when the index lies between its first
                                // and last period index; the first covering window supplies the
                                // duration. If none does, TIME_UNSET is stored.
                                if (i >= window.firstPeriodIndex && i <= window.lastPeriodIndex) {
                                    periodDurationMs = TimeUtils.usToMs(window.durationUs);
                                    break;
                                }
                            }
                        }
                        track.setPeriodDurationMs(periodDurationMs);
                        if (representation instanceof Representation.MultiSegmentRepresentation) {
                            Representation.MultiSegmentRepresentation multiSegmentRepresentation = (Representation.MultiSegmentRepresentation) representation;

                            // setFirstSegmentNum receives the first segment number.
                            track.setFirstSegmentNum(multiSegmentRepresentation.getFirstSegmentNum());

                            // Duration of segment 0, converted to whole seconds by truncation. For
                            // example, 4,500,000 us becomes 4 and 999,999 us becomes 0.
                            long durationUs = multiSegmentRepresentation.getDurationUs(0, localManifest.getPeriodDurationUs(i));
                            track.setDuration(TimeUnit.SECONDS.convert(durationUs, TimeUnit.MICROSECONDS));

                            track.setRepresentation(multiSegmentRepresentation);
                            boolean thumbnails = false;
                            boolean isValidNumber = false;
                            // Look for tile information inside the EssentialProperty elements
                            for (Descriptor property : representation.essentialProperties) {
                                // Matching is case-insensitive and by suffix, and only the first
                                // matching property is read.
                                if (property.schemeIdUri.toLowerCase().endsWith("thumbnail_tile")) {
                                    thumbnails = true;

                                    // The value must be exactly two numbers around one "x". For
                                    // example, "10x5" stores 10 tile rows and 5 thumbnails per
                                    // tile. Only then is the track added to the catalog; malformed
                                    // values leave it out.
                                    String[] parts = property.value.split("x");
                                    if (parts.length == 2) {
                                        try {
                                            track.setTileRows(Integer.parseInt(parts[0]));
                                            track.setThumbnailsPerTile(Integer.parseInt(parts[1]));
                                            selection.tracks.addThumbnailTrack(track);
                                            isValidNumber = true;
                                        } catch (NumberFormatException ex) {
                                            isValidNumber = false;
                                        }
                                    }
                                    break;
                                }
                            }
                            if (!thumbnails) {
                                Logger.warn(TAG, "Could not find a 'thumbnail_tile' EssentialProperty.");
                            }
                            if (thumbnails && !isValidNumber) {
                                Logger.warn(TAG, "Invalid number format in Thumbnails EssentialProperty.");
                            }
                        }
                    }
                }
            }

            // Add the descriptors of the current period as client info.
            int groupIndex = manifestSource.getPeriodIndex();
            // With no current period index, descriptors are not applied at all.
            if (groupIndex != C.INDEX_UNSET) {
                Period period = localManifest.getPeriod(groupIndex);

                applyDescriptors(period, selection.tracks.getTrackGroups());
                applyDescriptors(period, selection.tracks.getAudioTracks());
                applyDescriptors(period, selection.tracks.getTextTracks());
            }
        }
    }

    /**
     * Replaces each track's qualities with the client infos built from the descriptors of the
     * adaptation set at the track's group index. Group indexes are therefore assumed to match
     * adaptation set positions in the period.
     */
    private void applyDescriptors(Period period, List<? extends BaseTrack> group) {
        Iterator<? extends BaseTrack> it = group.iterator();
        while (it.hasNext()) {
            BaseTrack track = it.next();

            int adaptationSetIndex = track.getGroupIndex();
            // Tracks whose group index lies past the period's adaptation sets are left untouched
            // instead of cleared.
            if (period.adaptationSets.size() <= adaptationSetIndex) {
                continue;
            }
            AdaptationSet adaptationSet = period.adaptationSets.get(adaptationSetIndex);
            ArrayList<ClientInfo> clientInfos = new ArrayList<>();
            if (adaptationSet != null) {
                // Descriptor kinds: 0 role, 1 essential, 2 supplemental, 3 accessibility, 4 viewpoint, 5 rating, 6 inband event stream
                addDescriptors(clientInfos, adaptationSet.roleDescriptors, 0);
                // Accessibility descriptors are added before essential properties, so list order
                // does not follow the kind numbers.
                addDescriptors(clientInfos, adaptationSet.accessibilityDescriptors, 3);
                addDescriptors(clientInfos, adaptationSet.essentialProperties, 1);
                addDescriptors(clientInfos, adaptationSet.supplementalProperties, 2);
                addDescriptors(clientInfos, adaptationSet.viewpointDescriptors, 4);
                addDescriptors(clientInfos, adaptationSet.ratingDescriptors, 5);
                addDescriptors(clientInfos, adaptationSet.inbandEventStreams, 6);
            }
            // Even a null adaptation set gives the track an empty list, clearing any earlier
            // qualities.
            track.setQualities(clientInfos);
        }
    }

    // Add the client info
    private void addDescriptors(List<ClientInfo> quality, List<Descriptor> descriptors, int useCase) {
        // One ClientInfo per descriptor, in descriptor order, all tagged with the same kind code.
        for (Descriptor descriptor : descriptors) {
            ClientInfo clientInfo = new ClientInfo(useCase, descriptor.schemeIdUri, descriptor.value, descriptor.id);
            quality.add(clientInfo);
        }
    }

    /**
     * A format with unknown pixel count is never over the cap; with the default cap of MAX_VALUE,
     * nothing is.
     */
    private boolean exceedsPixelCount(Format track, int maxPixels) {
        int videoPixels = track.getPixelCount();
        return videoPixels != Format.NO_VALUE && videoPixels > maxPixels;
    }

    /**
     * Formats with unset width or height are logged and never excluded by this check.
     */
    private boolean exceedsResolutionLimit(Format track) {
        if (track.width <= 0 || track.height <= 0) {
            Logger.warn(TAG, "Format resolution is unset, resolution filtering will not work, format = " + track.toString());
            return false;
        }
        return !resolutionLimitEnabled && (track.width >= 0x500 || track.height >= 0x2D0);
    }

    /**
     * Screens each format of a video group in this order: preferred index list (flag 2),
     * resolution limit (4), renderer support (0x10), filter chain, then viewport cap. Accepted
     * formats are scored. The returned info carries the candidates, the summed score, the pixel
     * cap and the ORed flags.
     */
    private TrackGroupInfo createVideoGroup(RendererCapabilities capabilities, TrackGroup trackGroup, int index, boolean selectFirstTrack) {
        List<TrackCandidate> candidates = new ArrayList<>();
        Format[] formats = new Format[trackGroup.length];
        for (int i = 0; i < formats.length; i++) {
            formats[i] = trackGroup.getFormat(i);
        }

        int bestTrackType = 0;
        float bestScore = 0F;
        int groupFlags = 0;
        int groupMaxPixels = Integer.MAX_VALUE;

        for (int i = 0; i < formats.length; i++) {
            final Format track = formats[i];
            int flags;

            // Excluded formats are logged with reason 2 and skipped before any other check. Ads
            // ignore the index list.
            if (!selectFirstTrack && isExcluded(preferredTrackIds, i)) {
                groupFlags |= 2;
                logFormatRemoval(2, C.TRACK_TYPE_VIDEO, track);
                continue;
            }
            // A format over the resolution limit skips the renderer check, but it still falls
            // through to the removal log at the end of the loop.
            if (!selectFirstTrack && exceedsResolutionLimit(track)) {
                groupFlags |= 4;
                flags = 4;
            } else {
                Pair<Boolean, Boolean> support = checkRendererSupport(getTrackTypeName(C.TRACK_TYPE_VIDEO), track, capabilities);
                if (support.first) {
                    groupFlags |= 0x10;
                    flags = 0x10;
                } else {
                    // The filter chain sees the whole format array of the group as well as the
                    // format being tested.
                    com.branovex.android.player.selection.TrackCandidate trackCandidate = new com.branovex.android.player.selection.TrackCandidate(track, 0, formats, selectFirstTrack);
                    // A non-zero result means a filter rejected the format; those flags are both
                    // added to the group and logged.
                    flags = filterFormat(trackCandidate);
                    if (flags == 0) {
                        // The viewport cap is applied only when the current constraints are marked
                        // forced and the format has known dimensions.
                        TrackSelectionParams constraints = parameters.getConstraints(selectFirstTrack);
                        if (constraints.forced && track.width > 0 && track.height > 0) {
                            if (viewportWidth > 0 && viewportHeight > 0) {
                                // The cap is the smallest format that fills at least 98% of the
                                // best viewport fit in both dimensions. Example: viewport
                                // 1920x1080 and a 1920x1080 format, where 1881 and 1058 are met,
                                // so the cap becomes 2073600. A 3840x2160 format is later dropped
                                // with flag 8.
                                Point maxVideoSizeInViewport = DefaultTrackSelector.getMaxVideoSizeInViewport(true, viewportWidth, viewportHeight, track.width, track.height);
                                final int trackPixelCount = track.width * track.height;
                                final boolean exceeds = track.width >= (int) (maxVideoSizeInViewport.x * 0.98F)
                                        && track.height >= (int) (maxVideoSizeInViewport.y * 0.98F);
                                if (exceeds && trackPixelCount < groupMaxPixels) {
                                    groupMaxPixels = trackPixelCount;
                                }
                            } else {
                                // With forced constraints and no viewport set, the cap becomes 0,
                                // so selectVideoTracks drops every format with a known pixel
                                // count.
                                groupMaxPixels = 0;
                            }
                        }

                        // The format support value from PlayerSDK is used both as the track type
                        // weight key in getTrackScore and as the candidate's adaptationType.
                        final int fScore = PlayerSDK.playerFactory.getFormatSupport(track);
                        final float tScore = getTrackScore(track, fScore, support.second);
                        // The group score is the sum over accepted formats. So two formats scoring
                        // 0.5 each give 1.0 and beat one format scoring 0.8.
                        bestScore += tScore;
                        candidates.add(new TrackCandidate(track, i, fScore, tScore));
                        bestTrackType = PlayerSDK.playerFactory.getAdaptiveSupport(bestTrackType, fScore);
                        // Accepted formats skip the removal log below.
                        continue;
                    }
                    groupFlags |= flags;
                }
            }
            logFormatRemoval(flags, C.TRACK_TYPE_VIDEO, track);
        }

        // The group keeps its pixel cap and flags separately from the candidates;
        // selectVideoTracks applies the cap afterwards.
        final TrackGroupInfo result = new TrackGroupInfo(trackGroup.id, candidates, index, trackGroup.trickModeIds, bestTrackType, bestScore);
        result.maxPixels = groupMaxPixels;
        result.flags = groupFlags;
        return result;
    }

    /**
     * True only when every format of a non-null selection reports tunneling support on this
     * renderer. A null selection, or a renderer that throws, gives false.
     */
    private static boolean supportsTunneling(TrackSelection selection, RendererCapabilities capabilities) {
        if (selection == null) {
            return false;
        }

        for (int i = 0; i < selection.length(); i++) {
            try {
                int support = capabilities.supportsFormat(selection.getFormat(i));
                if ((support & RendererCapabilities.TUNNELING_SUPPORT_MASK) != RendererCapabilities.TUNNELING_SUPPORTED) {
                    return false;
                }
            } catch (ExoPlaybackException e) {
                Logger.error(TAG, "Unable to determine tunneling support: " + e.getMessage(), e);
                return false;
            }
        }
        return true;
    }

    /**
     * Excluded means a non-null set that lacks the index; a null set excludes nothing.
     */
    private boolean isExcluded(Set<Integer> filter, int formatIndex) {
        return filter != null && !filter.contains(formatIndex);
    }

    /**
     * Only the first metadata group and its first format are selected. Other metadata groups are
     * ignored apart from adding nothing to the flags.
     */
    private Pair<TrackSelection, Integer> selectMetadataTracks(SelectionState selection, List<TrackGroupInfo> metadataGroups, TrackGroupArray trackGroups) {
        int flags = 0;
        TrackSelection metadataSelection = null;
        if (metadataGroups.size() > 0) {
            TrackGroupInfo group = metadataGroups.get(0);

            if (group.formats.size() > 0) {
                TrackCandidate track = group.formats.get(0);
                metadataSelection = new FixedTrackSelection(trackGroups.get(group.index), track.formatIndex, C.SELECTION_REASON_MANUAL, null);
            }
            flags |= group.flags;
        }
        return new Pair<>(metadataSelection, flags);
    }

    /**
     * Dispatches on the type of the renderer chosen for the group, not on the group's mime type.
     */
    private TrackGroupInfo createTrackGroup(RendererCapabilities capabilities, TrackGroup trackGroup, int index, boolean selectFirstTrack) {
        int rendererType = capabilities.getTrackType();

        TrackGroupInfo trackGroupInfo = null;
        switch (rendererType) {
            case C.TRACK_TYPE_AUDIO:
                trackGroupInfo = createAudioGroup(capabilities, trackGroup, index, selectFirstTrack);
                break;
            case C.TRACK_TYPE_VIDEO:
                trackGroupInfo = createVideoGroup(capabilities, trackGroup, index, selectFirstTrack);
                break;
            case C.TRACK_TYPE_TEXT:
                trackGroupInfo = createTextGroup(capabilities, trackGroup, index, selectFirstTrack);
                break;
            case C.TRACK_TYPE_METADATA:
                trackGroupInfo = createMetadataGroup(capabilities, trackGroup, index, selectFirstTrack);
                break;

            default: {
                Logger.warn(TAG, "Not supported render type: " + capabilities.getTrackType() + ", track group index: " + index + ", track type: " + trackGroup.getFormat(0).sampleMimeType);
                trackGroupInfo = null;
            }
            break;
        }

        return trackGroupInfo;
    }

    /**
     * Gives names for log lines; unknown types print as their number.
     */
    private static String getTrackTypeName(int rendererType) {
        switch (rendererType) {
            case C.TRACK_TYPE_AUDIO:
                return "AUDIO";
            case C.TRACK_TYPE_VIDEO:
                return "VIDEO";
            case C.TRACK_TYPE_TEXT:
                return "TEXT";
            case C.TRACK_TYPE_METADATA:
                return "METADATA";
        }
        return "TYPE = " + rendererType;
    }

    // Maps an ExoPlayer track type to the listener's renderer type: 0 video, 1 audio, 2 text, 3 other
    private static int mapRendererType(int rendererType) {
        switch (rendererType) {
            case C.TRACK_TYPE_AUDIO: {
                return 1;
            }
            case C.TRACK_TYPE_VIDEO: {
                return 0;
            }
            case C.TRACK_TYPE_TEXT: {
                return 2;
            }
        }
        return 3;
    }

    /**
     * Mirrors selectAudioTracks for subtitles. It builds SubtitleTrack objects, copies URL and
     * label from the first EmbeddedTrackInfo entry, lets listeners change the list, catalogs all
     * tracks and picks one with the same priority rules.
     */
    private Pair<TrackSelection, Integer> selectTextTracks(SelectionState selection, List<TrackGroupInfo> textGroups, TrackGroupArray trackGroups) {
        int flags = 0;
        List<SubtitleTrack> formats = new ArrayList<>();
        for (TrackGroupInfo group : textGroups) {
            for (TrackCandidate track : group.formats) {
                SubtitleTrack format = new SubtitleTrack(track.format);
                format.setGroupIndex(group.index);
                format.setTrackIndex(track.formatIndex);
                // The subtitle index is the embedded track group index of the ExoPlayer group,
                // while group and track indexes keep positions in the TrackGroupArray.
                format.setIndex(trackGroups.get(group.index).embeddedTrackGroupIndex);
                if (track.format.metadata != null) {
                    for (int i = 0; i < track.format.metadata.length(); i++) {
                        Metadata.Entry entry = track.format.metadata.get(i);
                        // Only the first EmbeddedTrackInfo entry is used. Marking the track
                        // selected keeps onSelectionActivated from replacing its URL with
                        // a manifest URL.
                        if (entry instanceof EmbeddedTrackInfo) {
                            EmbeddedTrackInfo embedded = ((EmbeddedTrackInfo) entry);
                            if (embedded.url != null) {
                                format.setUrl(embedded.url);
                            }
                            if (embedded.label != null) {
                                format.setLabel(embedded.label);
                            }
                            format.setSelected(true);
                            break;
                        }
                    }
                }
                formats.add(format);
            }
            flags |= group.flags;
        }

        int numTracks = formats.size();
        Iterator<TrackListener> it = trackFilters.iterator();
        while (it.hasNext()) {
            it.next().onSubtitleTracksChanged(formats);
        }
        if (numTracks != formats.size()) {
            // Tracks were modified by a listener
            flags |= 0x400;
        }

        TrackSelection selectedTrackGroup = null;

        SubtitleTrack currentDefaultSubtitle = null;
        SubtitleTrack subtitleOverrideTrack = null;
        SubtitleTrack defaultSubtitle = null;

        for (SubtitleTrack track : formats) {
            // The last matching index pair wins, and no match leaves the index override with
            // nothing to select.
            if (subtitleFormatOverride != null && subtitleFormatOverride.first == track.getGroupIndex() && subtitleFormatOverride.second == track.getTrackIndex()) {
                subtitleOverrideTrack = track;
            }
            Format format = track.getFormat();
            boolean isDefault = (format.selectionFlags & Format.SELECTION_FLAG_DEFAULT) != 0;

            String normalizedLanguage = Util.normalizeLanguageCode(preferredSubtitleLanguage);
            boolean hasLocaleMatch = normalizedLanguage != null && normalizedLanguage.equals(format.language);
            if (!hasLocaleMatch && preferredSubtitleLanguage != null) {
                hasLocaleMatch = preferredSubtitleLanguage.toLowerCase().equals(format.language);
            }

            if (currentDefaultSubtitle == null && isDefault) {
                currentDefaultSubtitle = track;
            }

            if (defaultSubtitle == null && hasLocaleMatch) {
                defaultSubtitle = track;
            }

            selection.tracks.addTextTrack(track);
        }

        // Same chain as audio: track override, index override, language, default flag, first
        // track. Ads use only the default flag or the first track.
        if (!subtitleOverrideDisabled) {
            if (!selection.isAd) {
                if (subtitleOverride != null) {
                    selection.textSelection = TrackMatcher.findMatchingTrack(selection.tracks.getTextTracks(), subtitleOverride);
                } else if (subtitleFormatOverride != null) {
                    selection.textSelection = subtitleOverrideTrack;
                } else if (defaultSubtitle != null) {
                    selection.textSelection = defaultSubtitle;
                } else if (currentDefaultSubtitle != null) {
                    selection.textSelection = currentDefaultSubtitle;
                } else if (selection.tracks.getTextTracks().size() > 0) {
                    // NOTE: If there is no preferred language set, we should just use the first available subtitle track
                    selection.textSelection = selection.tracks.getTextTracks().get(0);
                }
            } else {
                if (currentDefaultSubtitle != null) {
                    selection.textSelection = currentDefaultSubtitle;
                } else if (selection.tracks.getTextTracks().size() > 0) {
                    //NOTE: If there is no preferred language set, we should just use the first available subtitle track
                    selection.textSelection = selection.tracks.getTextTracks().get(0);
                }
            }

            if (selection.textSelection != null) {
                selectedTrackGroup = new FixedTrackSelection(trackGroups.get(selection.textSelection.getGroupIndex()), selection.textSelection.getTrackIndex(), C.SELECTION_REASON_MANUAL, null);
            }
        }
        return new Pair<>(selectedTrackGroup, flags);
    }

    /**
     * Builds the text group info with the subtitle allow list and selected-URL set. Survivors
     * still need renderer support, and each kept format gets score 1.0.
     */
    private TrackGroupInfo createTextGroup(RendererCapabilities capabilities, TrackGroup trackGroup, int index, boolean selectFirstTrack) {
        int flags = 0;
        List<TrackCandidate> trackCandidates = new ArrayList<>();

        boolean groupAllowed = false;
        // A null allow list allows every group; otherwise only groups present as keys are allowed.
        if (subtitleBlacklist != null) {
            groupAllowed = subtitleBlacklist.containsKey(index);
        } else {
            groupAllowed = true;
        }

        // A group outside the list is still scanned when selectedSubtitleIds is set, so tracks
        // whose EmbeddedTrackInfo URL appears there can pass.
        if (groupAllowed || selectedSubtitleIds != null || selectFirstTrack) {
            for (int i = 0; i < trackGroup.length; i++) {
                Format format = trackGroup.getFormat(i);
                boolean trackDisabled = false;
                if (!selectFirstTrack) {
                    boolean listedTrack = false;
                    if (selectedSubtitleIds != null && format.metadata != null) {
                        for (int j = 0; j < format.metadata.length(); j++) {
                            Metadata.Entry entry = format.metadata.get(j);
                            if (entry instanceof EmbeddedTrackInfo) {
                                EmbeddedTrackInfo trackInfo = (EmbeddedTrackInfo) entry;
                                if (selectedSubtitleIds.contains(trackInfo.url)) {
                                    listedTrack = true;
                                    break;
                                }
                            }
                        }
                    }

                    Set<Integer> formatBlacklist = subtitleBlacklist == null ? null : subtitleBlacklist.get(index);
                    // Disabled when the group is not allowed and the track's URL is not in the
                    // selected set, or when a listed group's index set lacks this format. Example:
                    // allow list {0:{1}} keeps only format 1 of group 0, and in group 2 only
                    // URL-matched tracks.
                    trackDisabled = (!listedTrack && !groupAllowed) || (formatBlacklist != null && !formatBlacklist.contains(i));
                }

                if (trackDisabled) {
                    flags |= 2;
                    String message = formatRemovalMessage(getTrackTypeName(C.TRACK_TYPE_TEXT), format, "Track blacklisted");
                    Logger.info(TAG, message);
                } else {
                    Pair<Boolean, Boolean> support = checkRendererSupport(getTrackTypeName(C.TRACK_TYPE_TEXT), format, capabilities);
                    if (support.first) {
                        flags |= 0x10;
                        String message = formatRemovalMessage(getTrackTypeName(C.TRACK_TYPE_TEXT), format, "No codec support");
                        Logger.info(TAG, message);
                    } else {
                        trackCandidates.add(new TrackCandidate(format, i, 0, 1.0F));
                    }
                }
            }
        } else {
            Logger.info(TAG, "Subtitle track group blacklisted with index: " + index);
            flags |= 2;
        }

        TrackGroupInfo result = new TrackGroupInfo(trackGroup.id, trackCandidates, index, trackGroup.trickModeIds, 0, 1.0F);
        result.flags = flags;
        return result;
    }

    /**
     * Keeps every format without checking renderer support or any list, so metadata groups never
     * report removal flags.
     */
    private TrackGroupInfo createMetadataGroup(RendererCapabilities capabilities, TrackGroup trackGroup, int index, boolean selectFirstTrack) {
        List<TrackCandidate> formats = new ArrayList<>();
        for (int i = 0; i < trackGroup.length; i++) {
            Format format = trackGroup.getFormat(i);
            formats.add(new TrackCandidate(format, i, C.TRACK_TYPE_METADATA, 1.0F));
        }
        TrackGroupInfo result = new TrackGroupInfo(trackGroup.id, formats, index, trackGroup.trickModeIds, C.TRACK_TYPE_METADATA, 1.0F);
        result.flags = 0;
        return result;
    }

    /**
     * Null in gives null out, which the callers treat as no restriction rather than as an empty
     * set.
     */
    private <T> Set<T> toSet(List<T> list) {
        Set<T> l = null;
        if (list != null) {
            l = new HashSet<T>();
            for (T i : list) {
                l.add(i);
            }
        }
        return l;
    }

    private Set<Integer> toIntSet(int[] l) {
        Set<Integer> r = null;
        if (l != null) {
            r = new HashSet<Integer>();
            for (int i : l) {
                r.add(i);
            }
        }
        return r;
    }

    /**
     * Groups pairs by first value. For example, [(0,1),(0,2),(3,0)] gives {0:{1,2}, 3:{0}}. A null
     * list gives null, which means no list applies.
     */
    private Map<Integer, Set<Integer>> toOverrideMap(List<IntPair> l) {
        Map<Integer, Set<Integer>> r = null;
        if (l != null) {
            r = new HashMap<Integer, Set<Integer>>();
            for (IntPair e : l) {
                if (!r.containsKey(e.first)) {
                    r.put(e.first, new HashSet<Integer>());
                }
                Set<Integer> s = r.get(e.first);
                s.add(e.second);
            }
        }
        return r;
    }

    /**
     * Builds one VideoTrack per screened group from formats within its pixel cap, lets listeners
     * change the set, catalogs the groups and chooses one. It returns an adaptive selection over
     * the chosen group's format indexes, or null.
     */
    private Pair<TrackSelection, Integer> selectVideoTracks(SelectionState selection, List<TrackGroupInfo> videoGroups, TrackGroupArray trackGroups) {
        int flags = 0;
        Map<VideoTrack, TrackGroupInfo> videoSelections = new LinkedHashMap<>();

        for (TrackGroupInfo info : videoGroups) {
            // Represents a single video track, unlike ExoPlayer
            VideoTrackGroup tracks = new VideoTrackGroup();
            tracks.setGroupIndex(info.index);
            tracks.setTrackIds(info.trickModeIds);
            tracks.setMimeType(info.groupId);

            for (TrackCandidate candidate : info.formats) {
                // Formats over the group's pixel cap are dropped with flag 8, as set by the
                // viewport check in createVideoGroup.
                if (!exceedsPixelCount(candidate.format, info.maxPixels)) {
                    // Represents a single stream, unlike ExoPlayer
                    VideoQuality quality = new VideoQuality(candidate.format);
                    // setGroupIndex receives the group index, setFormatIndex the format index and
                    // setDrmScheme the DRM scheme. Later steps read getFormatIndex back as the
                    // format index.
                    quality.setGroupIndex(info.index);
                    quality.setFormatIndex(candidate.formatIndex);
                    quality.setDrmScheme(getDrmSettings(candidate.format, 0));
                    tracks.addVideoTrack(quality);
                } else {
                    flags |= 8;
                    String message = formatRemovalMessage(getTrackTypeName(C.TRACK_TYPE_VIDEO), candidate.format, "Larger than screen size. Video pixels > Max pixels: %d > %d. Max viewport size W x H: %d x %d",
                            candidate.format.getPixelCount(),
                            info.maxPixels,
                            viewportWidth, viewportHeight);
                    Logger.info(TAG, message);
                }
            }
            // A group left with no formats is neither offered to listeners nor cataloged, but its
            // flags are still collected.
            if (tracks.getQualities().size() > 0) {
                videoSelections.put(tracks, info);
            }
            flags |= info.flags;
        }

        final int numTracks = videoSelections.size();
        // After each listener runs, groups it emptied are removed, so the next listener never sees
        // an empty group.
        Iterator<TrackListener> it = trackFilters.iterator();
        while (it.hasNext()) {
            final TrackListener filter = it.next();
            filter.onVideoTracksChanged(videoSelections.keySet());
            Iterator<VideoTrack> itt = videoSelections.keySet().iterator();
            while (itt.hasNext()) {
                VideoTrack avt = itt.next();
                if (avt.getQualities().isEmpty()) {
                    itt.remove();
                }
            }
        }

        if (numTracks != videoSelections.size()) {
            // Tracks were modified by a listener
            flags |= 0x400;
        }

        VideoTrack selectedVideoGroup = null;
        float selectedVideoGroupScore = 0.0F;
        VideoTrack selectedGroupTrickMode = null;
        VideoTrack preferredVideoTrack = null;

        for (Map.Entry<VideoTrack, TrackGroupInfo> vs : videoSelections.entrySet()) {
            final VideoTrack t = vs.getKey();
            final TrackGroupInfo i = vs.getValue();

            // With muted playback, a group with trick modes is used; if several qualify, the last
            // one in map order wins.
            if (playbackState != null && playbackState.muted && i.trickModeIds.length > 0) {
                selectedGroupTrickMode = t;
            }

            // Strictly greater, so the first of equal scores stays and a group scoring 0 is never
            // chosen. Trick-mode groups are excluded here.
            if (selectedVideoGroupScore < i.score && !i.hasTrickModes()) {
                selectedVideoGroupScore = i.score;
                selectedVideoGroup = t;
            }

            if (preferredIndex >= 0 && t.getGroupIndex() == preferredIndex) {
                preferredVideoTrack = t;
            }

            selection.tracks.addTrackGroup(t);
        }

        TrackSelection selectedTrackGroup = null;

        if (!selectionDisabled) {
            if (!selection.isAd) {
                // When no muted trick-mode group was found, a video override is matched against
                // the cataloged groups, and it then takes the place of the other rules.
                if (selectedGroupTrickMode == null) {
                    if (videoOverride != null) {
                        selectedGroupTrickMode = TrackMatcher.findMatchingTrack(selection.tracks.getTrackGroups(), videoOverride);
                    } else {
                        selectedGroupTrickMode = null;
                    }
                }

                if (selectedGroupTrickMode != null) {
                    selection.videoSelection = selectedGroupTrickMode;
                } else if (preferredIndex != -2) {
                    selection.videoSelection = preferredVideoTrack;
                } else {
                    selection.videoSelection = selectedVideoGroup;
                }
            } else {
                // Ads always take the best-scoring group, ignoring overrides, trick modes and the
                // preferred index.
                selection.videoSelection = selectedVideoGroup;
            }

            if (selection.videoSelection != null && selection.videoSelection.getQualities().size() > 0) {
                List<VideoQuality> vbt = selection.videoSelection.getQualities();
                int[] ids = new int[vbt.size()];
                for (int j = 0; j < vbt.size(); j++) {
                    // Each id is the format index stored through setFormatIndex. The factory builds
                    // the adaptive selection over exactly these formats of the chosen group.
                    ids[j] = vbt.get(j).getFormatIndex();

                    // When a quality of the chosen group equals the forced video track, the
                    // catalog records that track as selected.
                    if (forcedSelection != null && vbt.get(j).equals(forcedSelection.getSelectedVideoTrack())) {
                        selection.tracks.setSelectedVideoTrack(forcedSelection.getSelectedVideoTrack());
                    }
                }

                // The factory gets the group at the chosen index from the same TrackGroupArray and
                // only the indexes that survived screening.
                selectedTrackGroup = trackSelectionFactory.createTrackSelection(trackGroups.get(selection.videoSelection.getGroupIndex()), ids);
            }
        }
        // The forced selection is cleared even when selection is disabled or nothing matched.
        forcedSelection = null;
        return new Pair<>(selectedTrackGroup, flags);
    }

    /**
     * Only the configurations, selections and info reach the base class; the groups and enabled
     * flags passed in are not stored.
     */
    private static class SelectorResult extends TrackSelectorResult {
        public SelectorResult(TrackGroupArray groups, boolean[] renderersEnabled, TrackSelectionArray selections, Object info, RendererConfiguration[] configurations) {
            super(configurations, selections.getAll(), info);
        }

        /**
         * For video selections made by VideoTrackSelection, equivalence also needs the other
         * result's selected format and reason to count as unchanged. Otherwise the base check
         * alone decides.
         */
        @Override
        public boolean isEquivalent(TrackSelectorResult other, int index) {
            boolean superEquivalent = super.isEquivalent(other, index);
            if (superEquivalent && other != null) {
                TrackSelection trackSelection = selections.get(index);
                if (trackSelection != null && trackSelection instanceof VideoTrackSelection) {
                    VideoTrackSelection videoTrackSelection = (VideoTrackSelection) trackSelection;
                    TrackSelection otherTrackSelection = other.selections.get(index);
                    // A missing selection on the other side is passed on as a null format and an
                    // unknown reason.
                    Format format = otherTrackSelection == null ? null : otherTrackSelection.getSelectedFormat();
                    int reason = otherTrackSelection == null ? C.SELECTION_REASON_UNKNOWN : otherTrackSelection.getSelectionReason();
                    return !videoTrackSelection.isFormatChanged(format, reason);
                }
            }
            return superEquivalent;
        }
    }

    /**
     * Main entry point. It groups tracks by renderer, runs the per-type selection for each
     * renderer in order, then decides tunneling and builds renderer configurations. The
     * SelectionState travels as the result's info and returns later in onSelectionActivated.
     */
    public TrackSelectorResult selectTracks(RendererCapabilities[] renderers, TrackGroupArray trackGroups, boolean selectFirstTrack, Timeline timeline) throws ExoPlaybackException {
        SelectionState selection = new SelectionState();
        // The flag that makes ads skip allow lists and preferences is also stored on the state as
        // isAd.
        selection.isAd = selectFirstTrack;
        selection.timeline = timeline;

        TrackSelection[] selections = new TrackSelection[renderers.length];
        Map<RendererCapabilities, List<TrackGroupInfo>> groupsByRenderer = groupTracksByRenderer(renderers, trackGroups, selectFirstTrack);

        boolean hasTunnelingRequest = tuningConfig != null && tuningConfig.enableTunneling;
        boolean allowTunneling = hasTunnelingRequest;
        boolean videoOnlyTunneling = tuningConfig != null && tuningConfig.videoOnlyTunneling;

        int videoTunnelRenderer = -1;
        int audioTunnelRenderer = -1;

        for (int i = 0; i < renderers.length; i++) {
            RendererCapabilities renderer = renderers[i];
            Pair<TrackSelection, Integer> result = null;

            // Renderers that got no groups keep a null selection and end up disabled.
            if (groupsByRenderer.containsKey(renderer)) {
                List<TrackGroupInfo> trackGroup = groupsByRenderer.get(renderer);
                switch (renderer.getTrackType()) {
                    case C.TRACK_TYPE_VIDEO: {
                        result = selectVideoTracks(selection, trackGroup, trackGroups);
                        if (result.first != null) {
                            selection.videoSelectionReason = result.first.getSelectionReason();
                        }

                        // A second renderer of the same type with a tunneling-capable selection
                        // turns tunneling off. The break then leaves the switch, so its
                        // filtered-tracks report is skipped.
                        if (hasTunnelingRequest && supportsTunneling(result.first, renderer)) {
                            if (videoTunnelRenderer != -1) {
                                allowTunneling = false;
                                break;
                            } else {
                                videoTunnelRenderer = i;
                            }
                        }

                        // The listener hears about filtering only when groups existed for the
                        // renderer but the catalog ended up empty; the reasons are the ORed
                        // removal flags.
                        if (listener != null && selection.tracks.getTrackGroups().size() == 0 && trackGroup.size() > 0) {
                            listener.onTracksFiltered(0, result.second);
                        }
                    }
                    break;
                    case C.TRACK_TYPE_AUDIO: {
                        result = selectAudioTracks(selection, trackGroup, trackGroups);
                        if (result.first != null) {
                            selection.audioSelectionReason = result.first.getSelectionReason();
                        }

                        if (hasTunnelingRequest && supportsTunneling(result.first, renderer)) {
                            if (audioTunnelRenderer != -1) {
                                allowTunneling = false;
                                break;
                            } else {
                                audioTunnelRenderer = i;
                            }
                        }

                        if (listener != null && selection.tracks.getAudioTracks().size() == 0 && trackGroup.size() > 0) {
                            listener.onTracksFiltered(1, result.second);
                        }
                    }
                    break;
                    case C.TRACK_TYPE_TEXT: {
                        result = selectTextTracks(selection, trackGroup, trackGroups);
                        if (result.first != null) {
                            selection.textSelectionReason = result.first.getSelectionReason();
                        }
                        if (listener != null && selection.tracks.getTextTracks().size() == 0 && trackGroup.size() > 0) {
                            listener.onTracksFiltered(2, result.second);
                        }
                    }
                    break;
                    case C.TRACK_TYPE_METADATA: {
                        result = selectMetadataTracks(selection, trackGroup, trackGroups);
                    }
                    break;
                }
            } else {
                Logger.info(TAG, "No tracks found for renderer: " + getTrackTypeName(renderer.getTrackType()));
            }

            if (result != null) {
                if (result.first == null) {
                    Logger.debug(TAG, "No track selection created for renderer: " + getTrackTypeName(renderer.getTrackType()));
                } else if (renderer.getTrackType() == C.TRACK_TYPE_TEXT) {
                    Logger.warn(TAG, "The playback will not be blocked whilst the subtitles are loading");
                }
            }

            // The selection is stored at the renderer's own index, so the array lines up with the
            // renderers.
            selections[i] = result == null ? null : result.first;
        }

        // Tunneling needs a tunneled video renderer and, unless video-only
        // tunneling is allowed, a tunneled audio renderer.
        if ((audioTunnelRenderer == -1 && !videoOnlyTunneling) || videoTunnelRenderer == -1) {
            allowTunneling = false;
        }
        TrackSelectionArray selectionArray = new TrackSelectionArray(selections);
        RendererConfiguration[] renderersConfigurations = new RendererConfiguration[renderers.length];
        boolean[] rendererEnabled = new boolean[renderers.length];

        // Tunneling needs API 21 or later for an audio session id. On older systems it is switched
        // off with a warning.
        if (allowTunneling && Build.VERSION.SDK_INT >= 21) {
            if (audioSessionId == C.AUDIO_SESSION_ID_UNSET) {
                audioSessionId = C.generateAudioSessionIdV21(PlayerSDK.getContext());
            }
        } else if (allowTunneling) {
            Logger.warn(TAG, "Tunneling is only supported on API >= 21!");
            allowTunneling = false;
        }

        if (allowTunneling) {
            Logger.info(TAG, "Enabled Tunneling Support");
        }

        // A renderer is enabled only when it has a selection. Enabled tunnel renderers get the
        // shared audio session, and all others use the default configuration.
        for (int i = 0; i < renderers.length; i++) {
            rendererEnabled[i] = selections[i] != null;
            if (!rendererEnabled[i]) {
                renderersConfigurations[i] = null;
            } else if (allowTunneling && (i == audioTunnelRenderer || i == videoTunnelRenderer)) {
                Logger.debug(TAG, "Enable Tunneling for renderer " + i);
                renderersConfigurations[i] = new RendererConfiguration(audioSessionId);
            } else {
                renderersConfigurations[i] = RendererConfiguration.DEFAULT;
            }
        }
        return new SelectorResult(trackGroups, rendererEnabled, selectionArray, selection, renderersConfigurations);
    }

    /**
     * Lets package code ask the player to run track selection again.
     */
    void refresh() {
        super.invalidate();
    }

    /**
     * Sets a preference for selecting the track at index {@code index}. If -1
     * is passed, no track is selected.
     *
     * @param index the track index selection preference
     */
    public void setPreferredIndex(int index) {
        // Any value other than -1 enables video selection again. A value below -1 other than -2
        // matches no group and selects nothing.
        preferredIndex = index;
        selectionDisabled = index == -1;
    }

    /**
     * Limits the video size that will be selected for playback to the given values.
     *
     * @param height the maximum height in pixels
     * @param width  the maximum width in pixels
     */
    public void setVideoBitrateLimits(int height, int width) {
        // The preferred constraints get the new size only if they exist. The default constraints
        // always do, and setBitrateRanges then stores both and invalidates.
        if (parameters.getPreferredConstraints() != null) {
            TrackSelectionParams.Builder builder = new TrackSelectionParams.Builder(parameters.getPreferredConstraints());
            builder.maxHeight(height);
            builder.maxWidth(width);
            parameters.setPreferredConstraints(builder.build());
        }
        TrackSelectionParams.Builder builder = new TrackSelectionParams.Builder(parameters.getDefaultConstraints());
        builder.maxHeight(height);
        builder.maxWidth(width);
        setBitrateRanges(builder.build(), parameters.getPreferredConstraints());
    }

    /**
     * Sets the maximum viewport size. Used to limit the video size that is selected.
     *
     * @param point the maximum viewport size in pixels
     */
    public void setViewport(Point point) {
        // Takes effect on the next selection pass; changing the viewport does not itself trigger
        // one.
        viewportWidth = point.x;
        viewportHeight = point.y;
    }

    /**
     * Setting an index override clears the track override, and passing null disables audio
     * selection until another override is set.
     */
    public void setAudioFormatOverride(IntPair override) {
        audioFormatOverride = override;
        this.audioOverride = null;
        audioOverrideDisabled = override == null;
        super.invalidate();
    }

    /**
     * Appends after the existing filters, so it runs later in filterFormat.
     */
    void addFormatFilter(TrackFilter filter) {
        addFormatFilters(Collections.singleton(filter));
    }

    /**
     * Setting a track override clears the index override; null disables audio selection.
     */
    public void setAudioOverride(AudioTrack override) {
        audioOverride = override;
        this.audioFormatOverride = null;
        audioOverrideDisabled = override == null;
        super.invalidate();
    }

    /**
     * Read once by the next selectVideoTracks pass, which then clears it.
     */
    void setForcedSelection(TrackCatalog selection) {
        forcedSelection = selection;
    }

    /**
     * Clears the index override; null disables subtitle selection.
     */
    public void setSubtitleOverride(SubtitleTrack trackViewValue) {
        subtitleOverride = trackViewValue;
        subtitleFormatOverride = null;
        subtitleOverrideDisabled = trackViewValue == null;
        super.invalidate();
    }

    void setPlaybackState(PlaybackConfig newPlaybackState) {
        // Re-selection happens only when start position, mute state or source differ. The source
        // is compared by reference, and a change between null and non-null counts as a change.
        boolean hasStateChanged = !(playbackState == newPlaybackState
                || (playbackState != null
                && newPlaybackState != null
                && playbackState.startPosition == newPlaybackState.startPosition
                && playbackState.muted == newPlaybackState.muted
                && playbackState.source == newPlaybackState.source));

        playbackState = newPlaybackState;

        if (hasStateChanged) {
            invalidate();
        }
    }

    /**
     * Stores both constraint sets on the VideoTrackFilter and requests a new selection.
     */
    public void setBitrateRanges(TrackSelectionParams minFixed, TrackSelectionParams maxAuto) {
        parameters.setDefaultConstraints(minFixed);
        parameters.setPreferredConstraints(maxAuto);
        super.invalidate();
    }

    /**
     * Like the other plain setters here, it does not invalidate; the language is used on the next
     * pass.
     */
    void setPreferredAudioLanguage(String language) {
        preferredAudioLanguage = language;
    }

    /**
     * Listeners are appended and never removed by this class; null is ignored.
     */
    void addTrackFilters(Collection<TrackListener> filters) {
        if (filters != null) {
            this.trackFilters.addAll(filters);
        }
    }

    /**
     * Null clears the list so that every renderer is considered again.
     */
    public void setDisabledRenderers(List<Integer> indices) {
        disabledRenderers = toSet(indices);
        super.invalidate();
    }

    /**
     * If set to false, video formats with a width of at least 1280 or a height of at least 720
     * are excluded from the selection.
     *
     * @param enabled
     */
    public void setResolutionLimitEnabled(boolean enabled) {
        // Does not trigger a new selection by itself.
        this.resolutionLimitEnabled = enabled;
    }

    public void setPreferredTrackIds(int[] trackIds) {
        // Null removes the restriction. The indexes apply to every video group by position, and no
        // new selection is triggered.
        preferredTrackIds = toIntSet(trackIds);
    }

    /**
     * Compared only against 1 in checkRendererSupport, and read on the next pass.
     */
    public void setSupportLevel(int level) {
        this.supportLevel = level;
    }

    /**
     * The decoders themselves are picked by the renderers' codec selector. A new preference only
     * makes the engine select again, so format support is queried against it.
     */
    void setPreferredDecoders(List<StringPair> preferredDecoders) {
        super.invalidate();
    }

    /**
     * Clears the track override; null disables subtitle selection.
     */
    public void setSubtitleFormatOverride(IntPair override) {
        subtitleFormatOverride = override;
        subtitleOverride = null;
        subtitleOverrideDisabled = override == null;
        super.invalidate();
    }

    void setPreferredSubtitleLanguage(String preferredSubtitleLanguage) {
        this.preferredSubtitleLanguage = preferredSubtitleLanguage;
    }

    /**
     * Null is ignored; filters are appended in collection order.
     */
    void addFormatFilters(Collection<TrackFilter> filters) {
        if (filters != null) {
            this.formatFilters.addAll(filters);
        }
    }

    /**
     * Null removes the restriction. See the audioBlacklist field for how entries are read; no new
     * selection is triggered.
     */
    public void setAudioBlacklist(List<IntPair> blacklist) {
        this.audioBlacklist = toOverrideMap(blacklist);
    }

    public void setSelectedSubtitleTracks(List<SubtitleTrack> subtitlesServeUrlForMerge) {
        // A null list leaves the previous set in place; it does not clear it. The stored values
        // are subtitle URLs, which createTextGroup matches against EmbeddedTrackInfo.url.
        if (subtitlesServeUrlForMerge != null) {
            List<String> words = new ArrayList<>();
            for (SubtitleTrack track : subtitlesServeUrlForMerge) {
                words.add(track.getUrl());
            }
            this.selectedSubtitleIds = toSet(words);
        }
    }

    /**
     * Sets the subtitle groups and tracks that may be selected. Each entry holds the group index as
     * its {@link IntPair#first first} value and a track index as its {@link IntPair#second second} value.
     * Groups that are not listed are blacklisted, and within a listed group only the listed tracks are kept.
     *
     * @param blacklist
     */
    public void setSubtitleBlacklist(List<IntPair> blacklist) {
        // Built the same way as the audio list, and read on the next pass without triggering one.
        this.subtitleBlacklist = toOverrideMap(blacklist);
    }

    /**
     * ExoPlayer's entry point; the period's ad flag becomes selectFirstTrack.
     */
    @Override
    public TrackSelectorResult selectTracks(RendererCapabilities[] rendererCapabilities, TrackGroupArray trackGroups, MediaSource.MediaPeriodId periodId, Timeline timeline) throws ExoPlaybackException {
        return selectTracks(rendererCapabilities, trackGroups, periodId.isAd(), timeline);
    }

    /**
     * Receives the activated content selection, reports renderer types whose tracks were all
     * filtered out, and reports types with no renderer.
     */
    public interface SelectionListener {
        void onSelectionResult(SelectionState selection);

        /**
         * Type is 0 for video, 1 for audio and 2 for text, as passed by selectTracks. Reasons are
         * the ORed removal flags of that renderer's groups.
         */
        void onTracksFiltered(int type, int reasons);

        void onTrackTypeUnavailable(int type);
    }

    /**
     * Supplies the current manifest object and period index. Both are read during activation and
     * subtitle URL lookup, not during selectTracks.
     */
    public interface ManifestSource {
        Object getManifest();

        int getPeriodIndex();
    }

    /**
     * One instance per selectTracks pass. It carries the catalog of every offered track and the
     * chosen track per type, is handed to the player as result info, and reaches the listener
     * after activation.
     */
    public class SelectionState {
        public TrackCatalog tracks = new TrackCatalog();

        public VideoTrack videoSelection;
        public AudioTrack audioSelection;
        public SubtitleTrack textSelection;

        /**
         * Copied from the TrackSelection made for each type; they stay unknown when nothing was
         * selected.
         */
        int videoSelectionReason = C.SELECTION_REASON_UNKNOWN;
        int audioSelectionReason = C.SELECTION_REASON_UNKNOWN;
        int textSelectionReason = C.SELECTION_REASON_UNKNOWN;

        public Timeline timeline;
        // Whether the selection is made for an ad.
        boolean isAd;
    }
}
