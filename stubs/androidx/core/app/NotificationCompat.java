// Stand-in for androidx.core (androidx.core.app): only what this project uses.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

/**
 * Builds platform notifications.
 */
public class NotificationCompat {

    public static class Builder {
        private final Context context;
        private final Notification.Builder builder;

        public Builder(Context context) {
            this.context = context;
            this.builder = new Notification.Builder(context, (String) null);
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setStyle(Style style) {
            // The style is applied at once, so a null style throws here, unlike androidx, which
            // accepts null and applies the style only when build() is called.
            style.apply(builder);
            return this;
        }

        public Builder addAction(Action action) {
            builder.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(context, action.icon), action.title, action.actionIntent).build());
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    /** A notification layout; it puts its platform style on the builder. */
    public abstract static class Style {
        protected abstract void apply(Notification.Builder builder);
    }

    /** A button on a notification. */
    public static class Action {
        final int icon;
        final CharSequence title;
        final PendingIntent actionIntent;

        Action(int icon, CharSequence title, PendingIntent actionIntent) {
            this.icon = icon;
            this.title = title;
            this.actionIntent = actionIntent;
        }

        public static final class Builder {
            private final int icon;
            private final CharSequence title;
            private final PendingIntent intent;

            public Builder(int icon, CharSequence title, PendingIntent intent) {
                this.icon = icon;
                this.title = title;
                this.intent = intent;
            }

            public Action build() {
                return new Action(icon, title, intent);
            }
        }
    }
}
