/*
 * Wraps another HttpDataSourceCreator so each data source it makes comes back inside a
 * RateLimitingHttpDataSource, with this factory as that wrapper's TimeSource. Both create
 * overloads take the same steps and differ only in forwarding an SSLSocketFactory.
 */
package com.branovex.debug;

import com.branovex.android.network.HttpDataSourceCreator;
import com.branovex.android.network.NetworkConfiguration;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

class RateTrackingDataSourceFactory implements HttpDataSourceCreator, TimeSource {
    private final HttpDataSourceCreator delegate;
    private long rate;

    RateTrackingDataSourceFactory(HttpDataSourceCreator delegate, long rate){
        this.delegate = delegate;
        this.rate = rate;
    }

    /**
     * Returns the rate given to the constructor.
     */
    @Override
    public long getRateLimit() {
        return rate;
    }

    @Override
    public HttpDataSource create(String userAgent, Map<String, String> defaultRequestProperties, TransferListener listener, NetworkConfiguration config, int defaultConnectTimeout) {
        // One BufferedTransferListener wraps the caller's listener, and that same instance goes to
        // both the delegate's source and the wrapper.
        BufferedTransferListener bufferedTransferListener = new BufferedTransferListener(listener);
        HttpDataSource source = delegate.create(userAgent, defaultRequestProperties, bufferedTransferListener, config, defaultConnectTimeout);
        return new RateLimitingHttpDataSource(source, this, bufferedTransferListener);
    }

    @Override
    public HttpDataSource create(String userAgent, Map<String, String> defaultRequestProperties, TransferListener listener, NetworkConfiguration config, int defaultConnectTimeout, SSLSocketFactory factory) {
        // Same steps as the overload above, with the socket factory passed through unchanged.
        BufferedTransferListener bufferedTransferListener = new BufferedTransferListener(listener);
        HttpDataSource source = delegate.create(userAgent, defaultRequestProperties, bufferedTransferListener, config, defaultConnectTimeout, factory);
        return new RateLimitingHttpDataSource(source, this, bufferedTransferListener);
    }
}
