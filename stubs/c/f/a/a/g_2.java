// Stand-in for NPAW Youbora lib 6 (obfuscated names c.f.a.a.*): only what this project uses.
package c.f.a.a;

/**
 * Youbora log: keeps the debug level it is given.
 */
public final class g_2 {

    /** Log levels, from most to least verbose. */
    public enum b_2 {
        VERBOSE, DEBUG, NOTICE, WARNING, ERROR, SILENT
    }

    private static volatile b_2 level = b_2.ERROR;

    private g_2() {
    }

    /** Sets the debug level. */
    public static void b(b_2 debugLevel) {
        // Only stores the level, and nothing in this stub reads it, whereas the Youbora log writes
        // messages at or above the level to the Android log.
        level = debugLevel;
    }
}
