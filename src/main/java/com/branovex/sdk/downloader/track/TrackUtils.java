/*
 * Turns DASH and SmoothStreaming manifests into the player's audio, video and subtitle track
 * objects. Each builder first collects the representations or formats of one track type in
 * manifest order. For every matching adaptation set or stream element it runs the given selector
 * into a listener filter that records only that group's accepted indices, and it keeps everything
 * when there is no selector or selection throws an IOException. The collected entries carry group
 * and in-group indices that the builders copy onto the tracks. Video entries are folded into one
 * group per set or element, and filterSupportedAudio can then drop audio tracks whose support
 * check fails.
 */
package com.branovex.sdk.downloader.track;

import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.android.player.track.VideoTrack;
import com.branovex.android.player.track.VideoTrackGroup;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest.StreamElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

class TrackUtils {

    /**
     * One selected DASH representation, together with its adaptation set index and its index
     * within that set.
     */
    static final class DashTrackInfo {
        final int representationIndex;
        final int adaptationSetIndex;
        final Representation representation;

        private DashTrackInfo(int representationIndex, int adaptationSetIndex, Representation rep) {
            this.representationIndex = representationIndex;
            this.adaptationSetIndex = adaptationSetIndex;
            this.representation = rep;
        }
    }

    /**
     * A listener that keeps the indices reported for one period and adaptation set and ignores all
     * others, since the selector walks every set of the period. The TreeSet drops the second
     * report of a video index that arrives both in an array and singly.
     */
    private static final class DashSelectionFilter implements DashTrackSelector.DashSelectionListener {
        private final int period;
        private final int adaptationSet;
        private final Set<Integer> selectedTracks;

        DashSelectionFilter(int period, int adaptationSet) {
            this.period = period;
            this.adaptationSet = adaptationSet;
            this.selectedTracks = new TreeSet<>();
        }

        @Override
        public void onTrackSelected(DashManifest manifest, int period, int trackGruop, int trackIndex) {
            if (period == this.period && trackGruop == this.adaptationSet) {
                this.selectedTracks.add(trackIndex);
            }
        }

        @Override
        public void onTrackSelected(DashManifest manifest, int period, int trackGroup, int[] trackIndices) {
            if (period == this.period && trackGroup == this.adaptationSet) {
                for (int trackIndex : trackIndices) {
                    this.selectedTracks.add(trackIndex);
                }
            }
        }

        /**
         * True only if the selector reported this representation index for the chosen period and
         * set.
         */
        boolean isSelected(int representation) {
            return selectedTracks.contains(representation);
        }
    }

    /**
     * The same filtering for SmoothStreaming, keeping indices only for the stream element index
     * held in periodIndex.
     */
    private static class SmoothSelectionFilter implements SmoothTrackSelector.SmoothSelectionListener {
        private final int periodIndex;
        private final Set<Integer> selectedTracks;

        SmoothSelectionFilter(int periodIndex) {
            this.periodIndex = periodIndex;
            this.selectedTracks = new TreeSet<>();
        }

        @Override
        public void onTrackSelected(SsManifest manifest, int trackGroup, int trackIndex) {
            if (trackGroup == this.periodIndex) {
                this.selectedTracks.add(trackIndex);
            }
        }

        @Override
        public void onTrackSelected(SsManifest manifest, int trackGroup, int[] trackIndices) {
            if (trackGroup == this.periodIndex) {
                for (int trackIndex : trackIndices) {
                    this.selectedTracks.add(trackIndex);
                }
            }
        }

        boolean isSelected(int representation) {
            return selectedTracks.contains(representation);
        }
    }

    /**
     * One selected Smooth format, with its stream element and the indices used to locate it again.
     */
    private static final class SmoothTrackInfo {
        final int formatIndex;
        final int elementIndex;
        final Format format;
        final StreamElement streamElement;

        private SmoothTrackInfo(int formatIndex, int elementIndex, StreamElement streamElement, Format format) {
            this.formatIndex = formatIndex;
            this.elementIndex = elementIndex;
            this.format = format;
            this.streamElement = streamElement;
        }
    }

