/*
 * Adapts a SourceErrorFactory to MediaSource.SourceErrorListener. Each source error is passed to
 * handleSourceError with its URL and exception, and the returned data, if any, is unwrapped with
 * getSourceData.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.RetryCounter;

class SourceErrorHandler implements MediaSource.SourceErrorListener {
    final DashPlugin player;
    final SourceErrorFactory errorHandler;

    SourceErrorHandler(DashPlugin player, SourceErrorFactory errorHandler) {
        this.player = player;
        this.errorHandler = errorHandler;
    }

    @Override
    public MediaSource.SourceErrorListener.SourceData onError(String sourceUrl, Exception exception, RetryCounter retryCounter) {
        SourceErrorFactory.SourceErrorData result = errorHandler.handleSourceError(sourceUrl, exception);
        if (result != null) {
            return result.getSourceData();
        }

        // Null when the factory returns no data for this error.
        return null;
    }
}
