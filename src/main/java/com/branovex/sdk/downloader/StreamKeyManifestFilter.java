/*
 * Narrows a manifest to the finished tracks of one download. A stream key of period, group and
 * track index is built for each finished video track, then each finished audio track. The manifest
 * is then copied with just those keys. Tracks not yet finished are left out of the copy.
 */
package com.branovex.sdk.downloader;

import com.branovex.android.player.ManifestFilter;
import com.google.android.exoplayer2.offline.FilterableManifest;
import com.google.android.exoplayer2.offline.StreamKey;

import java.util.LinkedList;
import java.util.List;

final class StreamKeyManifestFilter implements ManifestFilter {

    final Download download;

    StreamKeyManifestFilter(Download download) {
        this.download = download;
    }

    private void addStreamKeys(List<StreamKey> streamKeys, TrackDownload[] tracks) {
        for (TrackDownload trackDownload : tracks) {
            if (trackDownload.finished) {
                StreamKey streamKey = new StreamKey(trackDownload.periodIndex, trackDownload.groupIndex, trackDownload.trackIndex);
                streamKeys.add(streamKey);
            }
        }
    }

    @Override
    public FilterableManifest filter(FilterableManifest manifest) {
        List<StreamKey> streamKeys = new LinkedList<>();
        addStreamKeys(streamKeys, download.getVideoDownloadTracks());
        addStreamKeys(streamKeys, download.getAudioDownloadTracks());

        return (FilterableManifest) manifest.copy(streamKeys);
    }
}
