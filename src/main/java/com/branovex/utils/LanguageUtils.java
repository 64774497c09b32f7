package com.branovex.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Language codes of tracks (ISO 639-1, ISO 639-2 or BCP 47 tags) as locales.
 */
public final class LanguageUtils {

    /** ISO 639-2 codes, terminologic and bibliographic, to their two-letter code. */
    private static final Map<String, String> THREE_TO_TWO = new HashMap<>();

    static {
        for (String two : Locale.getISOLanguages()) {
            try {
                THREE_TO_TWO.put(new Locale(two).getISO3Language(), two);
            } catch (RuntimeException e) {
                // no three-letter code known for it
            }
        }
        String[][] bibliographic = {
                {"alb", "sq"}, {"arm", "hy"}, {"baq", "eu"}, {"bur", "my"}, {"chi", "zh"},
                {"cze", "cs"}, {"dut", "nl"}, {"fre", "fr"}, {"geo", "ka"}, {"ger", "de"},
                {"gre", "el"}, {"ice", "is"}, {"mac", "mk"}, {"mao", "mi"}, {"may", "ms"},
                {"per", "fa"}, {"rum", "ro"}, {"slo", "sk"}, {"tib", "bo"}, {"wel", "cy"}};
        for (String[] pair : bibliographic) {
            THREE_TO_TWO.put(pair[0], pair[1]);
        }
    }

    private LanguageUtils() {
    }

    /**
     * The locale of a language code; "deu", "ger", "de" and "de-DE" all give German. An unknown
     * code gives a locale of that code, whose display name is the code itself.
     */
    public static Locale toLocale(String language) {
        String tag = language.trim().replace('_', '-');
        String[] parts = tag.split("-", 2);
        String two = THREE_TO_TWO.get(parts[0].toLowerCase(Locale.ROOT));
        if (two != null) {
            tag = parts.length > 1 ? two + "-" + parts[1] : two;
        }
        Locale locale = Locale.forLanguageTag(tag);
        return locale.getLanguage().isEmpty() ? new Locale(language) : locale;
    }
}
