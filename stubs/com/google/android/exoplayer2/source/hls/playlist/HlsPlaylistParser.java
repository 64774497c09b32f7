// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.UriUtil;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses HLS master and media playlists (RFC 8216). */
public final class HlsPlaylistParser {

    private static final String PLAYLIST_HEADER = "#EXTM3U";
    private static final String TAG_STREAM_INF = "#EXT-X-STREAM-INF";
    private static final String TAG_MEDIA = "#EXT-X-MEDIA";
    private static final String TAG_TARGET_DURATION = "#EXT-X-TARGETDURATION";
    private static final String TAG_MEDIA_SEQUENCE = "#EXT-X-MEDIA-SEQUENCE";
    private static final String TAG_MEDIA_DURATION = "#EXTINF";
    private static final String TAG_BYTERANGE = "#EXT-X-BYTERANGE";
    private static final String TAG_ENDLIST = "#EXT-X-ENDLIST";
    private static final String TAG_PROGRAM_DATE_TIME = "#EXT-X-PROGRAM-DATE-TIME";

    private static final Pattern REGEX_ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    private static final Pattern REGEX_MEDIA_DURATION = Pattern.compile(TAG_MEDIA_DURATION + ":([\\d.]+)\\b(?:,(.*))?");
    private static final Pattern REGEX_BYTERANGE = Pattern.compile(TAG_BYTERANGE + ":(\\d+)(?:@(\\d+))?");

