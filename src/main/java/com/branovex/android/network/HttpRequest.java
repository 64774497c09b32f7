/*
 * Holds the data type, URI, header map and optional body of one outgoing request. The URI can be
 * replaced after construction but can never become null, and the header map is a private copy that
 * modifiers may edit in place.
 */
package com.branovex.android.network;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP request that can be changed by a {@link RequestModifier}.
 */
public class HttpRequest {
    private Uri uri;
    public final int dataType;
    public final Map<String, String> headers;
    private byte[] body;

    public HttpRequest(int dataType, Uri uri, Map<String, String> headers) {
        this(dataType, uri, headers, null);
    }

    /**
     * A null header map becomes an empty one, and any other map is copied, so later edits to the
     * caller's map do not reach this request and edits here do not reach the caller. A null URI
     * throws NullPointerException; the body may be null.
     */
    public HttpRequest(int dataType, Uri uri, Map<String, String> headers, byte[] body) {
        this.dataType = dataType;
        this.body = body;
        if (uri == null) throw new NullPointerException("Null Uri not permitted");
        if (headers == null) headers = new HashMap<>();
        this.headers = new HashMap<>(headers);
        this.uri = uri;
    }

    public void setUri(Uri uri) {
        if (uri == null) throw new NullPointerException("Null URI is not permitted");
        this.uri = uri;
    }

    public byte[] getBody() {
        return body;
    }

    public Uri getUri() {
        return uri;
    }
}
