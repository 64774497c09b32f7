package com.branovex.android.datasource;

/**
 * Utility class for encoding bit fields as single ints from a pair of integers.
 * <p>
 * The track index is kept in the low 16 bits and the group index in the high 16 bits.
 * Bits 12 to 15 are set as a marker for encoded values.
 */
public class TrackIdCodec {
    private static int withMarker(int a) {
        // The marker shares bits 12-15 with the track index. Decoding clears them, so only track
        // indices 0 to 4095 come back intact.
        return a | 0xF000; // 0b1111000000000000
    }

    private static int toLowWord(int a) {
        return a & 0xFFFF;
    }

    private static int toHighWord(int a) {
        // The shift is signed, so a group index with bit 15 set decodes as negative. Only 0 to
        // 32767 round-trip.
        return (a & 0xFFFF0000) >> 16;
    }

    private static boolean hasMarker(int difference) {
        return (difference & 0xF000) == 0xF000;
    }

    private static int stripMarker(int a) {
        return a & 0xFFFF0FFF;
    }

    private static int getLowWord(int value) {
        return value & 0xFFFF;
    }

    private static int toShiftedHighWord(int value) {
        return (value & 0x0000FFFF) << 16;
    }

    public static int getTrackGroupIndex(final int value) {
        if (hasMarker(value)) {
            int v = stripMarker(value);
            return toHighWord(v);
        }
        // Returns -1 when there is no marker. A raw int whose bits 12-15 all happen to be set
        // still counts as encoded.
        return -1;
    }

    /**
     * The two words never overlap, so "+" acts as bitwise OR. For example, encodeTrack(3, 2) =
     * 0x0002F003, which decodes to track 3, group 2.
     */
    public static int encodeTrack(final int trackIndex, final int groupIndex) {
        return withMarker(getLowWord(trackIndex) + toShiftedHighWord(groupIndex));
    }

    public static int getTrackIndex(final int value) {
        if (hasMarker(value)) {
            int v = stripMarker(value);
            return toLowWord(v);
        }
        return -1;
    }
}
