/*
 * Default creator that builds a new CustomHttpDataSource on every call, passing each argument
 * straight through; the second variant also hands over an SSL socket factory for its connections.
 */
package com.branovex.android.network;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * A default implementation of {@link HttpDataSourceCreator}
 */
public class DefaultHttpDataSourceCreator implements HttpDataSourceCreator {
    @Override
    public HttpDataSource create(String userAgent, Map<String, String> queryParams, TransferListener indexDataListener, NetworkConfiguration config, int type) {
        return new CustomHttpDataSource(userAgent, queryParams, indexDataListener, config, type);
    }

    @Override
    public HttpDataSource create(String userAgent, Map<String, String> queryParams, TransferListener indexDataListener, NetworkConfiguration config, int type, SSLSocketFactory sslSocketFactory) {
        return new CustomHttpDataSource(userAgent, queryParams, indexDataListener, config, type, sslSocketFactory);
    }
}
