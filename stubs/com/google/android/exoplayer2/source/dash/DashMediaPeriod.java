// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.dash;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.chunk.ChunkMediaPeriod;
import com.google.android.exoplayer2.source.chunk.ChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Descriptor;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A period of a DASH manifest. Track group i is adaptation set i of the period; groups for
 * CEA-608 captions carried inside video sets follow after them. The tracks are known from the
 * manifest, so the period is prepared at once. Once tracks are selected, the segments of each
 * selected adaptation set are loaded through a chunk source of the source's factory.
 */
final class DashMediaPeriod extends ChunkMediaPeriod {

    private static final String TRICK_MODE_SCHEME = "http://dashif.org/guidelines/trickmode";
    private static final String CEA_608_SCHEME = "urn:scte:dash:cc:cea-608:2015";
    private static final Pattern CEA_608_CHANNEL = Pattern.compile("CC([1-4])=?([a-zA-Z]*)");

    /** What the period's chunk sources are made with. */
    static final class ChunkSourceParams {
        final DashChunkSource.Factory chunkSourceFactory;
        final LoaderErrorThrower manifestLoaderErrorThrower;
        final long elapsedRealtimeOffsetMs;
        final boolean alignOnSegments;
        final boolean everyVideoFrameIsSyncFrame;
        @Nullable final TransferListener transferListener;
        final RetryCounter segmentsRetryCounter;
        @Nullable final MediaSource.SourceErrorListener sourceErrorListener;

