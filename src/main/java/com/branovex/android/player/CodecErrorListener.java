/*
 * Callback for two MediaCodec failure kinds: crypto exceptions and decoder initialization
 * failures.
 */
package com.branovex.android.player;

import android.media.MediaCodec;

import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;

public interface CodecErrorListener {

    void onCryptoError(MediaCodec.CryptoException e);

    void onDecoderInitError(MediaCodecRenderer.DecoderInitializationException error);
}
