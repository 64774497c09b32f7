/*
 * Redoes the preview cue on each size change: the parent sizes the bitmap first, then the preview
 * text is parsed again for the new size.
 */
package com.branovex.sdk.subtitles;

import android.content.Context;

/**
 * The view of a {@link SubtitlesPreview}. The cue is laid out for the size of the view, so the
 * preview text is parsed again whenever the size changes.
 */
class BitmapSubtitlesPreviewView extends BitmapSubtitleView {

    private final SubtitlesPreview preview;

    BitmapSubtitlesPreviewView(SubtitlesPreview preview, Context context) {
        super(context);
        this.preview = preview;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs even when no helper is set and the parent allocated nothing.
        preview.parseSubtitleText();
    }
}
