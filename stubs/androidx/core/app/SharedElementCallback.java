// Stand-in for androidx.core (androidx.core.app): only what this project uses.
package androidx.core.app;

import android.view.View;

import java.util.List;

/**
 * Told when a shared element transition starts and ends.
 */
public abstract class SharedElementCallback {

    public void onSharedElementStart(List<String> sharedElementNames, List<View> sharedElements,
                                     List<View> sharedElementSnapshots) {
    }

    public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements,
                                   List<View> sharedElementSnapshots) {
    }
}
