/*
 * Motion detector for SDK versions below 34, built on SmdJni. It feeds accelerometer and gyroscope
 * samples to that object and receives detected moves back through onMoved. The ready flag on
 * SmdJni keeps start from registering twice and stop from unregistering when nothing is
 * registered.
 */
package ranging;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import com.xiaomi.evreza.endpoint.R3.RangingIntent.SmdJni;

public final class SmdMotionDetector extends MotionDetector {

    public static int instanceCount;
    public static int moveCount;
    public final SmdJni smdJni;
    public final SmdMotionDetector listener = this;

    public SmdMotionDetector(Context context) {
        smdJni = new SmdJni(context);
    }

    @Override
    public final void startDetection() {
        Log.e("DKF-RangingIntent:", "register Smd Detector Listener");
        SmdJni smdJni = this.smdJni;
        if (smdJni != null) {
            SmdMotionDetector listener = this.listener;
            // When detection is not yet running, this branch loads the model and sets the
            // listener. It also resets the first timestamp and sample count, so a restart begins
            // from a clean sample window.
            if (!smdJni.ready) {
                smdJni.ready = true;
                smdJni.smd_model();
                smdJni.listener = listener;
                smdJni.firstTimestamp = 0L;
                smdJni.sampleCount = 0;
                smdJni.getClass();
                smdJni.getClass();
                SensorManager sensorManager = smdJni.sensorManager;
                // The sampling period is given in microseconds: 40000 µs is 25 samples per second
                // for each sensor.
                sensorManager.registerListener(smdJni, smdJni.accelerometer, 40000);
                sensorManager.registerListener(smdJni, smdJni.gyroscope, 40000);
            }
        }
    }

    /**
     * Forwards into the shared path, which notifies callbacks and restarts the still timer.
     */
    public final void onMoved() {
        onMotionDetected();
    }

    @Override
    public final void stopDetection() {
        Log.e("DKF-RangingIntent:", "unregister Smd Detector Listener");
        SmdJni smdJni = this.smdJni;
        if (smdJni != null && smdJni.ready) {
            smdJni.ready = false;
            SensorManager sensorManager = smdJni.sensorManager;
            sensorManager.unregisterListener(smdJni, smdJni.accelerometer);
            sensorManager.unregisterListener(smdJni, smdJni.gyroscope);
            // Clearing the listener stops SmdJni from reporting moves after stop.
            smdJni.listener = null;
        }
    }
}
