package com.branovex.sdk.subtitles;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.branovex.android.subtitles.SubtitleStyle;
import com.branovex.android.subtitles.SubtitlesRenderer;
import com.branovex.utils.Logger;

/**
 * Shows caller-supplied text as a single cue, using the same view and parser classes as playback.
 */
class SubtitlesPreview implements SubtitlesRenderer {

    BitmapSubtitleView view;
    private String subtitleText;

    /**
     * Wraps the text in a one-cue WebVTT document running from 0 to 1 second, then shows position
     * 0 so the cue is active. Does nothing until createView has created the view.
     */
    final void parseSubtitleText() {
        if (view == null) {
            return;
        }
        try {
            SubtitleParserHelper parser = new SubtitleParserHelper(Looper.getMainLooper(), null);
            parser.setType(0);
            String text = "WEBVTT\n\n" +
                    "1\n" +
                    "00:00:00.000 --> 00:00:1.000\n" +
                    this.subtitleText + "\n";
            parser.parseString(text, "", 0L);

            view.setJNIHelper(parser);
            view.updatePosition(0L);
        } catch (Exception | LinkageError e) {
            // A parse failure is logged, not thrown. In that case the view keeps the parser it had
            // before.
            Logger.error("SubtitlesPreview", "Error while parsing subtitle:" + e.getMessage(), e);
        }
    }

    @Override
    public View createView(Context context) {
        if (view == null) {
            view = new BitmapSubtitlesPreviewView(this, context);
            view.setImagePool(new ImagePool());
        }
        return view;
    }

    @Override
    public void setStyle(SubtitleStyle style) {
        if (view != null) {
            view.applyStyle(style);
            view.invalidate();
        }
    }

    @Override
    public void setText(String substring) {
        // Before createView the text is only stored. Afterwards every call parses it again.
        this.subtitleText = substring;
        if (view != null) {
            parseSubtitleText();
            view.invalidate();
        }
    }
}
