/*
 * Turns finger drags and rotation-vector sensor readings into calls on an OrientationListener.
 * register stores the listener and subscribes this object to the rotation vector sensor at the
 * fastest rate; unregister unsubscribes and clears the listener, after which drags and sensor
 * events are both dropped. onTouch reports scaled deltas between successive pointer events, and
 * onSensorChanged converts each reliable reading into a Quaternion.
 */
package com.branovex.sdk.threesixty;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import com.branovex.utils.Logger;

class InteractionHandler implements SensorEventListener {

    /**
     * Reused scratch array that getQuaternionFromVector fills in w, x, y, z order.
     */
    private final float[] quaternion = new float[4];
    private SensorManager sensorManager;
    private float lastTouchX, lastTouchY;
    private OrientationListener listener;

    InteractionHandler(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    void unregister() {
        sensorManager.unregisterListener(this);
        listener = null;
    }

    void onTouch(MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = x;
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastTouchX;
                float dy = y - lastTouchY;
                if (listener != null) {
                    // Raw pixel deltas are scaled by one sixth, so a 60 px drag reports 10.
                    listener.onDrag(1f / 6f * dx, 1f / 6f * dy);
                }

                break;
        }
        // Stored after every event, so each MOVE reports the motion since the previous event, not
        // since the DOWN.
        lastTouchX = x;
        lastTouchY = y;
    }

    void register(OrientationListener listener) {
        this.listener = listener;
        // getSystemService can return null, in which case only touch input reaches the listener.
        if (sensorManager != null) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_FASTEST);
        } else {
            Logger.warn("InteractionHandler", "Unable to gain access to the SENSOR_SERVICE. Can not attache interaction handlers");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (listener == null)
            return;
        // Unreliable readings are skipped rather than passed on as orientation.
        if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE)
            return;

        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getQuaternionFromVector(quaternion, event.values);
            // Android returns w first, so the components are reordered to pass x, y, z and then w.
            listener.setOrientation(new Quaternion(quaternion[1], quaternion[2], quaternion[3], quaternion[0]));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
