/*
 * Keeps one threshold for every SDK instance as an index into LEVELS, which SdkCore checks before
 * each Android log write.
 */
package app.pendinguploads;

/**
 * The SDK-wide log level. Levels in rising order: 'V', 'D', 'I', 'W', 'E'. A message is written
 * when its level is at or above the set one.
 */
final class LogConfig {
    private static final String LEVELS = "VDIWE";
    private static volatile int minLevel = LEVELS.indexOf('I');

    private LogConfig() {
    }

    static boolean isLoggable(char level) {
        // Example: with the default 'I' at index 2, 'd' becomes 'D' at index 1 and is dropped,
        // while 'w' at 3 is written; unknown letters give -1 and are never written.
        int index = LEVELS.indexOf(Character.toUpperCase(level));
        return index >= 0 && index >= minLevel;
    }

    /**
     * An unknown level is ignored and the current one kept.
     */
    static void setLogLevel(char level) {
        int index = LEVELS.indexOf(Character.toUpperCase(level));
        if (index >= 0) {
            minLevel = index;
        }
    }
}
