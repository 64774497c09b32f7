package com.branovex.playmaker.app.downloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;

import com.branovex.playmaker.app.MainActivity;
import com.branovex.playmaker.app.R;
import com.branovex.sdk.downloader.Download;
import com.branovex.sdk.downloader.DownloadNotification;
import com.branovex.sdk.downloader.DownloadBinder;

import java.util.List;

/**
 * Builds the download notification. One Notification.Builder is reused across updates, and each
 * call resets the fields that change.
 */
public class DownloadNotificationProvider extends DownloadNotification {
    private static final String PRIMARY_CHANNEL = "content_download_channel";
    private Notification.Builder builder;
    private String lastAction = "";


    public DownloadNotificationProvider() {
        super(1234);
    }


    /**
     * Notification channels exist only from API 26, so this runs only behind the SDK check below.
     * Low importance with lights and vibration off keeps frequent updates quiet.
     */
    private static void createChannel(Context context, String channelId) {
        NotificationManager manager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // create android channel
        NotificationChannel androidChannel = new NotificationChannel(channelId,
                "Downloads", NotificationManager.IMPORTANCE_LOW);
        // Sets whether notifications posted to this channel should display notification lights
        androidChannel.enableLights(false);
        // Sets whether notification posted to this channel should vibrate.
        androidChannel.enableVibration(false);
        androidChannel.setDescription("These notifications will inform you about the ongoing downloads");

        manager.createNotificationChannel(androidChannel);
    }


    @Override
    public Notification createNotification(DownloadBinder binder, Context context) {
        // The builder and the channel are created once, on the first call.
        if (builder == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel(context, PRIMARY_CHANNEL);
                builder = new Notification.Builder(context, PRIMARY_CHANNEL);
            } else {
                builder = new Notification.Builder(context);
            }

        }
        Intent notificationIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(notificationIntent);
        final PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        builder.setContentTitle(context.getString(R.string.app_name))
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.cl_logo_no_background);
        // If the list cannot be fetched, the notification is still returned with the previous text
        // and progress.
        List<Download> downloads = null;
        try {
            downloads = binder.getDownloads();
        }catch (Exception e){
            Log.e("NotificationProvider", "Error while getting Downloads");
            e.printStackTrace();
            return builder.build();
        }
        // An empty list leaves allCompleted true, so having no downloads shows "Downloads
        // finished". allCompleted stays true only if every getState() equals 3.
        boolean allCompleted = true;
        long totalSize = 0;
        long expectedSize = 0;
        for (Download download : downloads) {
            expectedSize += download.computeSize();
            totalSize += download.getTotalSize();
            if (allCompleted && download.getState() != 3) {
                allCompleted = false;
            }
        }
        if (allCompleted) {
            builder.setContentText("Downloads finished")
                    .setProgress(0, 0, false)
                    .setAutoCancel(true)
                    .setOngoing(false);
        } else {
            // With totalSize 30 and expectedSize 120, progress is 0.25 and the bar shows 25 of
            // 100.
            double progress = (double) totalSize / (double) expectedSize;
            Log.d("NotificationProvider", "Downloads progress: " + progress);
            builder.setContentText("Downloading content")
                    .setProgress(100, (int) (100 * progress), false)
                    .setAutoCancel(false)
                    .setOngoing(true);
        }
        // lastAction holds the latest broadcast action recorded by shouldHandleIntent. After no.pending
        // the notification stops being ongoing, whatever text was set above.
        switch (lastAction) {
            case "com.branovex.downloads.action.no.pending":
                builder.setOngoing(false);
                // Post the notification again on API 19 and below
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(1235, builder.build());
                }
                break;
        }
        return builder.build();
    }

    @Override
    public boolean isNotificationNeeded(DownloadBinder binder) {
        // Uses the same API 19 boundary as the repost in createNotification.
        return Build.VERSION.SDK_INT > 19;
    }

    @Override
    public boolean shouldHandleIntent(DownloadBinder binder, Intent intent) {
        // Recorded before the delete check, so the next createNotification call sees every action,
        // deleted included.
        lastAction = intent.getAction();
        switch (lastAction) {
            // Deletions don't update the notification
            case "com.branovex.downloads.action.deleted":
                return false;
        }
        return super.shouldHandleIntent(binder, intent);
    }
}
