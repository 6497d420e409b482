/*
 * Looks up the accelerometer once, and enable() registers or unregisters this object for its
 * readings. Each reading is classed by the angle between gravity and the phone's z axis, and only
 * a change of class reaches the listener. The last class, orientation, is shared by enable() and
 * the sensor callback and is guarded by locking on this. The listener is called outside that lock.
 */
package org.pjsip.pjsua2.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells from the accelerometer whether the phone lies flat (horizontal) or is held up
 * (vertical), and reports each change of that orientation to its listener while enabled.
 */
public class AccelerometerListener implements SensorEventListener {
    public static final int ORIENTATION_UNKNOWN = 0;
    public static final int ORIENTATION_VERTICAL = 1;
    public static final int ORIENTATION_HORIZONTAL = 2;

    /** The phone counts as flat while gravity is within 50 degrees of its z axis. */
    private static final double FLAT_COS = Math.cos(Math.toRadians(50));

    public interface OrientationListener {
        void orientationChanged(int orientation);
    }

    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final OrientationListener listener;
    private int orientation = ORIENTATION_UNKNOWN;

    public AccelerometerListener(Context context, OrientationListener listener) {
        this.listener = listener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A device without an accelerometer gives null here, and enable() then does nothing.
        sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void enable(boolean enable) {
        if (sensorManager == null || sensor == null) {
            return;
        }
        synchronized (this) {
            if (enable) {
                // Resetting to unknown ensures that the first reading after enabling is reported,
                // even if it matches the class seen before.
                orientation = ORIENTATION_UNKNOWN;
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                sensorManager.unregisterListener(this);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // A zero vector would make the ratio below 0/0, so it is skipped.
        double g = Math.sqrt(x * x + y * y + z * z);
        if (g == 0) {
            return;
        }
        // Flat on a table (0, 0, 9.8) gives a ratio of 1, which is at least cos 50 (about 0.643),
        // so it is horizontal. Held upright (0, 9.8, 0) gives 0, so it is vertical. Tilted 45
        // degrees gives about 0.707, which still counts as horizontal.
        int newOrientation = Math.abs(z) / g >= FLAT_COS ? ORIENTATION_HORIZONTAL : ORIENTATION_VERTICAL;
        synchronized (this) {
            if (newOrientation == orientation) {
                return;
            }
            orientation = newOrientation;
        }
        // Called after the lock is released, so the listener can call enable() without waiting on
        // this object's lock.
        listener.orientationChanged(newOrientation);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
