/*
 * Keeps the whole state of one download: its id, remote URL and local folder, the available video,
 * audio and text tracks, and the user's selection of them. It also holds the chunk array and the
 * TrackDownload objects that can produce more chunks per track. selectChunk hands out the next
 * pending chunk. It scans known chunks first and then asks the selected tracks' TrackDownloads, in
 * the order video, audio, text. computeSize adds selected chunk lengths to per-track byte
 * estimates and caches the sum until the chunks or the selection change. Request headers and query
 * parameters are copied into Bundles owned by this object, so the caller's Bundle or Map is not
 * kept.
 */
package com.branovex.sdk.downloader;

import android.os.Bundle;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.HeaderDataSourceFactory;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.BaseTrack;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.utils.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A download together with its tracks, track selection and chunks.
 * <p>
 * Media types used by the chunks and tracks: 0 video, 1 audio, 2 text. Chunks of media type 3 and 4
 * do not belong to a selectable track.
 */
public class Download implements Serializable {

    private final String downloadId;
    private final String remoteUrl;
    private final File localBaseFolder;
    private final boolean mergeVideoTracks;
    private final Bundle requestHeaders = new Bundle();
    /**
     * Query parameters
     */
    private final Bundle queryParams = new Bundle();
    private com.branovex.android.player.track.AudioTrack[] audioTracks;
    private com.branovex.android.player.track.SubtitleTrack[] textTracks;
    private com.branovex.android.player.track.VideoQuality[] videoTracks;
    private TrackDownload[] videoDownloadTracks;
    private TrackDownload[] audioDownloadTracks;
    private TrackDownload[] textDownloadTracks;
    private int[] audioTrackIndices;
    private int[] textTrackIndices;
    /**
     * -1 means no video track is selected. Any index outside videoTracks also selects no video in
     * selectChunk and computeSize.
     */
    private int videoTrackIndex = -1;
    private int state = 4;
    /**
     * Source of the numbers handed out by nextSequence.
     */
    private int counter;
    private DownloadChunk[] chunks;
    private int contentType = -1;
    /**
     * -1 means no size was declared, and getTotalSize then sums downloaded bytes instead.
     * setTotalSize stores at least 0, so after any call the fallback no longer applies.
     */
    private long totalSize = -1L;
    /**
     * Local path of the downloaded content.
     */
    private String localPath;
    private DrmConfiguration contentInfo;
    /**
     * Total size in bytes, as cached by {@link #computeSize()}. This is invalidated whenever the chunks or the
     * track selection change.
     */
    private long cachedSize = -1L;

    public Download(String id, String url,
                    File localBaseFolder,
                    boolean mergeVideoTracks) {
        this.downloadId = id;
        this.remoteUrl = url;
        this.localBaseFolder = localBaseFolder;
        this.mergeVideoTracks = mergeVideoTracks;
    }

    private static void copyBundle(Bundle bundle, Bundle src) {
        // The target is cleared first, so keys from an earlier call never survive. A null or empty
        // source leaves the Bundle empty.
        bundle.clear();
        if (src != null && src.size() > 0) {
            bundle.putAll(src);
        }
    }

