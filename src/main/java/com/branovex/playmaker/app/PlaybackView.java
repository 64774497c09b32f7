package com.branovex.playmaker.app;

import android.content.Context;

/**
 * Exposes only the single Context constructor of its parent.
 */
public class PlaybackView extends com.branovex.android.drm.FileStorage {
    public PlaybackView(Context context) {
        super(context);
    }
}
