/*
 * Starts a looping ringtone and a repeating vibration together and stops both again in one call.
 * The player and vibrator fields are shared by ring and stopRing, and both methods are
 * synchronized on the instance.
 */
package app.chat.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import app.Constants;


/**
 * Rings (looping) and vibrates for an incoming call until stopRing.
 */
public class RingtonePlayer {

    private final Context context;
    private MediaPlayer player;
    private Vibrator vibrator;

    public RingtonePlayer(Context context) {
        this.context = context;
    }

    /** Plays the ringtone at uri; caller names who calls (for the log). */
    public synchronized void ring(String caller, String uri) {
        // Stops any ring still going first so no second player or vibration runs; the lock is
        // reentrant, so this call inside ring is allowed.
        stopRing();
        AppLogger.i("RingtonePlayer", "ring for " + caller);
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            player.setDataSource(context, Uri.parse(uri));
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) {
            // A failed playback is only logged; the vibration below still starts.
            AppLogger.w("RingtonePlayer", "can not play " + uri + ": " + e);
        }
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Repeat index 1 loops the pattern from its second entry until cancel.
            vibrator.vibrate(Constants.VIBRATE_PATTERN, 1);
        }
    }

    public synchronized void stopRing() {
        if (player != null) {
            try {
                // stop throws IllegalStateException for a player that never got prepared; it is
                // ignored so release still runs.
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }
}
