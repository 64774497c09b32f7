/*
 * Checks that TrackIdCodec packs a track index and a group index into one int and unpacks both,
 * and that an int lacking its marker reads back as -1.
 */
package com.branovex.android.datasource;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrackIdCodecTest {

    @Test
    public void encodedTrackComesBackWithItsGroup() {
        // The argument order is track index, then group index: (3, 2) reads back as track 3, group
        // 2.
        int id = TrackIdCodec.encodeTrack(3, 2);
        assertEquals(3, TrackIdCodec.getTrackIndex(id));
        assertEquals(2, TrackIdCodec.getTrackGroupIndex(id));
    }

    @Test
    public void valueWithoutMarkerIsNotATrack() {
        assertEquals(-1, TrackIdCodec.getTrackIndex(5));
        assertEquals(-1, TrackIdCodec.getTrackGroupIndex(5));
    }
}
