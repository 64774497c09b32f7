// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.extractor;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.IOException;
import java.util.Arrays;

/** Receives the format and samples of one track. */
public interface TrackOutput {

    /** How an encrypted sample is decrypted. */
    final class CryptoData {
        /** A MediaCodec.CRYPTO_MODE_ value. */
        public final int cryptoMode;
        /** The key id. */
        public final byte[] encryptionKey;
        public final int encryptedBlocks;
        public final int clearBlocks;

        public CryptoData(int cryptoMode, byte[] encryptionKey, int encryptedBlocks, int clearBlocks) {
            this.cryptoMode = cryptoMode;
            this.encryptionKey = encryptionKey;
            this.encryptedBlocks = encryptedBlocks;
            this.clearBlocks = clearBlocks;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            CryptoData other = (CryptoData) obj;
            return cryptoMode == other.cryptoMode && encryptedBlocks == other.encryptedBlocks
                    && clearBlocks == other.clearBlocks && Arrays.equals(encryptionKey, other.encryptionKey);
        }

        @Override
        public int hashCode() {
            int result = cryptoMode;
            result = 31 * result + Arrays.hashCode(encryptionKey);
            result = 31 * result + encryptedBlocks;
            result = 31 * result + clearBlocks;
            return result;
        }
    }

    /** The track's format. */
    void format(Format format);

    /** Takes up to length bytes of sample data from the input; returns the count or C.RESULT_END_OF_INPUT. */
    int sampleData(ExtractorInput input, int length, boolean allowEndOfInput) throws IOException, InterruptedException;

    /** Takes length bytes of sample data from the array. */
    void sampleData(ParsableByteArray data, int length);

    /**
     * Ends a sample: its time, C.BUFFER_FLAG_ bits, size, and the bytes given since that follow
     * it (offset).
     */
    void sampleMetadata(long timeUs, int flags, int size, int offset, @Nullable CryptoData cryptoData);
}
