// Stand-in for androidx.appcompat (androidx.appcompat.app): only what this project uses.
package androidx.appcompat.app;

/**
 * The action bar of an activity, backed by the platform action bar of its window.
 */
public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
