/*
 * Plays audio files through one shared MediaPlayer and moves the sound to the right output while
 * it plays. onCreate registers a headset-plug receiver and a proximity-sensor listener. Their
 * callbacks call the switch methods, which act only while audioPlaying is true: they pause the
 * player, change speakerphone and audio mode, then resume playback after a short delay posted on
 * the shared handler. playAudioFile sets audioPlaying and starts a clip, and stopAudio cancels
 * pending resumes and resets the mode. onDestroy unregisters both listeners, stops playback and
 * releases the player.
 */
package ak.im.ui.activity;

import app.AppContext;
import app.chat.utils.AppLogger;
import app.chat.utils.AkeyChatUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;


public class BaseFragmentWithAudio extends BaseFragment implements SensorEventListener {
    /**
     * One player is created with the fragment and reused for every clip through reset; it is
     * released only in onDestroy.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private AudioManager audioManager;
    /**
     * Carries the delayed resume runnables posted by the switch methods; stopAudio removes them
     * all.
     */
    private Handler handler = new Handler();
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Set by playAudioFile and cleared by stopAudio or a failed start; every route switch does
     * nothing while it is false.
     */
    private boolean audioPlaying = false;
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // A broadcast without the state extra is ignored; state 1 means plugged in, 0
                // unplugged, and any other value changes nothing.
                if (intent.hasExtra("state")) {
                    int plugState = intent.getIntExtra("state", 0);
                    if (plugState == 1) {
                        audioPlayChangeToHeadset();
                    } else if (plugState == 0) {
                        switchToSpeaker();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // The receiver is registered on the hosting activity, so onDestroy must unregister it
        // there as well.
        getActivity().registerReceiver(headsetReceiver, filter);
        audioManager = (AudioManager) AppContext.get().getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) AppContext.get().getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Readings arrive for the fragment's whole life, not only during playback; the switch
        // methods filter on audioPlaying.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(headsetReceiver);
        sensorManager.unregisterListener(this);
        stopAudio();
        mediaPlayer.release();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // with a wired headset the output stays as it is; otherwise the proximity reading picks speaker or earpiece
        if (!audioManager.isWiredHeadsetOn()) {
            boolean needSpeak = AkeyChatUtils.needSpeakerMode(event, proximitySensor.getMaximumRange());
            if (needSpeak) {
                switchToSpeaker();
            } else {
                switchToEarpiece();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    protected void playAudioFile(String path) {
        AppLogger.d("BaseFragmentWithAudio", "play audio file: " + path);
        try {
            // The flag is set before anything can throw. If setDataSource or prepare fails, the
            // exception is logged and audioPlaying and the audio focus mute are cleared again.
            this.audioPlaying = true;
            AkeyChatUtils.muteAudioFocus(getActivity(), this.audioPlaying);
            // A new call replaces a clip already playing on the shared player instead of
            // overlapping it.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            // prepare is synchronous, so the file is loaded on the calling thread before start
            // runs.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            this.audioPlaying = false;
            AkeyChatUtils.muteAudioFocus(getActivity(), this.audioPlaying);
        }
    }

    /**
     * Returns the shared player so subclasses can react when a clip ends or query it further.
     */
    protected MediaPlayer setCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener);
        return mediaPlayer;
    }

    protected void stopAudio(){
        // Queued resumes are dropped first so a pending route switch cannot restart the player
        // after it has been stopped.
        handler.removeCallbacksAndMessages(null);
        if(mediaPlayer.isPlaying())
            mediaPlayer.stop();
        // A proximity switch to the earpiece set the communication mode; playback ends in normal mode.
        if (audioPlaying)
            audioManager.setMode(AudioManager.MODE_NORMAL);
        this.audioPlaying = false;
        AkeyChatUtils.muteAudioFocus(getActivity(), this.audioPlaying);
    }

    /**
     * Pauses, turns speakerphone on and restores normal mode, then resumes 500 ms later on the
     * handler.
     */
    private void switchToSpeaker() {
        if (audioPlaying) {
            mediaPlayer.pause();
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.start();
                }
            }, 500);
        }
    }

    /**
     * Mirrors switchToSpeaker with speakerphone off; MODE_IN_COMMUNICATION needs API 11, so older
     * devices get MODE_IN_CALL, and the resume waits only 100 ms.
     */
    private void switchToEarpiece() {
        if (audioPlaying) {
            mediaPlayer.pause();
            audioManager.setSpeakerphoneOn(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.start();
                }
            }, 100);
        }
    }

    /**
     * Unlike the other switches this leaves the audio mode unchanged and only turns speakerphone
     * off before resuming after 500 ms.
     */
    public void audioPlayChangeToHeadset() {
        if (audioPlaying) {
            mediaPlayer.pause();
            audioManager.setSpeakerphoneOn(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.start();
                }
            }, 500);
        }
    }
}
