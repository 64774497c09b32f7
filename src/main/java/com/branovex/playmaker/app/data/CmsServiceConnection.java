/*
 * Binds a component to CmsService and wraps the Local binder so callers can use it whether or not
 * the service is connected. While unconnected, reads return an empty list or null, isLoggedIn
 * returns false and other calls do nothing. On connect, the optional listener is registered with
 * the service and then told of the connection. On disconnect, it is told first and then
 * unregistered. bind must come before any real use.
 */
package com.branovex.playmaker.app.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.Collections;
import java.util.List;

public class CmsServiceConnection implements ServiceConnection {
    private static final String TAG = "CmsServiceConnection";
    private CmsService.Local binder;
    private CmsService.Listener listener;

    public CmsServiceConnection() {
        this(null);
    }

    public CmsServiceConnection(CmsService.Listener listener) {
        this.listener = listener;
    }

    public void bind(Context context) {
        Intent intent = new Intent(context, CmsService.class);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public List<Asset> getAssets() {
        if (binder == null) {
            return Collections.emptyList();
        } else {
            return binder.getStreams();
        }
    }

    public List<Asset> getRecentlyPlayedAssets() {
        if (binder == null) {
            return Collections.emptyList();
        } else {
            return binder.getRecentlyPlayedStreams();
        }
    }

    public String getUsername() {
        if (binder == null) {
            return null;
        } else {
            return binder.getUsername();
        }
    }

    public void incrementPlayCount(Asset asset) {
        if (binder != null) {
            binder.incrementPlayCount(asset);
        }
    }

    public boolean isLoggedIn() {
        return binder != null && binder.isLoggedIn();
    }

    public void login(String username, String password) {
        if (binder == null) {
            return;
        }

        binder.login(username, password);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "Connected to CMS service");
        // This cast works only because the service returns its in-process Local binder from
        // onBind.
        binder = (CmsService.Local) service;

        if (listener != null) {
            binder.addListener(listener);
            listener.onServiceConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this when the connection is lost unexpectedly, not as a result of
        // unbindService.
        Log.i(TAG, "Disconnected from CMS service");

        if (binder != null && listener != null) {
            listener.onServiceDisconnected();
            binder.removeListener(listener);
        }

        binder = null;
    }

    public void refresh() {
        if (binder != null) {
            binder.refreshRemoteData();
        }
    }

    public void unbind(Context context) {
        try {
            // Removes the listener from the service and nulls it before unbinding, so a later
            // reconnect through this object registers no listener.
            if (binder != null && listener != null) {
                binder.removeListener(listener);
            }
            listener = null;
            context.unbindService(this);
        } catch (Exception e) {
            // Errors while unbinding are ignored
        }
    }
}
