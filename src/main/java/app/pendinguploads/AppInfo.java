/*
 * Carries the instance number SdkCore gives each initialized SDK object, and offers encode and
 * decode, which the preference code calls on keys and values; both return their argument as is, so
 * stored keys equal the plain names.
 */
package app.pendinguploads;

/**
 * Identity of this SDK instance within the process, and the encoding of preference keys and
 * values.
 */
class AppInfo {
    private final int instanceNumber;

    AppInfo(int instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    /**
     * Number of this SDK instance within the process, counted from 1.
     */
    int getInstanceNumber() {
        return instanceNumber;
    }

    /**
     * Encoding of preference keys and values. They are stored as given.
     */
    static String encode(String value) {
        return value;
    }

    /**
     * Reverses encode.
     */
    static String decode(String value) {
        return value;
    }
}
