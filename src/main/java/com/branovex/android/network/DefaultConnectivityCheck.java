/*
 * Reports connectivity when the active network is connected and, if a host was given, that host
 * also resolves through DNS.
 */
package com.branovex.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.branovex.utils.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An implementation of {@link ConnectivityCheck}
 */

public class DefaultConnectivityCheck implements ConnectivityCheck{
    private final ConnectivityManager connManager;
    private final String host;

    public DefaultConnectivityCheck(Context applicationContext, String host) {
        this.connManager = (ConnectivityManager) applicationContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        this.host = host == null ? null : host;
    }

    /**
     * Uses a DNS lookup through InetAddress.getByName, which blocks the calling thread; an unknown
     * host or an empty address counts as offline.
     */
    private boolean isHostReachable() {
        try {
            InetAddress inetAddress = InetAddress.getByName(host);
            String addressString = inetAddress.getHostAddress();
            if (addressString == null || addressString.equals("")) {
                Logger.warn("ConnectivityCheck", "Unable to resolve host " + host + ", assuming no connectivity.");
                return false;
            }
        } catch (UnknownHostException e) {
            Logger.warn("ConnectivityCheck", "Unknown host " + host + ", assuming no connectivity.");
            return false;
        }
        return true;
    }

    @Override
    public boolean isConnected() {
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        // With a null host only the active network state decides.
        if (isConnected && this.host != null) {
            return isHostReachable();
        }
        return isConnected;
    }
}
