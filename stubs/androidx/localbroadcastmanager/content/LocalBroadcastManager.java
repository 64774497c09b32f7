// Stand-in for androidx.localbroadcastmanager (androidx.localbroadcastmanager.content): only what this project uses.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts within this process: an intent goes to every registered receiver whose filter
 * matches it, on the main thread, after sendBroadcast has returned.
 */
public final class LocalBroadcastManager {
    private static final String TAG = "LocalBroadcastManager";
    private static final Object LOCK = new Object();
    private static LocalBroadcastManager instance;

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        boolean dead;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private static final class Delivery {
        final Intent intent;
        final List<Registration> targets;

        Delivery(Intent intent, List<Registration> targets) {
            this.intent = intent;
            this.targets = targets;
        }
    }

    private final Context appContext;
    private final Handler handler;
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Delivery> pending = new ArrayList<>();
    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            deliverPending();
        }
    };

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /** One manager per application. */
    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LOCK) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            // A new manager replaces the old one whenever the application context differs.
            // androidx creates its single instance once and keeps it.
            if (instance == null || instance.appContext != app) {
                instance = new LocalBroadcastManager(app);
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    /** Removes every registration of the receiver; broadcasts not yet delivered to it are dropped. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.receiver == receiver) {
                    r.dead = true;
                    registrations.remove(i);
                }
            }
        }
    }

    /** Queues the intent for every matching registration; false when none matches. */
    public boolean sendBroadcast(Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        List<Registration> targets = new ArrayList<>();
        synchronized (registrations) {
            for (Registration r : registrations) {
                int match = r.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), TAG);
                if (match >= 0) {
                    targets.add(r);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        synchronized (pending) {
            pending.add(new Delivery(intent, targets));
        }
        handler.post(deliver);
        return true;
    }

    private void deliverPending() {
        while (true) {
            Delivery next;
            synchronized (pending) {
                if (pending.isEmpty()) {
                    return;
                }
                next = pending.remove(0);
            }
            for (Registration r : next.targets) {
                if (!r.dead) {
                    r.receiver.onReceive(appContext, next.intent);
                }
            }
        }
    }
}
