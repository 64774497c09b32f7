// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.drm;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The DRM data of media: one {@link SchemeData} per DRM scheme. */
public final class DrmInitData {

    /** The data of one DRM scheme (e.g. a PSSH box). */
    public static final class SchemeData {
        /** The scheme's UUID, or C.UUID_NIL when it applies to every scheme. */
        public final UUID uuid;
        /** The URL of the licence server, if the media names one. */
        @Nullable public final String licenseServerUrl;
        /** The MIME type of {@link #data}. */
        public final String mimeType;
        /** The data, or null if not known. */
        @Nullable public final byte[] data;

        public SchemeData(UUID uuid, String mimeType, @Nullable byte[] data) {
            this(uuid, null, mimeType, data);
        }

        public SchemeData(UUID uuid, @Nullable String licenseServerUrl, String mimeType, @Nullable byte[] data) {
            if (uuid == null) {
                throw new NullPointerException("uuid");
            }
            this.uuid = uuid;
            this.licenseServerUrl = licenseServerUrl;
            // A null MIME type is accepted here, unlike ExoPlayer, whose constructor rejects it.
            this.mimeType = mimeType;
            this.data = data;
        }

        /** Whether this data applies to the scheme. */
        public boolean matches(UUID schemeUuid) {
            return C.UUID_NIL.equals(uuid) || schemeUuid.equals(uuid);
        }

        public boolean hasData() {
            return data != null;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (!(obj instanceof SchemeData)) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            SchemeData other = (SchemeData) obj;
            return Util.areEqual(licenseServerUrl, other.licenseServerUrl) && Util.areEqual(mimeType, other.mimeType)
                    && Util.areEqual(uuid, other.uuid) && Arrays.equals(data, other.data);
        }

        @Override
        public int hashCode() {
            int result = uuid.hashCode();
            result = 31 * result + (licenseServerUrl == null ? 0 : licenseServerUrl.hashCode());
            result = 31 * result + (mimeType == null ? 0 : mimeType.hashCode());
            result = 31 * result + Arrays.hashCode(data);
            return result;
        }
    }

    /** The protection scheme type (e.g. C.CENC_TYPE_cenc), or null. */
    @Nullable public final String schemeType;
    /** Number of {@link SchemeData}. */
    public final int schemeDataCount;

    private final SchemeData[] schemeDatas;

    public DrmInitData(List<SchemeData> schemeDatas) {
        this(null, schemeDatas.toArray(new SchemeData[0]));
    }

    public DrmInitData(@Nullable String schemeType, List<SchemeData> schemeDatas) {
        this(schemeType, schemeDatas.toArray(new SchemeData[0]));
    }

    public DrmInitData(SchemeData... schemeDatas) {
        this(null, schemeDatas);
    }

    public DrmInitData(@Nullable String schemeType, SchemeData... schemeDatas) {
        this.schemeType = schemeType;
        // The entries keep the caller's order, unlike ExoPlayer, which sorts them by UUID; so here
        // get(UUID) returns the first match in the given order, and equals tells apart two objects
        // holding the same entries in another order.
        this.schemeDatas = schemeDatas.clone();
        this.schemeDataCount = schemeDatas.length;
    }

    /** The data for the scheme, or null. */
    @Nullable
    public SchemeData get(UUID uuid) {
        for (SchemeData schemeData : schemeDatas) {
            if (schemeData.matches(uuid)) {
                return schemeData;
            }
        }
        return null;
    }

    public SchemeData get(int index) {
        return schemeDatas[index];
    }

    /** Whether any scheme data of this equals one of the other's. */
    public boolean hasMatchingSchemeData(DrmInitData other) {
        for (SchemeData mine : schemeDatas) {
            for (SchemeData theirs : other.schemeDatas) {
                if (mine.equals(theirs)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DrmInitData other = (DrmInitData) obj;
        return Util.areEqual(schemeType, other.schemeType) && Arrays.equals(schemeDatas, other.schemeDatas);
    }

    @Override
    public int hashCode() {
        return 31 * (schemeType == null ? 0 : schemeType.hashCode()) + Arrays.hashCode(schemeDatas);
    }
}
