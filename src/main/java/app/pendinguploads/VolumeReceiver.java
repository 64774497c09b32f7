/*
 * Broadcast receiver that, on each broadcast, logs the music stream's current and maximum volume
 * through the SDK logger.
 */
package app.pendinguploads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Logs the media volume when it changes.
 */
class VolumeReceiver extends BroadcastReceiver {
    private final SdkCore logger;
    private final Context context;

    VolumeReceiver(SdkCore logger, Context context) {
        this.logger = logger;
        this.context = context;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Uses the context captured at construction, not the one handed to onReceive.
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // If either the audio service or the logger is missing, the event is dropped without
        // logging.
        if (audio != null && logger != null) {
            // Logs the STREAM_MUSIC level against its maximum, for example "Device volume changed:
            // 7 of 15".
            logger.log('D', "Device volume changed: %d of %d", audio.getStreamVolume(AudioManager.STREAM_MUSIC),
                    audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
    }
}
