package com.branovex.android.network;

/**
 * Allows for modification of response data.
 * @see RequestModifier
 */
public interface ResponseModifier {
    /**
     * Modifies an {@link HttpResponse}
     *
     * @param request input response
     * @return new {@link HttpResponse} (or the input response).
     */
    HttpResponse modify(HttpResponse request);
}
