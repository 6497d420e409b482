/*
 * Records microphone audio to an AAC file in an MPEG-4 container and reports its loudness. start
 * builds a new recorder, releasing any left from an earlier start, and returns a result code; stop
 * stops and releases it; getAmplitude and getAmplitudeEMA read levels while it runs. A
 * lock-guarded status lets stopBeforeStating change course while start runs, since start checks
 * the status after prepare and after recorder.start and aborts the recording if it changed. Status
 * reads and writes take effect only while a recorder exists.
 */
package app.chat.utils;

import android.media.MediaRecorder;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SoundMeter {
    /**
     * Null when idle; status checks and changes do nothing while it is null.
     */
    private MediaRecorder recorder = null;
    /**
     * Smoothed amplitude, reset to 0 by each start that returns 0.
     */
    private double amplitudeEma = 0.0;
    private SoundMeterStatus status = SoundMeterStatus.FREE;
    private Lock lock = new ReentrantLock();

    // Returns 0 on success, 1 on an I/O error, 2 when the SD card is unusable,
    // 3 on any other recorder error and 4 on an illegal recorder state.
    public int start(String name) {
        // A recorder from an earlier start is stopped and released first; stop throws if it never
        // recorded, which is only logged.
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                AppLogger.e("SoundMeter", "recorder left from an earlier start was not recording" + e.getMessage());
            }
            recorder.release();
            recorder = null;
        }

        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(name);
            // Set before prepare so that stopBeforeStating, called meanwhile, can switch it to
            // IS_STOPPED and make the checks below abort.
            setStatus(SoundMeterStatus.BEFORE_PREPARE);
            recorder.prepare();
            // If the status changed during prepare, the recorder is never started and stop
            // releases it.
            if (isStatus(SoundMeterStatus.BEFORE_PREPARE)){
                MediaRecorder tempRecorder = recorder;
                recorder.start();
                // If the status changed during recorder.start, it is set to IS_STARTING so that
                // stop calls recorder.stop before release.
                if (!isStatus(SoundMeterStatus.BEFORE_PREPARE)) {
                    AppLogger.d("SoundMeter", "oldstatus changed to free because of touch up");
                    recorder = tempRecorder;
                    setStatus(SoundMeterStatus.IS_STARTING);
                    stop();
                }else {
                    setStatus(SoundMeterStatus.IS_STARTING);
                }
            }else{
                AppLogger.d("SoundMeter", "status changed to free because of touch up");
                stop();
            }
            // Returns 0 even when the recording was aborted above.
            amplitudeEma = 0;
            return 0;

        } catch (IllegalStateException e) {
            AppLogger.e("SoundMeter", "encounter  illegal state exception in SoundMeter.start" + e.getMessage());
            releaseRecorder();
            return  4;
        } catch (IOException e) {
            AppLogger.e("SoundMeter", "encounter  io exception in SoundMeter.start," + e.getMessage());
            releaseRecorder();
            // An I/O failure is reported as 2 when the SD card check fails, otherwise as 1.
            if(!FileUtils.checkSdcardCapability()){
                return 2;
            }
            return 1 ;
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.e("SoundMeter", "encounter recorder excp in recorder.start" + e.getMessage());
            releaseRecorder();
            return 3;
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            // Status is reset before recorder is nulled, because setStatus ignores calls once
            // recorder is null.
            setStatus(SoundMeterStatus.FREE);
            recorder.release();
            recorder = null;
        }
    }

    public void stop() {
        if (recorder != null) {
            try {
                // A started recorder is stopped first; IS_STOPPED set by stopBeforeStating skips
                // straight to release.
                if (isStatus(SoundMeterStatus.IS_STARTING)){
                    recorder.stop();
                    setStatus(SoundMeterStatus.IS_STOPPED);
                }
                if (isStatus(SoundMeterStatus.IS_STOPPED)) {
                    recorder.release();
                    setStatus(SoundMeterStatus.FREE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                recorder.release();
            }
            setStatus(SoundMeterStatus.FREE);

            recorder = null;
        }
    }

    public double getAmplitude() {
        double amplitude = 0;
        try {
            if (recorder != null) {
                // getMaxAmplitude gives the peak since its previous call, so each reading covers
                // the interval since the last one; a peak of 13500 gives 5.0.
                amplitude = recorder.getMaxAmplitude() / 2700.0D;
                AppLogger.d("SoundMeter", "getAmplitude()= --- " + amplitude);
                return (amplitude);
            } else {
                return 0;
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            AppLogger.e("SoundMeter", "IllegalStateException");
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.e("SoundMeter", "Exception");
        }
        return amplitude;
    }

    // Exponential moving average of the amplitude.
    public double getAmplitudeEMA() {
        double amp = getAmplitude();
        // The new reading weighs 0.6 and the old average 0.4: old 2.0 and reading 5.0 give 3.0 +
        // 0.8 = 3.8.
        amplitudeEma = amp * 0.6 + amplitudeEma * 0.4;
        return amplitudeEma;
    }

    public enum SoundMeterStatus {
        FREE, BEFORE_PREPARE, IS_STARTING, IS_STOPPED
    }

    private void setStatus(SoundMeterStatus status){
        if(recorder != null){
            lock.lock();
            this.status = status;
            lock.unlock();
        }
    }

    /**
     * Without a recorder this is false for every status.
     */
    private boolean isStatus(SoundMeterStatus status){
        if(recorder != null){
            boolean result = false;
            lock.lock();
            if(this.status == status){
                result = true;
            }
            lock.unlock();
            return result;
        }
        return false;
    }

    public boolean isRecordStarting(){
        return isStatus(SoundMeterStatus.IS_STARTING);
    }

    /**
     * Unless recording has already begun, sets IS_STOPPED and returns true, so a start still
     * before prepare or recorder.start aborts at its next check.
     */
    public boolean stopBeforeStating(){
        if(recorder != null){
            boolean result = false;
            lock.lock();
            if(SoundMeterStatus.IS_STARTING != status){
                status = SoundMeterStatus.IS_STOPPED;
                result = true;
            }
            lock.unlock();
            return result;
        }
        return false;
    }
}
