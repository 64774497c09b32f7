/*
 * Mediates between a MainView and the app's stored preferences and CMS service. It pushes
 * preference values and login state into the view, maps navigation choices to fragments while
 * recording the chosen index in preferences, and picks the startup fragment from saved state,
 * stored preferences or the service's count. initialize must run before preferences flow in either
 * direction, and it registers the listener that reapplies them on change. The view is held weakly,
 * so most calls first check that it still exists.
 */
package com.branovex.playmaker.app;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.IdRes;

import com.branovex.playmaker.app.data.CmsService;
import com.branovex.playmaker.app.downloads.DownloadsFragment;
import com.branovex.playmaker.app.login.LoginFragment;
import com.branovex.playmaker.app.streamlist.RecentStreamsFragment;
import com.branovex.playmaker.app.streamlist.StreamsFragment;
import com.branovex.playmaker.app.streamlist.StreamsListFragment;
import com.google.android.gms.common.ConnectionResult;

import java.lang.ref.WeakReference;

public class MainPresenter implements CmsService.Listener {

    static final String TAG = "com.branovex.playmaker.app.t";

    /**
     * Bundle passed to setSavedState; null means startup falls back to the stored fragment index.
     */
    private Bundle savedState;

    public ServiceConnection serviceConnection = new MainPresenterCmsConnection(this);

    /**
     * Null until assigned from outside; every use in this class checks for null first.
     */
    public CmsService.Local cmsService;
    private AppPreferences settings;
    /**
     * Kept in a field so it stays reachable, since SharedPreferences holds registered listeners
     * only weakly.
     */
    private PreferenceChangeListener preferenceChangeListener;

    /**
     * The view can be collected while the presenter lives, so methods re-read get() and check for
     * null.
     */
    private final WeakReference<MainView> viewRef;

    public MainPresenter(MainView view) {
        this.viewRef = new WeakReference<>(view);
        viewRef.get().setVersion("4.2.35-SNAPSHOT [938]");
    }

    private void showInitialFragment() {
        if (viewRef.get() != null) {
            viewRef.get().refreshNavigation();
        }
    }

    /**
     * Copies all five stored values into the view; it runs from initialize after settings is
     * created and from PreferenceChangeListener, which is registered only once settings exists.
     */
    final void applyPreferences() {
        if (viewRef.get() != null) {
            viewRef.get().setPreference(R.string.prefs_playback_loop_key, settings.isLoop());
            viewRef.get().setPreference(R.string.prefs_drmtoday_mobile_key, settings.isDrmTodayMobile());
            viewRef.get().setPreference(R.string.prefs_playback_show_monitor_key, settings.isShowMonitor());
            viewRef.get().setPreference(R.string.prefs_playback_drm_selection_key, settings.getDrmSelection());
            viewRef.get().setPreference(R.string.prefs_playback_video_quality_key, settings.getVideoQuality());
        }
    }

    final void updateLoginState() {
        if (cmsService != null && viewRef.get() != null) {
            viewRef.get().setLoggedIn(cmsService.isLoggedIn());
        }
    }

    /**
     * Stored indices match showInitialFragmentForState: 0 login, 1 streams, 2 recent, 3 files, 4
     * downloads; settings and device info store nothing, so a restart never reopens them.
     */
    public void onNavigationItemSelected(@IdRes int itemId) {
        if (viewRef.get() == null) {
            return;
        }
        // Handle navigation view item clicks here.
        if (itemId == R.id.nav_streams) {
            if (settings != null) {
                settings.setViewFragment(1);
            }
            viewRef.get().showFragment(new StreamsFragment());

        } else if (itemId == R.id.nav_streams_recent) {
            if (settings != null) {
                settings.setViewFragment(2);
            }
            viewRef.get().showFragment(new RecentStreamsFragment());

        } else if (itemId == R.id.nav_files) {
            if (settings != null) {
                settings.setViewFragment(3);
            }
            viewRef.get().showFragment(new StreamsListFragment());

        } else if (itemId == R.id.nav_downloads) {
            if (settings != null) {
                settings.setViewFragment(4);
            }
            viewRef.get().showFragment(new DownloadsFragment());

        } else if (itemId == R.id.nav_settings) {
            viewRef.get().showSettings();

        } else if (itemId == R.id.nav_device_info) {
            viewRef.get().showDeviceInfo();

        } else if (itemId == R.id.nav_cms_login) {
            // Logs out any active session before showing the login screen, then pushes the
            // logged-out state to the view.
            if (settings != null) {
                settings.setViewFragment(0);
            }
            if (cmsService != null && cmsService.isLoggedIn()) {
                cmsService.logout();
            }
            updateLoginState();
            viewRef.get().showFragment(new LoginFragment());
        }
        // Runs for every item, even an unmatched id, refreshing the navigation after the switch.
        showInitialFragment();
    }

