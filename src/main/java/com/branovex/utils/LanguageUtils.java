/*
 * Normalizes a language code through ExoPlayer's Util and parses the result as a BCP 47 tag. When
 * no language comes out, it falls back to a locale of the raw code. The code must not be null,
 * since it is trimmed first.
 */
package com.branovex.utils;

import com.google.android.exoplayer2.util.Util;

import java.util.Locale;

/**
 * Language codes of tracks (ISO 639-1, ISO 639-2 or BCP 47 tags) as locales.
 */
public final class LanguageUtils {

    private LanguageUtils() {
    }

    /**
     * The locale of a language code; "deu", "ger", "de" and "de-DE" all give German. An unknown
     * code gives a locale of that code, whose display name is the code itself.
     */
    public static Locale toLocale(String language) {
        // Util maps three-letter codes (terminologic and bibliographic) to their two-letter code.
        Locale locale = Locale.forLanguageTag(Util.normalizeLanguageCode(language.trim()));
        // An empty language means the tag did not parse; the fallback keeps the untrimmed input.
        return locale.getLanguage().isEmpty() ? new Locale(language) : locale;
    }
}
