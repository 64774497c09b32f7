/*
 * Saves and restores the track selection of downloaded content as a JSON file named download.info
 * in the content's directory. save writes video ids as given, audio and text tracks encoded with
 * TrackIdCodec, and subtitle tracks as objects. load reads them back from a local file URI, and
 * the getters decode the stored ids into IntPair lists. A read failure is logged and leaves only
 * the affected field null, so callers must expect null or empty results.
 */
package com.branovex.android.datasource;

import android.net.Uri;

import com.branovex.android.player.IntPair;
import com.branovex.android.player.track.BaseTrack;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.utils.IoUtil;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadInfo {
    private static final String TAG = "ContentValues";

    /**
     * Null when nothing was loaded or parsing failed, an immutable empty list for an empty array,
     * otherwise the parsed subtitle tracks.
     */
    private final List<BaseTrack> sideloadedTracks;
    /**
     * Holds the stored ids unchanged; unlike the audio and text arrays, it is exposed directly and
     * never decoded into pairs.
     */
    public final int[] videoTracks;
    private final int[] audioTracks;
    private final int[] textTracks;

    private DownloadInfo(final int[] videoTracks, final int[] audioTracks, final int[] textTracks, final List<BaseTrack> sideloadedTracks) {
        this.videoTracks = videoTracks;
        this.audioTracks = audioTracks;
        this.textTracks = textTracks;
        this.sideloadedTracks = sideloadedTracks;
    }

    /**
     * A null or empty id, an unparsable URI and a URI that is not a local file all give an
     * instance whose four fields are null. Otherwise download.info is looked up in the parent
     * directory of the URI path, and the fields also stay null if that file is missing or
     * unreadable.
     */
    public static DownloadInfo load(String contentId) {
        if (contentId == null || contentId.isEmpty()) {
            return new DownloadInfo(null, null, null, null);
        }
        Uri uri;
        try {
            uri = Uri.parse(contentId);
        } catch (Exception e) {
            // Return early if we found no valid URI
            return new DownloadInfo(null, null, null, null);
        }
        // Return if we have no file URI
        if (!Util.isLocalFileUri(uri)) {
            return new DownloadInfo(null, null, null, null);
        }

        int[] videoTracks = null;
        int[] audioTracks = null;
        int[] textTracks = null;
        List<BaseTrack> sideloadedTracks = null;

        final File f = new File(new File(uri.getPath()).getParentFile(), "download.info");
        if (f.exists()) {
            JSONObject json = null;
            try {
                json = new JSONObject(IoUtil.readString(new BufferedInputStream(new FileInputStream(f))));
            } catch (Exception e) {
                Logger.w(TAG, "Unable to parse download.info: " + e.getMessage());
            }
            // Each array is read in its own try block, so a missing or malformed key leaves only
            // that field null while the others still load.
            if (json != null) {
                try {
                    final JSONArray val = json.getJSONArray("videoTracks");
                    videoTracks = parseIntArray(val);
                } catch (Exception e) {
                    Logger.e(TAG, "Unable to parse download.info video tracks: " + e.getMessage());
                }
                try {
                    final JSONArray val = json.getJSONArray("audioTracks");
                    audioTracks = parseIntArray(val);
                } catch (Exception e) {
                    Logger.e(TAG, "Unable to parse download.info audio tracks: " + e.getMessage());
                }
                try {
                    final JSONArray val = json.getJSONArray("textTracks");
                    textTracks = parseIntArray(val);
                } catch (Exception e) {
                    Logger.e(TAG, "Unable to parse download.info text tracks: " + e.getMessage());
                }
                try {
                    final JSONArray val = json.getJSONArray("sideloadedTracks");
                    sideloadedTracks = parseSideloadedTracks(val);
                } catch (Exception e) {
                    Logger.e(TAG, "Unable to parse download.info sideloaded tracks: " + e.getMessage());
                }
            }
        }

        return new DownloadInfo(videoTracks, audioTracks, textTracks, sideloadedTracks);
    }

    /**
     * Decodes each stored id with TrackIdCodec. An id without the marker bits, such as 3, makes
     * both getters return -1 and is kept as IntPair(3, 0). An encoded id such as 0x0001F002 strips
     * to 0x00010002, giving group 1 and index 2, and becomes IntPair(2, 1). A null array yields
     * null, not an empty list.
     */
    private List<IntPair> toTrackList(final int[] trackIds) {
        List<IntPair> tracks = null;
        if (trackIds != null) {
            tracks = new ArrayList<>();
            for (int id : trackIds) {
                final int group = TrackIdCodec.getTrackGroupIndex(id);
                final int index = TrackIdCodec.getTrackIndex(id);
                if (group == -1 && index == -1) {
                    tracks.add(new IntPair(id, 0));
                } else {
                    tracks.add(new IntPair(index, group));
                }
            }
        }
        return tracks;
    }

    /**
     * Unlike load, this takes contentId as a plain file path; download.info is written into its
     * parent directory and overwrites any earlier file. A null track array is written as an empty
     * JSON array, so it later loads as an empty list rather than null.
     */
    public static void save(
            String contentId, int[] videoTrackIds, BaseTrack[] audioTrackIds,
            BaseTrack[] textTrackIds, BaseTrack[] sideloadedTracks)
            throws IOException {
        final JSONObject metaJson = new JSONObject();
        BufferedWriter wr = null;
        try {
            metaJson.put("videoTracks", toJsonArray(videoTrackIds));
            metaJson.put("audioTracks", toJsonArray(encodeTracks(audioTrackIds)));
            metaJson.put("textTracks", toJsonArray(encodeTracks(textTrackIds)));
            metaJson.put("sideloadedTracks", sideloadedToJson(sideloadedTracks));

            final File f = new File(new File(contentId).getParentFile(), "download.info");
            wr = new BufferedWriter(new FileWriter(f));
            wr.write(metaJson.toString());

        } catch (JSONException e) {
            // JSON errors surface as IOException carrying the original message. Errors from
            // opening or writing the file propagate unchanged, and the writer is still closed in
            // the finally block.
            throw new IOException("Error while writing Manifest meta-data: " + e.getMessage());
        } finally {
            IoUtil.closeQuietly(wr);
        }
    }

    /**
     * Null or empty input gives a zero-length array. An element that is not a number makes getInt
     * throw; load catches and logs this and leaves that field null.
     */
    private static int[] parseIntArray(JSONArray videoTracks) throws JSONException {
        int[] videoTrackIds;
        if (videoTracks == null || videoTracks.length() == 0) {
            videoTrackIds = new int[0];
        } else {
            videoTrackIds = new int[videoTracks.length()];
            for (int i = 0; i < videoTrackIds.length; i++) {
                videoTrackIds[i] = videoTracks.getInt(i);
            }
        }
        return videoTrackIds;
    }

    /**
     * First counts the non-null tracks so the result has no gaps, then encodes them in order, so
     * [a, null, b] gives a two-element array. A null input gives null.
     */
    private static int[] encodeTracks(BaseTrack[] trackIds) {
        int[] tracks = null;
        if (trackIds != null) {
            int count = 0;
            for (BaseTrack bt : trackIds) {
                if (bt != null) {
                    count++;
                }
            }
            tracks = new int[count];
            int i = 0;
            for (int k = 0; k < trackIds.length; k++) {
                if (trackIds[k] != null) {
                    tracks[i++] = TrackIdCodec.encodeTrack(trackIds[k].getGroupIndex(), trackIds[k].getTrackIndex());
                }
            }
        }
        return tracks;
    }

    /**
     * Each element is parsed in its own try block, so one malformed entry is logged and skipped
     * while the rest are kept.
     */
    private static List<BaseTrack> parseSideloadedTracks(JSONArray array) {
        if (array == null || array.length() == 0) {
            return Collections.emptyList();
        }

        List<BaseTrack> tracks = new ArrayList<>(array.length());
        int count = array.length();
        for (int i = 0; i < count; i++) {
            try {
                JSONObject trackObj = array.getJSONObject(i);
                BaseTrack byType = null;
                int type = trackObj.getInt("type");
                // Only text tracks (type 2) can be sideloaded
                if (type == 2) {
                    SubtitleTrack tt = new SubtitleTrack();
                    // All four subtitle keys are required; if any is missing, getString throws and
                    // the whole entry is dropped.
                    tt.setUrl(trackObj.getString("SUBTITLE_URL"));
                    tt.setLanguage(trackObj.getString("SUBTITLE_LANGUAGE"));
                    tt.setLabel(trackObj.getString("SUBTITLE_NAME"));
                    tt.setMimeType(trackObj.getString("SUBTITLE_MIME"));
                    byType = tt;
                } else {
                    Logger.w(TAG, "Unsupported track type: " + type);
                }
                if (byType != null) {
                    tracks.add(byType);
                }
            } catch (JSONException e) {
                Logger.w(TAG, "Exception while reading sideloaded track.");
                e.printStackTrace();
            }
        }
        return tracks;
    }

    /**
     * A null or empty input gives an empty JSON array, never null.
     */
    private static JSONArray toJsonArray(int[] videoTrackIds) {
        final JSONArray videoTracksArray = new JSONArray();
        if (videoTrackIds != null) {
            if (videoTrackIds.length > 0) {
                for (int t : videoTrackIds) {
                    videoTracksArray.put(t);
                }
            }
        }
        return videoTracksArray;
    }

    /**
     * Only SubtitleTrack entries are written, each tagged with type 2 so that
     * parseSideloadedTracks accepts it back. Other track kinds and null entries are dropped.
     */
    private static JSONArray sideloadedToJson(BaseTrack[] sideloadedTracks) {
        final JSONArray sideTracksArray = new JSONArray();

        if (sideloadedTracks != null) {
            try {
                for (BaseTrack st : sideloadedTracks) {
                    if (st != null) {
                        JSONObject descr = new JSONObject();
                        if (st instanceof SubtitleTrack) {
                            SubtitleTrack t = (SubtitleTrack) st;
                            descr.put("SUBTITLE_URL", t.getUrl());
                            descr.put("SUBTITLE_MIME", t.getMimeType());
                            descr.put("SUBTITLE_LANGUAGE", t.getLanguage());
                            descr.put("SUBTITLE_NAME", t.getLabel());
                            descr.put("type", 2);
                            sideTracksArray.put(descr);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sideTracksArray;
    }

    /**
     * Builds a new list on every call from the stored encoded ids; returns null when no audio
     * tracks were loaded.
     */
    public List<IntPair> getAudioTracks() {
        return toTrackList(this.audioTracks);
    }

    public List<BaseTrack> getSideloadedTracks() {
        return sideloadedTracks;
    }

    public List<IntPair> getTextTracks() {
        return toTrackList(this.textTracks);
    }
}
