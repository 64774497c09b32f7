// Stand-in for androidx.appcompat (androidx.appcompat.app): only what this project uses.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Gives any activity the content, menu and action bar handling of an AppCompatActivity. Here the
 * content goes straight into the activity's window and the action bar is the window's platform
 * action bar, so the lifecycle calls have nothing to add to what the platform already does.
 */
public class AppCompatDelegate {
    private final Activity activity;
    private ActionBar actionBar;
    private MenuInflater menuInflater;

    private AppCompatDelegate(Activity activity) {
        this.activity = activity;
    }

    /**
     * The callback is dropped in this stub, while androidx hands it to the delegate it returns for
     * action mode events.
     */
    public static AppCompatDelegate create(Activity activity, AppCompatCallback callback) {
        return new AppCompatDelegate(activity);
    }

    /** The window's action bar, or null when its theme has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar == null) {
            return null;
        }
        if (actionBar == null) {
            actionBar = new ActionBar(bar);
        }
        return actionBar;
    }

    public MenuInflater getMenuInflater() {
        if (menuInflater == null) {
            android.app.ActionBar bar = activity.getActionBar();
            menuInflater = new MenuInflater(bar != null ? bar.getThemedContext() : activity);
        }
        return menuInflater;
    }

    public void setContentView(int layoutResId) {
        activity.getWindow().setContentView(layoutResId);
    }

    public void setContentView(View view) {
        activity.getWindow().setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().setContentView(view, params);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().addContentView(view, params);
    }

    public void invalidateOptionsMenu() {
        activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }

    /** The platform widgets are used as they are, so no view factory is put in. */
    public void installViewFactory() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onPostResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /** The window shows the title in its action bar itself. */
    public void setTitle(CharSequence title) {
    }
}
