// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Descriptor;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A period of a DASH manifest. Track group i is adaptation set i of the period; groups for
 * CEA-608 captions carried inside video sets follow after them. The tracks are known from the
 * manifest, so the period is prepared at once.
 */
final class DashMediaPeriod implements MediaPeriod {

    private static final String TRICK_MODE_SCHEME = "http://dashif.org/guidelines/trickmode";
    private static final String CEA_608_SCHEME = "urn:scte:dash:cc:cea-608:2015";
    private static final Pattern CEA_608_CHANNEL = Pattern.compile("CC([1-4])=?([a-zA-Z]*)");

    final int id;
    private final TrackGroupArray trackGroups;
    private final MediaSourceEventListener.EventDispatcher eventDispatcher;
    private boolean released;

    DashMediaPeriod(int id, DashManifest manifest, int periodIndex, boolean groupTrickPlayAdaptations,
            MediaSourceEventListener.EventDispatcher eventDispatcher) {
        this.id = id;
        this.eventDispatcher = eventDispatcher;
        this.trackGroups = buildTrackGroups(manifest.getPeriod(periodIndex).adaptationSets);
        eventDispatcher.mediaPeriodCreated();
    }

    @Override
    public void prepare(Callback callback, long positionUs) {
        callback.onPrepared(this);
    }

    @Override
    public void maybeThrowPrepareError() throws IOException {
        // Nothing is loaded to prepare.
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    @Override
    public long getBufferedPositionUs() {
        // The stand-in engine loads no samples; the period counts as fully buffered.
        return Long.MIN_VALUE;
    }

    @Override
    public long seekToUs(long positionUs) {
        return positionUs;
    }

    void release() {
        if (!released) {
            released = true;
            eventDispatcher.mediaPeriodReleased();
        }
    }

    private static TrackGroupArray buildTrackGroups(List<AdaptationSet> adaptationSets) {
        List<TrackGroup> groups = new ArrayList<>();
        List<TrackGroup> embeddedGroups = new ArrayList<>();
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