    /**
     * Returns the manifest's period duration; when the manifest reports C.TIME_UNSET, the result
     * is that same constant.
     */
    static long getPeriodDurationUs(DashManifest manifest, int period) {
        long duration = C.TIME_UNSET;
        if (manifest.getPeriodDurationUs(period) != duration) {
            duration = manifest.getPeriodDurationUs(period);
        }
        return duration;
    }

    /**
     * The result is ordered by adaptation set index and then representation index, and the video
     * builder relies on this to group consecutive entries. Sets of other types are skipped before
     * a filter is built, so the selector runs once per matching set.
     */
    static List<DashTrackInfo> collectRepresentations(DashManifest manifest, int period, int trackType, DashTrackSelector selector) {
        Period selectedPeriod = manifest.getPeriod(period);
        List<TrackUtils.DashTrackInfo> representationInfos = new ArrayList<>();
        for (int adaptationSetIndex = 0; adaptationSetIndex < selectedPeriod.adaptationSets.size(); adaptationSetIndex++) {
            AdaptationSet adaptationSet = selectedPeriod.adaptationSets.get(adaptationSetIndex);
            if (adaptationSet.type != trackType) {
                continue;
            }

            DashSelectionFilter selectionFilter = createDashFilter(manifest, period, adaptationSetIndex, selector);
            for (int representationIndex = 0; representationIndex < adaptationSet.representations.size(); representationIndex++) {
                Representation representation = adaptationSet.representations.get(representationIndex);
                // A null filter, which comes from having no selector or from a failed selection,
                // keeps every representation.
                if (selectionFilter == null || selectionFilter.isSelected(representationIndex)) {
                    representationInfos.add(new DashTrackInfo(representationIndex, adaptationSetIndex, representation));
                } else if (trackType == C.TRACK_TYPE_VIDEO && representation != null && representation.format != null) {
                    // Integer division by 1000, so a 1280x720 format with bitrate 2500000 logs as
                    // 1280x720@2500kbps; only dropped video is logged.
                    String representationName = representation.format.width + "x" + representation.format.height + "@" + (representation.format.bitrate / 1000) + "kbps";
                    Logger.warn("TrackUtils", "Removed video representation: " + representationName);
                }
            }
        }
        return representationInfos;
    }

    /**
     * Each track gets three indices: a running position across all returned tracks, the adaptation
     * set index, and the representation index in that set. With set 1 holding two kept
     * representations and set 3 holding one, the tracks get (0,1,0), (1,1,1) and (2,3,0) as
     * (formatIndex, groupIndex, trackIndex).
     */
    static List<AudioTrack> buildAudioTracks(DashManifest manifest, int period, DashTrackSelector selector) {
        List<AudioTrack> tracks = new ArrayList<>();
        // Every audio track of the period shares this one duration.
        long duration = getPeriodDurationUs(manifest, period);

        List<DashTrackInfo> representations = collectRepresentations(manifest, period, C.TRACK_TYPE_AUDIO, selector);

        int i = 0;
        for (DashTrackInfo representationInfo : representations) {
            Format format = representationInfo.representation.format;
            AudioTrack audioTrack = new AudioTrack(duration, format);
            audioTrack.setFormatIndex(i);
            audioTrack.setGroupIndex(representationInfo.adaptationSetIndex);
            audioTrack.setTrackIndex(representationInfo.representationIndex);
            tracks.add(audioTrack);
            ++i;
        }
        return tracks;
    }

    /**
     * Uses the same index scheme as the DASH variant, with stream element and format positions,
     * the manifest-wide duration, and the element name as the track name.
     */
    static List<AudioTrack> buildAudioTracks(SsManifest manifest, SmoothTrackSelector selector) {
        List<AudioTrack> tracks = new ArrayList<>();
        List<SmoothTrackInfo> representations = collectStreamElements(manifest, C.TRACK_TYPE_AUDIO, selector);

        int i = 0;
        for (SmoothTrackInfo representationInfo : representations) {
            Format format = representationInfo.format;
            final AudioTrack audioTrack = new AudioTrack(manifest.durationUs, format);
            audioTrack.setFormatIndex(i++);
            audioTrack.setGroupIndex(representationInfo.elementIndex);
            audioTrack.setTrackIndex(representationInfo.formatIndex);
            audioTrack.setName(representationInfo.streamElement.name);

            // Populate the language from the stream in case
            // it is not available in the track
            if (format.language == null) {
                audioTrack.setLanguage(representationInfo.streamElement.language);
            }

            tracks.add(audioTrack);
        }
        return tracks;
    }