    /** Parses the playlist read from the stream; relative URLs are resolved against {@code uri}. */
    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        List<String> lines = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        if (lines.isEmpty() || !lines.get(0).startsWith(PLAYLIST_HEADER)) {
            throw new ParserException("Input does not start with the #EXTM3U header.");
        }
        String baseUri = uri.toString();
        for (String l : lines) {
            if (l.startsWith(TAG_STREAM_INF) || l.startsWith(TAG_MEDIA + ":")) {
                return parseMasterPlaylist(lines, baseUri);
            }
            // Only #EXTINF or #EXT-X-TARGETDURATION mark a media playlist in this stub.
            // ExoPlayer's parser also takes tags such as #EXT-X-MEDIA-SEQUENCE, #EXT-X-KEY,
            // #EXT-X-BYTERANGE or #EXT-X-ENDLIST as that sign. So here, a media playlist that has
            // none of these two tags ends in the exception below.
            if (l.startsWith(TAG_MEDIA_DURATION) || l.startsWith(TAG_TARGET_DURATION)) {
                return parseMediaPlaylist(lines, baseUri);
            }
        }
        throw new ParserException("Failed to parse the playlist, could not identify any tags.");
    }

    private static HlsMasterPlaylist parseMasterPlaylist(List<String> lines, String baseUri) throws ParserException {
        List<String> tags = new ArrayList<>();
        List<HlsMasterPlaylist.Variant> variants = new ArrayList<>();
        List<HlsMasterPlaylist.Rendition> videos = new ArrayList<>();
        List<HlsMasterPlaylist.Rendition> audios = new ArrayList<>();
        List<HlsMasterPlaylist.Rendition> subtitles = new ArrayList<>();
        List<HlsMasterPlaylist.Rendition> closedCaptions = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("#")) {
                tags.add(line);
            }
            if (line.startsWith(TAG_STREAM_INF)) {
                String url = null;
                for (int j = i + 1; j < lines.size(); j++) {
                    if (!lines.get(j).startsWith("#")) {
                        url = lines.get(j);
                        i = j;
                        break;
                    }
                }
                if (url == null) {
                    throw new ParserException("#EXT-X-STREAM-INF without a URL");
                }
                String bandwidthString = attribute(line, "AVERAGE-BANDWIDTH");
                if (bandwidthString == null) {
                    bandwidthString = attribute(line, "BANDWIDTH");
                }
                // A variant with neither BANDWIDTH nor AVERAGE-BANDWIDTH gets Format.NO_VALUE in
                // this stub. ExoPlayer's parser requires BANDWIDTH and throws a ParserException
                // when it is missing.
                int bitrate = bandwidthString != null ? Integer.parseInt(bandwidthString) : Format.NO_VALUE;
                String codecs = attribute(line, "CODECS");
                int width = Format.NO_VALUE;
                int height = Format.NO_VALUE;
                String resolution = attribute(line, "RESOLUTION");
                if (resolution != null) {
                    String[] size = resolution.split("x");
                    // A zero or negative width or height is kept as parsed in this stub.
                    // ExoPlayer's parser sets both to Format.NO_VALUE in that case.
                    width = Integer.parseInt(size[0]);
                    height = Integer.parseInt(size[1]);
                }
                float frameRate = Format.NO_VALUE;
                String frameRateString = attribute(line, "FRAME-RATE");
                if (frameRateString != null) {
                    frameRate = Float.parseFloat(frameRateString);
                }
                Format format = Format.createVideoContainerFormat(Integer.toString(variants.size()), null,
                        MimeTypes.APPLICATION_M3U8, MimeTypes.getVideoMediaMimeType(codecs), codecs, null, bitrate,
                        width, height, Format.NO_VALUE, Format.NO_VALUE, frameRate, Format.NO_VALUE, null, 0, 0);
                variants.add(new HlsMasterPlaylist.Variant(UriUtil.resolveToUri(baseUri, url), format,
                        attribute(line, "VIDEO"), attribute(line, "AUDIO"), attribute(line, "SUBTITLES"),
                        attribute(line, "CLOSED-CAPTIONS")));
            } else if (line.startsWith(TAG_MEDIA + ":")) {
                String type = attribute(line, "TYPE");
                String groupId = attribute(line, "GROUP-ID");
                String name = attribute(line, "NAME");
                String language = attribute(line, "LANGUAGE");
                String uri = attribute(line, "URI");
                Uri url = uri == null ? null : UriUtil.resolveToUri(baseUri, uri);
                int selectionFlags = "YES".equals(attribute(line, "DEFAULT")) ? C.SELECTION_FLAG_DEFAULT : 0;
                String id = groupId + ":" + name;
                if ("VIDEO".equals(type)) {
                    Format format = Format.createVideoContainerFormat(id, name, MimeTypes.APPLICATION_M3U8, null,
                            null, null, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE,
                            Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, null, selectionFlags, 0);
                    videos.add(new HlsMasterPlaylist.Rendition(url, format, groupId, name));
                } else if ("AUDIO".equals(type)) {
                    Format format = Format.createAudioContainerFormat(id, name, MimeTypes.APPLICATION_M3U8, null,
                            null, null, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, null, selectionFlags, 0,
                            language);
                    audios.add(new HlsMasterPlaylist.Rendition(url, format, groupId, name));
                } else if ("SUBTITLES".equals(type)) {
                    Format format = Format.createTextContainerFormat(id, name, MimeTypes.APPLICATION_M3U8,
                            MimeTypes.TEXT_VTT, null, Format.NO_VALUE, selectionFlags, 0, language, Format.NO_VALUE);
                    subtitles.add(new HlsMasterPlaylist.Rendition(url, format, groupId, name));
                } else if ("CLOSED-CAPTIONS".equals(type)) {
                    String instreamId = attribute(line, "INSTREAM-ID");
                    int channel = Format.NO_VALUE;
                    String mimeType = MimeTypes.APPLICATION_CEA608;
                    if (instreamId != null && instreamId.startsWith("CC")) {
                        channel = Integer.parseInt(instreamId.substring(2));
                    } else if (instreamId != null && instreamId.startsWith("SERVICE")) {
                        mimeType = MimeTypes.APPLICATION_CEA708;
                        channel = Integer.parseInt(instreamId.substring(7));
                    }
                    Format format = Format.createTextContainerFormat(id, name, null, mimeType, null, Format.NO_VALUE,
                            selectionFlags, 0, language, channel);
                    closedCaptions.add(new HlsMasterPlaylist.Rendition(null, format, groupId, name));
                }
            }
        }
        return new HlsMasterPlaylist(baseUri, tags, variants, videos, audios, subtitles, closedCaptions);
    }

    private static HlsMediaPlaylist parseMediaPlaylist(List<String> lines, String baseUri) throws ParserException {
        List<String> tags = new ArrayList<>();
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
        long targetDurationUs = C.TIME_UNSET;
        long mediaSequence = 0;
        boolean hasEndTag = false;
        long startTimeMs = C.TIME_UNSET;
        long segmentDurationUs = 0;
        String segmentTitle = null;
        long segmentStartUs = 0;
        long byterangeOffset = 0;
        long byterangeLength = C.LENGTH_UNSET;
        long nextByterangeOffset = 0;
        for (String line : lines) {
            if (line.startsWith("#")) {
                tags.add(line);
            }
            if (line.startsWith(TAG_TARGET_DURATION + ":")) {
                targetDurationUs = Long.parseLong(line.substring(TAG_TARGET_DURATION.length() + 1)) * C.MICROS_PER_SECOND;
            } else if (line.startsWith(TAG_MEDIA_SEQUENCE + ":")) {
                mediaSequence = Long.parseLong(line.substring(TAG_MEDIA_SEQUENCE.length() + 1));
            } else if (line.startsWith(TAG_MEDIA_DURATION + ":")) {
                Matcher matcher = REGEX_MEDIA_DURATION.matcher(line);
                if (!matcher.find()) {
                    throw new ParserException("Invalid " + TAG_MEDIA_DURATION + ": " + line);
                }
                segmentDurationUs = (long) (Double.parseDouble(matcher.group(1)) * C.MICROS_PER_SECOND);
                segmentTitle = matcher.group(2);
            } else if (line.startsWith(TAG_BYTERANGE + ":")) {
                Matcher matcher = REGEX_BYTERANGE.matcher(line);
                if (matcher.find()) {
                    byterangeLength = Long.parseLong(matcher.group(1));
                    byterangeOffset = matcher.group(2) != null ? Long.parseLong(matcher.group(2)) : nextByterangeOffset;
                }
            } else if (line.startsWith(TAG_PROGRAM_DATE_TIME + ":") && startTimeMs == C.TIME_UNSET) {
                startTimeMs = Util.parseXsDateTime(line.substring(TAG_PROGRAM_DATE_TIME.length() + 1))
                        - segmentStartUs / 1000;
            } else if (line.equals(TAG_ENDLIST)) {
                hasEndTag = true;
            } else if (!line.startsWith("#")) {
                segments.add(new HlsMediaPlaylist.Segment(UriUtil.resolve(baseUri, line), segmentDurationUs,
                        segmentStartUs, byterangeLength == C.LENGTH_UNSET ? 0 : byterangeOffset, byterangeLength,
                        segmentTitle));
                segmentStartUs += segmentDurationUs;
                if (byterangeLength != C.LENGTH_UNSET) {
                    nextByterangeOffset = byterangeOffset + byterangeLength;
                }
                segmentDurationUs = 0;
                segmentTitle = null;
                byterangeLength = C.LENGTH_UNSET;
            }
        }
        return new HlsMediaPlaylist(baseUri, tags, targetDurationUs, mediaSequence, hasEndTag, startTimeMs, segments);
    }

    @Nullable
    private static String attribute(String line, String name) {
        int colon = line.indexOf(':');
        Matcher matcher = REGEX_ATTRIBUTE.matcher(colon >= 0 ? line.substring(colon + 1) : line);
        while (matcher.find()) {
            if (name.equals(matcher.group(1))) {
                String value = matcher.group(2);
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }
}
