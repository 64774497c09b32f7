/*
 * Adds a rendition entry for each video format change. It skips the change when the list's first
 * entry is not buffering and already has the same bitrate, so repeated reports of one rendition
 * add no rows.
 */
package com.branovex.sdk.debug.view;

import com.branovex.android.player.VideoEventAdapter;
import com.google.android.exoplayer2.Format;

class RenditionsVideoListener extends VideoEventAdapter {

    final RenditionsFragment fragment;

    RenditionsVideoListener(RenditionsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
        RenditionsFragment.RenditionEntry item = new RenditionsFragment.RenditionEntry(format);

        if (fragment.items.size() > 0) {
            RenditionsFragment.RenditionEntry firstItem = fragment.items.get(0);
            if (!firstItem.buffering && firstItem.format.bitrate == format.bitrate) {
                return;
            }
        }

        fragment.addEntry(item);
    }
}
