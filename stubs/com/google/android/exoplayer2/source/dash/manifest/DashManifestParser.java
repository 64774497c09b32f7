// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmInitData.SchemeData;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.source.dash.manifest.SegmentBase.SegmentList;
import com.google.android.exoplayer2.source.dash.manifest.SegmentBase.SegmentTemplate;
import com.google.android.exoplayer2.source.dash.manifest.SegmentBase.SegmentTimelineElement;
import com.google.android.exoplayer2.source.dash.manifest.SegmentBase.SingleSegmentBase;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.UriUtil;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.util.XmlPullParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a DASH MPD into a {@link DashManifest}. Subclasses can change single steps through the
 * protected methods (adaptation sets, content protection, channel configuration, segment
 * templates, period base URLs and the merging of adaptation sets).
 */
public class DashManifestParser {

    private static final Pattern FRAME_RATE_PATTERN = Pattern.compile("(\\d+)(?:/(\\d+))?");
    private static final Pattern CEA_608_ACCESSIBILITY_PATTERN = Pattern.compile("CC([1-4])=.*");
    private static final Pattern CEA_708_ACCESSIBILITY_PATTERN = Pattern.compile("([1-9]|[1-5][0-9]|6[0-3])=.*");

    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    private static final UUID PLAYREADY_UUID = new UUID(0x9A04F07998404286L, 0xAB92E65BE0885F95L);
    private static final UUID CLEARKEY_UUID = new UUID(0xE2719D58A985B3C9L, 0x781AB030AF78D30EL);

    /** Base URL of a period, and whether it was changed from the one given by the manifest. */
    public static final class PeriodUrlInfo {
        public final String url;
        /** True when {@link #url} replaces the manifest's own period base URL. */
        public final boolean modified;

        public PeriodUrlInfo(String url, boolean modified) {
            this.url = url;
            this.modified = modified;
        }
    }

    private final XmlPullParserFactory xmlParserFactory;

    public DashManifestParser() {
        try {
            xmlParserFactory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            throw new RuntimeException("Couldn't create XmlPullParserFactory instance", e);
        }
    }

