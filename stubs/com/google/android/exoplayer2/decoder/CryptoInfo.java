// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.decoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;

/** Encryption data of one sample, convertible to the framework's crypto info. */
public final class CryptoInfo {

    public byte[] iv;
    public byte[] key;
    public int mode;
    public int[] numBytesOfClearData;
    public int[] numBytesOfEncryptedData;
    public int numSubSamples;
    public int encryptedBlocks;
    public int clearBlocks;

    /** Sets every field. */
    public void set(int numSubSamples, int[] numBytesOfClearData, int[] numBytesOfEncryptedData, byte[] key,
            byte[] iv, int mode, int encryptedBlocks, int clearBlocks) {
        this.numSubSamples = numSubSamples;
        this.numBytesOfClearData = numBytesOfClearData;
        this.numBytesOfEncryptedData = numBytesOfEncryptedData;
        this.key = key;
        this.iv = iv;
        this.mode = mode;
        this.encryptedBlocks = encryptedBlocks;
        this.clearBlocks = clearBlocks;
    }

    /** A framework crypto info holding the same values. */
    @TargetApi(16)
    public MediaCodec.CryptoInfo getFrameworkCryptoInfoV16() {
        // A new framework object is built on every call, unlike ExoPlayer, which keeps one per
        // CryptoInfo, fills it in set and returns that same object here.
        MediaCodec.CryptoInfo info = new MediaCodec.CryptoInfo();
        info.set(numSubSamples, numBytesOfClearData, numBytesOfEncryptedData, key, iv, mode);
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            info.setPattern(new MediaCodec.CryptoInfo.Pattern(encryptedBlocks, clearBlocks));
        }
        return info;
    }
}
