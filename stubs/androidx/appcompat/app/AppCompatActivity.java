// Stand-in for androidx.appcompat (androidx.appcompat.app): only what this project uses.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

/**
 * A FragmentActivity; its action bar is the platform one that the window's theme gives it.
 */
public class AppCompatActivity extends FragmentActivity {
    private AppCompatDelegate delegate;

    public ActionBar getSupportActionBar() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate.getSupportActionBar();
    }
}
