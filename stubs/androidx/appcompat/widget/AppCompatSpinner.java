// Stand-in for androidx.appcompat (androidx.appcompat.widget): only what this project uses.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The platform spinner, under the name layouts use.
 */
public class AppCompatSpinner extends Spinner {

    public AppCompatSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
