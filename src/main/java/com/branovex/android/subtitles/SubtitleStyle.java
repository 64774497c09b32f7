/*
 * Caption style value object assembled by a fluent Builder, which can start from defaults, from
 * the system captioning settings or from another style. All fields are final and public, and every
 * colour, size and edge value travels with a flag saying whether it replaces the subtitle's own
 * styling. The style is also Parcelable: fields are written and read in one fixed order, and the
 * typeface, which a parcel cannot carry, is passed as an index into a process-wide list shared by
 * the writer and the reader.
 */
package com.branovex.android.subtitles;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.accessibility.CaptioningManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable caption style handed to the subtitle renderers. Each colour, size and edge value has
 * an override flag that tells the renderer to use it instead of the styling of the subtitle
 * itself. Built with {@link Builder}.
 */
public class SubtitleStyle implements Parcelable {

    /**
     * Neutral scale; Builder.from with system defaults replaces it with the user's captioning font
     * scale.
     */
    public static final float DEFAULT_FONT_SCALE = 1.0f;
    public static final boolean DEFAULT_DRAW_ON_CANVAS_AREA = false;
    public static final int DEFAULT_TOP_MARGIN = 0;
    public static final int DEFAULT_BOTTOM_MARGIN = 0;
    public static final int DEFAULT_LEFT_MARGIN = 0;
    public static final int DEFAULT_RIGHT_MARGIN = 0;
    /**
     * Colours are packed ARGB ints as used by android.graphics.Color: white text on a black
     * background, with window and region fully transparent unless set.
     */
    public static final int DEFAULT_FOREGROUND_COLOR = Color.WHITE;
    public static final int DEFAULT_BACKGROUND_COLOR = Color.BLACK;
    public static final int DEFAULT_WINDOW_COLOR = Color.TRANSPARENT;
    public static final int DEFAULT_REGION_COLOR = Color.TRANSPARENT;
    /** No edge (CaptionStyleCompat.EDGE_TYPE_NONE). */
    public static final int DEFAULT_EDGE_TYPE = 0;
    public static final int DEFAULT_EDGE_COLOR = Color.WHITE;
    public static final int DEFAULT_EDGE_THICKNESS = 0;
    public static final int DEFAULT_EDGE_BLUR_RADIUS = 0;
    public static final Typeface DEFAULT_TYPEFACE = Typeface.DEFAULT;

    /**
     * Android's Parcelable contract requires a public static CREATOR field; the read side must
     * consume fields in the same order writeToParcel writes them.
     */
    public static final Creator<SubtitleStyle> CREATOR = new SubtitleStyleCreator();

    /**
     * Typefaces cannot be written to a parcel; a parcel carries the index of the typeface in this
     * list, so a style keeps its typeface when parcelled within this process.
     */
    private static final List<Typeface> parcelledTypefaces = new ArrayList<>();

    /**
     * Set once, by the Builder constructor or the Parcel constructor, so a style never changes
     * after creation; each value with an Override partner is set together with it in the same
     * builder call.
     */
    public final float fontScale;
    public final int fontSize;
    public final boolean fontSizeOverride;
    public final boolean drawOnCanvasArea;
    public final int topMargin;
    public final int bottomMargin;
    public final int leftMargin;
    public final int rightMargin;
    public final int foregroundColor;
    public final boolean foregroundColorOverride;
    public final int backgroundColor;
    public final boolean backgroundColorOverride;
    public final int windowColor;
    public final boolean windowColorOverride;
    public final int regionColor;
    public final boolean regionColorOverride;
    public final int edgeType;
    public final boolean edgeTypeOverride;
    public final int edgeColor;
    public final boolean edgeColorOverride;
    public final int edgeThickness;
    public final boolean edgeThicknessOverride;
    public final int edgeBlurRadius;
    public final boolean edgeBlurRadiusOverride;
    /**
     * Stored and parcelled without interpretation; the Builder leaves it at 0 unless
     * setImageScalingMode is called.
     */
    public final int imageScalingMode;
    /** Vertical shift of the subtitles in pixels; negative moves them up. */
    public final int verticalOffset;
    /** The typeface set on the builder, or null for the renderer's own. */
    public final Typeface typeface;
    /**
     * Derived, never set directly: true exactly when typeface is non-null, both after build and
     * after reading a parcel.
     */
    public final boolean hasCustomTypeface;

