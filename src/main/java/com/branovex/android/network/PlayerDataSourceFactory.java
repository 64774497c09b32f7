/*
 * Builds the data source chain: each createDataSource call makes an HTTP source through
 * PlayerSDK.eventSink, copies the current query parameters and request headers into it, and wraps
 * it in a ConnectivityAwareDataSource bound to the player. Parameters and headers live in lazily
 * created maps and are snapshotted at creation, so changes reach only sources created afterwards.
 * When PlayerSDK.keyStore is set, a socket factory trusting it is built on each call.
 */
package com.branovex.android.network;

import android.content.Context;
import android.util.ArrayMap;

import com.branovex.android.PlayerSDK;
import com.branovex.android.PlayerUtils;
import com.branovex.android.player.PlayerController;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * Provides the default data source chain.
 */
public class PlayerDataSourceFactory implements HeaderDataSourceFactory {

    private Context context;
    private ArrayMap<String, String> queryParams;

    private ArrayMap<String, String> requestProperties;

    private NetworkConfiguration config;
    private TransferListener transferListener;
    private PlayerController player;

    private String sessionId;

    public PlayerDataSourceFactory(Context context) {
        this(context, null, null);
    }

    /**
     * Creates a new instance.
     *
     * @param context  Android Context
     * @param listener the transfer listener
     * @param player   the player controller that is used for connectivity tracking.
     */
    public PlayerDataSourceFactory(Context context, TransferListener listener, PlayerController player) {
        this.context = context;
        this.transferListener = listener;
        this.player = player;
        // Without a player, configuration comes from PlayerUtils.dataSourceHelper.
        this.config = player == null ? PlayerUtils.dataSourceHelper : player.getPlaybackInfo();
    }

    @Override
    public Map<String, String> getQueryParams() {
        // Returns an empty immutable map until a parameter is set, otherwise a fresh HashMap copy
        // that later changes do not touch.
        if (queryParams == null) {
            return Collections.emptyMap();
        }
        HashMap<String, String> result = new HashMap<>();
        for (int i = 0; i < queryParams.size(); i++) {
            result.put(queryParams.keyAt(i), queryParams.valueAt(i));
        }
        return result;
    }

    @Override
    public void setQueryParam(String name, String value) {
        // Null names are ignored; a null value removes an existing entry.
        if (name == null) return;

        if (value == null && queryParams != null) {
            int i = queryParams.indexOfKey(name);
            if (i >= 0) {
                queryParams.removeAt(i);
            }
        } else {
            if (queryParams == null) {
                queryParams = new ArrayMap<>();
            }
            queryParams.put(name, value);
        }
    }

    @Override
    public Map<String, String> getRequestProperties() {
        if (requestProperties == null) {
            return Collections.emptyMap();
        }
        HashMap<String, String> result = new HashMap<>();
        for (int i = 0; i < requestProperties.size(); i++) {
            result.put(requestProperties.keyAt(i), requestProperties.valueAt(i));
        }
        return result;
    }

    @Override
    public void setRequestProperty(String name, String value) {
        // Same rules as setQueryParam: null names are ignored and a null value removes an existing
        // header.
        if (name == null) return;

        if (value == null && requestProperties != null) {
            int i = requestProperties.indexOfKey(name);
            if (i >= 0) {
                requestProperties.removeAt(i);
            }
        } else {
            if (requestProperties == null) {
                requestProperties = new ArrayMap<>();
            }
            requestProperties.put(name, value);
        }
    }

    public void clearRequestProperties() {
        if (requestProperties != null) {
            requestProperties.clear();
        }
    }

    @Override
    public DataSource createDataSource() {
        // The no-argument form delegates with type 2.
        return createDataSource(2);
    }

    @Override
    public DataSource createDataSource(int dataType) {
        KeyStore trustStore = PlayerSDK.keyStore;
        SSLSocketFactory sslSocketFactory = null;
        if (trustStore != null) {
            // A new socket factory is built on every call; if that yields null, the creator call
            // without a factory is used.
            sslSocketFactory = CustomX509TrustManager.createSocketFactory(trustStore);
        }
        HttpDataSource dataSource;
        if (sslSocketFactory != null) {
            // The session id is passed where the creator expects the user agent.
            dataSource = PlayerSDK.eventSink.create(getSessionId(), getQueryParams(),
                    transferListener, config, dataType, sslSocketFactory);
        } else {
            dataSource = PlayerSDK.eventSink.create(getSessionId(), getQueryParams(),
                    transferListener, config, dataType);
        }

        // Headers are copied now, so later setRequestProperty calls do not reach this source.
        if (requestProperties != null) {
            for (int i = 0; i < requestProperties.size(); i++) {
                dataSource.setRequestProperty(requestProperties.keyAt(i), requestProperties.valueAt(i));
            }
        }

        // Wrapping lets failed HTTP loads wait for connectivity through the player.
        return new ConnectivityAwareDataSource(context, transferListener, dataSource, player);
    }

    public void clearQueryParams() {
        if (queryParams != null) {
            queryParams.clear();
        }
    }

    /**
     * Built once from UserAgent and reused by every source this factory creates.
     */
    protected String getSessionId() {
        if (sessionId == null) {
            sessionId = new UserAgent().toString();
        }
        return sessionId;
    }
}