        ChunkSourceParams(DashChunkSource.Factory chunkSourceFactory, LoaderErrorThrower manifestLoaderErrorThrower,
                long elapsedRealtimeOffsetMs, boolean alignOnSegments, boolean everyVideoFrameIsSyncFrame,
                @Nullable TransferListener transferListener, RetryCounter segmentsRetryCounter,
                @Nullable MediaSource.SourceErrorListener sourceErrorListener) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.manifestLoaderErrorThrower = manifestLoaderErrorThrower;
            this.elapsedRealtimeOffsetMs = elapsedRealtimeOffsetMs;
            this.alignOnSegments = alignOnSegments;
            this.everyVideoFrameIsSyncFrame = everyVideoFrameIsSyncFrame;
            this.transferListener = transferListener;
            this.segmentsRetryCounter = segmentsRetryCounter;
            this.sourceErrorListener = sourceErrorListener;
        }
    }

    final int id;
    private final TrackGroupArray trackGroups;
    private final ChunkSourceParams chunkSourceParams;
    private DashManifest manifest;
    private int periodIndex;

    DashMediaPeriod(int id, DashManifest manifest, int periodIndex, boolean groupTrickPlayAdaptations,
            MediaSourceEventListener.EventDispatcher eventDispatcher, ChunkSourceParams chunkSourceParams) {
        super(eventDispatcher, chunkSourceParams.segmentsRetryCounter, "DashMediaPeriod:Loader");
        this.id = id;
        this.manifest = manifest;
        this.periodIndex = periodIndex;
        this.chunkSourceParams = chunkSourceParams;
        this.trackGroups = buildTrackGroups(manifest.getPeriod(periodIndex).adaptationSets);
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    /** Hands a reloaded manifest to the chunk sources. */
    void updateManifest(DashManifest manifest, int periodIndex) {
        this.manifest = manifest;
        this.periodIndex = periodIndex;
        for (ChunkSource source : chunkLoader.getChunkSources()) {
            ((DashChunkSource) source).updateManifest(manifest, periodIndex);
        }
    }

    @Override
    @Nullable
    public ChunkSource createChunkSource(int groupIndex, TrackSelection selection) {
        List<AdaptationSet> adaptationSets = manifest.getPeriod(periodIndex).adaptationSets;
        if (groupIndex >= adaptationSets.size()) {
            // Captions carried in the video segments.
            return null;
        }
        ChunkSourceParams params = chunkSourceParams;
        // This passes false for the emsg track and no caption formats, whereas ExoPlayer's
        // DashMediaPeriod passes its event-message setting and the CEA-608 formats. So captions in
        // video segments are announced as groups here, but nothing is extracted from them, since
        // createChunkSource returns null for those groups.
        return params.chunkSourceFactory.createDashChunkSource(params.manifestLoaderErrorThrower, manifest,
                periodIndex, new int[] {groupIndex}, selection, adaptationSets.get(groupIndex).type,
                params.elapsedRealtimeOffsetMs, false, Collections.<Format>emptyList(), params.alignOnSegments,
                params.everyVideoFrameIsSyncFrame, params.transferListener, params.segmentsRetryCounter,
                params.sourceErrorListener);
    }

    @Override
    public int getTrackType(int groupIndex) {
        List<AdaptationSet> adaptationSets = manifest.getPeriod(periodIndex).adaptationSets;
        return groupIndex < adaptationSets.size() ? adaptationSets.get(groupIndex).type : C.TRACK_TYPE_TEXT;
    }

    private static TrackGroupArray buildTrackGroups(List<AdaptationSet> adaptationSets) {
        List<TrackGroup> groups = new ArrayList<>();
        List<TrackGroup> embeddedGroups = new ArrayList<>();
        // Each adaptation set becomes its own group. ExoPlayer's DashMediaPeriod merges sets
        // linked by an adaptation-set-switching supplemental property into one group and adds a
        // group for inband event messages; neither happens here.
        for (int i = 0; i < adaptationSets.size(); i++) {
            AdaptationSet adaptationSet = adaptationSets.get(i);
            Format[] formats = new Format[adaptationSet.representations.size()];
            for (int j = 0; j < formats.length; j++) {
                formats[j] = adaptationSet.representations.get(j).format;
            }
            String groupId = adaptationSet.id != AdaptationSet.ID_UNSET ? Integer.toString(adaptationSet.id)
                    : Integer.toString(i);
            groups.add(new TrackGroup(groupId, findTrickModeIds(adaptationSet, adaptationSets), C.INDEX_UNSET,
                    formats));
            if (adaptationSet.type == C.TRACK_TYPE_VIDEO) {
                Format[] captionFormats = findCea608Formats(groupId, adaptationSet);
                if (captionFormats.length > 0) {
                    embeddedGroups.add(new TrackGroup(groupId + ":cea608", new int[0], i, captionFormats));
                }
            }
        }
        groups.addAll(embeddedGroups);
        return new TrackGroupArray(groups.toArray(new TrackGroup[0]));
    }

    /** Ids of the trick-play adaptation sets that name the given set as their main set. */
    private static int[] findTrickModeIds(AdaptationSet main, List<AdaptationSet> adaptationSets) {
        if (main.id == AdaptationSet.ID_UNSET) {
            return new int[0];
        }
        List<Integer> ids = new ArrayList<>();
        String mainId = Integer.toString(main.id);
        for (AdaptationSet candidate : adaptationSets) {
            if (candidate == main) {
                continue;
            }
            if (namesMainSet(candidate.essentialProperties, mainId)
                    || namesMainSet(candidate.supplementalProperties, mainId)) {
                ids.add(candidate.id);
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    private static boolean namesMainSet(List<Descriptor> descriptors, String mainId) {
        for (Descriptor descriptor : descriptors) {
            if (TRICK_MODE_SCHEME.equals(descriptor.schemeIdUri) && descriptor.value != null) {
                for (String id : descriptor.value.split("[ ,]+")) {
                    if (mainId.equals(id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** CEA-608 caption channels the Accessibility descriptors of a video set announce. */
    private static Format[] findCea608Formats(String groupId, AdaptationSet adaptationSet) {
        List<Format> formats = new ArrayList<>();
        for (Descriptor descriptor : adaptationSet.accessibilityDescriptors) {
            // A CEA-608 descriptor without a value is skipped here, while ExoPlayer's
            // DashMediaPeriod still exposes one caption track with an unset channel for it.
            if (!CEA_608_SCHEME.equals(descriptor.schemeIdUri) || descriptor.value == null) {
                continue;
            }
            for (String channel : descriptor.value.split(";")) {
                Matcher matcher = CEA_608_CHANNEL.matcher(channel.trim());
                if (matcher.matches()) {
                    int accessibilityChannel = Integer.parseInt(matcher.group(1));
                    String language = matcher.group(2).isEmpty() ? null : matcher.group(2);
                    formats.add(Format.createTextSampleFormat(groupId + ":cea608:" + accessibilityChannel,
                            MimeTypes.APPLICATION_CEA608, null, Format.NO_VALUE, 0, language, accessibilityChannel,
                            null));
                }
            }
        }
        return formats.toArray(new Format[0]);
    }
}
