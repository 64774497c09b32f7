/*
 * Wraps an IOException from an HTTP load so that callers can read the HTTP response code, along
 * with a readable message naming the code and URI. The constructor takes both values from an
 * InvalidResponseCodeException; any other IOException leaves them unset, with the response code at
 * -1.
 */
package com.branovex.android.player.exceptions;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;

/**
 * Wraps an incoming {@link HttpDataSource.InvalidResponseCodeException} to expose the {@link #responseCode}
 *
 */
public class HttpResponseIOException extends IOException {

    private final int errorCode;
    private final int responseCode;
    private final Uri uri;
    private final String message;

    public HttpResponseIOException(int errorCode, IOException cause) {
        // The superclass gets the wrapped exception's own cause, not the wrapped exception itself,
        // and its stack trace is copied in. The result therefore reports the original throw site.
        super(cause.getMessage(), cause.getCause());
        this.errorCode = errorCode;
        setStackTrace(cause.getStackTrace());
        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
            HttpDataSource.InvalidResponseCodeException irc = (HttpDataSource.InvalidResponseCodeException) cause;
            // For example, a 404 on a DASH manifest gives "Response code 404 for" followed by the
            // manifest URI.
            this.message = "Response code " + irc.responseCode + " for " + irc.dataSpec.uri;
            this.uri = irc.dataSpec.uri;
            this.responseCode = irc.responseCode;
        } else {
            message = null;
            uri = null;
            responseCode = -1;
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String getMessage() {
        // The built message is only null for non-HTTP causes; those fall back to the wrapped
        // exception's message.
        if (message != null) {
            return message;
        }
        return super.getMessage();
    }
}