    /**
     * Reverse of applyPreferences: the value must be a Boolean for the first three keys and a
     * String for the last two, or the cast throws ClassCastException; unknown keys, and any key
     * before initialize, are ignored.
     */
    public void applyPreference(int key, Object value) {

        if (settings != null) {
            switch (key) {
                case R.string.prefs_playback_loop_key:
                    settings.setLoop((Boolean) value);
                    break;
                case R.string.prefs_drmtoday_mobile_key:
                    settings.setDrmTodayMobile((Boolean) value);
                    break;
                case R.string.prefs_playback_show_monitor_key:
                    settings.setShowMonitor((Boolean) value);
                    break;
                case R.string.prefs_playback_drm_selection_key:
                    settings.setDrmSelection((String) value);
                    break;
                case R.string.prefs_playback_video_quality_key:
                    settings.setVideoQuality((String) value);
                    break;
            }
        }
    }

    public void initialize(Context context) {
        // Guard so repeated calls create one AppPreferences and register the listener once;
        // applyPreferences still runs on every call.
        if (settings == null) {
            settings = new AppPreferences(context);

            preferenceChangeListener = new PreferenceChangeListener(this);
            PreferenceManager.getDefaultSharedPreferences(context)
                    .registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        }

        applyPreferences();
    }


    @Override
    public void onServiceConnected() {

    }

    @Override
    public void onServiceDisconnected() {

    }

    @Override
    public void onConnectionError(ConnectionResult result) {
    }

    @Override
    public void onLoginSuccess() {
        updateLoginState();
    }

    /**
     * Like success, this refreshes from the service's own isLoggedIn flag rather than from the
     * message.
     */
    @Override
    public void onLoginError(String errorMessage) {
        updateLoginState();
    }

    @Override
    public void onDataUpdated() {
    }

    @Override
    public void onDataAccessError(String message) {
    }

    public void setSavedState(Bundle savedInstanceState) {
        savedState = savedInstanceState;
    }

    /**
     * Saved state wins over the stored preference; a bundle without "FRAGMENT" gives 1, Streams.
     */
    public void showInitialFragmentForState() {
        if (viewRef.get() == null) {
            return;
        }
        int fragment = -1;
        if (savedState == null) {
            if (settings != null) {
                fragment = settings.getViewFragment();
            }
        } else {
            fragment = savedState.getInt("FRAGMENT", 1);
        }

        // For example, with no bundle and no settings the index stays -1; a service whose count is
        // 0 then picks login (0), while a nonzero count or no service picks Streams (1).
        if (fragment < 0) {
            // First fragment
            fragment = cmsService != null && cmsService.getCount() == 0 ? 0 : 1;
        }

        // Indices outside 0 to 4 match no case, so no fragment is shown.
        switch (fragment) {
            case 0: // Login
                viewRef.get().showFragment(new LoginFragment());
                break;
            case 1: // Streams
                viewRef.get().showFragment(new StreamsFragment());
                break;
            case 2: // Recent Streams
                viewRef.get().showFragment(new RecentStreamsFragment());
                break;
            case 3: //Files
                viewRef.get().showFragment(new StreamsListFragment());
                break;
            case 4: // Downloads
                viewRef.get().showFragment(new DownloadsFragment());
                break;
        }
    }

}
