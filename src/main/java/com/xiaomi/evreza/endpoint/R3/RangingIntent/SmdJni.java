/*
 * Turns accelerometer readings into a moving or still decision with a native motion model and
 * tells the SmdMotionDetector listener when the device keeps moving. Each accelerometer vector's
 * length goes to smd_model_process. The model's detector output is averaged over windows of 16
 * samples, and each average sets moving with hysteresis. With a listener set, three moving windows
 * in a row trigger onMoved.
 */
package com.xiaomi.evreza.endpoint.R3.RangingIntent;

import ranging.SmdMotionDetector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class SmdJni implements SensorEventListener {
    public final SensorManager sensorManager;
    public final Sensor accelerometer;
    public final Sensor gyroscope;
    public boolean ready = false;
    public long firstTimestamp = 0;
    public float detectorValue = 0;

    public SmdMotionDetector listener = null;
    public int sampleCount = 0;
    public float accumulator = 0.0f;
    public boolean moving = true;

    public SmdJni(Context context) {
        // getDefaultSensor returns null on devices without that sensor.
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        firstTimestamp = 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The first event's timestamp becomes the base from which later events are measured in
        // milliseconds.
        if (firstTimestamp == 0L) {
            firstTimestamp = event.timestamp;
            long currentTimeMillis = System.currentTimeMillis();
            Log.e("DKF-SmdJni", "smd callback first: " + firstTimestamp + ", " + currentTimeMillis);
        }
        long timestamp = (event.timestamp - firstTimestamp) / 1000000L;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_GYROSCOPE:
                float gx = event.values[0];
                float gy = event.values[1];
                float gz = event.values[2];
                break;
            case Sensor.TYPE_ACCELEROMETER:
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                float norm = (float) Math.sqrt(x * x + y * y + z * z);

                smd_model_process(norm);
                detectorValue = smd_get_detector();
                smd_get_detector_count();
                smd_get_momentum();

                SmdMotionDetector l = listener;
                sampleCount++;
                accumulator += detectorValue;
                // On the first sample the sum restarts at that one value, so samples 1 to 16 form
                // the first window; the sum is then reset to 0, so samples 17 to 32 form the next.
                if ( sampleCount == 1 ) {
                    moving = true;
                    accumulator = detectorValue;
                } else if ( sampleCount % 16 == 0 ) {
                    // average detector output over the last 16 samples
                    double v = accumulator / 16;
                    // Averages between 0.8 and 0.9 keep the previous state; for example, 0.85
                    // after a still window stays still.
                    if (v > 0.9) {
                        moving = false;
                    } else if (v < 0.8) {
                        moving = true;
                    }

                    // With no listener the count is neither raised nor reset.
                    if (l != null) {
                        if(moving) {
                            // report after three consecutive windows
                            if(++SmdMotionDetector.moveCount >= 3) {
                                Log.e("DKF-RangingIntent:", "Device moved");

                                l.onMoved();
                            }
                        } else {
                            SmdMotionDetector.moveCount = 0;
                        }
                    }
                    accumulator = 0;
                }
                break;
        }
    }

    public native void smd_model();

    public native int smd_model_process(float in);
    public native float smd_get_momentum();
    public native int smd_get_detector_count();
    public native float smd_get_detector();

    static {
        // Runs when the class is initialized; every native method above depends on this library.
        System.loadLibrary("smd");
    }
}
