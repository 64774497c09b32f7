// Stand-in for androidx.appcompat (androidx.appcompat.widget): only what this project uses.
package androidx.appcompat.widget;

import android.content.Context;

/**
 * The platform search view, reporting to this package's query listener.
 */
public class SearchView extends android.widget.SearchView {

    public SearchView(Context context) {
        super(context);
    }

    /**
     * Bridges to the platform listener; androidx SearchView is its own widget, not a platform
     * SearchView subclass.
     */
    public void setOnQueryTextListener(final OnQueryTextListener listener) {
        super.setOnQueryTextListener(listener == null ? null : new android.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return listener.onQueryTextSubmit(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return listener.onQueryTextChange(newText);
            }
        });
    }

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }
}
