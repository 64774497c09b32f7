// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.dash.manifest;

import java.util.Collections;
import java.util.List;

/** A DASH adaptation set: representations of one content the player can switch between. */
public class AdaptationSet {

    /** Id of a set that has none. */
    public static final int ID_UNSET = -1;

    public final int id;
    /** One of the C.TRACK_TYPE_* values. */
    public final int type;
    public final List<Representation> representations;
    public final List<Descriptor> accessibilityDescriptors;
    public final List<Descriptor> essentialProperties;
    public final List<Descriptor> supplementalProperties;
    public final List<Descriptor> roleDescriptors;
    public final List<Descriptor> viewpointDescriptors;
    public final List<Descriptor> ratingDescriptors;
    public final List<Descriptor> inbandEventStreams;

    public AdaptationSet(int id, int type, List<Representation> representations,
            List<Descriptor> accessibilityDescriptors, List<Descriptor> essentialProperties,
            List<Descriptor> supplementalProperties, List<Descriptor> roleDescriptors,
            List<Descriptor> viewpointDescriptors, List<Descriptor> ratingDescriptors,
            List<Descriptor> inbandEventStreams) {
        this.id = id;
        this.type = type;
        this.representations = Collections.unmodifiableList(representations);
        this.accessibilityDescriptors = unmodifiable(accessibilityDescriptors);
        this.essentialProperties = unmodifiable(essentialProperties);
        this.supplementalProperties = unmodifiable(supplementalProperties);
        this.roleDescriptors = unmodifiable(roleDescriptors);
        this.viewpointDescriptors = unmodifiable(viewpointDescriptors);
        this.ratingDescriptors = unmodifiable(ratingDescriptors);
        this.inbandEventStreams = unmodifiable(inbandEventStreams);
    }

    private static List<Descriptor> unmodifiable(List<Descriptor> list) {
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }
}
