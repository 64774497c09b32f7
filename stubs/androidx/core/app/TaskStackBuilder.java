// Stand-in for androidx.core (androidx.core.app): only what this project uses.
package androidx.core.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * A back stack of activity intents to start together, built on the platform TaskStackBuilder.
 */
public final class TaskStackBuilder {
    private final android.app.TaskStackBuilder stack;

    private TaskStackBuilder(Context context) {
        stack = android.app.TaskStackBuilder.create(context);
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }

    /** Adds the manifest's parent activities of the given activity, outermost first. */
    public TaskStackBuilder addParentStack(Class<?> sourceActivityClass) {
        stack.addParentStack(sourceActivityClass);
        return this;
    }

    public TaskStackBuilder addNextIntent(Intent nextIntent) {
        stack.addNextIntent(nextIntent);
        return this;
    }

    public PendingIntent getPendingIntent(int requestCode, int flags) {
        return stack.getPendingIntent(requestCode, flags);
    }
}
