package com.branovex.sdk.downloader;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * Subclasses decide whether a notification is shown and build it. The id is checked in the
 * constructor so a non-positive id fails at creation.
 */
public abstract class DownloadNotification {

    private final int id;

    public DownloadNotification(int id) {
        if(id <= 0) {
            throw new IllegalArgumentException("Notification id must be greater than 0.");
        }
        this.id = id;
    }

    /**
     * The id of the notification.
     *
     * @return the notification id
     */
    public final int getId() {
        return id;
    }

    /**
     * Checks whether a notification should be created.
     *
     * @return true if a notification should be created
     */
    public abstract boolean isNotificationNeeded(DownloadBinder downloadBinder);

    /**
     * Creates the notification.
     *
     * @param context the context
     * @return the notification
     */
    public abstract Notification createNotification(DownloadBinder downloadBinder, Context context);

    /**
     * Determine if the intent should be handled. Returns true by default.
     *
     * @param intent    The intent to check.
     * @return true, if the intent should really be handled. Otherwise false.
     */
    public boolean shouldHandleIntent(DownloadBinder downloadBinder, Intent intent) {
        // Every intent is handled unless a subclass overrides this.
        return true;
    }
}
