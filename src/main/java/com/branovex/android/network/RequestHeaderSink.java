package com.branovex.android.network;

/**
 * Sets and clears HTTP headers
 */
interface RequestHeaderSink {

    void clearRequestProperties();

    /**
     * ConnectivityAwareDataSource passes these only to its HTTP source.
     */
    void setHeader(String name, String value);
}
