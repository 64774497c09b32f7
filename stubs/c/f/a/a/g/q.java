// Stand-in for NPAW Youbora lib 6 (obfuscated names c.f.a.a.*): only what this project uses.
package c.f.a.a.g;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Youbora plugin (one per view). Nothing is sent: every event of its adapters is kept in
 * {@link #events}; events of an offline plugin are also stored in {@link #offlineStore} until an
 * online plugin flushes them ({@link #h()}) into {@link #flushedOffline}.
 */
public class q {

    /** One event: its name, the adapter values read when it fired, and extra parameters. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> params;

        public Event(String name, Map<String, Object> params) {
            this.name = name;
            this.params = params != null ? params : Collections.<String, Object>emptyMap();
        }

        @Override
        public String toString() {
            return name + params;
        }
    }

    /** Every plugin created, in order. */
    public static final List<q> instances = new CopyOnWriteArrayList<>();
    /** Events stored by offline plugins and not yet flushed. */
    public static final List<Event> offlineStore = new CopyOnWriteArrayList<>();
    /** Offline events flushed by online plugins. */
    public static final List<Event> flushedOffline = new CopyOnWriteArrayList<>();

    /** Events in order: "init", the player adapter's and the ads adapter's ("ad" + name). */
    public final List<Event> events = new CopyOnWriteArrayList<>();
    private volatile a_2 options;
    private volatile Context context;
    private c.f.a.a.a.d_2 adapter;
    private c.f.a.a.a.a_2 adsAdapter;

    public q(a_2 options, Context context) {
        this.options = options != null ? options : new a_2();
        this.context = context;
        instances.add(this);
    }

    /** Replaces the options. */
    public void a(a_2 options) {
        this.options = options != null ? options : new a_2();
    }

    /** Sets the player adapter. */
    public synchronized void a(c.f.a.a.a.d_2 adapter) {
        if (this.adapter != null && this.adapter != adapter) {
            this.adapter.setPlugin(null);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.setPlugin(this);
        }
    }

    /** Sets the ads adapter. */
    public synchronized void a(c.f.a.a.a.a_2 adsAdapter) {
        if (this.adsAdapter != null && this.adsAdapter != adsAdapter) {
            this.adsAdapter.setPlugin(null);
        }
        this.adsAdapter = adsAdapter;
        if (adsAdapter != null) {
            adsAdapter.setPlugin(this);
        }
    }

    /** The player adapter, or null. */
    public synchronized c.f.a.a.a.d_2 L() {
        return adapter;
    }

    /** The ads adapter, or null. */
    public synchronized c.f.a.a.a.a_2 M() {
        return adsAdapter;
    }

    /** Signals that the view is about to play (init event). */
    public void g() {
        record("init", null);
    }

    /** Sends the stored offline events; does nothing while this plugin is offline. */
    public void h() {
        if (options.lb()) {
            return;
        }
        synchronized (offlineStore) {
            flushedOffline.addAll(offlineStore);
            offlineStore.clear();
        }
    }

    /** The application context, or null. */
    public Context Q() {
        return context;
    }

    /** Sets the application context. */
    public void a(Context context) {
        this.context = context;
    }

    /**
     * Records an event with the options and the player adapter's current values, and stores it
     * for later when offline.
     */
    public void record(String name, Map<String, Object> extra) {
        Map<String, Object> params = new LinkedHashMap<>();
        a_2 o = options;
        params.put("accountCode", o.getAccountCode());
        params.put("username", o.getUsername());
        params.put("offline", o.lb());
        c.f.a.a.a.d_2 player = L();
        if (player != null) {
            params.putAll(player.snapshot());
        }
        if (o.wa() != null) {
            params.put("content.resource", o.wa());
        }
        if (extra != null) {
            params.putAll(extra);
        }
        Event event = new Event(name, params);
        events.add(event);
        if (o.lb()) {
            offlineStore.add(event);
        }
    }
}
