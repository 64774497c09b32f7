package com.branovex.android.network;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * Creates a data source from the given properties.
 */

public interface HttpDataSourceCreator {

    /**
     * Builds the HTTP source used by the data source chain from the user agent, query parameters,
     * listener and per-type network settings.
     */
    HttpDataSource create(String userAgent, Map<String, String> queryParams, TransferListener indexDataListener, NetworkConfiguration config, int type);

    /**
     * Used when a custom trust store produced a socket factory.
     */
    HttpDataSource create(String userAgent, Map<String, String> queryParams, TransferListener indexDataListener, NetworkConfiguration config, int type, SSLSocketFactory sslSocketFactory);
}
