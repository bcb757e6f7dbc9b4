/*
 * Motion detector for SDK 34 and later. It registers a wake-up step sensor, chosen by device name,
 * with the system SensorManager. Each step event reaches StepListener, which calls
 * onMotionDetected. startDetection and stopDetection register and unregister that listener.
 */
package ranging;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.xiaomi.evreza.carconnect.utils.DeviceFeatureUtils;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public final class StepMotionDetector extends MotionDetector {
    // offset from the sensor's boot-based clock to wall-clock time
    public static final long bootOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    public final SensorManager sensorManager;
    public final Sensor stepSensor;
    public final StepListener stepListener;

    static {
        Arrays.asList("dijun", "nezha", "popsicle", "pandora");
    }

    public StepMotionDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService("sensor");
        DeviceFeatureUtils.isStepDetectorUwbDevice();
        // The second argument asks getDefaultSensor for the wake-up variant of the selected sensor
        // type.
        stepSensor = sensorManager.getDefaultSensor("odin".equals(Build.DEVICE) ? 33171098 : 33171047, true);
        stepListener = new StepListener(this);
    }

    @Override
    public final void startDetection() {
        Log.e("DKF-RangingIntent:", "register Detector Listener");
        SensorManager sensorManager = this.sensorManager;
        if (sensorManager != null) {
            // The third argument, 2, is SensorManager's SENSOR_DELAY_UI rate, and a max report
            // latency of 0 asks for events without batching.
            sensorManager.registerListener(this.stepListener, this.stepSensor, 2, 0);
        } else {
            Log.e("DKF-RangingIntent:", "StepDetector Sensor not available!");
        }
    }

    @Override
    public final void stopDetection() {
        Log.e("DKF-RangingIntent:", "unregister Detector Listener");
        SensorManager sensorManager = this.sensorManager;
        if (sensorManager != null) {

            // Removes the listener from every sensor it was registered on.
            sensorManager.unregisterListener(this.stepListener);
        }
    }
}
