// Stand-in for androidx.fragment (androidx.fragment.app): only what this project uses.
package androidx.fragment.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a FragmentActivity's fragments, runs their transactions and moves them along with the
 * activity's lifecycle: their views go into and out of the container views they were added to.
 */
public class FragmentManager {
    private static final String KEY_COUNT = "count";

    final FragmentActivity host;
    final ArrayList<Fragment> added = new ArrayList<>();
    private final ArrayList<FragmentTransaction> pending = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable executeCommits = new Runnable() {
        @Override
        public void run() {
            executePendingTransactions();
        }
    };
    /** The state the fragments follow, the activity's. */
    private int state = Fragment.INITIALIZING;
    private boolean executing;

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    void enqueue(FragmentTransaction transaction) {
        synchronized (pending) {
            pending.add(transaction);
        }
        handler.removeCallbacks(executeCommits);
        handler.post(executeCommits);
    }

    /** Runs the committed transactions now; true when there was any. */
    public boolean executePendingTransactions() {
        // This returns false where androidx throws IllegalStateException: when transactions are
        // already being executed and when the host is destroyed. This stub also makes no
        // main-thread check, which androidx does make.
        if (executing || host.isDestroyed()) {
            return false;
        }
        boolean didSomething = false;
        executing = true;
        try {
            while (true) {
                FragmentTransaction next;
                synchronized (pending) {
                    if (pending.isEmpty()) {
                        break;
                    }
                    next = pending.remove(0);
                }
                run(next);
                didSomething = true;
            }
        } finally {
            executing = false;
        }
        return didSomething;
    }

