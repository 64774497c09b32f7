// Stand-in for androidx.core (androidx.core.hardware.display): only what this project uses.
package androidx.core.hardware.display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * The displays that the platform DisplayManager knows.
 */
public final class DisplayManagerCompat {
    private final DisplayManager displayManager;

    private DisplayManagerCompat(Context context) {
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    public static DisplayManagerCompat getInstance(Context context) {
        return new DisplayManagerCompat(context);
    }

    public Display[] getDisplays() {
        return displayManager.getDisplays();
    }

    public Display[] getDisplays(String category) {
        return displayManager.getDisplays(category);
    }
}
