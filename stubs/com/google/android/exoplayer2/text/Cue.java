// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.text;

import android.graphics.Bitmap;
import android.text.Layout.Alignment;

import androidx.annotation.Nullable;

/** One piece of subtitle: text or a bitmap, with its placement. */
public class Cue {

    /** A value that is not set. */
    public static final float DIMEN_UNSET = -Float.MAX_VALUE;
    /** A type or anchor that is not set. */
    public static final int TYPE_UNSET = Integer.MIN_VALUE;

    public static final int ANCHOR_TYPE_START = 0;

    public static final int LINE_TYPE_FRACTION = 0;

    /** The text, or null for a bitmap cue. */
    @Nullable public final CharSequence text;
    @Nullable public final Alignment textAlignment;
    /** The bitmap, or null for a text cue. */
    @Nullable public final Bitmap bitmap;
    /** Vertical position: a fraction of the viewport height (or a line number). */
    public final float line;
    public final int lineType;
    public final int lineAnchor;
    /** Horizontal position as a fraction of the viewport width. */
    public final float position;
    public final int positionAnchor;
    /** Width as a fraction of the viewport width. */
    public final float size;
    /** Height of a bitmap cue as a fraction of the viewport height. */
    public final float bitmapHeight;

    /** A text cue with default placement. */
    public Cue(CharSequence text) {
        this(text, null, DIMEN_UNSET, TYPE_UNSET, TYPE_UNSET, DIMEN_UNSET, TYPE_UNSET, DIMEN_UNSET);
    }

    /** A text cue with the given placement. */
    public Cue(CharSequence text, @Nullable Alignment textAlignment, float line, int lineType, int lineAnchor,
            float position, int positionAnchor, float size) {
        this(text, textAlignment, null, line, lineType, lineAnchor, position, positionAnchor, size, DIMEN_UNSET);
    }

    /** A bitmap cue at the given position, anchored at its start corner, of the given size. */
    public Cue(Bitmap bitmap, float horizontalPosition, int horizontalPositionAnchor, float verticalPosition,
            int verticalPositionAnchor, float width, float height) {
        this(null, null, bitmap, verticalPosition, LINE_TYPE_FRACTION, verticalPositionAnchor, horizontalPosition,
                horizontalPositionAnchor, width, height);
    }

    private Cue(@Nullable CharSequence text, @Nullable Alignment textAlignment, @Nullable Bitmap bitmap, float line,
            int lineType, int lineAnchor, float position, int positionAnchor, float size, float bitmapHeight) {
        this.text = text;
        this.textAlignment = textAlignment;
        this.bitmap = bitmap;
        this.line = line;
        this.lineType = lineType;
        this.lineAnchor = lineAnchor;
        this.position = position;
        this.positionAnchor = positionAnchor;
        this.size = size;
        this.bitmapHeight = bitmapHeight;
    }
}
