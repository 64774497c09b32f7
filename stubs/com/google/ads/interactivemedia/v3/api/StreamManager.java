// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;

import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs a DAI stream. There is no ad server here: the stream is the one the request names (the
 * live asset key or the VOD video id when it is an absolute url, or the video id resolved against
 * a content source id that is one). For HLS its ad breaks are read from the playlist's
 * EXT-X-CUE-OUT / EXT-X-CUE-IN tags. While the stream plays, the player's position is polled: entering
 * a break starts it (onAdBreakStarted, AD_BREAK_STARTED, STARTED), reaching its end plays it out
 * (COMPLETED, onAdBreakEnded, AD_BREAK_ENDED). Timed text from the stream is kept in
 * {@link #userTexts}; events sent are kept in {@link #events}.
 */
public class StreamManager extends BaseManager {

    /** Interval of the position polling. */
    static final long POLL_INTERVAL_MS = 200;

    private final StreamRequest request;
    private final StreamDisplayContainer displayContainer;
    private final List<CuePoint> cuePoints = new CopyOnWriteArrayList<>();
    /** Timed text (ID3 TXXX) received from the stream, in order. */
    public final List<String> userTexts = new CopyOnWriteArrayList<>();
    /** Events sent to the listeners, in order. */
    public final List<AdEvent> events = new CopyOnWriteArrayList<>();
    /** Errors sent to the listeners, in order. */
    public final List<AdErrorEvent> errors = new CopyOnWriteArrayList<>();
    private volatile boolean initialized;
    private volatile boolean destroyed;
    private Handler handler;
    private CuePoint currentBreak;
    private Ad currentAd;
    private final VideoStreamPlayer.VideoStreamPlayerCallback callback = new VideoStreamPlayer.VideoStreamPlayerCallback() {
        @Override
        public void onUserTextReceived(String userText) {
            // The text is only stored here; the IMA SDK reads this timed metadata to follow the
            // ads in the stream, while this stub follows breaks only from the playlist tags and
            // the player position.
            userTexts.add(userText);
        }
    };
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (destroyed) {
                return;
            }
            checkPosition();
            if (handler != null) {
                handler.postDelayed(this, POLL_INTERVAL_MS);
            }
        }
    };

    StreamManager(StreamRequest request, StreamDisplayContainer displayContainer) {
        this.request = request;
        this.displayContainer = displayContainer;
    }

    /**
     * Finds the stream and its ad breaks (on a worker thread), then has the player load it and
     * starts following the position. Without a stream the error listeners get an error.
     */
    public void init() {
        if (initialized || destroyed) {
            return;
        }
        initialized = true;
        handler = AdsLoader.callbackHandler();
        final VideoStreamPlayer player = displayContainer.getVideoStreamPlayer();
        player.addCallback(callback);
        // The url comes from the request itself, with no ad server: an absolute http, https or
        // file asset key or video id, or the video id resolved against an absolute content source
        // id; the IMA SDK instead gets the stream url for these ids from the DAI server.
        final String url = resolveStreamUrl();
        if (url == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    sendError(new AdError("No stream for request " + describeRequest()));
                }
            });
            return;
        }
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Breaks come only from the tags of an HLS playlist, so a DASH request gets no
                // breaks at all; the IMA SDK learns the breaks from the DAI server and the
                // stream's metadata rather than from playlist tags.
                final List<CuePoint> found = request.getFormat() == StreamRequest.StreamFormat.HLS
                        ? readHlsCuePoints(url) : Collections.<CuePoint>emptyList();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            return;
                        }
                        cuePoints.addAll(found);
                        if (!found.isEmpty()) {
                            sendEvent(new AdEvent(AdEvent.AdEventType.CUEPOINTS_CHANGED, null));
                        }
                        player.loadUrl(url, new ArrayList<HashMap<String, String>>());
                        sendEvent(new AdEvent(AdEvent.AdEventType.LOADED, null));
                        if (handler != null) {
                            handler.postDelayed(poll, POLL_INTERVAL_MS);
                        }
                    }
                });
            }
        }, "ImaStreamManager");
        worker.setDaemon(true);
        worker.start();
    }

    /** Stops following the stream and drops the listeners. */
    public void destroy() {
        destroyed = true;
        if (handler != null) {
            handler.removeCallbacks(poll);
        }
        VideoStreamPlayer player = displayContainer.getVideoStreamPlayer();
        if (player != null) {
            player.removeCallback(callback);
        }
        currentBreak = null;
        currentAd = null;
    }

    /** The last ad break starting before the given stream time (seconds), or null. */
    public CuePoint getPreviousCuePointForStreamTime(double streamTime) {
        CuePoint previous = null;
        for (CuePoint cuePoint : cuePoints) {
            if (cuePoint.getStartTime() < streamTime
                    && (previous == null || cuePoint.getStartTime() > previous.getStartTime())) {
                previous = cuePoint;
            }
        }
        return previous;
    }

    /** The ad of the break playing now, or null. */
    public Ad getCurrentAd() {
        return currentAd;
    }

    private String resolveStreamUrl() {
        String assetKey = request.getAssetKey();
        if (assetKey != null) {
            return isAbsoluteUrl(assetKey) ? assetKey : null;
        }
        String videoId = request.getVideoId();
        if (videoId != null && isAbsoluteUrl(videoId)) {
            return videoId;
        }
        String source = request.getContentSourceId();
        if (videoId != null && source != null && isAbsoluteUrl(source)) {
            try {
                return URI.create(source).resolve(videoId).toString();
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    private String describeRequest() {
        return request.getAssetKey() != null ? "assetKey=" + request.getAssetKey()
                : "contentSourceId=" + request.getContentSourceId() + ", videoId=" + request.getVideoId();
    }

    private static boolean isAbsoluteUrl(String s) {
        try {
            URI uri = URI.create(s);
            return uri.isAbsolute() && uri.getScheme() != null && uri.getScheme().matches("(?i)https?|file");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Follows the position: starts and ends ad breaks. */
    private void checkPosition() {
        VideoStreamPlayer player = displayContainer.getVideoStreamPlayer();
        if (player == null) {
            return;
        }
        VideoProgressUpdate progress = player.getContentProgress();
        if (progress == null || progress == VideoProgressUpdate.VIDEO_TIME_NOT_READY) {
            return;
        }
        double time = progress.getCurrentTime();
        CuePoint inside = null;
        for (CuePoint cuePoint : cuePoints) {
            if (time >= cuePoint.getStartTime() && time < cuePoint.getEndTime()) {
                inside = cuePoint;
            }
        }
        if (currentBreak != null && inside != currentBreak) {
            endBreak(player, time >= currentBreak.getEndTime() - POLL_INTERVAL_MS / 1000.0);
        }
        if (inside != null && inside != currentBreak && !inside.isPlayed()) {
            startBreak(player, inside);
        }
    }

    private void startBreak(VideoStreamPlayer player, CuePoint cuePoint) {
        currentBreak = cuePoint;
        int index = cuePoints.indexOf(cuePoint);
        boolean preRoll = cuePoint.getStartTime() == 0;
        // The whole break is reported as one ad in a pod of one, taking the break's full length,
        // whereas the IMA SDK reports each ad of a pod separately, with its own duration and
        // position.
        currentAd = new AdImpl("ad-" + index, null, cuePoint.getEndTime() - cuePoint.getStartTime(), null,
                cuePoint.getStartTime(), preRoll ? 0 : index + 1, 1, 1);
        player.onAdBreakStarted();
        sendEvent(new AdEvent(AdEvent.AdEventType.AD_BREAK_STARTED, currentAd));
        sendEvent(new AdEvent(AdEvent.AdEventType.STARTED, currentAd));
    }

    private void endBreak(VideoStreamPlayer player, boolean playedOut) {
        CuePoint cuePoint = currentBreak;
        Ad ad = currentAd;
        if (playedOut) {
            cuePoint.setPlayed(true);
            sendEvent(new AdEvent(AdEvent.AdEventType.COMPLETED, ad));
        }
        currentBreak = null;
        currentAd = null;
        player.onAdBreakEnded();
        sendEvent(new AdEvent(AdEvent.AdEventType.AD_BREAK_ENDED, ad));
    }

    private void sendEvent(AdEvent event) {
        events.add(event);
        for (AdEvent.AdEventListener l : eventListeners) {
            l.onAdEvent(event);
        }
    }

    private void sendError(AdError error) {
        AdErrorEvent event = new AdErrorEvent(error, null);
        errors.add(event);
        for (AdErrorEvent.AdErrorListener l : errorListeners) {
            l.onAdError(event);
        }
    }

    private void post(Runnable r) {
        if (handler != null) {
            handler.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Reads the ad breaks of an HLS playlist (the first variant of a master playlist): a break
     * starts at EXT-X-CUE-OUT and ends at EXT-X-CUE-IN, or after the duration the CUE-OUT gives.
     * An unreadable playlist gives no breaks.
     */
    static List<CuePoint> readHlsCuePoints(String url) {
        List<CuePoint> result = new ArrayList<>();
        try {
            List<String> lines = readLines(url);
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).startsWith("#EXT-X-STREAM-INF")) {
                    for (int j = i + 1; j < lines.size(); j++) {
                        String next = lines.get(j).trim();
                        if (!next.isEmpty() && !next.startsWith("#")) {
                            url = URI.create(url).resolve(next).toString();
                            lines = readLines(url);
                            break;
                        }
                    }
                    break;
                }
            }
            double time = 0;
            double segmentDuration = 0;
            double breakStart = -1;
            double breakDuration = -1;
            for (String raw : lines) {
                String line = raw.trim();
                if (line.startsWith("#EXTINF:")) {
                    String value = line.substring(8);
                    int comma = value.indexOf(',');
                    segmentDuration = parseDouble(comma >= 0 ? value.substring(0, comma) : value, 0);
                } else if (line.startsWith("#EXT-X-CUE-OUT")) {
                    breakStart = time;
                    breakDuration = -1;
                    int colon = line.indexOf(':');
                    if (colon >= 0) {
                        String value = line.substring(colon + 1);
                        if (value.startsWith("DURATION=")) {
                            value = value.substring(9);
                        }
                        breakDuration = parseDouble(value, -1);
                    }
                } else if (line.startsWith("#EXT-X-CUE-IN")) {
                    if (breakStart >= 0 && time > breakStart) {
                        result.add(new CuePoint(breakStart, time));
                    }
                    breakStart = -1;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    time += segmentDuration;
                    segmentDuration = 0;
                }
            }
            if (breakStart >= 0) {
                double end = breakDuration > 0 ? breakStart + breakDuration : time;
                if (end > breakStart) {
                    result.add(new CuePoint(breakStart, end));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            return new ArrayList<>();
        }
        return result;
    }

    private static double parseDouble(String s, double fallback) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static List<String> readLines(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(AdsLoader.VAST_LOAD_TIMEOUT_MS);
        connection.setReadTimeout(AdsLoader.VAST_LOAD_TIMEOUT_MS);
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }
}
