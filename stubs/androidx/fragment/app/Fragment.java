// Stand-in for androidx.fragment (androidx.fragment.app): only what this project uses.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * A part of a FragmentActivity's screen with its own view and lifecycle. Its FragmentManager moves
 * it through attach, create, view creation, start, resume and back down again.
 */
public class Fragment {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int VIEW_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    /** Where this fragment is in its lifecycle. */
    int state = INITIALIZING;
    /** True between onCreate and its removal; a retained fragment keeps it over a recreation. */
    boolean created;
    FragmentActivity host;
    int containerId;
    String tag;
    boolean added;
    boolean hidden;
    boolean hasMenu;
    boolean retainInstance;
    View view;
    /** State saved by the previous instance of the activity, handed to onCreate and onCreateView. */
    Bundle savedState;

    public Fragment() {
    }

    /** The activity this fragment is attached to, or null while it is not attached. */
    public final FragmentActivity getActivity() {
        return host;
    }

    public Context getContext() {
        return host;
    }

    public final Resources getResources() {
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return host.getResources();
    }

    /** The view returned by onCreateView, or null while there is none. */
    public View getView() {
        return view;
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        if (this.hasMenu != hasMenu) {
            this.hasMenu = hasMenu;
            if (added && !hidden && host != null) {
                host.invalidateOptionsMenu();
            }
        }
    }

    /** A retained fragment is kept, not rebuilt, when its activity is recreated for a configuration change. */
    public void setRetainInstance(boolean retain) {
        retainInstance = retain;
    }

    public void startActivity(Intent intent) {
        requireHost().startActivity(intent);
    }

    /** The result comes back to this fragment's onActivityResult. */
    public void startActivityForResult(Intent intent, int requestCode) {
        requireHost().startActivityFromFragment(this, intent, requestCode);
    }

    /** The answer comes back to this fragment's onRequestPermissionsResult. */
    public final void requestPermissions(String[] permissions, int requestCode) {
        requireHost().requestPermissionsFromFragment(this, permissions, requestCode);
    }

    private FragmentActivity requireHost() {
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        return host;
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDetach() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public String toString() {
        // androidx closes the brace after the hash and adds the fragment's internal who string, id
        // and tag in parentheses; this stub puts id and tag inside the brace.
        return getClass().getSimpleName() + "{" + Integer.toHexString(System.identityHashCode(this))
                + (containerId != 0 ? " id=0x" + Integer.toHexString(containerId) : "")
                + (tag != null ? " tag=" + tag : "") + "}";
    }
}
