/*
 * Treats every event from the step sensor as motion. It logs the step time as wall-clock time and
 * then forwards the event to the detector's onMotionDetected.
 */
package ranging;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class StepListener implements SensorEventListener {
    public final StepMotionDetector detector;

    public StepListener(StepMotionDetector detector) {
        this.detector = detector;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int i) {
        Log.e("DKF-RangingIntent:", "onAccuracyChanged");
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        float f = event.values[0];
        // Converts the event's nanosecond timestamp to milliseconds and adds bootOffset to get
        // wall-clock time. For example, 5,000,000,000 ns becomes 5000 ms plus the offset.
        long timestamp = (event.timestamp / 1000000L) + StepMotionDetector.bootOffset;
        String str = "one step: " + new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(timestamp));
        Log.e("DKF-RangingIntent:", str);

        this.detector.onMotionDetected();
    }
}