    /** Parses the MPD read from the stream; relative URLs are resolved against {@code uri}. */
    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        try {
            XmlPullParser xpp = xmlParserFactory.newPullParser();
            xpp.setInput(inputStream, null);
            int eventType = xpp.next();
            if (eventType != XmlPullParser.START_TAG || !"MPD".equals(xpp.getName())) {
                throw new ParserException("inputStream does not contain a valid media presentation description");
            }
            return parseMediaPresentationDescription(xpp, uri.toString());
        } catch (XmlPullParserException e) {
            throw new ParserException(e);
        }
    }

    protected DashManifest parseMediaPresentationDescription(XmlPullParser xpp, String baseUrl)
            throws XmlPullParserException, IOException {
        long availabilityStartTime = parseDateTime(xpp, "availabilityStartTime", C.TIME_UNSET);
        long durationMs = parseDuration(xpp, "mediaPresentationDuration", C.TIME_UNSET);
        long minBufferTimeMs = parseDuration(xpp, "minBufferTime", C.TIME_UNSET);
        String typeString = xpp.getAttributeValue(null, "type");
        boolean dynamic = "dynamic".equals(typeString);
        long minUpdateTimeMs = dynamic ? parseDuration(xpp, "minimumUpdatePeriod", C.TIME_UNSET) : C.TIME_UNSET;
        long timeShiftBufferDepthMs = dynamic ? parseDuration(xpp, "timeShiftBufferDepth", C.TIME_UNSET)
                : C.TIME_UNSET;
        long suggestedPresentationDelayMs = dynamic
                ? parseDuration(xpp, "suggestedPresentationDelay", C.TIME_UNSET) : C.TIME_UNSET;
        long publishTimeMs = parseDateTime(xpp, "publishTime", C.TIME_UNSET);
        UtcTimingElement utcTiming = null;
        Uri location = null;

        List<Period> periods = new ArrayList<>();
        long nextPeriodStartMs = dynamic ? C.TIME_UNSET : 0;
        boolean seenEarlyAccessPeriod = false;
        boolean seenFirstBaseUrl = false;
        do {
            xpp.next();
            if (!seenFirstBaseUrl && XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                baseUrl = parseBaseUrl(xpp, baseUrl);
                seenFirstBaseUrl = true;
            } else if (XmlPullParserUtil.isStartTag(xpp, "UTCTiming")) {
                utcTiming = parseUtcTiming(xpp);
            } else if (XmlPullParserUtil.isStartTag(xpp, "Location")) {
                location = Uri.parse(xpp.nextText());
            } else if (XmlPullParserUtil.isStartTag(xpp, "Period") && !seenEarlyAccessPeriod) {
                Pair<Period, Long> periodWithDurationMs = parsePeriod(xpp, baseUrl, nextPeriodStartMs, dynamic);
                Period period = periodWithDurationMs.first;
                if (period.startMs == C.TIME_UNSET) {
                    if (dynamic) {
                        // An early access period: it and everything after it is left out.
                        seenEarlyAccessPeriod = true;
                    } else {
                        throw new ParserException("Unable to determine start of period " + periods.size());
                    }
                } else {
                    long periodDurationMs = periodWithDurationMs.second;
                    nextPeriodStartMs = periodDurationMs == C.TIME_UNSET ? C.TIME_UNSET
                            : (period.startMs + periodDurationMs);
                    periods.add(period);
                }
            } else {
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "MPD"));

        if (durationMs == C.TIME_UNSET) {
            if (nextPeriodStartMs != C.TIME_UNSET) {
                // The duration is the end of the last period.
                durationMs = nextPeriodStartMs;
            } else if (!dynamic) {
                throw new ParserException("Unable to determine duration of static manifest.");
            }
        }
        if (periods.isEmpty()) {
            throw new ParserException("No periods found.");
        }
        return buildMediaPresentationDescription(availabilityStartTime, durationMs, minBufferTimeMs, dynamic,
                minUpdateTimeMs, timeShiftBufferDepthMs, suggestedPresentationDelayMs, publishTimeMs, utcTiming,
                location, periods);
    }

    protected DashManifest buildMediaPresentationDescription(long availabilityStartTime, long durationMs,
            long minBufferTimeMs, boolean dynamic, long minUpdateTimeMs, long timeShiftBufferDepthMs,
            long suggestedPresentationDelayMs, long publishTimeMs, @Nullable UtcTimingElement utcTiming,
            @Nullable Uri location, List<Period> periods) {
        return new DashManifest(availabilityStartTime, durationMs, minBufferTimeMs, dynamic, minUpdateTimeMs,
                timeShiftBufferDepthMs, suggestedPresentationDelayMs, publishTimeMs, utcTiming, location, periods);
    }

    protected UtcTimingElement parseUtcTiming(XmlPullParser xpp) {
        String schemeIdUri = xpp.getAttributeValue(null, "schemeIdUri");
        String value = xpp.getAttributeValue(null, "value");
        return new UtcTimingElement(schemeIdUri, value);
    }

    /**
     * Lets a subclass replace the base URL of the period about to be parsed.
     *
     * @param defaultUrl the base URL the period inherits from the manifest
     * @param live whether the manifest is dynamic
     * @return the URL to use; when marked modified, BaseURL elements of the period are ignored
     */
    protected PeriodUrlInfo maybeModifyPeriodUrlInfo(String defaultUrl, boolean live) {
        // ExoPlayer's DashManifestParser has no such hook, so a period there always starts from
        // the base URL it inherits, and its own first BaseURL element is always read.
        return new PeriodUrlInfo(defaultUrl, false);
    }

    /** Lets a subclass merge or reorder the adaptation sets of a period. */
    protected List<AdaptationSet> maybeMergeAdaptationSets(List<AdaptationSet> adaptationSets) {
        // ExoPlayer has no such step: a period there keeps its adaptation sets exactly as parsed,
        // in document order.
        return adaptationSets;
    }

    protected Pair<Period, Long> parsePeriod(XmlPullParser xpp, String baseUrl, long defaultStartMs, boolean dynamic)
            throws XmlPullParserException, IOException {
        String id = xpp.getAttributeValue(null, "id");
        long startMs = parseDuration(xpp, "start", defaultStartMs);
        long durationMs = parseDuration(xpp, "duration", C.TIME_UNSET);
        SegmentBase segmentBase = null;
        List<AdaptationSet> adaptationSets = new ArrayList<>();
        PeriodUrlInfo urlInfo = maybeModifyPeriodUrlInfo(baseUrl, dynamic);
        baseUrl = urlInfo.url;
        boolean seenFirstBaseUrl = urlInfo.modified;
        do {
            xpp.next();
            if (!seenFirstBaseUrl && XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                baseUrl = parseBaseUrl(xpp, baseUrl);
                seenFirstBaseUrl = true;
            } else if (XmlPullParserUtil.isStartTag(xpp, "AdaptationSet")) {
                adaptationSets.add(parseAdaptationSet(xpp, baseUrl, segmentBase, durationMs));
            } else if (isSegmentElement(xpp)) {
                segmentBase = parseSegmentElement(xpp, null, new ArrayList<>(), durationMs);
            } else {
                // EventStream children of a Period also land here and are skipped, so periods
                // built by this stub carry no event streams, unlike ExoPlayer, which parses each
                // EventStream into the period.
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "Period"));

        return Pair.create(new Period(id, startMs, maybeMergeAdaptationSets(adaptationSets)), durationMs);
    }

    // AdaptationSet parsing.

    protected AdaptationSet parseAdaptationSet(XmlPullParser xpp, String baseUrl,
            @Nullable SegmentBase segmentBase, long periodDurationMs) throws XmlPullParserException, IOException {
        int id = parseInt(xpp, "id", AdaptationSet.ID_UNSET);
        int contentType = parseContentType(xpp);

        String mimeType = xpp.getAttributeValue(null, "mimeType");
        String codecs = xpp.getAttributeValue(null, "codecs");
        int width = parseInt(xpp, "width", Format.NO_VALUE);
        int height = parseInt(xpp, "height", Format.NO_VALUE);
        float frameRate = parseFrameRate(xpp, Format.NO_VALUE);
        int audioChannels = Format.NO_VALUE;
        int audioSamplingRate = parseInt(xpp, "audioSamplingRate", Format.NO_VALUE);
        String language = xpp.getAttributeValue(null, "lang");
        String label = xpp.getAttributeValue(null, "label");
        String drmSchemeType = null;
        ArrayList<SchemeData> drmSchemeDatas = new ArrayList<>();
        ArrayList<Descriptor> inbandEventStreams = new ArrayList<>();
        ArrayList<Descriptor> accessibilityDescriptors = new ArrayList<>();
        ArrayList<Descriptor> roleDescriptors = new ArrayList<>();
        ArrayList<Descriptor> essentialProperties = new ArrayList<>();
        ArrayList<Descriptor> supplementalProperties = new ArrayList<>();
        ArrayList<Descriptor> viewpointDescriptors = new ArrayList<>();
        ArrayList<Descriptor> ratingDescriptors = new ArrayList<>();
        List<RepresentationInfo> representationInfos = new ArrayList<>();

        boolean seenFirstBaseUrl = false;
        do {
            xpp.next();
            if (!seenFirstBaseUrl && XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                baseUrl = parseBaseUrl(xpp, baseUrl);
                seenFirstBaseUrl = true;
            } else if (XmlPullParserUtil.isStartTag(xpp, "ContentProtection")) {
                drmSchemeType = addContentProtection(xpp, drmSchemeType, drmSchemeDatas);
            } else if (XmlPullParserUtil.isStartTag(xpp, "ContentComponent")) {
                language = checkLanguageConsistency(language, xpp.getAttributeValue(null, "lang"));
                contentType = checkContentTypeConsistency(contentType, parseContentType(xpp));
            } else if (XmlPullParserUtil.isStartTag(xpp, "Role")) {
                roleDescriptors.add(parseDescriptor(xpp, "Role"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "AudioChannelConfiguration")) {
                audioChannels = parseAudioChannelConfiguration(xpp);
            } else if (XmlPullParserUtil.isStartTag(xpp, "Accessibility")) {
                accessibilityDescriptors.add(parseDescriptor(xpp, "Accessibility"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "EssentialProperty")) {
                essentialProperties.add(parseDescriptor(xpp, "EssentialProperty"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "SupplementalProperty")) {
                supplementalProperties.add(parseDescriptor(xpp, "SupplementalProperty"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "Viewpoint")) {
                viewpointDescriptors.add(parseDescriptor(xpp, "Viewpoint"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "Rating")) {
                ratingDescriptors.add(parseDescriptor(xpp, "Rating"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "Representation")) {
                RepresentationInfo representationInfo = parseRepresentation(xpp, baseUrl, mimeType, codecs, width,
                        height, frameRate, audioChannels, audioSamplingRate, language, roleDescriptors,
                        accessibilityDescriptors, essentialProperties, supplementalProperties, segmentBase,
                        periodDurationMs);
                contentType = checkContentTypeConsistency(contentType, getContentType(representationInfo.format));
                representationInfos.add(representationInfo);
            } else if (isSegmentElement(xpp)) {
                segmentBase = parseSegmentElement(xpp, segmentBase, supplementalProperties, periodDurationMs);
            } else if (XmlPullParserUtil.isStartTag(xpp, "InbandEventStream")) {
                inbandEventStreams.add(parseDescriptor(xpp, "InbandEventStream"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "Label")) {
                label = parseLabel(xpp);
            } else if (XmlPullParserUtil.isStartTag(xpp)) {
                parseAdaptationSetChild(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "AdaptationSet"));

        List<Representation> representations = new ArrayList<>(representationInfos.size());
        for (int i = 0; i < representationInfos.size(); i++) {
            representations.add(buildRepresentation(representationInfos.get(i), label, drmSchemeType,
                    drmSchemeDatas, inbandEventStreams));
        }
        return buildAdaptationSet(id, contentType, representations, accessibilityDescriptors, essentialProperties,
                supplementalProperties, roleDescriptors, viewpointDescriptors, ratingDescriptors, inbandEventStreams);
    }

    protected AdaptationSet buildAdaptationSet(int id, int contentType, List<Representation> representations,
            List<Descriptor> accessibilityDescriptors, List<Descriptor> essentialProperties,
            List<Descriptor> supplementalProperties, List<Descriptor> roleDescriptors,
            List<Descriptor> viewpointDescriptors, List<Descriptor> ratingDescriptors,
            List<Descriptor> inbandEventStreams) {
        return new AdaptationSet(id, contentType, representations, accessibilityDescriptors, essentialProperties,
                supplementalProperties, roleDescriptors, viewpointDescriptors, ratingDescriptors,
                inbandEventStreams);
    }

    protected int parseContentType(XmlPullParser xpp) {
        String contentType = xpp.getAttributeValue(null, "contentType");
        return TextUtils.isEmpty(contentType) ? C.TRACK_TYPE_UNKNOWN
                : MimeTypes.BASE_TYPE_AUDIO.equals(contentType) ? C.TRACK_TYPE_AUDIO
                : MimeTypes.BASE_TYPE_VIDEO.equals(contentType) ? C.TRACK_TYPE_VIDEO
                : MimeTypes.BASE_TYPE_TEXT.equals(contentType) ? C.TRACK_TYPE_TEXT
                : C.TRACK_TYPE_UNKNOWN;
    }

    protected int getContentType(Format format) {
        String sampleMimeType = format.sampleMimeType;
        if (TextUtils.isEmpty(sampleMimeType)) {
            return C.TRACK_TYPE_UNKNOWN;
        } else if (MimeTypes.isVideo(sampleMimeType)) {
            return C.TRACK_TYPE_VIDEO;
        } else if (MimeTypes.isAudio(sampleMimeType)) {
            return C.TRACK_TYPE_AUDIO;
        } else if (mimeTypeIsRawText(sampleMimeType)) {
            return C.TRACK_TYPE_TEXT;
        }
        return C.TRACK_TYPE_UNKNOWN;
    }

    /**
     * Parses a ContentProtection element.
     *
     * @return the scheme type (from the mp4protection element's value, or null) and the scheme
     *     data (or null)
     */
    protected Pair<String, SchemeData> parseContentProtection(XmlPullParser xpp)
            throws XmlPullParserException, IOException {
        String schemeType = null;
        String licenseServerUrl = null;
        byte[] data = null;
        UUID uuid = null;

        String schemeIdUri = xpp.getAttributeValue(null, "schemeIdUri");
        if (schemeIdUri != null) {
            switch (Util.toLowerInvariant(schemeIdUri)) {
                case "urn:mpeg:dash:mp4protection:2011":
                    schemeType = xpp.getAttributeValue(null, "value");
                    break;
                case "urn:uuid:9a04f079-9840-4286-ab92-e65be0885f95":
                    uuid = PLAYREADY_UUID;
                    break;
                case "urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed":
                    uuid = WIDEVINE_UUID;
                    break;
                case "urn:uuid:e2719d58-a985-b3c9-781a-b030af78d30e":
                    uuid = CLEARKEY_UUID;
                    break;
                default:
                    break;
            }
        }

        do {
            xpp.next();
            if (XmlPullParserUtil.isStartTag(xpp, "ms:laurl")) {
                licenseServerUrl = xpp.getAttributeValue(null, "licenseUrl");
            } else if (data == null && XmlPullParserUtil.isStartTag(xpp, "cenc:pssh")
                    && xpp.next() == XmlPullParser.TEXT) {
                // The element holds a whole pssh box; its UUID names the scheme.
                data = Base64.decode(xpp.getText(), Base64.DEFAULT);
                // On a malformed box, ExoPlayer sets the UUID to null as well, so no SchemeData is
                // returned at all; this stub instead keeps the UUID taken from schemeIdUri and
                // returns SchemeData without data.
                UUID psshUuid = PsshAtomUtil.parseUuid(data);
                if (psshUuid == null) {
                    // Not a pssh box: the scheme stays as the schemeIdUri named it, without data.
                    data = null;
                } else {
                    uuid = psshUuid;
                }
            } else if (data == null && PLAYREADY_UUID.equals(uuid) && XmlPullParserUtil.isStartTag(xpp, "mspr:pro")
                    && xpp.next() == XmlPullParser.TEXT) {
                // A PlayReady header, wrapped into a pssh box.
                data = PsshAtomUtil.buildPsshAtom(PLAYREADY_UUID, Base64.decode(xpp.getText(), Base64.DEFAULT));
            } else {
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "ContentProtection"));
        SchemeData schemeData = uuid != null
                ? new SchemeData(uuid, licenseServerUrl, MimeTypes.VIDEO_MP4, data) : null;
        return Pair.create(schemeType, schemeData);
    }

    /** Parses a ContentProtection element into the list; returns its scheme type, else the given one. */
    @Nullable
    private String addContentProtection(XmlPullParser xpp, @Nullable String drmSchemeType,
            List<SchemeData> drmSchemeDatas) throws XmlPullParserException, IOException {
        Pair<String, SchemeData> contentProtection = parseContentProtection(xpp);
        if (contentProtection.second != null) {
            drmSchemeDatas.add(contentProtection.second);
        }
        return contentProtection.first != null ? contentProtection.first : drmSchemeType;
    }

    /** Handles an unknown child of an AdaptationSet; the default skips it. */
    protected void parseAdaptationSetChild(XmlPullParser xpp) throws XmlPullParserException, IOException {
        maybeSkipTag(xpp);
    }

    // Representation parsing.

    protected RepresentationInfo parseRepresentation(XmlPullParser xpp, String baseUrl,
            @Nullable String adaptationSetMimeType, @Nullable String adaptationSetCodecs, int adaptationSetWidth,
            int adaptationSetHeight, float adaptationSetFrameRate, int adaptationSetAudioChannels,
            int adaptationSetAudioSamplingRate, @Nullable String adaptationSetLanguage,
            List<Descriptor> adaptationSetRoleDescriptors, List<Descriptor> adaptationSetAccessibilityDescriptors,
            List<Descriptor> adaptationSetEssentialProperties, List<Descriptor> adaptationSetSupplementalProperties,
            @Nullable SegmentBase segmentBase, long periodDurationMs) throws XmlPullParserException, IOException {
        String id = xpp.getAttributeValue(null, "id");
        int bandwidth = parseInt(xpp, "bandwidth", Format.NO_VALUE);

        String mimeType = parseString(xpp, "mimeType", adaptationSetMimeType);
        String codecs = parseString(xpp, "codecs", adaptationSetCodecs);
        int width = parseInt(xpp, "width", adaptationSetWidth);
        int height = parseInt(xpp, "height", adaptationSetHeight);
        float frameRate = parseFrameRate(xpp, adaptationSetFrameRate);
        int audioChannels = adaptationSetAudioChannels;
        int audioSamplingRate = parseInt(xpp, "audioSamplingRate", adaptationSetAudioSamplingRate);
        String drmSchemeType = null;
        ArrayList<SchemeData> drmSchemeDatas = new ArrayList<>();
        ArrayList<Descriptor> inbandEventStreams = new ArrayList<>();
        ArrayList<Descriptor> essentialProperties = new ArrayList<>();
        ArrayList<Descriptor> supplementalProperties = new ArrayList<>();

        boolean seenFirstBaseUrl = false;
        do {
            xpp.next();
            if (!seenFirstBaseUrl && XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                baseUrl = parseBaseUrl(xpp, baseUrl);
                seenFirstBaseUrl = true;
            } else if (XmlPullParserUtil.isStartTag(xpp, "AudioChannelConfiguration")) {
                audioChannels = parseAudioChannelConfiguration(xpp);
            } else if (isSegmentElement(xpp)) {
                segmentBase = parseSegmentElement(xpp, segmentBase, adaptationSetSupplementalProperties,
                        periodDurationMs);
            } else if (XmlPullParserUtil.isStartTag(xpp, "ContentProtection")) {
                drmSchemeType = addContentProtection(xpp, drmSchemeType, drmSchemeDatas);
            } else if (XmlPullParserUtil.isStartTag(xpp, "InbandEventStream")) {
                inbandEventStreams.add(parseDescriptor(xpp, "InbandEventStream"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "EssentialProperty")) {
                essentialProperties.add(parseDescriptor(xpp, "EssentialProperty"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "SupplementalProperty")) {
                supplementalProperties.add(parseDescriptor(xpp, "SupplementalProperty"));
            } else {
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "Representation"));

        // Properties of the adaptation set hold for each of its representations.
        ArrayList<Descriptor> allEssentialProperties = new ArrayList<>(adaptationSetEssentialProperties);
        allEssentialProperties.addAll(essentialProperties);
        ArrayList<Descriptor> allSupplementalProperties = new ArrayList<>(adaptationSetSupplementalProperties);
        allSupplementalProperties.addAll(supplementalProperties);

        Format format = buildFormat(id, mimeType, width, height, frameRate, audioChannels, audioSamplingRate,
                bandwidth, adaptationSetLanguage, adaptationSetRoleDescriptors, adaptationSetAccessibilityDescriptors,
                codecs, allSupplementalProperties);
        segmentBase = segmentBase != null ? segmentBase : new SingleSegmentBase();

        return new RepresentationInfo(format, baseUrl, segmentBase, drmSchemeType, drmSchemeDatas,
                inbandEventStreams, allEssentialProperties, Representation.REVISION_ID_DEFAULT);
    }

    protected Format buildFormat(@Nullable String id, @Nullable String containerMimeType, int width, int height,
            float frameRate, int audioChannels, int audioSamplingRate, int bitrate, @Nullable String language,
            List<Descriptor> roleDescriptors, List<Descriptor> accessibilityDescriptors, @Nullable String codecs,
            List<Descriptor> supplementalProperties) {
        String sampleMimeType = getSampleMimeType(containerMimeType, codecs);
        int selectionFlags = parseSelectionFlagsFromRoleDescriptors(roleDescriptors);
        int roleFlags = parseRoleFlagsFromRoleDescriptors(roleDescriptors);
        if (sampleMimeType != null) {
            if (MimeTypes.AUDIO_E_AC3.equals(sampleMimeType)) {
                sampleMimeType = parseEac3SupplementalProperties(supplementalProperties);
            }
            if (MimeTypes.isVideo(sampleMimeType)) {
                return Format.createVideoContainerFormat(id, null, containerMimeType, sampleMimeType, codecs, null,
                        bitrate, width, height, Format.NO_VALUE, Format.NO_VALUE, frameRate, Format.NO_VALUE, null,
                        selectionFlags, roleFlags);
            } else if (MimeTypes.isAudio(sampleMimeType)) {
                return Format.createAudioContainerFormat(id, null, containerMimeType, sampleMimeType, codecs, null,
                        bitrate, audioChannels, audioSamplingRate, null, selectionFlags, roleFlags, language);
            } else if (mimeTypeIsRawText(sampleMimeType)) {
                int accessibilityChannel;
                if (MimeTypes.APPLICATION_CEA608.equals(sampleMimeType)) {
                    accessibilityChannel = parseAccessibilityChannel(accessibilityDescriptors,
                            "urn:scte:dash:cc:cea-608:2015", CEA_608_ACCESSIBILITY_PATTERN);
                } else if (MimeTypes.APPLICATION_CEA708.equals(sampleMimeType)) {
                    accessibilityChannel = parseAccessibilityChannel(accessibilityDescriptors,
                            "urn:scte:dash:cc:cea-708:2015", CEA_708_ACCESSIBILITY_PATTERN);
                } else {
                    accessibilityChannel = Format.NO_VALUE;
                }
                return Format.createTextContainerFormat(id, null, containerMimeType, sampleMimeType, codecs, bitrate,
                        selectionFlags, roleFlags, language, accessibilityChannel);
            }
        }
        if (width != Format.NO_VALUE && height != Format.NO_VALUE) {
            // Not a known media type but with a picture size (e.g. an image track).
            return Format.createVideoContainerFormat(id, null, containerMimeType, sampleMimeType, codecs, null,
                    bitrate, width, height, Format.NO_VALUE, Format.NO_VALUE, frameRate, Format.NO_VALUE, null,
                    selectionFlags, roleFlags);
        }
        return Format.createContainerFormat(id, null, containerMimeType, sampleMimeType, codecs, bitrate,
                selectionFlags, roleFlags, language);
    }

    protected Representation buildRepresentation(RepresentationInfo representationInfo, @Nullable String label,
            @Nullable String extraDrmSchemeType, ArrayList<SchemeData> extraDrmSchemeDatas,
            ArrayList<Descriptor> extraInbandEventStreams) {
        Format format = representationInfo.format;
        if (label != null) {
            format = format.copyWithLabel(label);
        }
        String drmSchemeType = representationInfo.drmSchemeType != null
                ? representationInfo.drmSchemeType : extraDrmSchemeType;
        ArrayList<SchemeData> drmSchemeDatas = representationInfo.drmSchemeDatas;
        drmSchemeDatas.addAll(extraDrmSchemeDatas);
        if (!drmSchemeDatas.isEmpty()) {
            filterRedundantIncompleteSchemeDatas(drmSchemeDatas);
            DrmInitData drmInitData = new DrmInitData(drmSchemeType, drmSchemeDatas);
            format = format.copyWithDrmInitData(drmInitData);
        }
        ArrayList<Descriptor> inbandEventStreams = representationInfo.inbandEventStreams;
        inbandEventStreams.addAll(extraInbandEventStreams);
        return Representation.newInstance(representationInfo.revisionId, format, representationInfo.baseUrl,
                representationInfo.segmentBase, inbandEventStreams, representationInfo.essentialProperties, null);
    }

    // SegmentBase, SegmentList and SegmentTemplate parsing.

    private static boolean isSegmentElement(XmlPullParser xpp) throws XmlPullParserException {
        return XmlPullParserUtil.isStartTag(xpp, "SegmentBase") || XmlPullParserUtil.isStartTag(xpp, "SegmentList")
                || XmlPullParserUtil.isStartTag(xpp, "SegmentTemplate");
    }

    /** Parses a SegmentBase, SegmentList or SegmentTemplate element; the parent is of the same kind. */
    private SegmentBase parseSegmentElement(XmlPullParser xpp, @Nullable SegmentBase parent,
            List<Descriptor> supplementalProperties, long periodDurationMs) throws XmlPullParserException, IOException {
        if (XmlPullParserUtil.isStartTag(xpp, "SegmentBase")) {
            return parseSegmentBase(xpp, (SingleSegmentBase) parent);
        } else if (XmlPullParserUtil.isStartTag(xpp, "SegmentList")) {
            return parseSegmentList(xpp, (SegmentList) parent, periodDurationMs);
        }
        return parseSegmentTemplate(xpp, (SegmentTemplate) parent, supplementalProperties, periodDurationMs);
    }

    protected SingleSegmentBase parseSegmentBase(XmlPullParser xpp, @Nullable SingleSegmentBase parent)
            throws XmlPullParserException, IOException {
        long timescale = parseLong(xpp, "timescale", parent != null ? parent.timescale : 1);
        long presentationTimeOffset = parseLong(xpp, "presentationTimeOffset",
                parent != null ? parent.presentationTimeOffset : 0);

        long indexStart = parent != null ? parent.indexStart : 0;
        long indexLength = parent != null ? parent.indexLength : 0;
        String indexRangeText = xpp.getAttributeValue(null, "indexRange");
        if (indexRangeText != null) {
            String[] indexRange = indexRangeText.split("-");
            indexStart = Long.parseLong(indexRange[0]);
            indexLength = Long.parseLong(indexRange[1]) - indexStart + 1;
        }

        RangedUri initialization = parent != null ? parent.initialization : null;
        do {
            xpp.next();
            if (XmlPullParserUtil.isStartTag(xpp, "Initialization")) {
                initialization = parseInitialization(xpp);
            } else {
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "SegmentBase"));

        return new SingleSegmentBase(initialization, timescale, presentationTimeOffset, indexStart, indexLength);
    }

    protected SegmentList parseSegmentList(XmlPullParser xpp, @Nullable SegmentList parent, long periodDurationMs)
            throws XmlPullParserException, IOException {
        long timescale = parseLong(xpp, "timescale", parent != null ? parent.timescale : 1);
        long presentationTimeOffset = parseLong(xpp, "presentationTimeOffset",
                parent != null ? parent.presentationTimeOffset : 0);
        long duration = parseLong(xpp, "duration", parent != null ? parent.duration : C.TIME_UNSET);
        long startNumber = parseLong(xpp, "startNumber", parent != null ? parent.startNumber : 1);

        RangedUri initialization = null;
        List<SegmentTimelineElement> timeline = null;
        List<RangedUri> segments = null;

        do {
            xpp.next();
            if (XmlPullParserUtil.isStartTag(xpp, "Initialization")) {
                initialization = parseInitialization(xpp);
            } else if (XmlPullParserUtil.isStartTag(xpp, "SegmentTimeline")) {
                timeline = parseSegmentTimeline(xpp, timescale, periodDurationMs);
            } else if (XmlPullParserUtil.isStartTag(xpp, "SegmentURL")) {
                if (segments == null) {
                    segments = new ArrayList<>();
                }
                segments.add(parseRangedUrl(xpp, "media", "mediaRange"));
            } else {
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "SegmentList"));

        if (parent != null) {
            initialization = initialization != null ? initialization : parent.initialization;
            timeline = timeline != null ? timeline : parent.segmentTimeline;
            segments = segments != null ? segments : parent.mediaSegments;
        }
        if (segments == null) {
            segments = new ArrayList<>();
        }
        return new SegmentList(initialization, timescale, presentationTimeOffset, startNumber, duration, timeline,
                segments);
    }

    protected SegmentTemplate parseSegmentTemplate(XmlPullParser xpp, @Nullable SegmentTemplate parent,
            List<Descriptor> adaptationSetSupplementalProperties, long periodDurationMs)
            throws XmlPullParserException, IOException {
        long timescale = parseLong(xpp, "timescale", parent != null ? parent.timescale : 1);
        long presentationTimeOffset = parseLong(xpp, "presentationTimeOffset",
                parent != null ? parent.presentationTimeOffset : 0);
        long duration = parseLong(xpp, "duration", parent != null ? parent.duration : C.TIME_UNSET);
        long startNumber = parseLong(xpp, "startNumber", parent != null ? parent.startNumber : 1);
        long endNumber = parseLastSegmentNumberSupplementalProperty(adaptationSetSupplementalProperties);
        if (endNumber == C.INDEX_UNSET) {
            endNumber = parseLong(xpp, "endNumber", parent != null ? parent.endNumber : C.INDEX_UNSET);
        }

        UrlTemplate mediaTemplate = parseUrlTemplate(xpp, "media", parent != null ? parent.mediaTemplate : null);
        UrlTemplate initializationTemplate = parseUrlTemplate(xpp, "initialization",
                parent != null ? parent.initializationTemplate : null);

        RangedUri initialization = null;
        List<SegmentTimelineElement> timeline = null;

        do {
            xpp.next();
            if (XmlPullParserUtil.isStartTag(xpp, "Initialization")) {
                initialization = parseInitialization(xpp);
            } else if (XmlPullParserUtil.isStartTag(xpp, "SegmentTimeline")) {
                timeline = parseSegmentTimeline(xpp, timescale, periodDurationMs);
            } else {
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "SegmentTemplate"));

        if (parent != null) {
            initialization = initialization != null ? initialization : parent.initialization;
            timeline = timeline != null ? timeline : parent.segmentTimeline;
        }

        double durationSeconds = duration == C.TIME_UNSET ? 0 : (double) duration / timescale;
        long presentationTimeUs = Util.scaleLargeTimestamp(presentationTimeOffset, C.MICROS_PER_SECOND, timescale);
        return buildSegmentTemplate(initialization, timescale, presentationTimeOffset, durationSeconds, startNumber,
                endNumber, presentationTimeUs, timeline, initializationTemplate, mediaTemplate);
    }

    /**
     * Builds a segment template.
     *
     * @param durationSeconds the segment duration in seconds (0 when segments come from a
     *     timeline)
     * @param endNumber the number of the last segment, or C.INDEX_UNSET
     * @param presentationTimeUs the presentation time offset in microseconds
     */
    protected SegmentTemplate buildSegmentTemplate(RangedUri initialization, long timescale,
            long presentationTimeOffset, double durationSeconds, long startNumber, long endNumber,
            long presentationTimeUs, List<SegmentTimelineElement> segmentTimeline,
            UrlTemplate initializationTemplate, UrlTemplate mediaTemplate) {
        long duration = durationSeconds > 0 ? Math.round(durationSeconds * timescale) : C.TIME_UNSET;
        return new SegmentTemplate(initialization, timescale, presentationTimeOffset, startNumber, endNumber,
                duration, presentationTimeUs, segmentTimeline, initializationTemplate, mediaTemplate);
    }

    /** Parses a SegmentTimeline; an S element with r=-1 repeats up to the period end. */
    protected List<SegmentTimelineElement> parseSegmentTimeline(XmlPullParser xpp, long timescale,
            long periodDurationMs) throws XmlPullParserException, IOException {
        List<SegmentTimelineElement> segmentTimeline = new ArrayList<>();
        long startTime = 0;
        long elementDuration = C.TIME_UNSET;
        int elementRepeatCount = 0;
        boolean havePreviousTimelineElement = false;
        do {
            xpp.next();
            if (XmlPullParserUtil.isStartTag(xpp, "S")) {
                long newStartTime = parseLong(xpp, "t", C.TIME_UNSET);
                if (havePreviousTimelineElement) {
                    startTime = addSegmentTimelineElementsToList(segmentTimeline, startTime, elementDuration,
                            elementRepeatCount, newStartTime);
                }
                if (newStartTime != C.TIME_UNSET) {
                    startTime = newStartTime;
                }
                elementDuration = parseLong(xpp, "d", C.TIME_UNSET);
                elementRepeatCount = parseInt(xpp, "r", 0);
                havePreviousTimelineElement = true;
            } else {
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "SegmentTimeline"));
        if (havePreviousTimelineElement) {
            long periodDuration = periodDurationMs == C.TIME_UNSET ? C.TIME_UNSET
                    : Util.scaleLargeTimestamp(periodDurationMs, timescale, 1000);
            addSegmentTimelineElementsToList(segmentTimeline, startTime, elementDuration, elementRepeatCount,
                    periodDuration);
        }
        return segmentTimeline;
    }

    private static long addSegmentTimelineElementsToList(List<SegmentTimelineElement> segmentTimeline,
            long startTime, long elementDuration, int elementRepeatCount, long endTime) {
        int count = elementRepeatCount >= 0 ? 1 + elementRepeatCount
                : (endTime == C.TIME_UNSET || elementDuration <= 0) ? 1
                : (int) Util.ceilDivide(endTime - startTime, elementDuration);
        for (int i = 0; i < count; i++) {
            segmentTimeline.add(new SegmentTimelineElement(startTime, elementDuration));
            startTime += elementDuration;
        }
        return startTime;
    }

    @Nullable
    protected UrlTemplate parseUrlTemplate(XmlPullParser xpp, String name, @Nullable UrlTemplate defaultValue) {
        String valueString = xpp.getAttributeValue(null, name);
        if (valueString != null) {
            return UrlTemplate.compile(valueString);
        }
        return defaultValue;
    }

    protected RangedUri parseInitialization(XmlPullParser xpp) {
        return parseRangedUrl(xpp, "sourceURL", "range");
    }

    protected RangedUri parseRangedUrl(XmlPullParser xpp, String urlAttribute, String rangeAttribute) {
        String urlText = xpp.getAttributeValue(null, urlAttribute);
        long rangeStart = 0;
        long rangeLength = C.LENGTH_UNSET;
        String rangeText = xpp.getAttributeValue(null, rangeAttribute);
        if (rangeText != null) {
            String[] rangeTextArray = rangeText.split("-");
            rangeStart = Long.parseLong(rangeTextArray[0]);
            if (rangeTextArray.length == 2) {
                rangeLength = Long.parseLong(rangeTextArray[1]) - rangeStart + 1;
            }
        }
        return new RangedUri(urlText, rangeStart, rangeLength);
    }

    // Descriptors, labels and channel configurations.

    /** Parses a descriptor element (schemeIdUri, value, id) and skips its children. */
    protected static Descriptor parseDescriptor(XmlPullParser xpp, String tag)
            throws XmlPullParserException, IOException {
        String schemeIdUri = parseString(xpp, "schemeIdUri", "");
        String value = parseString(xpp, "value", null);
        String id = parseString(xpp, "id", null);
        do {
            xpp.next();
        } while (!XmlPullParserUtil.isEndTag(xpp, tag));
        return new Descriptor(schemeIdUri, value, id);
    }

    protected String parseLabel(XmlPullParser xpp) throws XmlPullParserException, IOException {
        return parseText(xpp, "Label");
    }

    /**
     * Parses an AudioChannelConfiguration element and returns the channel count, or
     * {@link Format#NO_VALUE}. Throws NumberFormatException for a value that is not a number.
     */
    protected int parseAudioChannelConfiguration(XmlPullParser xpp) throws XmlPullParserException, IOException {
        String schemeIdUri = parseString(xpp, "schemeIdUri", null);
        int audioChannels;
        if ("urn:mpeg:dash:23003:3:audio_channel_configuration:2011".equals(schemeIdUri)) {
            audioChannels = parseInt(xpp, "value", Format.NO_VALUE);
        } else if ("tag:dolby.com,2014:dash:audio_channel_configuration:2011".equals(schemeIdUri)
                || "urn:dolby:dash:audio_channel_configuration:2011".equals(schemeIdUri)) {
            audioChannels = parseDolbyChannelConfiguration(xpp);
        } else {
            audioChannels = Format.NO_VALUE;
        }
        do {
            xpp.next();
        } while (!XmlPullParserUtil.isEndTag(xpp, "AudioChannelConfiguration"));
        return audioChannels;
    }

    private static int parseDolbyChannelConfiguration(XmlPullParser xpp) {
        String value = Util.toLowerInvariant(xpp.getAttributeValue(null, "value"));
        if (value == null) {
            return Format.NO_VALUE;
        }
        switch (value) {
            case "4000":
                return 1;
            case "a000":
                return 2;
            case "f801":
                return 6;
            case "fa01":
                return 8;
            default:
                return Format.NO_VALUE;
        }
    }

    protected int parseSelectionFlagsFromRoleDescriptors(List<Descriptor> roleDescriptors) {
        for (int i = 0; i < roleDescriptors.size(); i++) {
            Descriptor descriptor = roleDescriptors.get(i);
            if ("urn:mpeg:dash:role:2011".equalsIgnoreCase(descriptor.schemeIdUri)
                    && "main".equals(descriptor.value)) {
                return C.SELECTION_FLAG_DEFAULT;
            }
        }
        return 0;
    }

    /** Role flags are not used by this project; every format gets 0. */
    protected int parseRoleFlagsFromRoleDescriptors(List<Descriptor> roleDescriptors) {
        // ExoPlayer maps Role values of the urn:mpeg:dash:role:2011 scheme, such as main,
        // alternate, caption or commentary, to C.ROLE_FLAG_* bits; this stub ignores the
        // descriptors, so formats built here never carry role flags.
        return 0;
    }

    protected static String parseEac3SupplementalProperties(List<Descriptor> supplementalProperties) {
        for (int i = 0; i < supplementalProperties.size(); i++) {
            Descriptor descriptor = supplementalProperties.get(i);
            String schemeIdUri = descriptor.schemeIdUri;
            if ("tag:dolby.com,2018:dash:EC3_ExtensionType:2018".equals(schemeIdUri)
                    && "JOC".equals(descriptor.value)) {
                return MimeTypes.AUDIO_E_AC3_JOC;
            }
        }
        return MimeTypes.AUDIO_E_AC3;
    }

    protected static long parseLastSegmentNumberSupplementalProperty(List<Descriptor> supplementalProperties) {
        for (int i = 0; i < supplementalProperties.size(); i++) {
            Descriptor descriptor = supplementalProperties.get(i);
            if ("http://dashif.org/guidelines/last-segment-number".equalsIgnoreCase(descriptor.schemeIdUri)
                    && descriptor.value != null) {
                return Long.parseLong(descriptor.value);
            }
        }
        return C.INDEX_UNSET;
    }

    /**
     * The CEA-608 or CEA-708 channel named by the first matching value of an accessibility
     * descriptor of the scheme, or {@link Format#NO_VALUE}.
     */
    private static int parseAccessibilityChannel(List<Descriptor> accessibilityDescriptors, String schemeIdUri,
            Pattern valuePattern) {
        for (int i = 0; i < accessibilityDescriptors.size(); i++) {
            Descriptor descriptor = accessibilityDescriptors.get(i);
            if (schemeIdUri.equals(descriptor.schemeIdUri) && descriptor.value != null) {
                Matcher accessibilityValueMatcher = valuePattern.matcher(descriptor.value);
                if (accessibilityValueMatcher.matches()) {
                    return Integer.parseInt(accessibilityValueMatcher.group(1));
                }
            }
        }
        return Format.NO_VALUE;
    }

    // Helpers.

    /** Skips the element the parser is on, with all its children, if it is a start tag. */
    public static void maybeSkipTag(XmlPullParser xpp) throws IOException, XmlPullParserException {
        if (!XmlPullParserUtil.isStartTag(xpp)) {
            return;
        }
        int depth = 1;
        while (depth != 0) {
            xpp.next();
            if (XmlPullParserUtil.isStartTag(xpp)) {
                depth++;
            } else if (xpp.getEventType() == XmlPullParser.END_TAG) {
                depth--;
            } else if (xpp.getEventType() == XmlPullParser.END_DOCUMENT) {
                return;
            }
        }
    }

    /** Removes scheme datas without data when another one of the same scheme has data. */
    private static void filterRedundantIncompleteSchemeDatas(ArrayList<SchemeData> schemeDatas) {
        for (int i = schemeDatas.size() - 1; i >= 0; i--) {
            SchemeData schemeData = schemeDatas.get(i);
            if (!schemeData.hasData()) {
                for (int j = 0; j < schemeDatas.size(); j++) {
                    SchemeData other = schemeDatas.get(j);
                    if (other.hasData() && other.matches(schemeData.uuid)) {
                        schemeDatas.remove(i);
                        break;
                    }
                }
            }
        }
    }

    @Nullable
    private static String getSampleMimeType(@Nullable String containerMimeType, @Nullable String codecs) {
        if (MimeTypes.isAudio(containerMimeType)) {
            return MimeTypes.getAudioMediaMimeType(codecs);
        } else if (MimeTypes.isVideo(containerMimeType)) {
            return MimeTypes.getVideoMediaMimeType(codecs);
        } else if (mimeTypeIsRawText(containerMimeType)) {
            return containerMimeType;
        } else if (MimeTypes.APPLICATION_MP4.equals(containerMimeType)) {
            if (codecs != null) {
                if (codecs.startsWith("stpp")) {
                    return MimeTypes.APPLICATION_TTML;
                } else if (codecs.startsWith("wvtt")) {
                    return MimeTypes.APPLICATION_MP4VTT;
                }
            }
        } else if (MimeTypes.APPLICATION_RAWCC.equals(containerMimeType)) {
            if (codecs != null) {
                if (codecs.contains("cea708")) {
                    return MimeTypes.APPLICATION_CEA708;
                } else if (codecs.contains("eia608") || codecs.contains("cea608")) {
                    return MimeTypes.APPLICATION_CEA608;
                }
            }
            return null;
        }
        return null;
    }

    private static boolean mimeTypeIsRawText(@Nullable String mimeType) {
        return MimeTypes.isText(mimeType)
                || MimeTypes.APPLICATION_TTML.equals(mimeType)
                || MimeTypes.APPLICATION_MP4VTT.equals(mimeType)
                || MimeTypes.APPLICATION_CEA708.equals(mimeType)
                || MimeTypes.APPLICATION_CEA608.equals(mimeType);
    }

    @Nullable
    private static String checkLanguageConsistency(@Nullable String firstLanguage, @Nullable String secondLanguage) {
        if (firstLanguage == null) {
            return secondLanguage;
        } else if (secondLanguage == null) {
            return firstLanguage;
        }
        if (!firstLanguage.equals(secondLanguage)) {
            throw new IllegalStateException("Inconsistent languages: " + firstLanguage + ", " + secondLanguage);
        }
        return firstLanguage;
    }

    private static int checkContentTypeConsistency(int firstType, int secondType) {
        if (firstType == C.TRACK_TYPE_UNKNOWN) {
            return secondType;
        } else if (secondType == C.TRACK_TYPE_UNKNOWN) {
            return firstType;
        }
        if (firstType != secondType) {
            throw new IllegalStateException("Inconsistent content types: " + firstType + ", " + secondType);
        }
        return firstType;
    }

    protected static float parseFrameRate(XmlPullParser xpp, float defaultValue) {
        float frameRate = defaultValue;
        String frameRateAttribute = xpp.getAttributeValue(null, "frameRate");
        if (frameRateAttribute != null) {
            Matcher frameRateMatcher = FRAME_RATE_PATTERN.matcher(frameRateAttribute);
            if (frameRateMatcher.matches()) {
                int numerator = Integer.parseInt(frameRateMatcher.group(1));
                String denominatorString = frameRateMatcher.group(2);
                if (!TextUtils.isEmpty(denominatorString)) {
                    frameRate = (float) numerator / Integer.parseInt(denominatorString);
                } else {
                    frameRate = numerator;
                }
            }
        }
        return frameRate;
    }

    protected static long parseDuration(XmlPullParser xpp, String name, long defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        if (value == null) {
            return defaultValue;
        }
        return Util.parseXsDuration(value);
    }

    protected static long parseDateTime(XmlPullParser xpp, String name, long defaultValue) throws ParserException {
        String value = xpp.getAttributeValue(null, name);
        if (value == null) {
            return defaultValue;
        }
        return Util.parseXsDateTime(value);
    }

    /** Reads the text of the element the parser is on, up to its end tag. */
    protected static String parseText(XmlPullParser xpp, String label) throws XmlPullParserException, IOException {
        String text = "";
        do {
            xpp.next();
            if (xpp.getEventType() == XmlPullParser.TEXT) {
                text = xpp.getText();
            } else {
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, label));
        return text;
    }

    /** Reads a BaseURL element and resolves it against the parent base URL. */
    protected static String parseBaseUrl(XmlPullParser xpp, String parentBaseUrl)
            throws XmlPullParserException, IOException {
        String baseUrl = parseText(xpp, "BaseURL");
        return UriUtil.resolve(parentBaseUrl, baseUrl);
    }

    protected static int parseInt(XmlPullParser xpp, String name, int defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    protected static long parseLong(XmlPullParser xpp, String name, long defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    protected static String parseString(XmlPullParser xpp, String name, String defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : value;
    }

    /** What a Representation element holds, before the adaptation set's data is added. */
    protected static final class RepresentationInfo {

        public final Format format;
        public final String baseUrl;
        public final SegmentBase segmentBase;
        @Nullable
        public final String drmSchemeType;
        public final ArrayList<SchemeData> drmSchemeDatas;
        public final ArrayList<Descriptor> inbandEventStreams;
        public final ArrayList<Descriptor> essentialProperties;
        public final long revisionId;

        public RepresentationInfo(Format format, String baseUrl, SegmentBase segmentBase,
                @Nullable String drmSchemeType, ArrayList<SchemeData> drmSchemeDatas,
                ArrayList<Descriptor> inbandEventStreams, ArrayList<Descriptor> essentialProperties,
                long revisionId) {
            this.format = format;
            this.baseUrl = baseUrl;
            this.segmentBase = segmentBase;
            this.drmSchemeType = drmSchemeType;
            this.drmSchemeDatas = drmSchemeDatas;
            this.inbandEventStreams = inbandEventStreams;
            this.essentialProperties = essentialProperties;
            this.revisionId = revisionId;
        }
    }
}
