/*
 * Turns the screen off while the phone is held to the ear during a call. It uses the platform's
 * proximity screen-off wake lock when reflection shows one is supported, and otherwise falls back
 * to reading the proximity sensor directly. Accelerometer orientation changes drive
 * updateProximitySensorMode, which acquires or releases the wake lock. Both paths report to the
 * ProximityDirector through onProximityTrackingChanged. startTracking and stopTracking must
 * bracket a call so that listeners are registered and removed in pairs. Shared flags are changed
 * under the instance lock.
 */
package org.pjsip.pjsua2.app;

import ak.application.AKApplication;
import app.chat.utils.CompatUtil;
import app.chat.utils.AppLogger;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CallSensorManager implements SensorEventListener, AccelerometerListener.OrientationListener {

	private static final String TAG = "CallSensorManager";

	private static final float PROXIMITY_THRESHOLD = 5.0f;

	/**
	 * Static, so the reflective release(int) lookup is shared by all instances; it stays null if
	 * the lookup fails, and the next instance retries it.
	 */
	private static Method powerLockReleaseIntMethod;

	public void restartTimer() {
	}

	public interface ProximityDirector {
		void onProximityTrackingChanged(boolean proximitySensorFound);

		boolean shouldActivateProximity();
	}

	private Boolean useTimeoutOverlay = null;

	private boolean invertProximitySensor = false;

	private boolean proximitySensorTracked = false;
	private boolean isFirstRun = true;

	private SensorManager sensorManager;
	private PowerManager powerManager;
	private AccelerometerListener accelerometerManager;
	private PowerManager.WakeLock proximityWakeLock;

	private ProximityDirector mDirector = null;
	private Sensor proximitySensor;

	private Context mContext;
	private boolean accelerometerEnabled = false;
	/**
	 * Passed to release(int) when the phone lies flat, so the lock release can wait until the
	 * sensor reads far.
	 */
	private int WAIT_FOR_PROXIMITY_NEGATIVE = 1;

	public CallSensorManager(Context aContext, ProximityDirector director) {
		mContext = aContext;
		mDirector = director;
		sensorManager = (SensorManager) aContext.getSystemService(Context.SENSOR_SERVICE);
		powerManager = (PowerManager) aContext.getSystemService(Context.POWER_SERVICE);
		accelerometerManager = new AccelerometerListener(aContext, this);

		// Wake lock probing runs only when the power service exists.
		// Otherwise proximityWakeLock stays null and the sensor fallback below is used.
		if (powerManager != null) {
			try {
				// The flag value is read reflectively and then checked against the platform,
				// rather than assumed to be supported.
				Field wakeLockFlag = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
				int proxFlag = (Integer) wakeLockFlag.get(null);

				boolean supportsProxyLock;
				if (CompatUtil.isCompatible(17)) {
					// This API is available from 4.2
					Method isWakeLockLevelSupported = powerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported", int.class);
					supportsProxyLock = (Boolean) isWakeLockLevelSupported.invoke(powerManager, proxFlag);
					AppLogger.d(TAG,"Use 4.2 detection way for proximity sensor detection. Result is " + supportsProxyLock);
				} else {
					// This is Android version < 4.2 and not detected as compatible with 4.2 method
					Method getSupportedWakeLockFlags = powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
					int flags = (Integer) getSupportedWakeLockFlags.invoke(powerManager);
					AppLogger.d(TAG,"Proxmity flags supported : "+flags);
					// Older platforms report a bitmask of supported flags, and proximity support
					// means the proximity bit is set in that mask.
					supportsProxyLock = (flags & proxFlag) != 0;
				}

				if (supportsProxyLock) {
					AppLogger.d(TAG,"We can use native screen locker !!");
					proximityWakeLock = powerManager.newWakeLock(proxFlag, AKApplication.getAsimPackageName());
					// Not reference counted, so one release undoes any number of acquire calls.
					proximityWakeLock.setReferenceCounted(false);
				}
			} catch (Exception e) {
				AppLogger.d(TAG,"Impossible to get power manager supported wake lock flags ");
			}
			if (powerLockReleaseIntMethod == null) {
				try {
					// If no wake lock was created above, this lookup throws and is caught, leaving
					// the method null.
					powerLockReleaseIntMethod = proximityWakeLock.getClass().getDeclaredMethod("release", int.class);
				} catch (Exception e) {
					AppLogger.d(TAG,"Impossible to get power manager release with it");
				}
			}
		}

		// The raw sensor is only used as a fallback, so startTracking registers a sensor listener
		// only when no native lock exists.
		if (proximityWakeLock == null) {
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}
	}

	public synchronized void startTracking() {
		if (proximitySensor != null && !proximitySensorTracked) {
			// Reset so the first reading after each registration is ignored.
			isFirstRun = true;
			AppLogger.d(TAG,"Register sensor");
			sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
			proximitySensorTracked = true;
		}

		if (!accelerometerEnabled) {
			accelerometerManager.enable(true);
			accelerometerEnabled = true;
		}
	}

	public synchronized void stopTracking() {
		if (proximitySensor != null && proximitySensorTracked) {
			proximitySensorTracked = false;
			sensorManager.unregisterListener(this);
			AppLogger.d(TAG,"Unregister to sensor is done !!!");
		}

		if (accelerometerEnabled) {
			accelerometerManager.enable(false);
			accelerometerEnabled = false;
		}
	}


	private static final float NS2S = 1.0f / 1000000000.0f;
	private float timestamp;
	private float[] angle = new float[3];
	public Sensor gyroscopeSensor;
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// The first event after registering is skipped.
			if (proximitySensorTracked && !isFirstRun) {
				float dist = event.values[0];
				// Near means the distance is non-negative, under 5 and under the sensor's maximum
				// range. A binary sensor with range 1 reports 0 for near and 1 for far, and 1
				// fails the range test.
				boolean nearBy = ((dist >= 0) && (dist < PROXIMITY_THRESHOLD) && (dist < event.sensor.getMaximumRange()));
				if (invertProximitySensor) nearBy = !nearBy;

				AppLogger.d(TAG,"Distance is now " + dist);

				if (((mDirector != null) ? mDirector.shouldActivateProximity() : false) && nearBy) {

					if (mDirector != null) mDirector.onProximityTrackingChanged(true);

				} else {

					if (mDirector != null) mDirector.onProximityTrackingChanged(false);
				}
			}

			if (isFirstRun) isFirstRun = false;
		} else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			// The first gyroscope event only records its timestamp. Later events add rate times
			// elapsed seconds: events 20000000 ns apart give dT 0.02, so a reading of 1.5 rad/s
			// adds 0.03 rad.
			if (timestamp != 0) {
                /*距离上次测量相隔的时间*/
				final float dT = (event.timestamp - timestamp) * NS2S;
				angle[0] += event.values[0] * dT;
				angle[1] += event.values[1] * dT;
				angle[2] += event.values[2] * dT;

				float angleX = (float) Math.toDegrees(angle[0]);
				float angleY = (float) Math.toDegrees(angle[1]);
				float angleZ = (float) Math.toDegrees(angle[2]);

				AppLogger.i(TAG, "anglex------------>" + (angleX));
				AppLogger.i(TAG, "angley------------>" + (angleY));

				AppLogger.i(TAG, "anglez------------>" + (angleZ));
				AppLogger.i(TAG, "gyroscopeSensor.getMinDelay()----------->" + gyroscopeSensor.getMinDelay());
			}

			timestamp = event.timestamp;


		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Tries the reflective release(int) first and falls back to plain release. The director is
	 * told tracking is off even when no wake lock is held.
	 */
	public synchronized void release(int flags) {
		boolean released = false;
		if (proximityWakeLock != null && isProximityWakeHeld) {
			if (powerLockReleaseIntMethod != null) {
				try {
					powerLockReleaseIntMethod.invoke(proximityWakeLock, flags);
					released = true;
				} catch (Exception e) {
					AppLogger.d(TAG,"Error calling new release method ", e);
				}
			}
			if (!released) {
				proximityWakeLock.release();
			}
			isProximityWakeHeld = false;
		}

		if(mDirector != null) mDirector.onProximityTrackingChanged(false);
	}

	/**
	 * Acquires only once while held, but always notifies the director that tracking is on.
	 */
	public synchronized void acquire() {
		if (proximityWakeLock != null && !isProximityWakeHeld) {
			proximityWakeLock.acquire();
			isProximityWakeHeld = true;
		}

		if(mDirector != null) mDirector.onProximityTrackingChanged(true);
	}

	private boolean isProximityWakeHeld = false;
	private int mOrientation;

	public synchronized void updateProximitySensorMode() {
		// Lying flat counts as not at the ear, so the lock is released in that position with the
		// wait flag set.
		boolean hearingMode = (mOrientation == AccelerometerListener.ORIENTATION_HORIZONTAL);
		boolean activateProximity = mDirector != null ? mDirector.shouldActivateProximity() : false;

		AppLogger.d(TAG,"Horizontal : " + hearingMode + " and activate for calls " + activateProximity);

		if (activateProximity && !hearingMode) {
			acquire();
		} else {
			release(hearingMode ? WAIT_FOR_PROXIMITY_NEGATIVE : 0);
		}
	}

	private boolean shouldUseTimeoutOverlay() {
		if (useTimeoutOverlay == null) {
			// Computed once and cached; true only when neither the sensor nor the wake lock is
			// available and the screen is not a tablet's.
			useTimeoutOverlay = proximitySensor == null && proximityWakeLock == null && !CompatUtil.isTabletScreen(mContext);
		}
		return useTimeoutOverlay;
	}

	@Override
	public void orientationChanged(int orientation) {
		mOrientation = orientation;
		updateProximitySensorMode();
	}

}
