/*
 * Downloads a WebVTT thumbnail file through the data source and rebuilds the shared index from its
 * cues. loadIndex reads the whole file while holding the data source's monitor. WebVttParser then
 * clears the index and adds one ThumbnailEntry per cue, holding the cue's start time, the image
 * URI resolved against the vtt file's directory, and optional xywh crop values. Cues whose header,
 * anchor or grid numbers can't be parsed are skipped with a logged error.
 */
package com.branovex.thumbnail;

import android.net.Uri;

import com.branovex.android.player.PlayerController;
import com.branovex.utils.IoUtil;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.text.webvtt.WebvttParserUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loader that can load and represent WebVtt thumbnails.
 */
public class WebVttThumbnailLoader extends ThumbnailLoader {

    /**
     * Creates a new thumbnail loader from the specified, non-null uri.
     *
     * @param uri the non-null uri pointing to a vtt file with the
     *            web vtt data.
     */
    public WebVttThumbnailLoader(ThumbnailSource dataSource,
                                 PlayerController player,
                                 Uri uri) {
        super(dataSource, player, uri);
    }

    /**
     * Loads an index of vtt thumbnails.
     */
    @Override
    protected void loadIndex() throws Exception {
        // Download vtt file and parse it
        synchronized (dataSource) {
            // Holding the source's monitor keeps this read from overlapping with release in
            // ThumbnailReleaseListener, which locks the same object.
            byte[] data = dataSource.readBytes(uri);
            new WebVttParser(index, uri).parseBytes(data);
        }
    }

    private static class WebVttParser {

        /**
         * Group 1 is the start timestamp, group 2 the end timestamp and group 3 any trailing cue
         * settings; only group 1 is read.
         */
        static final Pattern CUE_PATTERN = Pattern.compile("^(\\S+)\\s+-->\\s+(\\S+)(.*)?$");
        /**
         * Four digit-only numbers after xywh=, stored in order as cropLeft, cropTop, cropRight and
         * cropBottom.
         */
        static final Pattern GRID_PATTERN = Pattern.compile("^xywh=(\\d+),(\\d+),(\\d+),(\\d+)$");

        private final ThumbnailIndex index;
        private final Uri baseUri;

        private WebVttParser(ThumbnailIndex index, Uri baseUri) {
            this.index = index;
            this.baseUri = baseUri;
        }

        private Uri resolveUri(String path) {
            // Relative paths are resolved against the directory of the vtt file
            Uri baseUri = this.baseUri;
            if (!path.startsWith("http://") && !path.startsWith("https://")) {
                String value = baseUri.toString();
                baseUri = Uri.parse(value.substring(0, value.lastIndexOf('/'))).buildUpon()
                        .appendEncodedPath(path).build();
            } else {
                baseUri = Uri.parse(path);
            }
            return baseUri;
        }

        private ThumbnailEntry parseCueSettings(String settings, ThumbnailEntry entry) {
            String path = settings.trim();
            // indexOf greater than zero means a # after the first character; a leading # is kept
            // as part of the path.
            if (path.indexOf("#") > 0) {
                // This should contain some xywh values
                // e.g. sprite000.jpg#xywh=0,0,320,180
                String[] bits = path.split("#");
                if (bits.length != 2) {
                    Logger.error("MediaCodecInfo", "Multiple anchors found, skipping " + settings);
                    return null;
                }
                path = bits[0];
                Matcher matcher = GRID_PATTERN.matcher(bits[1]);
                // An anchor that isn't an xywh grid leaves the crop fields unset but still keeps
                // the entry, using the path before the #.
                if (matcher.matches()) {
                    // Digit-only groups always match the pattern, so only a value beyond int
                    // range, such as 3000000000, makes parseInt fail.
                    try {
                        entry.cropLeft = Integer.parseInt(matcher.group(1));
                        entry.cropTop = Integer.parseInt(matcher.group(2));
                        entry.cropRight = Integer.parseInt(matcher.group(3));
                        entry.cropBottom = Integer.parseInt(matcher.group(4));

                    } catch (NumberFormatException e) {
                        Logger.error("MediaCodecInfo", "Unable to parse grid coordinates, skipping " + settings);
                        return null;
                    }
                }
            }

            entry.uri = resolveUri(path);

            return entry;
        }

        private void readHeader(BufferedReader bufferedReader) throws IOException {
            String line = bufferedReader.readLine();
            // The first line must be exactly WEBVTT; a header line with extra text after it, such
            // as WEBVTT thumbs, is rejected.
            if (line == null || !line.equals("WEBVTT")) {
                throw new IOException("Expected WEBVTT header. Got " + line);
            }
        }

        private ThumbnailEntry parseCueHeader(String cue) {
            Matcher matcher = CUE_PATTERN.matcher(cue);
            if (!matcher.matches()) {
                return null;
            }
            try {
                // Only the start time is kept, as the microsecond value returned by
                // WebvttParserUtil.
                long startTimestampUs = WebvttParserUtil.parseTimestampUs(matcher.group(1));
                ThumbnailEntry entry = new ThumbnailEntry();
                entry.time = startTimestampUs;
                return entry;
            } catch (NumberFormatException e) {
                Logger.error("MediaCodecInfo", "Skipping cue with bad header: " + matcher.group());
                return null;
            }
        }

        /**
         * Rebuilds the index from scratch: a bad header leaves it cleared, and entries added
         * before a later read error stay in it.
         */
        void parse(InputStream inputStream) throws IOException {
            // Clear current data
            index.clear();

            BufferedReader bufferedReader = null;

            try {
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                readHeader(bufferedReader);
                String line;
                ThumbnailEntry pendingEntry = null;
                while ((line = bufferedReader.readLine()) != null) {
                    // Blank lines are skipped, so a pending cue header waits for the next
                    // non-blank line as its settings.
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    if (pendingEntry == null) {
                        // A non-empty line without a pending cue is tried as the cue header
                        pendingEntry = parseCueHeader(line);
                        continue;
                    }

                    // The line after the cue header describes the URI and optional grid coordinates
                    ThumbnailEntry entry = parseCueSettings(line, pendingEntry);
                    if (entry != null) {
                        index.add(entry);
                    }
                    // The pending cue is cleared even when its settings were rejected, so one bad
                    // line costs only that cue.
                    pendingEntry = null;
                }

            } finally {
                // Closing the reader also closes the InputStreamReader and the input stream it
                // wraps.
                IoUtil.closeQuietly(bufferedReader);
            }
        }

        void parseBytes(byte[] bytes) throws IOException {
            parse(new ByteArrayInputStream(bytes));
        }
    }
}
