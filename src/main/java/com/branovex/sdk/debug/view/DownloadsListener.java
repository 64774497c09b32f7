/*
 * Turns each canceled or completed media load into a row at the top of a DownloadsFragment list.
 * Both callbacks copy the load's parameters into a DownloadItem and insert it at index 0, so the
 * newest load comes first. They then notify the adapter and scroll to the top only when the list
 * was already showing its first row. Both work on the fragment's items, adapter, layoutManager and
 * recyclerView fields directly, so those must be set up before any load is reported.
 */
package com.branovex.sdk.debug.view;

import com.branovex.android.player.MediaLoadEventAdapter;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

class DownloadsListener extends MediaLoadEventAdapter {

    final DownloadsFragment fragment;

    DownloadsListener(DownloadsFragment f) {
        this.fragment = f;
    }

    @Override
    public void onLoadCanceled(
            DataSpec dataSpec,
            int dataType,
            int trackType,
            int trackSelectionReason,
            Format trackFormat,
            long mediaStartTimeMs,
            long mediaEndTimeMs,
            long elapsedRealtimeMs,
            long bytesLoaded,
            long loadDurationMs,
            int currentAttempt,
            int maxAttempts) {

        // trackSelectionReason and elapsedRealtimeMs are dropped here, as in the completed case.
        DownloadsFragment.DownloadItem i = new DownloadsFragment.DownloadItem(
                dataSpec,
                dataType,
                trackType,
                trackFormat,
                mediaStartTimeMs,
                mediaEndTimeMs,
                bytesLoaded,
                loadDurationMs,
                currentAttempt,
                maxAttempts
        );
        // The aborted mark is the only difference from a completed load's row.
        i.setAborted(true);
        fragment.items.add(0, i);
        fragment.adapter.notifyItemInserted(0);
        // A user scrolled down the list stays where they are; one watching the top follows new
        // rows.
        if(fragment.layoutManager.findFirstVisibleItemPosition() == 0) {
            fragment.recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onLoadCompleted(
            DataSpec dataSpec,
            int dataType,
            int trackType,
            int trackSelectionReason,
            Format trackFormat,
            long mediaStartTimeMs,
            long mediaEndTimeMs,
            long elapsedRealtimeMs,
            long bytesLoaded,
            long loadDurationMs,
            int currentAttempt,
            int maxAttempts) {
        DownloadsFragment.DownloadItem i = new DownloadsFragment.DownloadItem(
                dataSpec,
                dataType,
                trackType,
                trackFormat,
                mediaStartTimeMs,
                mediaEndTimeMs,
                bytesLoaded,
                loadDurationMs,
                currentAttempt,
                maxAttempts
        );
        // Same prepend as for canceled loads, without the aborted mark. trackSelectionReason and
        // elapsedRealtimeMs are not carried into the item.
        fragment.items.add(0, i);
        fragment.adapter.notifyItemInserted(0);
        if(fragment.layoutManager.findFirstVisibleItemPosition() == 0) {
            fragment.recyclerView.scrollToPosition(0);
        }
    }
}
