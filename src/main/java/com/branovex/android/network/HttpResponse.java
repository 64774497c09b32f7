/*
 * Carries the data type, URI, headers and optional body of one received response to response
 * modifiers; the URI and the header map reference cannot be reassigned.
 */
package com.branovex.android.network;

import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An HTTP response passed to a {@link ResponseModifier}.
 */
public class HttpResponse {
    public final Uri uri;
    public final int dataType;
    private byte[] body;
    public final Map<String, List<String>> headers;

    /**
     * Throws NullPointerException on a null URI; a null header map becomes empty, and any other
     * map is copied into a new HashMap.
     */
    public HttpResponse(int dataType, Uri uri, Map<String, List<String>> headers, byte[] body) {
        this.dataType = dataType;
        this.body = body;
        if (uri == null) throw new NullPointerException("Null Uri not permitted");
        if (headers == null) headers = new HashMap<>();
        this.headers = new HashMap<>(headers);
        this.uri = uri;
    }

    public byte[] getBody() {
        return body;
    }
}