    /**
     * Copies every builder field, so later changes to the builder do not reach a style already
     * built.
     */
    private SubtitleStyle(Builder b) {
        fontScale = b.fontScale;
        fontSize = b.fontSize;
        fontSizeOverride = b.fontSizeOverride;
        drawOnCanvasArea = b.drawOnCanvasArea;
        topMargin = b.topMargin;
        bottomMargin = b.bottomMargin;
        leftMargin = b.leftMargin;
        rightMargin = b.rightMargin;
        foregroundColor = b.foregroundColor;
        foregroundColorOverride = b.foregroundColorOverride;
        backgroundColor = b.backgroundColor;
        backgroundColorOverride = b.backgroundColorOverride;
        windowColor = b.windowColor;
        windowColorOverride = b.windowColorOverride;
        regionColor = b.regionColor;
        regionColorOverride = b.regionColorOverride;
        edgeType = b.edgeType;
        edgeTypeOverride = b.edgeTypeOverride;
        edgeColor = b.edgeColor;
        edgeColorOverride = b.edgeColorOverride;
        edgeThickness = b.edgeThickness;
        edgeThicknessOverride = b.edgeThicknessOverride;
        edgeBlurRadius = b.edgeBlurRadius;
        edgeBlurRadiusOverride = b.edgeBlurRadiusOverride;
        imageScalingMode = b.imageScalingMode;
        verticalOffset = b.verticalOffset;
        typeface = b.typeface;
        hasCustomTypeface = b.typeface != null;
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding, removing or reordering a field on
     * one side only shifts every later value. Booleans arrive as ints, where any non-zero counts
     * as true.
     */
    SubtitleStyle(Parcel in) {
        fontScale = in.readFloat();
        fontSize = in.readInt();
        fontSizeOverride = in.readInt() != 0;
        drawOnCanvasArea = in.readInt() != 0;
        topMargin = in.readInt();
        bottomMargin = in.readInt();
        leftMargin = in.readInt();
        rightMargin = in.readInt();
        foregroundColor = in.readInt();
        foregroundColorOverride = in.readInt() != 0;
        backgroundColor = in.readInt();
        backgroundColorOverride = in.readInt() != 0;
        windowColor = in.readInt();
        windowColorOverride = in.readInt() != 0;
        regionColor = in.readInt();
        regionColorOverride = in.readInt() != 0;
        edgeType = in.readInt();
        edgeTypeOverride = in.readInt() != 0;
        edgeColor = in.readInt();
        edgeColorOverride = in.readInt() != 0;
        edgeThickness = in.readInt();
        edgeThicknessOverride = in.readInt() != 0;
        edgeBlurRadius = in.readInt();
        edgeBlurRadiusOverride = in.readInt() != 0;
        imageScalingMode = in.readInt();
        verticalOffset = in.readInt();
        // An index of -1, written for a null typeface, or one past the end of this process's list
        // yields null, so the style then has no custom typeface.
        int typefaceIndex = in.readInt();
        // The list is shared static state, so reads and appends are both done under its own lock.
        synchronized (parcelledTypefaces) {
            typeface = typefaceIndex >= 0 && typefaceIndex < parcelledTypefaces.size()
                    ? parcelledTypefaces.get(typefaceIndex) : null;
        }
        hasCustomTypeface = typeface != null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as 1 or 0 so that every field takes one int; the last int is the
        // typeface slot.
        dest.writeFloat(fontScale);
        dest.writeInt(fontSize);
        dest.writeInt(fontSizeOverride ? 1 : 0);
        dest.writeInt(drawOnCanvasArea ? 1 : 0);
        dest.writeInt(topMargin);
        dest.writeInt(bottomMargin);
        dest.writeInt(leftMargin);
        dest.writeInt(rightMargin);
        dest.writeInt(foregroundColor);
        dest.writeInt(foregroundColorOverride ? 1 : 0);
        dest.writeInt(backgroundColor);
        dest.writeInt(backgroundColorOverride ? 1 : 0);
        dest.writeInt(windowColor);
        dest.writeInt(windowColorOverride ? 1 : 0);
        dest.writeInt(regionColor);
        dest.writeInt(regionColorOverride ? 1 : 0);
        dest.writeInt(edgeType);
        dest.writeInt(edgeTypeOverride ? 1 : 0);
        dest.writeInt(edgeColor);
        dest.writeInt(edgeColorOverride ? 1 : 0);
        dest.writeInt(edgeThickness);
        dest.writeInt(edgeThicknessOverride ? 1 : 0);
        dest.writeInt(edgeBlurRadius);
        dest.writeInt(edgeBlurRadiusOverride ? 1 : 0);
        dest.writeInt(imageScalingMode);
        dest.writeInt(verticalOffset);
        // -1 stands for no typeface; the reader maps it back to null.
        int typefaceIndex = -1;
        if (typeface != null) {
            synchronized (parcelledTypefaces) {
                // indexOf uses Typeface.equals, so writing the same typeface twice reuses its
                // slot: the first distinct typeface gets 0, the next 1, and writing the first
                // again gives 0 again.
                typefaceIndex = parcelledTypefaces.indexOf(typeface);
                if (typefaceIndex < 0) {
                    // Entries are only ever appended, never removed, so an index handed out
                    // earlier stays valid for the rest of the process.
                    parcelledTypefaces.add(typeface);
                    typefaceIndex = parcelledTypefaces.size() - 1;
                }
            }
        }
        dest.writeInt(typefaceIndex);
    }

    @Override
    public int describeContents() {
        // 0 declares no file descriptors in the parcelled data.
        return 0;
    }

    /**
     * Builds a {@link SubtitleStyle}; every setter returns the builder.
     */
    public static class Builder {
        /**
         * Every field starts at the class defaults; fontSize, imageScalingMode and verticalOffset
         * start at 0, all override flags at false and the typeface at null.
         */
        private float fontScale = DEFAULT_FONT_SCALE;
        private int fontSize;
        private boolean fontSizeOverride;
        private boolean drawOnCanvasArea = DEFAULT_DRAW_ON_CANVAS_AREA;
        private int topMargin = DEFAULT_TOP_MARGIN;
        private int bottomMargin = DEFAULT_BOTTOM_MARGIN;
        private int leftMargin = DEFAULT_LEFT_MARGIN;
        private int rightMargin = DEFAULT_RIGHT_MARGIN;
        private int foregroundColor = DEFAULT_FOREGROUND_COLOR;
        private boolean foregroundColorOverride;
        private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
        private boolean backgroundColorOverride;
        private int windowColor = DEFAULT_WINDOW_COLOR;
        private boolean windowColorOverride;
        private int regionColor = DEFAULT_REGION_COLOR;
        private boolean regionColorOverride;
        private int edgeType = DEFAULT_EDGE_TYPE;
        private boolean edgeTypeOverride;
        private int edgeColor = DEFAULT_EDGE_COLOR;
        private boolean edgeColorOverride;
        private int edgeThickness = DEFAULT_EDGE_THICKNESS;
        private boolean edgeThicknessOverride;
        private int edgeBlurRadius = DEFAULT_EDGE_BLUR_RADIUS;
        private boolean edgeBlurRadiusOverride;
        private int imageScalingMode;
        private int verticalOffset;
        private Typeface typeface;

        /**
         * Gives a builder holding only the class defaults with no overrides set.
         */
        public Builder() {
        }

        /**
         * Starts from the system caption settings when systemDefaults is set (each value the user
         * set there overrides the subtitle's own), else from the defaults.
         */
        public static Builder from(Context context, boolean systemDefaults) {
            Builder builder = new Builder();
            // With systemDefaults false the context is not used at all.
            if (!systemDefaults) {
                return builder;
            }
            CaptioningManager manager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
            // Without a captioning service, the defaults come back as if systemDefaults were
            // false.
            if (manager == null) {
                return builder;
            }
            CaptioningManager.CaptionStyle style = manager.getUserStyle();
            // The font scale is always taken from the system, even when the user set no other
            // caption option.
            builder.fontScale = manager.getFontScale();
            // Region colour, edge thickness, blur radius, font size and margins are not taken from
            // the system and keep their defaults.
            if (style.hasForegroundColor()) {
                builder.setForegroundColor(style.foregroundColor, true);
            }
            if (style.hasBackgroundColor()) {
                builder.setBackgroundColor(style.backgroundColor, true);
            }
            if (style.hasWindowColor()) {
                builder.setWindowColor(style.windowColor, true);
            }
            if (style.hasEdgeType()) {
                builder.setEdgeType(style.edgeType, true);
            }
            if (style.hasEdgeColor()) {
                builder.setEdgeColor(style.edgeColor, true);
            }
            // Copied even when the user chose no font; build then sets hasCustomTypeface from
            // whether this is null.
            builder.typeface = style.getTypeface();
            return builder;
        }

        /**
         * Starts from the values of the given style.
         */
        public static Builder from(SubtitleStyle style) {
            // Copies every field including the override flags, so from(style).build() gives the
            // same values, and hasCustomTypeface is derived again in build.
            Builder b = new Builder();
            b.fontScale = style.fontScale;
            b.fontSize = style.fontSize;
            b.fontSizeOverride = style.fontSizeOverride;
            b.drawOnCanvasArea = style.drawOnCanvasArea;
            b.topMargin = style.topMargin;
            b.bottomMargin = style.bottomMargin;
            b.leftMargin = style.leftMargin;
            b.rightMargin = style.rightMargin;
            b.foregroundColor = style.foregroundColor;
            b.foregroundColorOverride = style.foregroundColorOverride;
            b.backgroundColor = style.backgroundColor;
            b.backgroundColorOverride = style.backgroundColorOverride;
            b.windowColor = style.windowColor;
            b.windowColorOverride = style.windowColorOverride;
            b.regionColor = style.regionColor;
            b.regionColorOverride = style.regionColorOverride;
            b.edgeType = style.edgeType;
            b.edgeTypeOverride = style.edgeTypeOverride;
            b.edgeColor = style.edgeColor;
            b.edgeColorOverride = style.edgeColorOverride;
            b.edgeThickness = style.edgeThickness;
            b.edgeThicknessOverride = style.edgeThicknessOverride;
            b.edgeBlurRadius = style.edgeBlurRadius;
            b.edgeBlurRadiusOverride = style.edgeBlurRadiusOverride;
            b.imageScalingMode = style.imageScalingMode;
            b.verticalOffset = style.verticalOffset;
            // The same Typeface instance is shared, not copied.
            b.typeface = style.typeface;
            return b;
        }

        public Builder setDrawOnCanvasArea(boolean drawOnCanvasArea) {
            this.drawOnCanvasArea = drawOnCanvasArea;
            return this;
        }

        /**
         * Passing null removes a custom typeface; build then sets hasCustomTypeface to false.
         */
        public Builder setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        /**
         * Unlike the colour setters, has no override flag; the value is taken as given, with no
         * range check.
         */
        public Builder setFontScale(float fontScale) {
            this.fontScale = fontScale;
            return this;
        }

        /**
         * Value and flag are always set together; calling with override false keeps the size
         * stored but clears the flag.
         */
        public Builder setFontSize(int fontSize, boolean override) {
            this.fontSize = fontSize;
            this.fontSizeOverride = override;
            return this;
        }

        public Builder setForegroundColor(int color, boolean override) {
            this.foregroundColor = color;
            this.foregroundColorOverride = override;
            return this;
        }

        /** Replaces the alpha of the foreground colour; opacity runs from 0 to 1. */
        public Builder setForegroundOpacity(float opacity) {
            // Keeps the override flag and the RGB part; order matters, since a later
            // setForegroundColor replaces the whole colour, alpha included, while calling this
            // after it keeps the new RGB. Example: white then 0.5 gives 0x80FFFFFF.
            this.foregroundColor = withOpacity(foregroundColor, opacity);
            return this;
        }

        public Builder setBackgroundColor(int color, boolean override) {
            this.backgroundColor = color;
            this.backgroundColorOverride = override;
            return this;
        }

        /**
         * Same as setForegroundOpacity for the background colour; the background override flag is
         * not touched.
         */
        public Builder setBackgroundOpacity(float opacity) {
            this.backgroundColor = withOpacity(backgroundColor, opacity);
            return this;
        }

        public Builder setWindowColor(int color, boolean override) {
            this.windowColor = color;
            this.windowColorOverride = override;
            return this;
        }

        /**
         * Alpha-only change to the window colour; from the transparent default, opacity 1 gives
         * opaque black 0xFF000000.
         */
        public Builder setWindowOpacity(float opacity) {
            this.windowColor = withOpacity(windowColor, opacity);
            return this;
        }

        public Builder setRegionColor(int color, boolean override) {
            this.regionColor = color;
            this.regionColorOverride = override;
            return this;
        }

        /**
         * Same for the region colour: from its transparent default, 0.5 yields 0x80000000.
         */
        public Builder setRegionOpacity(float opacity) {
            this.regionColor = withOpacity(regionColor, opacity);
            return this;
        }

        /**
         * The edge type code is stored unchecked; 0 is the no-edge default.
         */
        public Builder setEdgeType(int edgeType, boolean override) {
            this.edgeType = edgeType;
            this.edgeTypeOverride = override;
            return this;
        }

        public Builder setEdgeColor(int color, boolean override) {
            this.edgeColor = color;
            this.edgeColorOverride = override;
            return this;
        }

        /**
         * Thickness is stored as given, negatives included, with its override flag replaced in the
         * same call.
         */
        public Builder setEdgeThickness(int thickness, boolean override) {
            this.edgeThickness = thickness;
            this.edgeThicknessOverride = override;
            return this;
        }

        /**
         * Like setEdgeThickness, the radius is stored unchecked and its override flag replaced
         * together with it.
         */
        public Builder setEdgeBlurRadius(int radius, boolean override) {
            this.edgeBlurRadius = radius;
            this.edgeBlurRadiusOverride = override;
            return this;
        }

        /**
         * Margins carry no override flag and are stored unchecked.
         */
        public Builder setTopMargin(int margin) {
            this.topMargin = margin;
            return this;
        }

        public Builder setBottomMargin(int margin) {
            this.bottomMargin = margin;
            return this;
        }

        public Builder setLeftMargin(int margin) {
            this.leftMargin = margin;
            return this;
        }

        public Builder setRightMargin(int margin) {
            this.rightMargin = margin;
            return this;
        }

        public Builder setImageScalingMode(int mode) {
            this.imageScalingMode = mode;
            return this;
        }

        /**
         * Stored unchecked and unbounded.
         */
        public Builder setVerticalOffset(int offset) {
            this.verticalOffset = offset;
            return this;
        }

        /**
         * Each call makes a new immutable style from the current values, so the builder can be
         * changed and built again without affecting earlier results.
         */
        public SubtitleStyle build() {
            return new SubtitleStyle(this);
        }

        private static int withOpacity(int color, float opacity) {
            // Opacity is clamped to 0..1 and scaled to 0..255 with rounding: 0.5 gives 127.5,
            // rounded to 128 (0x80); NaN survives the clamps and Math.round turns it into alpha 0.
            int alpha = Math.round(Math.max(0f, Math.min(1f, opacity)) * 255);
            // Masks off the old alpha and puts the new one in the top byte; alpha 255 makes the
            // int negative, which is normal for an opaque ARGB colour.
            return (color & 0x00FFFFFF) | (alpha << 24);
        }
    }
}
