/*
 * Subclass of FileStorage that adds only a Context constructor, which passes straight to the
 * parent.
 */
package com.branovex.playmaker.app;

import android.content.Context;

import com.branovex.android.drm.FileStorage;

public class PlaybackView extends FileStorage {
    public PlaybackView(Context context) {
        super(context);
    }
}