    private void run(FragmentTransaction transaction) {
        boolean menuChanged = false;
        for (FragmentTransaction.Op op : transaction.ops) {
            Fragment f = op.fragment;
            switch (op.cmd) {
                case FragmentTransaction.OP_REPLACE:
                    for (Fragment old : new ArrayList<>(added)) {
                        if (old != f && old.containerId == op.containerId) {
                            menuChanged |= old.hasMenu;
                            removeFragment(old);
                        }
                    }
                    // fall through: the new fragment is added like OP_ADD
                case FragmentTransaction.OP_ADD:
                    // Replacing a fragment with itself when it is already in that container throws
                    // here. androidx instead keeps that fragment, removes only the others in the
                    // container and does not add it again.
                    if (added.contains(f)) {
                        throw new IllegalStateException("Fragment already added: " + f);
                    }
                    f.containerId = op.containerId;
                    f.tag = op.tag;
                    f.added = true;
                    added.add(f);
                    moveToState(f, state);
                    break;
                case FragmentTransaction.OP_REMOVE:
                    removeFragment(f);
                    break;
                case FragmentTransaction.OP_HIDE:
                case FragmentTransaction.OP_SHOW:
                    f.hidden = op.cmd == FragmentTransaction.OP_HIDE;
                    if (f.view != null) {
                        f.view.setVisibility(f.hidden ? View.GONE : View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
            menuChanged |= f.hasMenu;
        }
        if (menuChanged) {
            host.invalidateOptionsMenu();
        }
    }

    private void removeFragment(Fragment f) {
        if (added.remove(f)) {
            f.added = false;
            moveToState(f, Fragment.INITIALIZING);
        }
    }

    /** Moves every fragment to the given state, as the activity reaches it. */
    void dispatchState(int newState) {
        state = newState;
        for (Fragment f : new ArrayList<>(added)) {
            moveToState(f, newState);
        }
    }

    private void moveToState(Fragment f, int newState) {
        if (f.state < newState) {
            if (f.state == Fragment.INITIALIZING) {
                f.host = host;
                f.onAttach(host);
                if (!f.created) {
                    f.created = true;
                    f.onCreate(f.savedState);
                }
                f.state = Fragment.CREATED;
            }
            if (f.state == Fragment.CREATED && newState > Fragment.CREATED) {
                ViewGroup container = null;
                if (f.containerId != 0) {
                    container = host.findViewById(f.containerId);
                    if (container == null) {
                        throw new IllegalArgumentException("No view found for id 0x"
                                + Integer.toHexString(f.containerId) + " for fragment " + f);
                    }
                }
                // Only onCreateView runs when the view is made here, while androidx also calls
                // onViewCreated right after it.
                f.view = f.onCreateView(host.getLayoutInflater(), container, f.savedState);
                if (f.view != null) {
                    if (f.hidden) {
                        f.view.setVisibility(View.GONE);
                    }
                    if (container != null) {
                        container.addView(f.view);
                    }
                }
                f.savedState = null;
                f.state = Fragment.VIEW_CREATED;
            }
            if (f.state == Fragment.VIEW_CREATED && newState > Fragment.VIEW_CREATED) {
                f.onStart();
                f.state = Fragment.STARTED;
            }
            if (f.state == Fragment.STARTED && newState > Fragment.STARTED) {
                f.onResume();
                f.state = Fragment.RESUMED;
            }
        } else if (f.state > newState) {
            if (f.state == Fragment.RESUMED) {
                f.onPause();
                f.state = Fragment.STARTED;
            }
            if (f.state == Fragment.STARTED && newState < Fragment.STARTED) {
                f.onStop();
                f.state = Fragment.VIEW_CREATED;
            }
            if (f.state == Fragment.VIEW_CREATED && newState < Fragment.VIEW_CREATED) {
                // Here the view is dropped without onDestroyView, and onDetach below is reached
                // without onDestroy. androidx calls onDestroyView at this step and onDestroy
                // before onDetach, leaving out onDestroy only for a retained fragment over a
                // configuration change.
                if (f.view != null) {
                    ViewParent parent = f.view.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(f.view);
                    }
                    f.view = null;
                }
                f.state = Fragment.CREATED;
            }
            if (f.state == Fragment.CREATED && newState < Fragment.CREATED) {
                // A retained fragment outlives a recreation of its activity and is not created again.
                if (!(f.added && f.retainInstance && host.isChangingConfigurations())) {
                    f.created = false;
                }
                f.onDetach();
                f.host = null;
                f.state = Fragment.INITIALIZING;
            }
        }
    }

    boolean dispatchCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean show = false;
        for (Fragment f : new ArrayList<>(added)) {
            if (f.hasMenu && !f.hidden && f.state >= Fragment.CREATED) {
                show = true;
                f.onCreateOptionsMenu(menu, inflater);
            }
        }
        return show;
    }

    boolean dispatchOptionsItemSelected(MenuItem item) {
        for (Fragment f : new ArrayList<>(added)) {
            if (f.hasMenu && !f.hidden && f.state >= Fragment.CREATED && f.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    /** One entry per added fragment: its class, place and the state it saved. */
    Bundle saveAllState() {
        executePendingTransactions();
        Bundle all = new Bundle();
        all.putInt(KEY_COUNT, added.size());
        for (int i = 0; i < added.size(); i++) {
            Fragment f = added.get(i);
            Bundle entry = new Bundle();
            entry.putString("class", f.getClass().getName());
            entry.putInt("container", f.containerId);
            entry.putString("tag", f.tag);
            entry.putBoolean("hidden", f.hidden);
            Bundle saved = new Bundle();
            f.onSaveInstanceState(saved);
            entry.putBundle("state", saved);
            all.putBundle(String.valueOf(i), entry);
        }
        return all;
    }

    /** The added fragments that are kept over a recreation, by their index in saveAllState. */
    ArrayList<Fragment> retainedFragments() {
        ArrayList<Fragment> retained = new ArrayList<>();
        boolean any = false;
        for (Fragment f : added) {
            retained.add(f.retainInstance ? f : null);
            any |= f.retainInstance;
        }
        return any ? retained : null;
    }

    /** Puts back the fragments of the previous instance: retained ones as they are, others new. */
    void restoreAllState(Bundle all, List<?> retained) {
        if (all == null) {
            return;
        }
        int count = all.getInt(KEY_COUNT);
        for (int i = 0; i < count; i++) {
            Bundle entry = all.getBundle(String.valueOf(i));
            Fragment f = retained != null && i < retained.size() ? (Fragment) retained.get(i) : null;
            if (f == null) {
                f = instantiate(entry.getString("class"));
            }
            f.containerId = entry.getInt("container");
            f.tag = entry.getString("tag");
            f.hidden = entry.getBoolean("hidden");
            f.savedState = entry.getBundle("state");
            f.added = true;
            added.add(f);
        }
    }

    private Fragment instantiate(String className) {
        try {
            Class<?> cls = Class.forName(className, false, host.getClassLoader());
            return (Fragment) cls.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to instantiate fragment " + className
                    + ": make sure class name exists, is public, and has an empty constructor that is public", e);
        }
    }
}
