// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.extractor.mp4;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.UUID;

/** Builds and reads "pssh" boxes (ISO/IEC 23001-7 protection system specific header). */
public final class PsshAtomUtil {

    private static final int TYPE_PSSH = 0x70737368;
    private static final int FULL_HEADER_SIZE = 12;

    private PsshAtomUtil() {
    }

    /** A version 0 pssh box for the scheme holding the data. */
    public static byte[] buildPsshAtom(UUID systemId, @Nullable byte[] data) {
        int dataLength = data != null ? data.length : 0;
        int psshBoxLength = FULL_HEADER_SIZE + 16 /* SystemID */ + 4 /* DataSize */ + dataLength;
        ByteBuffer psshBox = ByteBuffer.allocate(psshBoxLength);
        psshBox.putInt(psshBoxLength);
        psshBox.putInt(TYPE_PSSH);
        psshBox.putInt(0); // version 0, no flags
        psshBox.putLong(systemId.getMostSignificantBits());
        psshBox.putLong(systemId.getLeastSignificantBits());
        psshBox.putInt(dataLength);
        if (dataLength != 0) {
            psshBox.put(data);
        }
        return psshBox.array();
    }

    /** The system id of a pssh box, or null if it is not one. */
    @Nullable
    public static UUID parseUuid(byte[] atom) {
        Parsed parsed = parse(atom);
        return parsed == null ? null : parsed.uuid;
    }

    /**
     * The data of a pssh box for the given system, or null when it is not a pssh box or is for
     * another system.
     */
    @Nullable
    public static byte[] parseSchemeSpecificData(byte[] atom, UUID uuid) {
        Parsed parsed = parse(atom);
        if (parsed == null || (uuid != null && !uuid.equals(parsed.uuid))) {
            return null;
        }
        return parsed.schemeData;
    }

    private static final class Parsed {
        final UUID uuid;
        final byte[] schemeData;

        Parsed(UUID uuid, byte[] schemeData) {
            this.uuid = uuid;
            this.schemeData = schemeData;
        }
    }

    @Nullable
    private static Parsed parse(@Nullable byte[] atom) {
        if (atom == null || atom.length < FULL_HEADER_SIZE + 16 + 4) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(atom);
        int atomSize = in.getInt();
        if (atomSize != atom.length || in.getInt() != TYPE_PSSH) {
            return null;
        }
        int version = (in.getInt() >>> 24) & 0xFF;
        if (version > 1) {
            return null;
        }
        UUID uuid = new UUID(in.getLong(), in.getLong());
        if (version == 1) {
            int keyIdCount = in.getInt();
            if (keyIdCount < 0 || in.remaining() < keyIdCount * 16L + 4) {
                return null;
            }
            in.position(in.position() + 16 * keyIdCount);
        }
        int dataSize = in.getInt();
        if (dataSize < 0 || dataSize != in.remaining()) {
            return null;
        }
        byte[] data = new byte[dataSize];
        in.get(data);
        return new Parsed(uuid, data);
    }
}
