// Stand-in for androidx.fragment (androidx.fragment.app): only what this project uses.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.util.List;

/**
 * An activity that hosts androidx fragments: it moves them along its lifecycle, hands them its
 * options menu and routes results of requests that a fragment made back to that fragment.
 */
public class FragmentActivity extends Activity {
    private static final String TAG = "FragmentActivity";
    private static final String FRAGMENTS_TAG = "android:support:fragments";

    private final FragmentManager fragments = new FragmentManager(this);
    /** Fragments waiting for an activity or permission result, by request index. */
    private final SparseArray<Fragment> pendingRequests = new SparseArray<>();
    private int nextRequestIndex;

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            fragments.restoreAllState(savedInstanceState.getBundle(FRAGMENTS_TAG),
                    (List<?>) getLastNonConfigurationInstance());
        }
        fragments.dispatchState(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragments.dispatchState(Fragment.VIEW_CREATED);
        fragments.executePendingTransactions();
        fragments.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        fragments.executePendingTransactions();
        fragments.dispatchState(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        fragments.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(FRAGMENTS_TAG, fragments.saveAllState());
    }

    @Override
    protected void onStop() {
        super.onStop();
        fragments.dispatchState(Fragment.VIEW_CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fragments.dispatchState(Fragment.INITIALIZING);
    }

    /**
     * Retained fragments are carried here through the platform's non-configuration instance. In
     * androidx this method is final in ComponentActivity, which FragmentActivity extends there,
     * and retained fragments are kept in a ViewModel instead.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return fragments.retainedFragments();
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        boolean show = super.onCreatePanelMenu(featureId, menu);
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            show |= fragments.dispatchCreateOptionsMenu(menu, getMenuInflater());
        }
        return show;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (super.onMenuItemSelected(featureId, item)) {
            return true;
        }
        return featureId == Window.FEATURE_OPTIONS_PANEL && fragments.dispatchOptionsItemSelected(item);
    }

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if (requestCode == -1) {
            startActivityForResult(intent, -1);
            return;
        }
        startActivityForResult(intent, fragmentRequestCode(fragment, requestCode));
    }

    void requestPermissionsFromFragment(Fragment fragment, String[] permissions, int requestCode) {
        requestPermissions(permissions, fragmentRequestCode(fragment, requestCode));
    }

    /** The request index goes into the upper 16 bits, the fragment's own code stays in the lower. */
    private int fragmentRequestCode(Fragment fragment, int requestCode) {
        if ((requestCode & 0xffff0000) != 0) {
            throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
        }
        while (pendingRequests.indexOfKey(nextRequestIndex) >= 0) {
            nextRequestIndex = (nextRequestIndex + 1) % 0xfffe;
        }
        int index = nextRequestIndex;
        pendingRequests.put(index, fragment);
        nextRequestIndex = (nextRequestIndex + 1) % 0xfffe;
        return ((index + 1) << 16) + (requestCode & 0xffff);
    }

    private Fragment takeRequester(int requestCode) {
        int index = (requestCode >> 16) - 1;
        Fragment fragment = pendingRequests.get(index);
        pendingRequests.remove(index);
        if (fragment == null) {
            Log.w(TAG, "No fragment waits for request 0x" + Integer.toHexString(requestCode));
        }
        return fragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode >> 16) != 0) {
            Fragment fragment = takeRequester(requestCode);
            if (fragment != null) {
                fragment.onActivityResult(requestCode & 0xffff, resultCode, data);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ((requestCode >> 16) != 0) {
            Fragment fragment = takeRequester(requestCode);
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode & 0xffff, permissions, grantResults);
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
