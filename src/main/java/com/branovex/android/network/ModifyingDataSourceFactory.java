/*
 * Wraps another header-aware factory so that the data sources it produces pass each request
 * through a chain of request modifiers before opening, and hand the response headers to response
 * modifiers afterwards. Query parameters and request properties are read and written directly on
 * the wrapped factory. The wrapped factory's current request properties become the base headers of
 * each new ModifyingDataSource. When both modifier lists are null or empty, the factory returns
 * the wrapped factory's data source unwrapped. Inside ModifyingDataSource, open must run before
 * read; read, close and getUri go straight to the upstream source.
 */
package com.branovex.android.network;

import android.net.Uri;

import com.branovex.utils.Logger;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps a {@link HeaderDataSourceFactory} and applies request and response modifiers
 * to the data sources it creates.
 */
public class ModifyingDataSourceFactory implements HeaderDataSourceFactory {
    private final HeaderDataSourceFactory delegate;
    /**
     * Data type used by the no-argument createDataSource.
     */
    private final int dataType;
    private final List<RequestModifier> requestModifiers;
    private final List<ResponseModifier> responseModifiers;
    private final NetworkConfiguration defaultHeaders;

    public ModifyingDataSourceFactory(HeaderDataSourceFactory delegate, int dataType,
                                               List<RequestModifier> requestModifiers,
                                               List<ResponseModifier> responseModifiers,
                                               NetworkConfiguration defaultHeaders) {
        this.delegate = delegate;
        this.dataType = dataType;
        this.requestModifiers = requestModifiers;
        this.responseModifiers = responseModifiers;
        this.defaultHeaders = defaultHeaders;
    }

    @Override
    public Map<String, String> getQueryParams() {
        return delegate.getQueryParams();
    }

    @Override
    public void setQueryParam(String key, String value) {
        delegate.setQueryParam(key, value);
    }

    @Override
    public Map<String, String> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public void setRequestProperty(String header, String value) {
        delegate.setRequestProperty(header, value);
    }

    @Override
    public DataSource createDataSource() {
        return createDataSource(dataType);
    }

    @Override
    public DataSource createDataSource(int dataType) {
        // A wrapper is built when either list has at least one entry; only when both are null or
        // empty is the plain delegate source returned, so no extra layer is added.
        if (requestModifiers == null || requestModifiers.size() == 0) {
            if (responseModifiers == null || responseModifiers.size() == 0) {
                // We are just delegating
                Logger.e("ModifierFactory", "No active player controller found, delegating without modifications");
                return delegate.createDataSource(dataType);
            }
        }
        // The wrapped factory's request properties are passed as the base headers that every open
        // on this source starts from.
        return new ModifyingDataSource(delegate.createDataSource(dataType), dataType, requestModifiers, responseModifiers, getRequestProperties());
    }

    /**
     * Data source that runs each DataSpec's URI and headers through the request modifiers, sets
     * the resulting headers on the upstream source, opens it, and then shows the upstream response
     * headers to the response modifiers.
     */
    static class ModifyingDataSource implements DataSource {
        private final DataSource upstream;
        private final int dataType;
        private final List<RequestModifier> requestModifiers;
        private final List<ResponseModifier> responseModifiers;
        private final Map<String, String> headers;

        ModifyingDataSource(DataSource upstream, int dataType, List<RequestModifier> requestModifiers, List<ResponseModifier> responseModifiers, Map<String, String> headers) {
            this.upstream = upstream;
            this.dataType = dataType;
            this.requestModifiers = requestModifiers;
            this.responseModifiers = responseModifiers;
            this.headers = headers;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            upstream.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            // With neither kind of modifier the spec opens unchanged.
            if (requestModifiers == null || requestModifiers.size() == 0) {
                if (responseModifiers == null || responseModifiers.size() == 0) {
                    Logger.e("ModifierFactory", "No active player controller found, delegating without modification");
                    return upstream.open(dataSpec);
                }
            }


            // The starting request uses the spec's URI and the base headers, with a null base
            // becoming an empty map. Because HttpRequest copies the map, modifiers never change
            // the stored base headers between opens.
            HttpRequest httpRequest = new HttpRequest(dataType, dataSpec.uri, headers != null ? headers : new HashMap<>());
            // Modifiers run in list order, and each one sees the previous one's result. A null
            // return is logged and skipped, so the chain keeps the last non-null request. Example:
            // with modifiers A, B and C where B returns null, C receives A's output.
            for (RequestModifier requestModifier : requestModifiers) {
                HttpRequest res = requestModifier.modify(httpRequest);
                if (res == null) {
                    Logger.e("ModifierFactory", "Request modifier " + requestModifier.toString() + " returned null. Using previous request");
                } else {
                    httpRequest = res;
                }
            }

            // Headers from the final request replace every request property on the upstream
            // source. Existing properties are cleared first, so a header a modifier removed does
            // not linger from an earlier open. Sources of neither type receive no headers.
            if (upstream instanceof HttpDataSource) {
                HttpDataSource httpDataSource = (HttpDataSource) upstream;
                // Need to set headers
                httpDataSource.clearAllRequestProperties();
                for(Map.Entry<String,String> header : httpRequest.headers.entrySet()) {
                    httpDataSource.setRequestProperty(header.getKey(), header.getValue());
                }
            } else if (upstream instanceof RequestHeaderSink) {
                RequestHeaderSink requestHeaderSink = (RequestHeaderSink) upstream;
                requestHeaderSink.clearRequestProperties();
                for(Map.Entry<String,String> header : httpRequest.headers.entrySet()) {
                    requestHeaderSink.setHeader(header.getKey(), header.getValue());
                }
            }
            // The DataSpec is rebuilt around the modified URI while keeping the original body,
            // positions, length, key and flags.
            dataSpec = new DataSpec(httpRequest.getUri(), dataSpec.httpBody, dataSpec.absoluteStreamPosition, dataSpec.position, dataSpec.length, dataSpec.key, dataSpec.flags);
            // Opening only after the headers are set means the upstream request is made with them.
            long res = upstream.open(dataSpec);
            // Response headers are read only after open returns. Each response modifier gets its
            // own HttpResponse holding a copy of those headers, the URI that was actually opened
            // and no body.
            if (responseModifiers != null) {
                // Getting response headers
                Map<String, List<String>> responseHeaders = upstream.getResponseHeaders();
                for (ResponseModifier responseModifier : responseModifiers) {
                    responseModifier.modify(new HttpResponse(dataType, dataSpec.uri, responseHeaders, null));
                }
            }
            return res;
        }

        /**
         * Bytes pass through unmodified; modifiers only see the request and the response headers.
         */
        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            return upstream.read(buffer, offset, readLength);
        }

        @Override
        public void close() throws IOException {
            upstream.close();
        }

        @Override
        public Uri getUri() {
            return upstream.getUri();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return Collections.emptyMap();
        }
    }
}
