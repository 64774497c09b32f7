/*
 * Extends ExoPlayer's DashManifestParser to change how DASH manifests are read. parse can buffer
 * the whole stream and pre-scan it in collectBaseUrls for BaseURLs that sit directly under each
 * Period; the base parser then runs, and maybeModifyPeriodUrlInfo hands those URLs out period by
 * period through periodIndex. During the base parse, overridden hooks replace SegmentTemplate
 * durations, merge compatible video adaptation sets, count hexadecimal channel masks and build DRM
 * scheme data from cenc:pssh or mspr:pro elements, deduplicated per adaptation set through
 * schemeDataCache. Afterwards a dynamic manifest without a Location is rebuilt with the request
 * URI as its location and a default presentation delay. Mutable fields are reset per parse or per
 * adaptation set, so parses on one instance must not overlap.
 */
package com.branovex.android.player;

import android.net.Uri;
import android.util.Base64;
import android.util.Pair;

import com.branovex.android.PlayerSDK;
import com.branovex.android.PlayerUtils;
import com.branovex.android.drm.DrmHelper;
import com.branovex.utils.IoUtil;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.drm.DrmInitData.SchemeData;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Descriptor;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.RangedUri;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.dash.manifest.SegmentBase;
import com.google.android.exoplayer2.source.dash.manifest.UrlTemplate;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.util.XmlPullParserUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BranovexDashManifestParser extends DashManifestParser {

    /**
     * Keyed by the ContentProtection schemeIdUri, null included since HashMap allows it; cleared
     * at the start of each adaptation set, so the first scheme data built for a scheme within one
     * set is reused for every later ContentProtection with that scheme.
     */
    private final Map<String, SchemeData> schemeDataCache = new HashMap<>();
    /**
     * When true, parse reads the stream into memory so it can be scanned twice: once by
     * collectBaseUrls and once by the base parser.
     */
    final private boolean collectBaseUrlsFirst;
    /**
     * Selects between mergeAdaptationSets and the base behaviour in maybeMergeAdaptationSets.
     */
    final private boolean mergeAdaptationSetsEnabled;
    /**
     * Replaces minUpdatePeriodMs only for dynamic manifests without a Location, and only when
     * greater than zero; C.TIME_UNSET, which the two-argument constructor passes, is negative and
     * leaves the manifest's value in place.
     */
    private final long minUpdatePeriodOverrideMs;
    /**
     * Used only when greater than zero; it then replaces every SegmentTemplate duration.
     */
    private final long fixedSegmentDurationMs;

    /**
     * Null until collectBaseUrls runs; then one resolved entry per BaseURL that is a direct child
     * of a Period, in document order.
     */
    private List<String> baseUrls;
    private int audioSamplingRate = Format.NO_VALUE;
    private String codecs = null;

    /**
     * Position in baseUrls for the next maybeModifyPeriodUrlInfo call; reset to 0 at the start of
     * each parse.
     */
    private int periodIndex = 0;

    public BranovexDashManifestParser(boolean collectBaseUrlsFirst, boolean mergeAdaptationSetsEnabled) {
        this(collectBaseUrlsFirst, mergeAdaptationSetsEnabled, C.TIME_UNSET, C.TIME_UNSET);
    }

    public BranovexDashManifestParser(boolean collectBaseUrlsFirst, boolean mergeAdaptationSetsEnabled, long minUpdatePeriodOverrideMs, long fixedSegmentDurationMs) {
        this.collectBaseUrlsFirst = collectBaseUrlsFirst;
        this.mergeAdaptationSetsEnabled = mergeAdaptationSetsEnabled;
        this.minUpdatePeriodOverrideMs = minUpdatePeriodOverrideMs;
        this.fixedSegmentDurationMs = fixedSegmentDurationMs;
    }

    // -------------------------------------------------------------------- MERGE

    /**
     * Merges two adaptation sets into one that holds the representations and descriptors of both.
     *
     * @param elementA the first adaptation set with its combined hash
     * @param elementB the second adaptation set with its combined hash
     * @return the merged adaptation set with the combination of both hashes
     */
    private Pair<Integer, AdaptationSet> mergeAdaptationSetPair(Pair<Integer, AdaptationSet> elementA, Pair<Integer, AdaptationSet> elementB) {
        // A's lists are copied first so neither input set is modified; B's entries are appended
        // after A's, so the merged set lists A's representations first.
        List<Representation> representations = new ArrayList<>(elementA.second.representations);
        List<Descriptor> accessibilityDescriptors = new ArrayList<>(elementA.second.accessibilityDescriptors);
        List<Descriptor> supplementalProperties = new ArrayList<>(elementA.second.supplementalProperties);
        List<Descriptor> roleDescriptors = new ArrayList<>(elementA.second.roleDescriptors);
        List<Descriptor> viewpointDescriptors = new ArrayList<>(elementA.second.viewpointDescriptors);
        List<Descriptor> ratingDescriptors = new ArrayList<>(elementA.second.ratingDescriptors);
        List<Descriptor> essentialProperties = new ArrayList<>(elementA.second.essentialProperties);
        List<Descriptor> inbandEventStreams = new ArrayList<>(elementA.second.inbandEventStreams);

        representations.addAll(elementB.second.representations);
        accessibilityDescriptors.addAll(elementB.second.accessibilityDescriptors);
        supplementalProperties.addAll(elementB.second.supplementalProperties);
        roleDescriptors.addAll(elementB.second.roleDescriptors);
        viewpointDescriptors.addAll(elementB.second.viewpointDescriptors);
        ratingDescriptors.addAll(elementB.second.ratingDescriptors);
        essentialProperties.addAll(elementB.second.essentialProperties);
        inbandEventStreams.addAll(elementB.second.inbandEventStreams);

        // The merged set gets no id and takes A's track type; its hash is the getAdaptiveSupport
        // combination of both hashes, which later merge rounds pass to isTrackSupported.
        return new Pair<>(PlayerSDK.playerFactory.getAdaptiveSupport(elementA.first, elementB.first), new AdaptationSet(AdaptationSet.ID_UNSET
                , elementA.second.type
                , representations
                , accessibilityDescriptors
                , essentialProperties
                , supplementalProperties
                , roleDescriptors
                , viewpointDescriptors
                , ratingDescriptors
                , inbandEventStreams
        ));
    }

    /**
     * Returns null when the id has not been cached in the current adaptation set.
     */
    private SchemeData getSchemeData(String id) {
        if (schemeDataCache.containsKey(id)) {
            return schemeDataCache.get(id);
        }
        return null;
    }

    private SchemeData getOrCreateSchemeData(String id, UUID uuid, byte[] data) {
        // A hit means an earlier ContentProtection with the same schemeIdUri in this adaptation
        // set already produced scheme data; that first instance is returned and the new uuid and
        // data are discarded.
        SchemeData newSchemeData = getSchemeData(id);
        if (newSchemeData != null) {
            Logger.debug("MPDParser", "Manifest contains representations with inconsistent content protections");
            return newSchemeData;
        }

        newSchemeData = new SchemeData(uuid, MimeTypes.VIDEO_MP4, data);
        schemeDataCache.put(id, newSchemeData);
        return newSchemeData;
    }

    /**
     * Sorts out video adaptation sets which can be merged to allow switching between them.
     *
     * @param adaptationSets All available adaptation sets within a period.
     * @return one or more combined adaptation sets.
     */
    private List<AdaptationSet> mergeAdaptationSets(List<AdaptationSet> adaptationSets) {
        // Receives the sets that are not merge candidates, but is only returned when at least two
        // candidates exist.
        List<AdaptationSet> output = new ArrayList<>();

        // Maps each distinct format-support hash to the candidate sets containing a representation
        // with that hash; a set whose representations have several hashes appears in several
        // groups, and insertion order keeps groups in the order their hashes were first met.
        LinkedHashMap<Integer, LinkedHashSet<Pair<Integer, AdaptationSet>>> likeRepresentations = new LinkedHashMap<>();

        int mergeableAdaptationSets = 0;

        for (AdaptationSet adaptationSet : adaptationSets) {
            boolean trickMode = false;

            // Check for trickmode Adaptation Sets
            for (int i = 0; i < adaptationSet.essentialProperties.size() && !trickMode; i++) {
                // A set is excluded from merging if any essential or supplemental property uses
                // the trickmode scheme; each loop stops at the first match.
                trickMode |= "http://dashif.org/guidelines/trickmode".equals(adaptationSet.essentialProperties.get(i).schemeIdUri);
            }
            for (int i = 0; i < adaptationSet.supplementalProperties.size() && !trickMode; i++) {
                trickMode |= "http://dashif.org/guidelines/trickmode".equals(adaptationSet.supplementalProperties.get(i).schemeIdUri);
            }

            // check for explicit Adaption Set Switching property
            boolean adaptationSetSwitching = false;
            // A supplemental adaptation-set-switching property also excludes the set.
            for (int i = 0; i < adaptationSet.supplementalProperties.size() && !adaptationSetSwitching; i++) {
                adaptationSetSwitching |= "urn:mpeg:dash:adaptation-set-switching:2016".equals(adaptationSet.supplementalProperties.get(i).schemeIdUri);
            }

            // Only video sets with neither property become candidates; every other set goes
            // straight to output.
            if (adaptationSet.type == C.TRACK_TYPE_VIDEO && !trickMode && !adaptationSetSwitching) {
                LinkedHashSet<Integer> hashes = new LinkedHashSet<>();
                // sum folds every representation's hash through getAdaptiveSupport starting from
                // 0, giving one combined value per set that is stored with the set in each of its
                // groups.
                int sum = 0;
                for (Representation r : adaptationSet.representations) {
                    int hash = PlayerSDK.playerFactory.getFormatSupport(r.format);
                    sum = PlayerSDK.playerFactory.getAdaptiveSupport(sum, hash);
                    hashes.add(hash);
                }

                for (Integer hash : hashes) {
                    LinkedHashSet<Pair<Integer, AdaptationSet>> adaptationGroup = likeRepresentations.get(hash);

                    if (adaptationGroup == null) {
                        adaptationGroup = new LinkedHashSet<>();
                        likeRepresentations.put(hash, adaptationGroup);
                    }

                    // hold back movable adaptation sets for later processing
                    adaptationGroup.add(new Pair<>(sum, adaptationSet));
                }
                // Counts candidate sets, not group entries, so one set listed in two groups still
                // counts once.
                mergeableAdaptationSets++;
            } else {
                // add all other adaptation sets to output vector
                output.add(adaptationSet);
            }
        }

        Iterator<Entry<Integer, LinkedHashSet<Pair<Integer, AdaptationSet>>>> tracksToProcess = likeRepresentations.entrySet().iterator();

        // Groups are processed in hash order: the first group seeds the survivors, and each later
        // group's entries are compared against the survivors of the previous round.
        if (mergeableAdaptationSets > 1 && tracksToProcess.hasNext()) {
            LinkedHashMap<Pair<Integer, AdaptationSet>, Boolean> decisionList = new LinkedHashMap<>();

            // stuff holds the current survivors; it starts as every pair of the first hash group.
            LinkedHashSet<Pair<Integer, AdaptationSet>> stuff = tracksToProcess.next().getValue();


            while (tracksToProcess.hasNext()) {
                Entry<Integer, LinkedHashSet<Pair<Integer, AdaptationSet>>> entry = tracksToProcess.next();
                Iterator<Pair<Integer, AdaptationSet>> candidates = entry.getValue().iterator();

                LinkedHashSet<Pair<Integer, AdaptationSet>> newStuff = new LinkedHashSet<>();

                Pair<Integer, AdaptationSet> representationA;
                Iterator<Pair<Integer, AdaptationSet>> existing;

                // Sets of the previous round that have been merged
                LinkedHashSet<Pair<Integer, AdaptationSet>> removeStuff = new LinkedHashSet<>();

                // Each candidate B of this group is checked with isTrackSupported against every
                // survivor A, using the combined hashes stored in the pairs.
                while (candidates.hasNext()) {
                    Pair<Integer, AdaptationSet> representationB = candidates.next();

                    // Comparable lower loop
                    existing = stuff.iterator();

                    while (existing.hasNext()) {
                        representationA = existing.next();
                        // A true result keeps A as a survivor and records B in decisionList; a
                        // false result replaces A in newStuff with the merge of A and B.
                        if (PlayerSDK.playerFactory.isTrackSupported(representationB.first, representationA.first)) {
                            // An A that was already merged in this round is not re-added as a
                            // separate survivor.
                            if (!removeStuff.contains(representationA)) {
                                newStuff.add(representationA);
                            }
                            // More efficient encodings
                            if (representationA.second != representationB.second) {
                                // B is marked true only when first met against a different set; an
                                // existing entry, true or false, is left alone, while a later
                                // same-set or merge outcome overwrites it with false, so B ends as
                                // true only if each of its comparisons was supported against a
                                // different set.
                                if (decisionList.get(representationB) != null) {
                                    // B is already the better choice
                                } else {
                                    // Representation B is marked as better
                                    decisionList.put(representationB, true);
                                }
                            } else {
                                // Representation B has been processed, no need to add again to new stuff
                                decisionList.put(representationB, false);
                            }
                        } else {
                            // Example: survivor A with hash h1 and candidate B with hash h2 where
                            // isTrackSupported(h2, h1) is false; newStuff loses A, gains the pair
                            // (getAdaptiveSupport(h1, h2), A+B), and A goes into removeStuff so
                            // later matches this round do not bring it back.
                            newStuff.remove(representationA);
                            newStuff.add(mergeAdaptationSetPair(representationA, representationB));
                            removeStuff.add(representationA);
                            decisionList.put(representationB, false);
                        }
                    }
                } // EO A-B

                // newStuff replaces stuff; each previous survivor is in it either on its own or
                // inside one or more merged sets.
                stuff = newStuff;
            } // EO Compared all sets


            // Survivors are appended after the non-candidate sets, so output order differs from
            // the manifest order.
            for (Pair<Integer, AdaptationSet> p : stuff) {
                output.add(p.second);
            }

            // Adaptation sets in the decisionmap have been segregated
            for (Entry<Pair<Integer, AdaptationSet>, Boolean> elementDecision : decisionList.entrySet()) {
                // Candidates kept apart from every set they were compared with are appended as
                // standalone sets; entries marked false are already part of a survivor or merged
                // set.
                if (elementDecision.getValue() == true) {
                    output.add(elementDecision.getKey().second);
                }
            }

            return output;
        }

        // Reached with zero or one candidate set: output is discarded and the caller gets the
        // input list in its original order.
        return adaptationSets;
    }

    /**
     * Reads the period base URLs from the mpd and collects them in a list
     * so they can later be used as period URLs.
     *
     * @param manifestUri the URI of the manifest
     * @param inputStream the manifest data
     * @throws ParserException if the data is not a valid media presentation description
     */
    protected void collectBaseUrls(Uri manifestUri, InputStream inputStream) throws ParserException {
        // Only the first BaseURL met outside a Period becomes the base for period URLs; later ones
        // are ignored.
        boolean mainUrlDone = false;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(inputStream, null);

            int eventType = xpp.next();

            // The first element must be MPD, otherwise the scan stops with a ParserException.
            if (eventType != XmlPullParser.START_TAG || !"MPD".equals(xpp.getName())) {
                ParserException pe = new ParserException("inputStream does not contain a valid media presentation description");
                throw pe;
            }

            // main starts as the manifest URI, so period BaseURLs are resolved against it when no
            // top-level BaseURL has been seen yet.
            String main = manifestUri.toString();
            baseUrls = new ArrayList<>();

            for (; ; ) {
                xpp.next();

                // Any BaseURL outside a Period counts, at whatever depth; one that appears after a
                // Period does not affect that Period's already collected URLs.
                if (XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                    if (!mainUrlDone) {
                        main = parseBaseUrl(xpp, main);
                        mainUrlDone = true;
                    }
                } else if (XmlPullParserUtil.isStartTag(xpp, "Period")) {
                    int depth = xpp.getDepth() + 1; // we actually care about the depth directly below this
                    for (; !(XmlPullParserUtil.isEndTag(xpp, "Period")); ) {
                        xpp.next();
                        // Only direct children of the Period are collected, so BaseURLs inside its
                        // AdaptationSets or Representations are skipped; each is resolved against
                        // main. A Period with two direct BaseURL children adds two entries, which
                        // then feed two consecutive periods.
                        if (XmlPullParserUtil.isStartTag(xpp, "BaseURL") && xpp.getDepth() == depth) {
                            String newBase = parseBaseUrl(xpp, main);
                            baseUrls.add(newBase);
                        }
                    }
                }

                if (XmlPullParserUtil.isEndTag(xpp, "MPD")) {
                    break;
                }
            }
        } catch (Exception e) {
            // Every failure in the scan, including the invalid-root exception thrown above and any
            // XML or I/O error, is rethrown as a new ParserException with this message and without
            // the original cause.
            ParserException pe = new ParserException("inputStream does not contain a valid media presentation description");
            throw pe;
        }
    }

    @Override
    protected SegmentBase.SegmentTemplate buildSegmentTemplate(RangedUri initialization, long timescale,
                                                   long presentationTimeOffset, double durationSeconds, long startNumber,
                                                   long endNumber, long presentationTimeUs, List<SegmentBase.SegmentTimelineElement> segmentTimeline,
                                                   UrlTemplate initializationTemplate, UrlTemplate mediaTemplate) {
        if (this.fixedSegmentDurationMs > 0) {
            // Example: 1500 ms becomes 1.5 s; casting before the division keeps the fraction. The
            // value replaces the duration of every SegmentTemplate, whatever the manifest states.
            double fixedDurationSeconds = (double) this.fixedSegmentDurationMs;
            durationSeconds = fixedDurationSeconds / 1000.0D;
        }

        return super.buildSegmentTemplate(initialization, timescale, presentationTimeOffset, durationSeconds, startNumber, endNumber, presentationTimeUs, segmentTimeline, initializationTemplate, mediaTemplate);
    }

    @Override
    protected List<AdaptationSet> maybeMergeAdaptationSets(List<AdaptationSet> adaptationSets) {
        if (this.mergeAdaptationSetsEnabled) {
            return mergeAdaptationSets(adaptationSets);
        } else {
            // The base result is not used; the unmodified input list is returned.
            super.maybeMergeAdaptationSets(adaptationSets);

            return adaptationSets;
        }
    }

    @Override
    protected PeriodUrlInfo maybeModifyPeriodUrlInfo(String defaultUrl, boolean live) {
        // Uses the pre-scanned URL for periodIndex when present, otherwise falls back to the
        // default URL; periodIndex advances in both cases.
        if (this.baseUrls != null && this.baseUrls.size() > periodIndex) {
            // The post-increment ties baseUrls[0] to the first period the base parser asks about,
            // baseUrls[1] to the second, and so on; entries are matched to periods by position
            // only.
            return new PeriodUrlInfo(this.baseUrls.get(periodIndex++), true);
        }

        // Counting continues past the end of baseUrls, so every later period falls back to the
        // default URL.
        periodIndex++;

        return super.maybeModifyPeriodUrlInfo(defaultUrl, live);
    }

    @Override
    public DashManifest parse(Uri baseUrl, InputStream inputStream) throws IOException {
        // Reset so each parse starts matching base URLs at the first period.
        periodIndex = 0;
        DashManifest manifest;
        if (collectBaseUrlsFirst) {
            // The stream can be read only once, so it is copied into memory and two independent
            // streams are built over the same bytes.
            byte[] data = IoUtil.readBytes(inputStream);
            collectBaseUrls(baseUrl, new ByteArrayInputStream(data));
            manifest = super.parse(baseUrl, new ByteArrayInputStream(data));
        } else {
            manifest = super.parse(baseUrl, inputStream);
        }

        // Override manifest location in cases when it is dynamic and no location was set explicitly
        if (manifest.location == null && manifest.dynamic) {
            // Applies only to dynamic manifests with no Location; the manifest is rebuilt with the
            // request URI as its location and all periods carried over.
            Logger.debug("MPDParser", "Applying Manifest Location for dynamic manifest Updates using " + baseUrl.toString());

            // The periods are copied into a new list because the DashManifest constructor takes
            // them as a list.
            List<Period> list = new ArrayList<>(manifest.getPeriodCount());
            for (int i = 0; i < manifest.getPeriodCount(); i++) {
                list.add(manifest.getPeriod(i));
            }

            // by default we add a 30s delay unless overriden by the manifest
            long suggestedPresentationDelayMs = manifest.suggestedPresentationDelayMs;
            // Example: an MPD without suggestedPresentationDelay gets 30000 ms; one stating 10 s
            // keeps 10000 ms.
            if (manifest.suggestedPresentationDelayMs == C.TIME_UNSET) {
                suggestedPresentationDelayMs = 30000L;
            }

            // The location is set to the request url of the manifest
            manifest = new DashManifest(manifest.availabilityStartTimeMs, manifest.durationMs,
                    manifest.minBufferTimeMs, manifest.dynamic, this.minUpdatePeriodOverrideMs > 0 ? this.minUpdatePeriodOverrideMs : manifest.minUpdatePeriodMs, manifest.timeShiftBufferDepthMs,
                    suggestedPresentationDelayMs, manifest.publishTimeMs, manifest.utcTiming,
                    baseUrl, list);
        }

        // In the rebuilt case, minUpdatePeriodMs is minUpdatePeriodOverrideMs when that is above
        // zero, for example 5000, and the parsed value otherwise.
        return manifest;
    }


    @Override
    protected AdaptationSet parseAdaptationSet(XmlPullParser xpp, String baseUrl, SegmentBase segmentBase, long periodDurationMs) throws XmlPullParserException, IOException {
        // Clear cache
        schemeDataCache.clear();
        // The cache was just cleared, making scheme data deduplication per adaptation set rather
        // than per manifest; the set's audioSamplingRate and codecs attributes are held in fields
        // for the duration of the base parse.
        audioSamplingRate = parseInt(xpp, "audioSamplingRate", Format.NO_VALUE);
        codecs = xpp.getAttributeValue(null, "codecs");

        AdaptationSet adaptationSet = super.parseAdaptationSet(xpp, baseUrl, segmentBase, periodDurationMs);

        // Reset so values from this set cannot carry over to the next one.
        audioSamplingRate = Format.NO_VALUE;
        codecs = null;

        return adaptationSet;
    }

    @Override
    protected int parseAudioChannelConfiguration(XmlPullParser xpp) throws IOException, XmlPullParserException {
        int channels = Format.NO_VALUE;

        try {
            // The fallback below runs only if the base parser throws NumberFormatException for the
            // value attribute.
            channels = super.parseAudioChannelConfiguration(xpp);
        } catch (NumberFormatException e) {
            // The value is a hexadecimal channel mask; count the known channel bits
            Long value = Long.parseLong(parseString(xpp, "value", "0"), 16);

            // Counts which of six specific bits are set and ignores all others. Example: value
            // A001 has 0x8000, 0x2000 and 0x0001 set, giving 3. A value that is not valid hex
            // makes parseLong throw NumberFormatException out of this method.
            channels = ((value & 0x8000) == 0x8000 ? 1 : 0) +
                    ((value & 0x4000) == 0x4000 ? 1 : 0) +
                    ((value & 0x2000) == 0x2000 ? 1 : 0) +
                    ((value & 0x1000) == 0x1000 ? 1 : 0) +
                    ((value & 0x0800) == 0x0800 ? 1 : 0) +
                    ((value & 0x0001) == 0x0001 ? 1 : 0);

            // Read until we get an end tag
            do {
                // Advances until the closing AudioChannelConfiguration tag so the caller resumes
                // after this element.
                xpp.next();
            } while (!XmlPullParserUtil.isEndTag(xpp, "AudioChannelConfiguration"));
        }
        return channels;
    }

    @Override
    protected Pair<String, SchemeData> parseContentProtection(XmlPullParser xpp) throws XmlPullParserException, IOException {
        // schemeIdUri is also the schemeDataCache key used below.
        String schemeIdUri = xpp.getAttributeValue(null, "schemeIdUri");
        String defaultKid = null;

        // The URI is lower-cased first, so the mp4protection scheme matches in any letter case;
        // only that scheme supplies a default KID, taken from its value attribute.
        if (schemeIdUri != null && "urn:mpeg:dash:mp4protection:2011".equals(Util.toLowerInvariant(schemeIdUri))) {
            defaultKid = xpp.getAttributeValue(null, "value");
        }

        UUID cpUuid = null;
        byte[] schemeData = null;
        SchemeData pssh = null;

        // Walks every event up to the closing ContentProtection tag; if several cenc:pssh or
        // several mspr:pro children exist, the last of each kind wins.
        do {
            xpp.next();
            // The second next() moves onto the element's text; for an empty element that event is
            // consumed and the element is skipped.
            if (XmlPullParserUtil.isStartTag(xpp, "cenc:pssh") && xpp.next() == XmlPullParser.TEXT) {
                schemeData = Base64.decode(xpp.getText(), Base64.DEFAULT);
                cpUuid = PsshAtomUtil.parseUuid(schemeData);
                // A null UUID from parseUuid means the decoded bytes are not a PSSH box, so the
                // system UUID is looked for elsewhere.
                if (cpUuid == null) {
                    if (schemeIdUri != null && schemeIdUri.startsWith("urn:uuid:")) {
                        // A schemeIdUri starting with urn:uuid: has those 9 characters stripped
                        // and the rest parsed; a malformed remainder makes UUID.fromString throw
                        // IllegalArgumentException.
                        cpUuid = UUID.fromString(schemeIdUri.substring(9));
                    } else {
                        cpUuid = null;
                    }

                    // The data is not a PSSH box; identify the DRM system from the raw header
                    if (cpUuid == null) {
                        // The raw bytes are inspected only when the schemeIdUri gives no UUID:
                        // isWidevineHeader selects primaryUuid, otherwise hasPlayReadyKid selects
                        // secondaryUuid.
                        if(DrmHelper.isWidevineHeader(schemeData)) {
                            cpUuid = PlayerUtils.primaryUuid;
                        } else if(DrmHelper.hasPlayReadyKid(schemeData)) {
                            cpUuid = PlayerUtils.secondaryUuid;
                        }
                    }

                    if (cpUuid == null) {
                        // Data whose system cannot be identified fails with a ParserException.
                        throw new ParserException("Invalid pssh atom in cenc:pssh element. Unable to extract UUID for scheme data!");
                    }
                    // The raw bytes are wrapped in a PSSH box for the found UUID, so once cpUuid
                    // is set, schemeData always holds a PSSH box.
                    schemeData = PsshAtomUtil.buildPsshAtom(cpUuid, schemeData);
                    Logger.debug("MPDParser", "Wrapped CENC:PSSH into new PSSH-Box after identifying UUID " + cpUuid);
                }
            } else if (XmlPullParserUtil.isStartTag(xpp, "mspr:pro") && xpp.next() == XmlPullParser.TEXT) {
                // mspr:pro text is decoded and kept as unwrapped bytes with secondaryUuid; it is
                // used only if no cenc:pssh supplied a UUID.
                byte[] schemeDataBytes = Base64.decode(xpp.getText(), Base64.DEFAULT);
                pssh = new SchemeData(PlayerUtils.secondaryUuid, MimeTypes.VIDEO_MP4, schemeDataBytes);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "ContentProtection"));

        // cenc:pssh data wins over mspr:pro: an element holding both yields the cenc:pssh box, one
        // holding only mspr:pro yields those bytes, and one holding neither yields null. Both
        // paths go through getOrCreateSchemeData, so a repeated schemeIdUri in this adaptation set
        // returns the first result.
        if (pssh != null && cpUuid == null) {
            // Only the PlayReady header is available
            pssh = getOrCreateSchemeData(schemeIdUri, PlayerUtils.secondaryUuid, pssh.data);
        } else if (schemeData != null && cpUuid != null) {
            pssh = getOrCreateSchemeData(schemeIdUri, cpUuid, schemeData);
        } else {
            // Signal unprotected Content Protection
            pssh = null;
        }

        // defaultKid can be non-null while the scheme data is null, as for an mp4protection
        // element without pssh children.
        return Pair.create(defaultKid, pssh);
    }

}
