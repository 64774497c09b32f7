// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Fetches and reads VAST and VMAP documents: the ad breaks (offsets) and their linear ads (id,
 * title, duration, media file). Wrappers and VMAP ad tag uris are followed.
 */
final class VastReader {

    private static final int MAX_DEPTH = 5;

    private final int timeoutMs;

    VastReader(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /** An ad as read, before it is placed in its pod. */
    private static final class RawAd {
        String id;
        String title;
        double duration = -1;
        String mediaUrl;
        int sequence = -1;
    }

    /** An ad break: offset in seconds (0 pre-roll, -1 post-roll) and its ads. */
    private static final class Break {
        final double offset;
        final List<RawAd> ads = new ArrayList<>();

        Break(double offset) {
            this.offset = offset;
        }
    }

    /**
     * Reads the ads of an ad tag (fetched) or of a response at hand (used when not null), in play
     * order: pre-roll pod, mid-roll pods by offset, post-roll pod.
     */
    List<Ad> read(String adTagUrl, String response) throws AdError {
        String xml = response != null ? response : fetch(adTagUrl);
        Element root = parse(xml);
        List<Break> breaks = new ArrayList<>();
        String name = localName(root);
        if ("VMAP".equals(name)) {
            for (Element adBreak : descendants(root, "AdBreak")) {
                double offset = parseOffset(adBreak.getAttribute("timeOffset"));
                if (Double.isNaN(offset)) {
                    continue;
                }
                Break target = null;
                for (Break b : breaks) {
                    if (b.offset == offset) {
                        target = b;
                    }
                }
                if (target == null) {
                    target = new Break(offset);
                    breaks.add(target);
                }
                target.ads.addAll(readAdSource(adBreak));
            }
        } else if ("VAST".equals(name)) {
            Break preRoll = new Break(0);
            preRoll.ads.addAll(readVast(root, 0));
            breaks.add(preRoll);
        } else {
            throw new AdError("Not a VAST or VMAP document: " + name);
        }
        Collections.sort(breaks, (a, b) -> Double.compare(sortKey(a.offset), sortKey(b.offset)));
        List<Ad> ads = new ArrayList<>();
        int midIndex = 0;
        for (Break b : breaks) {
            if (b.ads.isEmpty()) {
                continue;
            }
            int podIndex = b.offset == 0 ? 0 : b.offset < 0 ? -1 : ++midIndex;
            int position = 0;
            for (RawAd raw : b.ads) {
                position++;
                ads.add(new AdImpl(raw.id, raw.title, raw.duration, raw.mediaUrl, b.offset, podIndex,
                        b.ads.size(), position));
            }
        }
        return ads;
    }

    private static double sortKey(double offset) {
        return offset < 0 ? Double.MAX_VALUE : offset;
    }

    private List<RawAd> readAdSource(Element adBreak) throws AdError {
        for (Element source : children(adBreak, "AdSource")) {
            for (Element data : children(source, "VASTAdData")) {
                for (Element vast : children(data, "VAST")) {
                    return readVast(vast, 0);
                }
            }
            for (Element uri : children(source, "AdTagURI")) {
                Element vast = parse(fetch(uri.getTextContent().trim()));
                if ("VAST".equals(localName(vast))) {
                    return readVast(vast, 1);
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * The ads of a VAST document: its pod (ads with a sequence, in sequence order), or else its
     * first ad.
     */
    private List<RawAd> readVast(Element vast, int depth) throws AdError {
        List<RawAd> all = new ArrayList<>();
        for (Element ad : children(vast, "Ad")) {
            String sequence = ad.getAttribute("sequence");
            List<RawAd> found = new ArrayList<>();
            for (Element inLine : children(ad, "InLine")) {
                RawAd raw = readInLine(inLine);
                if (raw != null) {
                    raw.id = emptyToNull(ad.getAttribute("id"));
                    found.add(raw);
                }
            }
            for (Element wrapper : children(ad, "Wrapper")) {
                if (depth >= MAX_DEPTH) {
                    throw new AdError("Too many VAST wrappers");
                }
                for (Element uri : children(wrapper, "VASTAdTagURI")) {
                    Element wrapped = parse(fetch(uri.getTextContent().trim()));
                    if ("VAST".equals(localName(wrapped))) {
                        found.addAll(readVast(wrapped, depth + 1));
                    }
                }
            }
            if (!sequence.isEmpty()) {
                for (RawAd raw : found) {
                    try {
                        raw.sequence = Integer.parseInt(sequence.trim());
                    } catch (NumberFormatException e) {
                        raw.sequence = -1;
                    }
                }
            }
            all.addAll(found);
        }
        List<RawAd> pod = new ArrayList<>();
        for (RawAd raw : all) {
            if (raw.sequence >= 0) {
                pod.add(raw);
            }
        }
        if (!pod.isEmpty()) {
            Collections.sort(pod, (a, b) -> Integer.compare(a.sequence, b.sequence));
            return pod;
        }
        return all.isEmpty() ? all : Collections.singletonList(all.get(0));
    }

    /** A linear ad of an InLine element, or null when it has none. */
    private static RawAd readInLine(Element inLine) {
        for (Element creatives : children(inLine, "Creatives")) {
            for (Element creative : children(creatives, "Creative")) {
                for (Element linear : children(creative, "Linear")) {
                    RawAd raw = new RawAd();
                    for (Element title : children(inLine, "AdTitle")) {
                        raw.title = emptyToNull(title.getTextContent().trim());
                    }
                    for (Element duration : children(linear, "Duration")) {
                        raw.duration = parseTime(duration.getTextContent().trim());
                    }
                    for (Element mediaFiles : children(linear, "MediaFiles")) {
                        for (Element mediaFile : children(mediaFiles, "MediaFile")) {
                            if (raw.mediaUrl == null) {
                                raw.mediaUrl = emptyToNull(mediaFile.getTextContent().trim());
                            }
                        }
                    }
                    return raw;
                }
            }
        }
        return null;
    }

    /** "HH:MM:SS" or "HH:MM:SS.mmm" in seconds, -1 when unreadable. */
    static double parseTime(String text) {
        String[] parts = text.split(":");
        if (parts.length != 3) {
            return -1;
        }
        try {
            return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A VMAP time offset in seconds: 0 for start, -1 for end, NaN when it cannot be placed. */
    static double parseOffset(String text) {
        String t = text.trim().toLowerCase(Locale.US);
        // Only 0% and 100% are taken as percentages; VMAP also allows other percentages and "#n"
        // positions, which give NaN here, so read drops those breaks.
        if (t.equals("start") || t.equals("0%")) {
            return 0;
        }
        if (t.equals("end") || t.equals("100%")) {
            return -1;
        }
        double seconds = parseTime(t);
        return seconds >= 0 ? seconds : Double.NaN;
    }

    private String fetch(String url) throws AdError {
        if (url == null || url.isEmpty()) {
            throw new AdError("No ad tag url");
        }
        InputStream in = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code >= 400) {
                    throw new AdError("Ad request failed with HTTP " + code + ": " + url);
                }
            }
            in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AdError("Ad request failed: " + url, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing to do
                }
            }
        }
    }

    private static Element parse(String xml) throws AdError {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
            return document.getDocumentElement();
        } catch (Exception e) {
            throw new AdError("Unreadable ad response", e);
        }
    }

    private static String localName(Node node) {
        String name = node.getLocalName();
        if (name == null) {
            name = node.getNodeName();
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(colon + 1);
            }
        }
        return name;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(localName(n))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static List<Element> descendants(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                if (name.equals(localName(n))) {
                    result.add((Element) n);
                } else {
                    result.addAll(descendants((Element) n, name));
                }
            }
        }
        return result;
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }
}
