package com.branovex.android.subtitles;

import android.content.Context;
import android.view.View;

/**
 * A subtitle output with its own view that shows a given text in the current style, as the
 * subtitles preview uses it.
 */
public interface SubtitlesRenderer extends SubtitlesRendererHandle {

    /**
     * Returns the view that shows the subtitles, creating it on the first call.
     */
    View createView(Context context);

    /**
     * Sets the text that is shown.
     */
    void setText(String text);
}
