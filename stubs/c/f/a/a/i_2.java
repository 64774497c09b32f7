// Stand-in for NPAW Youbora lib 6 (obfuscated names c.f.a.a.*): only what this project uses.
package c.f.a.a;

import java.util.Locale;

/**
 * Youbora utilities.
 */
public final class i_2 {

    private i_2() {
    }

    /**
     * Builds a rendition name from size and bitrate (bits per second), e.g. 1280, 720, 2500000 gives
     * "1280x720@2.50Mbps". Unknown (non-positive) parts are left out; null when both are unknown.
     */
    public static String a(int width, int height, double bitrate) {
        StringBuilder sb = new StringBuilder();
        if (width > 0 && height > 0) {
            sb.append(width).append('x').append(height);
        }
        if (bitrate > 0) {
            if (sb.length() > 0) {
                sb.append('@');
            }
            if (bitrate < 1e3) {
                sb.append(String.format(Locale.US, "%.0fbps", bitrate));
            } else if (bitrate < 1e6) {
                sb.append(String.format(Locale.US, "%.0fKbps", bitrate / 1e3));
            } else {
                sb.append(String.format(Locale.US, "%.2fMbps", bitrate / 1e6));
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
