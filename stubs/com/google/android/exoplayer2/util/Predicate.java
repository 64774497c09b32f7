// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.util;

/** A test on a value. */
public interface Predicate<T> {

    boolean evaluate(T input);
}
