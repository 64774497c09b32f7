// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.dash.manifest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A DASH SegmentTemplate URL with the identifiers $RepresentationID$, $Number$, $Bandwidth$ and
 * $Time$ (each with an optional printf width such as %05d) and $$ for a dollar sign.
 */
public final class UrlTemplate {

    private static final String REPRESENTATION = "RepresentationID";
    private static final String NUMBER = "Number";
    private static final String BANDWIDTH = "Bandwidth";
    private static final String TIME = "Time";
    private static final String ESCAPED_DOLLAR = "$$";
    private static final String DEFAULT_FORMAT_TAG = "%01d";

    private static final int REPRESENTATION_ID = 1;
    private static final int NUMBER_ID = 2;
    private static final int BANDWIDTH_ID = 3;
    private static final int TIME_ID = 4;

    private final List<String> strings;
    private final List<Integer> identifiers;
    private final List<String> formats;

    private UrlTemplate(List<String> strings, List<Integer> identifiers, List<String> formats) {
        this.strings = strings;
        this.identifiers = identifiers;
        this.formats = formats;
    }

    /** Parses a template. */
    public static UrlTemplate compile(String template) {
        List<String> strings = new ArrayList<>();
        List<Integer> identifiers = new ArrayList<>();
        List<String> formats = new ArrayList<>();
        StringBuilder literal = new StringBuilder();
        int position = 0;
        while (position < template.length()) {
            int dollar = template.indexOf('$', position);
            if (dollar == -1) {
                literal.append(template, position, template.length());
                position = template.length();
            } else if (dollar != position) {
                literal.append(template, position, dollar);
                position = dollar;
            } else if (template.startsWith(ESCAPED_DOLLAR, position)) {
                literal.append('$');
                position += 2;
            } else {
                int end = template.indexOf('$', position + 1);
                // An identifier with no closing dollar is kept as text here, unlike ExoPlayer's
                // UrlTemplate, which does not check for a missing closing dollar and fails in its
                // substring call with a StringIndexOutOfBoundsException.
                if (end == -1) {
                    // An unterminated identifier is kept as text.
                    literal.append(template, position, template.length());
                    position = template.length();
                    continue;
                }
                String identifier = template.substring(position + 1, end);
                String format = DEFAULT_FORMAT_TAG;
                int formatStart = identifier.indexOf("%0");
                if (formatStart != -1) {
                    format = identifier.substring(formatStart);
                    if (!format.endsWith("d") && !format.endsWith("x") && !format.endsWith("X")) {
                        format += "d";
                    }
                    identifier = identifier.substring(0, formatStart);
                }
                int id;
                // The width tag is split off before the identifier is matched, so
                // $RepresentationID%05d$ is accepted here and its tag is ignored by buildUri;
                // ExoPlayer strips width tags only from Number, Bandwidth and Time, so it rejects
                // that template with an IllegalArgumentException.
                switch (identifier) {
                    case REPRESENTATION:
                        id = REPRESENTATION_ID;
                        break;
                    case NUMBER:
                        id = NUMBER_ID;
                        break;
                    case BANDWIDTH:
                        id = BANDWIDTH_ID;
                        break;
                    case TIME:
                        id = TIME_ID;
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid template: " + template);
                }
                strings.add(literal.toString());
                literal.setLength(0);
                identifiers.add(id);
                formats.add(format);
                position = end + 1;
            }
        }
        strings.add(literal.toString());
        return new UrlTemplate(strings, identifiers, formats);
    }

    /** Builds the URL of one segment. */
    public String buildUri(String representationId, long segmentNumber, int bandwidth, long time) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < identifiers.size(); i++) {
            builder.append(strings.get(i));
            switch (identifiers.get(i)) {
                case REPRESENTATION_ID:
                    builder.append(representationId);
                    break;
                case NUMBER_ID:
                    builder.append(String.format(Locale.US, formats.get(i), segmentNumber));
                    break;
                case BANDWIDTH_ID:
                    builder.append(String.format(Locale.US, formats.get(i), bandwidth));
                    break;
                case TIME_ID:
                    builder.append(String.format(Locale.US, formats.get(i), time));
                    break;
                default:
                    break;
            }
        }
        builder.append(strings.get(strings.size() - 1));
        return builder.toString();
    }
}