    private static void copyMapToBundle(Bundle bundle, Map<String, String> headers) {
        bundle.clear();
        if (headers == null || headers.size() == 0) {
            return;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Entries with a null key or value are dropped rather than stored.
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            bundle.putString(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns the first track whose getFormatIndex equals formatIndex; the loop condition stops
     * the scan once a match is found. Returns null when there is no match or the array is null.
     */
    private BaseTrack findTrack(BaseTrack[] tracks, int formatIndex) {
        BaseTrack result = null;
        if (tracks != null) {
            for (int i = 0; i < tracks.length && result == null; i++) {
                if (tracks[i].getFormatIndex() == formatIndex) {
                    result = tracks[i];
                }
            }
        }
        return result;
    }

    /**
     * A download track matches when its formatIndex field equals the given index. The first match
     * wins, and the result is null if there is none.
     */
    private TrackDownload findDownloadTrack(TrackDownload[] tracks, int formatIndex) {
        if (tracks == null) {
            return null;
        }
        for (TrackDownload track : tracks) {
            if (track.formatIndex == formatIndex) {
                return track;
            }
        }
        return null;
    }

    TrackDownload[] getVideoDownloadTracks() {
        return videoDownloadTracks;
    }

    public VideoQuality[] getVideoTracks() {
        return videoTracks;
    }

    /**
     * Returns 0 whenever the chunk array is null, even if estimates exist. For video, formatIndex
     * is used directly as a position in videoDownloadTracks. For audio and text, it is matched
     * against each TrackDownload's formatIndex field.
     */
    public long getTrackSize(int trackType, int formatIndex) {
        if (chunks == null) {
            return 0;
        }
        if (trackType == 0) {
            if (videoDownloadTracks != null && formatIndex < videoDownloadTracks.length) {
                return videoDownloadTracks[formatIndex].estimatedBytes;
            }
        } else if (trackType == 1) {
            TrackDownload track = findDownloadTrack(audioDownloadTracks, formatIndex);
            if (track != null) {
                return track.estimatedBytes;
            }
        } else if (trackType == 2) {
            TrackDownload track = findDownloadTrack(textDownloadTracks, formatIndex);
            if (track != null) {
                return track.estimatedBytes;
            }
        }
        // Without an estimate, the length of the first chunk of that type and index is returned.
        // Chunks made by DownloadChunk.fromChunk have length -1, so the result can be -1.
        for (DownloadChunk chunk : chunks) {
            if (chunk.mediaType == trackType && chunk.trackIndex == formatIndex) {
                return chunk.length;
            }
        }
        return 0;
    }

    /**
     * Returns the next chunk to load, or null when nothing is left. A chunk becomes eligible again
     * once its loader clears inProgress without setting completed.
     */
    DownloadChunk selectChunk(HeaderDataSourceFactory dataSourceFactory) throws Exception {
        if (chunks == null) {
            return null;
        }
        final int videoTrackIndex = getVideoTrackIndex();
        final int[] audioTrackIndices = getAudioTrackIndices();
        final int[] textTrackIndices = getTextTrackIndices();

        for (DownloadChunk chunk : chunks) {
            if (chunk.completed || chunk.inProgress) {
                continue;
            }
            // Media types 3 and 4 are returned whatever the selection is.
            if (chunk.mediaType == 3 || chunk.mediaType == 4) {
                return chunk;
            }
            if (chunk.mediaType == 0) {
                if (chunk.trackIndex == videoTrackIndex) {
                    return chunk;
                }
            }
            if (audioTrackIndices != null && chunk.mediaType == 1) {
                // binarySearch needs the index arrays sorted, which setAudioTrackIndices and
                // setTextTrackIndices ensure.
                int trackIndexInArray = Arrays.binarySearch(audioTrackIndices, chunk.trackIndex);
                if (trackIndexInArray >= 0) {
                    return chunk;
                }
            }
            if (textTrackIndices != null && chunk.mediaType == 2) {
                int trackIndexInArray = Arrays.binarySearch(textTrackIndices, chunk.trackIndex);
                if (trackIndexInArray >= 0) {
                    return chunk;
                }
            }
        }

        // No pending chunk is known yet, ask the selected tracks for their next chunk
        if (videoTracks != null && videoDownloadTracks != null && videoTrackIndex >= 0 && videoTrackIndex < videoTracks.length) {
            DownloadChunk nextVideoChunk = videoDownloadTracks[videoTrackIndex].nextChunk(this, dataSourceFactory);
            if (nextVideoChunk != null) {
                return nextVideoChunk;
            }
        }

        if (audioTrackIndices != null && audioDownloadTracks != null) {
            for (int audioTrackIndex : audioTrackIndices) {
                TrackDownload audioDownloadTrack = findDownloadTrack(audioDownloadTracks, audioTrackIndex);
                if (audioDownloadTrack != null) {
                    DownloadChunk nextAudioChunk = audioDownloadTrack.nextChunk(this, dataSourceFactory);
                    if (nextAudioChunk != null) {
                        return nextAudioChunk;
                    }
                } else {
                    Logger.log("Download", "Unable to find audio track with track index " + audioTrackIndex);
                }
            }
        }

        if (textTrackIndices != null && textDownloadTracks != null) {
            for (int textTrackIndex : textTrackIndices) {
                TrackDownload textDownloadTrack = findDownloadTrack(textDownloadTracks, textTrackIndex);
                if (textDownloadTrack != null) {
                    // Embedded text tracks are skipped
                    if (textDownloadTrack.trackGroups == null || textDownloadTrack.trackGroups.get(textDownloadTrack.groupIndex).embeddedTrackGroupIndex == -1) {
                        DownloadChunk nextTextChunk = textDownloadTrack.nextChunk(this, dataSourceFactory);
                        if (nextTextChunk != null) {
                            return nextTextChunk;
                        }
                    }
                } else {
                    Logger.log("Download", "Unable to find text track with track index " + textTrackIndex);
                }
            }
        }
        return null;
    }

    void setContentType(int contentType) {
        this.contentType = contentType;
    }

    void setTotalSize(long totalSize) {
        // Negative input is stored as 0. For example, setTotalSize(-5) makes getTotalSize return 0
        // rather than the sum of downloaded bytes.
        this.totalSize = Math.max(0, totalSize);
    }

    public void setRequestHeaders(Bundle requestHeaders) {
        copyBundle(this.requestHeaders, requestHeaders);
    }

    void setContentInfo(DrmConfiguration contentInfo) {
        this.contentInfo = contentInfo;
    }

    void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    void setAudioTracks(List<AudioTrack> audioTracks) {
        setAudioTracks(audioTracks.toArray(new com.branovex.android.player.track.AudioTrack[audioTracks.size()]));
    }

    void setRequestHeadersMap(Map<String, String> requestHeaders) {
        copyMapToBundle(this.requestHeaders, requestHeaders);
    }

    public void setAudioTrackIndices(int[] audioTrackIndices) {
        // The caller's array is stored and then sorted in place, so its order changes. The cached
        // size is reset because the selection changed.
        this.audioTrackIndices = audioTrackIndices;
        this.cachedSize = -1L;
        if (this.audioTrackIndices != null) {
            Arrays.sort(this.audioTrackIndices);
        }
    }

    void setAudioTracks(com.branovex.android.player.track.AudioTrack[] tracks) {
        this.audioTracks = tracks;
    }

    void setTextTracks(com.branovex.android.player.track.SubtitleTrack[] textTracks) {
        this.textTracks = textTracks;
    }

    void setVideoTracks(com.branovex.android.player.track.VideoQuality[] videoTracks) {
        this.videoTracks = videoTracks;
    }

    void setAudioDownloadTracks(TrackDownload[] audioTracks) {
        this.audioDownloadTracks = audioTracks;
    }

    void addChunks(DownloadChunk[] moreChunks) {
        if (moreChunks == null) {
            return;
        }
        if (chunks == null) {
            setChunks(moreChunks);
        } else {
            // The new chunks are appended after the existing ones, so scan order in selectChunk
            // keeps older chunks first.
            DownloadChunk[] newArray = new DownloadChunk[chunks.length + moreChunks.length];
            System.arraycopy(chunks, 0, newArray, 0, chunks.length);
            System.arraycopy(moreChunks, 0, newArray, chunks.length, moreChunks.length);
            chunks = newArray;
        }
        cachedSize = -1L;
    }

    boolean hasDrmSupport() {
        // True only when a license URL is set and PlayerSDK.storage has an entry for it.
        return contentInfo != null && contentInfo.licenseUrl != null && PlayerSDK.storage.get(contentInfo.licenseUrl) != null;
    }

    int nextSequence() {
        // Post-increment: the first call returns 0, then 1, 2 and so on.
        return counter++;
    }

    /**
     * Video track index to download.
     *
     * @param videoTrackIndex Video track to use or -1 to ignore
     */
    public void setVideoTrackIndex(int videoTrackIndex) {
        // The cached size is reset along with the new index.
        cachedSize = -1L;
        this.videoTrackIndex = videoTrackIndex;
    }

    public void setQueryParams(Bundle queryParams) {
        copyBundle(this.queryParams, queryParams);
    }

    void setTextDownloadTracks(List<TrackDownload> textTracks) {
        setTextDownloadTracksArray(textTracks.toArray(new TrackDownload[textTracks.size()]));
    }

    void setQueryParamsMap(Map<String, String> queryParams) {
        copyMapToBundle(this.queryParams, queryParams);
    }

    /**
     * Indexes of all the text tracks that needs to be downloaded.
     *
     * @param textTrackIndices array of the text tracks indices or null if no text is needed
     */
    public void setTextTrackIndices(int[] textTrackIndices) {
        // Stored and sorted in place like the audio indices, so binarySearch can find entries.
        this.textTrackIndices = textTrackIndices;
        this.cachedSize = -1L;
        if (this.textTrackIndices != null) {
            Arrays.sort(this.textTrackIndices);
        }
    }

    void setTextDownloadTracksArray(TrackDownload[] textDownloadTracks) {
        this.textDownloadTracks = textDownloadTracks;
    }

    void setChunks(DownloadChunk[] chunks) {
        // Only setChunks, addChunks and the three selection setters reset the cache. Changing
        // download tracks or a chunk's length later leaves the old cached size in place.
        this.cachedSize = -1L;
        this.chunks = chunks;
    }

    void setState(int state) {
        this.state = state;
    }

    void setTextTracksList(List<com.branovex.android.player.track.SubtitleTrack> textTracks) {
        setTextTracks(textTracks.toArray(new com.branovex.android.player.track.SubtitleTrack[textTracks.size()]));
    }

    void setVideoDownloadTracks(TrackDownload[] videoTracks) {
        this.videoDownloadTracks = videoTracks;
    }

    TrackDownload[] getAudioDownloadTracks() {
        return audioDownloadTracks;
    }

    void setVideoTracksList(List<VideoQuality> videoTracks) {
        setVideoTracks(videoTracks.toArray(new VideoQuality[videoTracks.size()]));
    }

    public com.branovex.android.player.track.AudioTrack[] getAudioTracks() {
        return audioTracks;
    }

    long getDeclaredSize() {
        // Unlike getTotalSize, this never falls back to downloaded bytes; it returns 0 when
        // nothing positive was declared.
        return totalSize <= 0 ? 0 : totalSize;
    }

    /**
     * Compares identity, location, track lists, selection, local path and chunks. State, counter,
     * request headers, query parameters, download tracks and contentInfo are ignored. Selection and chunks are
     * mutable, so equality and the hash change with them; do not change a Download while it is a
     * key in a hash-based collection.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Download.class != o.getClass()) return false;

        Download download = (Download) o;

        if (videoTrackIndex != download.videoTrackIndex) return false;
        if (!downloadId.equals(download.downloadId)) return false;
        if (!remoteUrl.equals(download.remoteUrl)) return false;
        if (!localBaseFolder.equals(download.localBaseFolder)) return false;
        if (!Arrays.equals(audioTracks, download.audioTracks)) return false;
        if (!Arrays.equals(textTracks, download.textTracks)) return false;
        if (!Arrays.equals(videoTracks, download.videoTracks)) return false;
        if (!Arrays.equals(audioTrackIndices, download.audioTrackIndices)) return false;
        if (!Arrays.equals(textTrackIndices, download.textTrackIndices)) return false;
        if (localPath != null ? !localPath.equals(download.localPath) : download.localPath != null)
            return false;
        return Arrays.equals(chunks, download.chunks);
    }

    DownloadChunk[] getChunks() {
        return chunks;
    }

    int getContentType() {
        return contentType;
    }

    public long getTotalSize() {
        // A declared size wins. Otherwise the result is the bytes downloaded so far across all
        // chunks, which grows as loaders run.
        if (totalSize >= 0) {
            return totalSize;
        }
        if (chunks == null) {
            return 0;
        }
        long total = 0;
        for (DownloadChunk chunk : chunks) {
            total += chunk.downloadedBytes;
        }
        return total;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, so equal downloads get equal hashes.
        int result = downloadId.hashCode();
        result = 31 * result + remoteUrl.hashCode();
        result = 31 * result + localBaseFolder.hashCode();
        result = 31 * result + Arrays.hashCode(audioTracks);
        result = 31 * result + Arrays.hashCode(textTracks);
        result = 31 * result + Arrays.hashCode(videoTracks);
        result = 31 * result + Arrays.hashCode(audioTrackIndices);
        result = 31 * result + Arrays.hashCode(textTrackIndices);
        result = 31 * result + videoTrackIndex;
        result = 31 * result + (localPath != null ? localPath.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(chunks);
        return result;
    }

    public DrmConfiguration getContentInfo() {
        return contentInfo;
    }

    public long computeSize() {
        // Returns 0 without caching when there are no chunks.
        if (chunks == null) {
            return 0;
        }
        if (cachedSize >= 0) {
            return cachedSize;
        }
        long totalSize = 0;
        int videoIndex = getVideoTrackIndex();
        int[] audioIndices = getAudioTrackIndices();
        int[] textIndices = getTextTrackIndices();
        for (DownloadChunk chunk : chunks) {
            // Chunks with a negative, unknown length add nothing.
            if (chunk.length < 0) {
                continue;
            }
            // Example: video index 1 and audio indices [0], with chunks video/1 of 100 bytes,
            // audio/0 of 50, type 3 of 10 and type 4 of 5, gives 160 before estimates. Type 3
            // always counts here; type 4 never does.
            if (chunk.mediaType == 0 && chunk.trackIndex == videoIndex) {
                totalSize += chunk.length;
            } else if (chunk.mediaType == 1 && audioIndices != null && Arrays.binarySearch(audioIndices, chunk.trackIndex) >= 0) {
                totalSize += chunk.length;
            } else if (chunk.mediaType == 2 && textIndices != null && Arrays.binarySearch(textIndices, chunk.trackIndex) >= 0) {
                totalSize += chunk.length;
            } else if (chunk.mediaType == 3) {
                totalSize += chunk.length;
            }
        }

        // The selected tracks' estimatedBytes are then added for chunks that are not created yet,
        // with the same lookups selectChunk uses.
        if (videoTracks != null && videoDownloadTracks != null && videoIndex >= 0 && videoIndex < videoTracks.length) {
            totalSize += videoDownloadTracks[videoIndex].estimatedBytes;
        }

        if (audioIndices != null && audioDownloadTracks != null) {
            for (int audioTrackIndex : audioIndices) {
                TrackDownload track = findDownloadTrack(audioDownloadTracks, audioTrackIndex);
                if (track != null) {
                    totalSize += track.estimatedBytes;
                }
            }
        }

        if (textIndices != null && textDownloadTracks != null) {
            for (int textTrackIndex : textIndices) {
                TrackDownload track = findDownloadTrack(textDownloadTracks, textTrackIndex);
                if (track != null) {
                    totalSize += track.estimatedBytes;
                }
            }
        }

        this.cachedSize = totalSize;
        return totalSize;
    }

    public Bundle getRequestHeaders() {
        return requestHeaders;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public File getLocalBaseFolder() {
        return localBaseFolder;
    }

    public String getLocalUrl() {
        if (localPath != null && !localPath.startsWith("file://")) {
            return "file://" + localPath;
        }
        return localPath;
    }

    public boolean isMergeVideoTracks() {
        return mergeVideoTracks;
    }

    public Bundle getQueryParams() {
        return queryParams;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public int[] getAudioTrackIndices() {
        return audioTrackIndices;
    }

    BaseTrack[] getSelectedAudioTracks() {
        // Returns null when there is no selection. Otherwise it follows the sorted index order and
        // drops indices with no matching track, so it can return an empty array.
        if (audioTrackIndices == null) {
            return null;
        }
        List<BaseTrack> tracks = new ArrayList<>();
        for (int formatIndex : audioTrackIndices) {
            BaseTrack track = findTrack(audioTracks, formatIndex);
            if (track != null) {
                tracks.add(track);
            }
        }
        return tracks.toArray(new BaseTrack[tracks.size()]);
    }

    public int[] getTextTrackIndices() {
        return textTrackIndices;
    }

    @Override
    public String toString() {
        return "Download{" +
                "id='" + downloadId + '\'' +
                ", remoteUrl='" + remoteUrl + '\'' +
                ", state=" + state +
                ", localBaseFolder=" + localBaseFolder +
                '}';
    }

    BaseTrack[] getSelectedTextTracks() {
        // Same rules as getSelectedAudioTracks, applied to the text tracks.
        if (textTrackIndices == null) {
            return null;
        }
        List<BaseTrack> tracks = new ArrayList<>();
        for (int formatIndex : textTrackIndices) {
            BaseTrack track = findTrack(textTracks, formatIndex);
            if (track != null) {
                tracks.add(track);
            }
        }
        return tracks.toArray(new BaseTrack[tracks.size()]);
    }

    public int getVideoTrackIndex() {
        return videoTrackIndex;
    }

    int getSelectedVideoLevel() {
        // Returns the selected quality's format index. It returns 0 when there are no video tracks
        // or the index is -1 or out of range.
        if (videoTracks != null && videoTracks.length > videoTrackIndex && videoTrackIndex >= 0) {
            return videoTracks[videoTrackIndex].getFormatIndex();
        } else {
            return 0;
        }
    }

    public int getState() {
        return state;
    }

    public TrackDownload[] getTextDownloadTracks() {
        return textDownloadTracks;
    }

    public com.branovex.android.player.track.SubtitleTrack[] getTextTracks() {
        return textTracks;
    }
}
