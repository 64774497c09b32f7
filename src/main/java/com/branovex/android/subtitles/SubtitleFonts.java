/*
 * Resolves subtitle typefaces from a small preset table indexed 0 to 7, where 0 to 3 are platform
 * typefaces and 4 to 7 are fonts loaded from app assets on first use. Family names such as "Sans
 * Serif" are normalized and mapped through a static name-to-index table before the preset lookup.
 * Asset loads that fail fall back to Typeface.DEFAULT. Styled variants are derived from a base
 * typeface with Typeface.create. All state is static and shared by every caller in the process.
 */
package com.branovex.android.subtitles;

import android.content.Context;
import android.graphics.Typeface;

import com.branovex.utils.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Manages the typefaces for the text values
 */
public final class SubtitleFonts {

    /**
     * Slots 4 to 7 start as null and are filled in place the first time they are requested. The
     * array length sets the valid index range.
     */
    private static final Typeface[] presetTypefaces = new Typeface[]{
            Typeface.DEFAULT,
            Typeface.SANS_SERIF,
            Typeface.MONOSPACE,
            Typeface.SERIF,
            null,
            null,
            null,
            null
    };

    private static String cursiveFontPath = "fonts/texgyrecursor/texgyrecursor-regular.otf";
    private static String scriptFontPath = "fonts/MarckScript/MarckScript-Regular.ttf";
    private static String handwritingFontPath = "fonts/LobsterTwo/LobsterTwo-Regular.ttf";
    private static String smallCapsFontPath = "fonts/Uberlin/Uberlin.ttf";

    /**
     * Keyed first by base typeface and then by style constant. getStyledTypeface only reads from
     * this map.
     */
    private static Map<Typeface, Map<Integer, Typeface>> styledTypefaceCache = new HashMap<>();

    private static final Map<String, Integer> familyTypeIndex = new HashMap<>();

    /**
     * Looked up with the caller's original family string, not the normalized key.
     */
    private static final Map<String, Typeface> familyTypefaceCache = new HashMap<>();


    /**
     * Returns a predefined typeface, loading asset fonts lazily.
     *
     * @param typefaceType the index of the typeface to return
     * @return the typeface
     */
    public static Typeface getTypeface(int typefaceType, Context context) {
        // Indices outside 0 to 7 fall through to the IllegalArgumentException below. For example,
        // 8 reports a valid range of 0 to 7.
        if (typefaceType >= 0 && typefaceType < presetTypefaces.length) {
            Typeface tf = presetTypefaces[typefaceType];
            // A null slot means its asset font has not been loaded yet.
            if (tf == null) {
                String path;
                switch (typefaceType) {
                    case 0:
                        tf = Typeface.DEFAULT;
                        break;
                    case 1:
                        tf = Typeface.SANS_SERIF;
                        break;
                    case 2:
                        tf = Typeface.MONOSPACE;
                        break;
                    case 3:
                        tf = Typeface.SERIF;
                        break;
                    case 4:
                        path = cursiveFontPath;
                        tf = loadAssetTypeface(context, path);
                        break;
                    case 5:
                        path = scriptFontPath;
                        tf = loadAssetTypeface(context, path);
                        break;
                    case 6:
                        path = handwritingFontPath;
                        tf = loadAssetTypeface(context, path);
                        break;
                    case 7:
                        path = smallCapsFontPath;
                        tf = loadAssetTypeface(context, path);
                        break;
                    default:
                        break;
                }
                // A failed asset load is replaced by DEFAULT and stored. Later calls for that
                // index return DEFAULT without retrying the load.
                if (tf == null) {
                    tf = Typeface.DEFAULT;
                }
                presetTypefaces[typefaceType] = tf;
            }
            return tf;
        }
        throw new IllegalArgumentException("Unknown font type: " + typefaceType + ". The font type needs to be 0 <= fontType <= " + (presetTypefaces.length - 1));
    }

    /**
     * Any exception from Typeface.createFromAsset, such as a missing asset, is logged and turned
     * into a null return.
     */
    private static Typeface loadAssetTypeface(Context context, String path) {
        try {
            return Typeface.createFromAsset(context.getAssets(), path);
        } catch (Exception ex) {
            Logger.error("SubtitleFonts", "Unable to load subtitle font from " + path + ": " + ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Returns a variant of the base typeface. If baseTypeface is null then the default typeface is used.
     *
     * @param baseTypeface the base typeface
     * @param style        the desired style
     * @return the typeface to return
     */
    public static Typeface getStyledTypeface(Typeface baseTypeface, int style) {
        if (baseTypeface != null) {
            // A base typeface whose style already matches is returned as is, with no lookup or
            // creation.
            if (baseTypeface.getStyle() == style) {
                // the base Typeface already provides this style
                return baseTypeface;
            }
            // When there is no cached variant, or the base is null, control falls through to
            // Typeface.create. With a null base, that call uses the platform default family.
            Map<Integer, Typeface> styledVariants = styledTypefaceCache.get(baseTypeface);
            if (styledVariants != null) {
                Typeface typeface = styledVariants.get(style);
                if (typeface != null) {
                    return typeface;
                }
            }
        }

        // No styled variant exists yet, create the new Typeface.
        return Typeface.create(baseTypeface, style);
    }

    /**
     * Returns the typeface for the provided font family value.
     *
     * @param family  the font family name
     * @param context the context used to load asset fonts
     * @return the resolved typeface
     */
    public static Typeface getTypefaceForFamily(String family, Context context) {
        // The family name is lowercased and all whitespace is removed. For example, "Proportional
        // Sans Serif" becomes "proportionalsansserif", which maps to index 1 below.
        String key = family.toLowerCase(Locale.getDefault());
        key = key.replaceAll("\\s+", "");

        int fontIndex = 0;
        Integer integer = familyTypeIndex.get(key);
        if (integer != null) {
            fontIndex = integer;
        } else {
            // Only families missing from the index table reach this cache. A hit there returns
            // directly, without going through the preset table.
            Typeface typeface = familyTypefaceCache.get(family);
            if (typeface != null) {
                return typeface;
            }
            Logger.warning("SubtitleFonts", "Unable to resolve font for family: " + family);
            // An unresolved family falls back to index 0, which is Typeface.DEFAULT.
            fontIndex = 0;
        }

        return getTypeface(fontIndex, context);

    }

    static {
        // Maps normalized family names to preset indices. Several names share an index; for
        // example, monospacesansserif, monospacedsansserif and monospace all map to 2.
        familyTypeIndex.put("default", 0);
        familyTypeIndex.put("monospace", 2);
        familyTypeIndex.put("sansserif", 1);
        familyTypeIndex.put("serif", 3);
        familyTypeIndex.put("monospacesansserif", 2);
        familyTypeIndex.put("monospacedsansserif", 2);
        familyTypeIndex.put("monospaceserif", 4);
        familyTypeIndex.put("monospacedserif", 4);
        familyTypeIndex.put("proportionalsansserif", 1);
        familyTypeIndex.put("proportionalserif", 3);
        familyTypeIndex.put("cursive", 6);
        familyTypeIndex.put("casual", 5);
        familyTypeIndex.put("smallcapitals", 7);
    }

}
