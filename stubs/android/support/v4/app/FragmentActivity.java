// Stand-in for the Android Support Library v4 (android.support.v4.app): only the types Glide 3's method signatures name.
package android.support.v4.app;

import android.app.Activity;

/** Support activity; the project uses none, Glide's overloads name the type. */
public class FragmentActivity extends Activity {
}
