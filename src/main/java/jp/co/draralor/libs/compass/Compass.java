/*
 * Turns accelerometer and magnetic field readings into a whole-degree heading and a field strength
 * for one Callback. startCompass drops any earlier registration, clears the kept readings and
 * registers both sensors on a main-looper Handler. onSensorChanged keeps the newest copy of each
 * reading and, once both exist and the interval has passed, computes the heading and reports it.
 * stop unregisters both sensors.
 */
package jp.co.draralor.libs.compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Device heading from the accelerometer and the magnetic field sensor. Readings are delivered on
 * the main thread, at most once per interval.
 */
public class Compass implements SensorEventListener {

    public interface Callback {
        /**
         * @param angle    heading in degrees, 0 = north, clockwise, 0-359
         * @param accuracy accuracy of the magnetic field sensor (SensorManager.SENSOR_STATUS_*)
         * @param magnetic strength of the magnetic field in microtesla
         */
        void onChanged(int angle, int accuracy, int magnetic);
    }

    private final SensorManager sensorManager;
    /**
     * Passing this handler to registerListener makes sensor events, and so every callback, run on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;
    private int interval;
    /**
     * Time of the last delivered reading; 0 after a start, so the first complete pair of readings
     * always passes the interval check.
     */
    private long lastTime;
    private float[] gravity;
    private float[] geomagnetic;
    /**
     * Stays unreliable until the magnetic sensor reports its accuracy, either with an event or
     * through onAccuracyChanged.
     */
    private int accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;

    public Compass(AppCompatActivity activity) {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Starts (or restarts with a new callback) the readings.
     *
     * @param interval least time in ms between two callbacks
     */
    public void startCompass(Callback callback, int interval) {
        // Unregistering first means a restart never leaves the listener registered twice for the
        // same sensor.
        sensorManager.unregisterListener(this);
        this.callback = callback;
        this.interval = interval;
        lastTime = 0;
        // Cleared so the first heading after a restart waits for fresh values from both sensors.
        gravity = null;
        geomagnetic = null;

        Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Without either sensor nothing is registered, and the callback is never called.
        if (accel == null || magnetic == null) {
            return;
        }
        sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI, handler);
        sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI, handler);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Copied because the system may reuse the event and its values array.
                gravity = event.values.clone();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                geomagnetic = event.values.clone();
                accuracy = event.accuracy;
                break;
            default:
                return;
        }
        if (gravity == null || geomagnetic == null || callback == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // With interval 200, lastTime 1000 and now 1150, the reading is dropped; it would pass
        // from 1200 on.
        if (now - lastTime < interval) {
            return;
        }

        float[] rotation = new float[9];
        // false when no matrix can be computed, for example in free fall; lastTime is left as it
        // is, so the next event tries again.
        if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            return;
        }
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotation, orientation);
        lastTime = now;

        // The azimuth is in radians from -π to π; -1.5708 gives -90, and (-90 + 360) % 360 = 270.
        int angle = ((int) Math.round(Math.toDegrees(orientation[0])) + 360) % 360;
        // Vector length of the field; (30, 0, -40) gives 50.
        int magnetic = (int) Math.round(Math.sqrt(geomagnetic[0] * geomagnetic[0]
                + geomagnetic[1] * geomagnetic[1] + geomagnetic[2] * geomagnetic[2]));
        callback.onChanged(angle, accuracy, magnetic);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            this.accuracy = accuracy;
        }
    }
}