    /**
     * The result is ordered by stream element and then format index; each matching element runs
     * its own full selection pass.
     */
    static List<SmoothTrackInfo> collectStreamElements(SsManifest manifest, int trackType, SmoothTrackSelector selector) {
        List<SmoothTrackInfo> representationInfos = new ArrayList<>();
        for (int i = 0; i < manifest.streamElements.length; i++) {
            StreamElement element = manifest.streamElements[i];
            if (element.type != trackType) {
                continue;
            }

            SmoothSelectionFilter selectionFilter = createSmoothFilter(manifest, i, selector);
            for (int r = 0; r < element.formats.length; r++) {
                Format format = element.formats[r];
                if (selectionFilter == null || selectionFilter.isSelected(r)) {
                    representationInfos.add(new SmoothTrackInfo(r, i, element, format));
                }
            }
        }
        return representationInfos;
    }


    /**
     * This method will filter the given tracks by codec support. It also logs any issue.
     */
    static List<AudioTrack> filterSupportedAudio(List<AudioTrack> tracks) {
        List<AudioTrack> filtered = new ArrayList<>();
        for (AudioTrack track: tracks) {
            // A track whose support query throws is logged and left out, the same as an
            // unsupported one.
            try {
                if (track.isSupported()) {
                    filtered.add(track);
                }
            } catch (MediaCodecUtil.DecoderQueryException e) {
                Logger.error("TrackUtils", "Unable ot check codec support for audio track: " + e.getMessage());
            }
        }
        return filtered;
    }

