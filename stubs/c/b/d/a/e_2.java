// Stand-in for the Conviva Android SDK (legacy API, obfuscated names c.b.*): only what this project uses.
package c.b.d.a;

import android.content.Context;

/**
 * Android storage interface of the system interface; keeps the context it is given.
 */
public class e_2 {

    public final Context context;

    public e_2(Context context) {
        this.context = context;
    }
}
