/*
 * Bound Android service that holds an optional session, a list of items and a set of ClawsListener
 * callbacks, exposed to clients only through its ClawsBinder. The lifecycle creates a main-thread
 * Handler in onCreate and releases the session in onDestroy.
 */
package com.branovex.sdk.claws;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import client.session.core.Session;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClawsService extends Service {

    /**
     * Created together with the service and returned from every onBind call, so all clients share
     * this one binder.
     */
    private ClawsBinder binder = new ClawsBinder(this);

    private int state = 0;

    private Session session;

    private Handler mainHandler;
    private List<Object> items;

    /**
     * Copy-on-write lets the list be iterated while listeners are added or removed, because each
     * change copies the array.
     */
    private final CopyOnWriteArrayList<ClawsListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override public void onDestroy() {
        super.onDestroy();
        releaseSession();
    }

    public void releaseSession() {
        if(this.session != null){
            this.session.release();
        }
    }

    public List<Object> getItems() {
        // Before any items exist callers get an empty list rather than null; afterwards they get a
        // read-only view that cannot change the list.
        if(this.items == null){
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(this.items);
    }

    public void addListener(ClawsListener listener){
        // A listener already present is not added twice, so a single removeListener call fully
        // unregisters it.
        if(!this.listeners.contains(listener)){
            this.listeners.add(listener);
        }
    }

    public void removeListener(ClawsListener listener){
        this.listeners.remove(listener);
    }
}
