/*
 * Holds the integer resource ID that DeviceMetadata uses to look up the tablet flag.
 */
package com.branovex.resources;

public final class BoolResources {
    public static final int isTablet = 0x7f050003;
}
