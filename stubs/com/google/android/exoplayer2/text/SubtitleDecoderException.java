// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.text;

/** Thrown when a subtitle cannot be decoded. */
public class SubtitleDecoderException extends Exception {
}
