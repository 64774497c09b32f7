/*
 * Declares an empty package-private marker interface that SubtitlesRenderContext implements.
 */
package com.branovex.sdk.subtitles;

interface RenderTarget {

}
