package com.branovex.android.network;

/**
 * Allows for modification of outgoing URIs and their headers.
 */
public interface RequestModifier {
    /**
     * Modifies an {@link HttpRequest}
     *
     * @param request input request
     * @return new HttpRequest or input request
     */
    HttpRequest modify(HttpRequest request);
}