    /**
     * Builds a filter for one adaptation set by running the selector over the whole period.
     * Returns null when there is no selector or on an IOException, which makes callers keep every
     * representation of that set.
     */
    static DashSelectionFilter createDashFilter(DashManifest manifest, int period, int adaptationSet, DashTrackSelector selector) {
        if (selector == null) {
            return null;
        }
        try {
            DashSelectionFilter selectionFilter = new DashSelectionFilter(period, adaptationSet);
            // let the selector mark the representations it accepts
            selector.select(manifest, period, selectionFilter);
            return selectionFilter;
        } catch (IOException e) {
            Logger.warn("TrackUtils", "Error while filtering elements: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * The Smooth counterpart of createDashFilter; null again means no filtering for that element.
     */
    private static SmoothSelectionFilter createSmoothFilter(SsManifest manifest, int index , SmoothTrackSelector selector) {
        if (selector == null) {
            return null;
        }
        try {
            SmoothSelectionFilter selectionFilter = new SmoothSelectionFilter(index);
            // let the selector mark the formats it accepts
            selector.select(manifest, selectionFilter);
            return selectionFilter;
        } catch (IOException e) {
            Logger.warn("TrackUtils", "Error while filtering elements: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * formatIndex here is a running count over all returned subtitle tracks, while the group and
     * track indices locate the representation in the period.
     */
    static List<SubtitleTrack> buildTextTracks(DashManifest manifest, int period, DashTrackSelector selector) {
        List<SubtitleTrack> tracks = new ArrayList<>();

        int count = 0;
        for (TrackUtils.DashTrackInfo representationInfo :
                TrackUtils.collectRepresentations(manifest, period, C.TRACK_TYPE_TEXT, selector)) {
            Format format = representationInfo.representation.format;
            final SubtitleTrack textTrack = new SubtitleTrack(format);
            textTrack.setGroupIndex(representationInfo.adaptationSetIndex);
            textTrack.setTrackIndex(representationInfo.representationIndex);
            textTrack.setFormatIndex(count++);
            tracks.add(textTrack);
        }
        return tracks;
    }

    /**
     * Uses the same index scheme as the DASH variant, and every track is labelled with its stream
     * element's name.
     */
    static List<SubtitleTrack> buildTextTracks(SsManifest manifest, SmoothTrackSelector selector) {
        List<SubtitleTrack> tracks = new ArrayList<>();
        int count = 0;
        for (TrackUtils.SmoothTrackInfo trackInfo: TrackUtils.collectStreamElements(manifest, C.TRACK_TYPE_TEXT, selector)) {
            Format format = trackInfo.format;
            final SubtitleTrack textTrack = new SubtitleTrack(format);
            textTrack.setGroupIndex(trackInfo.elementIndex);
            textTrack.setTrackIndex(trackInfo.formatIndex);
            textTrack.setFormatIndex(count++);

            // Populate the language from the stream in case
            // it is not available in the track
            if (format.language == null) {
                textTrack.setLanguage(trackInfo.streamElement.language);
            }
            textTrack.setLabel(trackInfo.streamElement.name);
            tracks.add(textTrack);
        }
        return tracks;
    }

    /**
     * Returns one VideoTrackGroup per adaptation set that has kept representations, each holding a
     * VideoQuality per representation. A new group starts whenever the set index changes. This
     * groups correctly because collectRepresentations returns the entries of one set
     * consecutively: for entries from sets 0, 0 and 2, the list holds two groups with two
     * qualities and one quality.
     */
    static List<VideoTrack> buildVideoTracks(DashManifest manifest, int period, DashTrackSelector selector) {
        List<VideoTrack> tracks = new ArrayList<>();
        List<TrackUtils.DashTrackInfo> representationInfos = collectRepresentations(manifest, period, C.TRACK_TYPE_VIDEO, selector);
        int lastAdaptationSetIndex = -1;

        for (TrackUtils.DashTrackInfo representationInfo : representationInfos) {
            if (lastAdaptationSetIndex != representationInfo.adaptationSetIndex) {
                VideoTrackGroup videoTrackGroup = new VideoTrackGroup();
                videoTrackGroup.setGroupIndex(representationInfo.adaptationSetIndex);
                tracks.add(videoTrackGroup);
                lastAdaptationSetIndex = representationInfo.adaptationSetIndex;
            }
            // The list is non-empty here, since a group is added on the first entry, and every
            // element is a VideoTrackGroup added above, so the cast holds.
            if (tracks.size() - 1 >= 0) {
                VideoTrackGroup videoTrackGroup = (VideoTrackGroup) tracks.get(tracks.size() - 1);
                VideoQuality videoQuality = new VideoQuality(representationInfo.representation.format);
                // Unlike audio and text, the video format index (kept in formatIndex, as the player's
                // selection keeps it) is the representation index within the set, not a running count.
                videoQuality.setFormatIndex(representationInfo.representationIndex);
                videoTrackGroup.addVideoTrack(videoQuality);
            }
        }
        return tracks;
    }

    /**
     * Groups by stream element in the same way; the format index is the position within the
     * element's formats.
     */
    static List<VideoTrack> buildVideoTracks(SsManifest manifest, SmoothTrackSelector selector) {
        List<VideoTrack> tracks = new ArrayList<>();
        List<TrackUtils.SmoothTrackInfo> representationInfos = collectStreamElements(manifest, C.TRACK_TYPE_VIDEO, selector);
        int lastElementIndex = -1;

        for (TrackUtils.SmoothTrackInfo representationInfo : representationInfos) {
            if (lastElementIndex != representationInfo.elementIndex) {
                VideoTrackGroup videoTrackGroup = new VideoTrackGroup();
                videoTrackGroup.setGroupIndex(representationInfo.elementIndex);
                tracks.add(videoTrackGroup);
                lastElementIndex = representationInfo.elementIndex;
            }
            if (tracks.size() - 1 >= 0) {
                // Grouping relies on collectStreamElements listing each element's formats
                // together.
                VideoTrackGroup videoTrackGroup = (VideoTrackGroup) tracks.get(tracks.size() - 1);
                VideoQuality videoQuality = new VideoQuality(representationInfo.format);
                videoQuality.setFormatIndex(representationInfo.formatIndex);
                videoTrackGroup.addVideoTrack(videoQuality);
            }
        }
        return tracks;
    }
}
