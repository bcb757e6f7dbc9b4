package sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.evreza.ipc.ShareKeyCallback;
import app.uwb.range.StepDetectorListener;

/** ICCOA device step detector: the step sensor UwbRangeManager registers while a session is suspended. */
public final class StepDetector {
    public final Context context;
    public SensorManager sensorManager;
    public Sensor sensor;
    public final SensorEventListener stepListener;
    public final ShareKeyCallback listener;

    public StepDetector(Context context, ShareKeyCallback listener) {
        this.context = context;
        this.listener = listener;
        this.stepListener = new StepDetectorListener(this);
    }
}
