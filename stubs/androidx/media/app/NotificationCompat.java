// Stand-in for androidx.media (androidx.media.app): only what this project uses.
package androidx.media.app;

import android.app.Notification;

public class NotificationCompat {

    /** The platform media notification layout. */
    public static class MediaStyle extends androidx.core.app.NotificationCompat.Style {

        public MediaStyle() {
        }

        @Override
        protected void apply(Notification.Builder builder) {
            // No media session token or compact-view actions are set here, unlike androidx.
            builder.setStyle(new Notification.MediaStyle());
        }
    }
}
