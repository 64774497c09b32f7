/*
 * Immutable record of one stored offline licence, whose shorter constructors chain to the full one
 * and fill the missing timing fields and flags with defaults.
 */
package com.branovex.android.player;

/**
 * A stored offline licence: the key set id and, when known, its expiry and the clock pair it was
 * measured with. -1 marks a time that was not recorded.
 */
public final class DrmKeyStorage {

    /**
     * Stored as given without a copy, so later changes to the caller's array show through this
     * object.
     */
    public final byte[] keySetId;
    /** Local wall clock minus server clock, in ms, at the last sync. */
    public final long serverToLocalOffsetMs;
    /** Expiry on the local wall clock in ms, Long.MAX_VALUE for unlimited, -1 unknown. */
    public final long keyValidUntilMs;
    /** Local wall clock (System.currentTimeMillis) at the last sync. */
    public final long syncLocalTime;
    /** Elapsed realtime at the last sync. */
    public final long syncElapsedTime;
    /**
     * Left at 0 by both shorter constructors.
     */
    public final int flags;

    /** A licence with only its key set id, no timing. */
    public DrmKeyStorage(byte[] keySetId) {
        // The offset defaults to 0, meaning local and server clocks are taken to agree, while the
        // expiry and both sync times are -1.
        this(keySetId, 0, -1, -1, -1);
    }

    public DrmKeyStorage(byte[] keySetId, long serverToLocalOffsetMs, long keyValidUntilMs, long syncLocalTime, long syncElapsedTime) {
        // Same as the full constructor with flags 0.
        this(keySetId, serverToLocalOffsetMs, keyValidUntilMs, syncLocalTime, syncElapsedTime, 0);
    }

    public DrmKeyStorage(byte[] keySetId, long serverToLocalOffsetMs, long keyValidUntilMs, long syncLocalTime, long syncElapsedTime, int flags) {
        this.keySetId = keySetId;
        this.serverToLocalOffsetMs = serverToLocalOffsetMs;
        this.keyValidUntilMs = keyValidUntilMs;
        this.syncLocalTime = syncLocalTime;
        this.syncElapsedTime = syncElapsedTime;
        this.flags = flags;
    }
}
