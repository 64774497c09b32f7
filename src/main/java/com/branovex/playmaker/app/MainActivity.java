/*
 * Hosts the launcher UI as a passive view for MainPresenter. Input from the drawer rows,
 * quick-setting controls and menu goes to the presenter, which answers through the MainView
 * methods that set text, move controls or swap the content fragment. onCreate builds the drawer,
 * creates the presenter, then binds CmsService, DownloadService and the ServiceBindings helper;
 * onDestroy releases them in reverse order. The drawer is an ordinary view that is shown or hidden
 * by its visibility. applyingPreference breaks the loop between setPreference and the control
 * listeners.
 */
package com.branovex.playmaker.app;

import androidx.appcompat.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmHelper;
import com.branovex.android.drm.DrmScheme;
import com.branovex.playmaker.app.a.ServiceBindings;
import com.branovex.playmaker.app.data.CmsService;
import com.branovex.playmaker.app.login.LoginFragment;
import com.branovex.sdk.downloader.DownloadBinder;
import com.branovex.sdk.downloader.DownloadService;

/**
 * The launcher screen. MainPresenter decides which list fragment fills the content frame; the
 * navigation drawer, a side panel over the content, switches between them and holds the quick
 * settings that MainPresenter pushes in. The round button opens AddStreamActivity.
 */
public class MainActivity extends AppCompatActivity implements MainView, LoginFragment.LoginSuccessListener {

    /**
     * Bundle key under which the chosen list screen is saved. Its value comes from
     * AppPreferences.getViewFragment, not from the fragment manager.
     */
    private static final String FRAGMENT_KEY = "FRAGMENT";

    private MainPresenter presenter;
    /**
     * Set and cleared by MainServiceConnection.
     */
    DownloadBinder downloadManager;
    /**
     * Given this activity so it can set and clear downloadManager.
     */
    private final MainServiceConnection downloadConnection = new MainServiceConnection(this);
    /**
     * Bound in onCreate and released in onDestroy, together with the two plain service bindings.
     */
    private final ServiceBindings clawsBindings = new ServiceBindings(new MainClawsCallback(this));

    private View drawer;
    private LinearLayout navItems;
    private TextView versionText;
    private TextView userText;
    /**
     * True while setPreference moves a control, so its listener does not write the value back.
     */
    private boolean applyingPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views are looked up before buildNavigation and bindQuickSettings, which depend on
        // navItems and the quick-setting controls.
        drawer = findViewById(R.id.nav_view);
        navItems = (LinearLayout) findViewById(R.id.nav_items);
        versionText = (TextView) findViewById(R.id.nav_header_version);
        userText = (TextView) findViewById(R.id.nav_header_user);
        findViewById(R.id.fab).setOnClickListener(new OpenAddStreamClickListener(this));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        buildNavigation();
        bindQuickSettings();

