package com.branovex.android.player;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.branovex.utils.Logger;

/**
 * A service that can move a player to the background.
 */
public class PlayerService extends Service {

    /**
     * Requests to stop the current player if required.
     */
    public interface ServiceCallback {
        /**
         * Checks if the intent requires to stop the player.
         *
         * @param intent the intent the service was started with
         * @return true if the player should be stopped
         */
        boolean isStopIntent(Intent intent);

        /**
         * Called when the callback is no longer needed so that resources can be released.
         */
        void release();
    }


    /**
     * Binder handed to clients for moving a player between a view holder and the service.
     */
    public class PlayerBinder extends Binder {

        /**
         * Attaches the player of the given view holder to the service and puts the service
         * in the foreground with the given notification.
         *
         * @param passivePlayerViewHolder the view holder that currently holds the player
         * @param notificationId          the id of the foreground notification
         * @param notification            the notification to show
         * @param takeOwnership           whether the service takes ownership over the player
         */
        public void attachPlayer(PlayerViewHolder passivePlayerViewHolder, int notificationId, Notification notification, boolean takeOwnership) {
            attachPlayerWithCallback(passivePlayerViewHolder, notificationId, notification, takeOwnership, null);
        }

        /**
         * Attaches the player of the given view holder to the service and puts the service
         * in the foreground with the given notification.
         *
         * @param passivePlayerViewHolder the view holder that currently holds the player
         * @param notificationId          the id of the foreground notification
         * @param notification            the notification to show
         * @param takeOwnership           whether the service takes ownership over the player
         * @param callback                a callback that is asked about stop intents. Can be null.
         */
        public void attachPlayerWithCallback(PlayerViewHolder passivePlayerViewHolder, int notificationId, Notification notification, boolean takeOwnership, ServiceCallback callback) {
            // Must run before the view holder is unlinked below, because it reads the holder's
            // player controller.
            PlayerService.this.startForegroundPlayback(passivePlayerViewHolder.getPlayerController(), notificationId, notification, callback);
            if (takeOwnership) {
                // Only with takeOwnership is the lifecycle delegate marked as owned by the
                // service; detachPlayer reverses this when ownershipWasBorrowed is set.
                passivePlayerViewHolder.getLifecycleDelegate().setOwnedByService(true);
            }
            //Unlink the view holder from the player that is now held by the service.
            passivePlayerViewHolder.setPlayerController(null);
        }

        /**
         * Detaches the player from the given view holder.
         */
        public void detachPlayer(PlayerViewHolder passivePlayerViewHolder, boolean ownershipWasBorrowed) {
            if (ownershipWasBorrowed) {
                passivePlayerViewHolder.getLifecycleDelegate().setOwnedByService(false);
            }
            passivePlayerViewHolder.setPlayerController(null);
        }

        /**
         * Reconnects the background player, if there is one, to the given view holder and stops the service.
         *
         * @return True if a background player was reconnected, false otherwise.
         */
        public boolean reconnectBackgroundPlayer(PlayerViewHolder target) {
            // Clearing the service's reference hands the player to the view holder, so a later
            // stop finds no player to destroy.
            boolean hasPlayer = PlayerService.this.playerController != null;
            //Reconnect the player to the view if we have a player
            if (PlayerService.this.playerController != null) {
                Logger.debug("PlayerService", "Reconnecting to background player");
                target.setPlayerController(PlayerService.this.playerController);
                PlayerService.this.playerController.setVideoRenderersDisabled(false);
                PlayerService.this.playerController = null;
            }
            if (hasPlayer) {
                // The view is prepared only after it holds the reconnected player.
                target.prepareView();
            }
            // The callback is released and dropped, so stop intents are ignored from here on.
            if (PlayerService.this.serviceCallback != null) {
                PlayerService.this.serviceCallback.release();
                PlayerService.this.serviceCallback = null;
            }
            // The service always leaves the foreground and stops, with or without a player.
            PlayerService.this.stopForeground(true);
            PlayerService.this.stopSelf();
            return hasPlayer;
        }

    }

    private PlayerController playerController;

    private ServiceCallback serviceCallback;

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("PlayerService", "Binding to player service");
        return new PlayerBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("PlayerService", "Created PlayerService [" + hashCode() + "]");
    }

    @Override
    public void onDestroy() {
        // The held player, if any, is not destroyed here; only the foreground state is left.
        super.onDestroy();
        Logger.debug("PlayerService", "Destroyed PlayerService [" + hashCode() + "]");
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop intents are checked only while a callback is set; a matching one releases the
        // callback and destroys the held player.
        final ServiceCallback callback = this.serviceCallback;
        if (callback != null && callback.isStopIntent(intent)) {
            // Released and dropped first, as on a reconnect, so that the player's last state
            // changes reach no notification.
            callback.release();
            this.serviceCallback = null;
            stopPlayback(true);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * startService makes this a started service so it keeps running after clients unbind;
     * startForeground then shows the notification.
     */
    private void startForegroundPlayback(PlayerController target, int notificationId, Notification notification, ServiceCallback callback) {
        this.playerController = target;
        this.serviceCallback = callback;
        playerController.setVideoRenderersDisabled(true);
        startService(new Intent(getApplicationContext(), PlayerService.class));
        startForeground(notificationId, notification);
    }

    /**
     * Destroys the held player, if any, and stops the service; stopService decides whether the
     * foreground notification is removed.
     */
    private void stopPlayback(boolean stopService) {
        if (playerController != null) {
            playerController.destroy();
            playerController = null;
        }
        stopForeground(stopService);
        stopSelf();
    }
}
