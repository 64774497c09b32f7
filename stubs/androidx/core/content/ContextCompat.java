// Stand-in for androidx.core (androidx.core.content): only what this project uses.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    private ContextCompat() {
    }

    /** PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new NullPointerException("permission must be non-null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