        // The listeners wired above read presenter only when they fire, so creating it after them
        // is still in time.
        presenter = new MainPresenter(this);
        presenter.initialize(this);
        // Saved state, which is null on a fresh start, is handed over before CmsService is bound.
        // It is therefore in place when the connection asks for the first fragment.
        presenter.setSavedState(savedInstanceState);
        // The presenter shows the first fragment once CmsService is connected.
        bindService(new Intent(this, CmsService.class), presenter.serviceConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, DownloadService.class), downloadConnection, Context.BIND_AUTO_CREATE);
        clawsBindings.bind(this);
    }

    @Override
    protected void onDestroy() {
        // Unbinding runs in the reverse order of binding.
        clawsBindings.unbind();
        unbindService(downloadConnection);
        unbindService(presenter.serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(FRAGMENT_KEY, new AppPreferences(this).getViewFragment());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button toggles the drawer: a visible drawer closes, and any other state
            // opens it.
            setDrawerOpen(drawer.getVisibility() != View.VISIBLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only then leaves the screen.
        if (drawer.getVisibility() == View.VISIBLE) {
            setDrawerOpen(false);
        } else {
            super.onBackPressed();
        }
    }

    void setDrawerOpen(boolean open) {
        // GONE rather than INVISIBLE, so the hidden drawer takes no layout space.
        drawer.setVisibility(open ? View.VISIBLE : View.GONE);
    }

    /**
     * One row per item of the drawer menu; a tap goes to MainPresenter.onNavigationItemSelected.
     */
    private void buildNavigation() {
        // The PopupMenu only serves to inflate the menu resource into a Menu. It is never shown,
        // and each item becomes a plain TextView row.
        PopupMenu popup = new PopupMenu(this, navItems);
        popup.getMenuInflater().inflate(R.menu.activity_main_drawer, popup.getMenu());
        Menu menu = popup.getMenu();
        // Sizes are given in dp and scaled by density: at density 2.0 the 48 dp minimum height
        // becomes 96 px and the 16 dp padding becomes 32 px.
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            TextView row = new TextView(this);
            // The row reuses the menu item's id, which is the value later passed to
            // onNavigationItemSelected.
            row.setId(item.getItemId());
            row.setText(item.getTitle());
            row.setTextSize(16);
            row.setTextColor(getResources().getColor(R.color.text_primary_light, getTheme()));
            row.setMinHeight((int) (48 * density));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onNavigationItemSelected(item.getItemId());
                }
            });
            navItems.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * The drawer's switches and spinners write their preference through MainPresenter.
     */
    private void bindQuickSettings() {
        bindSwitch(R.string.prefs_playback_loop_key);
        bindSwitch(R.string.prefs_drmtoday_mobile_key);
        bindSwitch(R.string.prefs_playback_show_monitor_key);
        bindSpinner(R.string.prefs_playback_drm_selection_key);
        bindSpinner(R.string.prefs_playback_video_quality_key);
    }

    /**
     * The preference argument is a string resource id used as a key. The control found for it must
     * be a Switch, or the cast fails.
     */
    private void bindSwitch(final int preference) {
        ((Switch) findViewById(quickSettingView(preference))).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changes made by setPreference are skipped, so a value pushed by the presenter is
                // not written straight back.
                if (!applyingPreference) {
                    presenter.applyPreference(preference, isChecked);
                }
            }
        });
    }

    private void bindSpinner(final int preference) {
        ((Spinner) findViewById(quickSettingView(preference))).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!applyingPreference) {
                    // The spinner reports its item's toString, the same form that setPreference
                    // compares against.
                    presenter.applyPreference(preference, parent.getItemAtPosition(position).toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The drawer control of a quick-setting preference, 0 for none.
     */
    private int quickSettingView(int preference) {
        // Maps each quick-setting key to its drawer control; setPreference and the bind methods
        // both go through here.
        switch (preference) {
            case R.string.prefs_playback_loop_key:
                return R.id.nav_loop;
            case R.string.prefs_drmtoday_mobile_key:
                return R.id.nav_drmtoday_mobile;
            case R.string.prefs_playback_show_monitor_key:
                return R.id.nav_show_monitor;
            case R.string.prefs_playback_drm_selection_key:
                return R.id.nav_drm_selection;
            case R.string.prefs_playback_video_quality_key:
                return R.id.nav_video_quality;
            default:
                return 0;
        }
    }

    @Override
    public void setVersion(String version) {
        versionText.setText(version);
    }

    @Override
    public void setPreference(int preference, Object value) {
        // If no view is found, view is null, both instanceof tests fail and nothing changes.
        View view = findViewById(quickSettingView(preference));
        // The flag is raised before the control moves and always lowered in finally, even if a
        // cast throws.
        applyingPreference = true;
        try {
            if (view instanceof Switch) {
                ((Switch) view).setChecked((Boolean) value);
            } else if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                // A spinner is matched by comparing each item's toString to value. The first match
                // wins, and with no equal item the selection stays as it was.
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (spinner.getItemAtPosition(i).toString().equals(value)) {
                        spinner.setSelection(i, false);
                        break;
                    }
                }
            }
        } finally {
            applyingPreference = false;
        }
    }

    /**
     * Facts about this device and what the player can use on it.
     */
    @Override
    public void showDeviceInfo() {
        // Example line: a 1080 by 2340 screen at 440 dpi reads "Screen: 1080x2340 px, 440 dpi".
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        StringBuilder info = new StringBuilder();
        info.append("Manufacturer: ").append(Build.MANUFACTURER).append('\n');
        info.append("Model: ").append(Build.MODEL).append('\n');
        info.append("Device: ").append(Build.DEVICE).append('\n');
        info.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        // SUPPORTED_ABIS lists the ABIs in order of preference, joined here with commas.
        info.append("ABIs: ").append(TextUtils.join(", ", Build.SUPPORTED_ABIS)).append('\n');
        info.append("Screen: ").append(metrics.widthPixels).append('x').append(metrics.heightPixels)
                .append(" px, ").append(metrics.densityDpi).append(" dpi\n");
        info.append("Player SDK: ").append(PlayerSDK.getVersion()).append('\n');
        info.append("DRM schemes: ").append(DrmHelper.getSupportedSchemes()).append('\n');
        info.append("Widevine security level: ").append(DrmHelper.getSecurityLevel(DrmScheme.Widevine));
        // The OK button has no listener, so tapping it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.device_info_title)
                .setMessage(info.toString())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void showSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    public void setLoggedIn(boolean loggedIn) {
        // The username comes from AppPreferences, not from the presenter. Without a stored
        // username the not-logged-in text is shown even when loggedIn is true.
        String username = new AppPreferences(this).getUsername();
        userText.setText(loggedIn && username != null
                ? getString(R.string.nav_logged_in_as, username) : getString(R.string.nav_not_logged_in));
    }

    /**
     * Called after every drawer choice: the drawer closes over the chosen screen.
     */
    @Override
    public void refreshNavigation() {
        setDrawerOpen(false);
    }

    @Override
    public void showFragment(Fragment fragment) {
        // replace swaps out whatever fragment fills content_frame, and without addToBackStack,
        // back does not return to the previous list.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    /**
     * After a login the stream list is shown.
     */
    @Override
    public void onLoginSuccess() {
        // Navigates through the same presenter path as a drawer tap on the streams row, then
        // refreshes the login state.
        presenter.onNavigationItemSelected(R.id.nav_streams);
        presenter.updateLoginState();
    }
}
