/*
 * Process-wide motion tracking shared by every registered callback. getInstance lazily creates one
 * detector: the step-based one on SDK 34 and later, the other subclass before that. Subclasses
 * call onMotionDetected on each sensor hit. The first hit after stillness notifies callbacks with
 * moving, and every hit restarts a 10-second timer. When the timer expires, onTimeout notifies
 * still. Callbacks live in a static concurrent map and receive state 1 for moving and 2 for still.
 */
package ranging;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.xiaomi.evreza.carconnect.utils.DkTimer;
import com.xiaomi.evreza.carconnect.utils.TimeoutListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class MotionDetector implements TimeoutListener {
    public static MotionDetector instance;
    public static final int STATE_MOVING;
    public DkTimer timer = new DkTimer(this, 10000L);
    public static final ConcurrentHashMap<String, MotionCallback> callbacks = new ConcurrentHashMap<>();
    /**
     * Makes sure callbacks are told of a move only once per still-to-moving transition.
     */
    public boolean moving = false;

    /**
     * Set to STATE_MOVING while moving and to 0 after the still timeout. MotionMessenger reads it
     * to bias its accumulator.
     */
    public int state = 0;

    public abstract void startDetection();

    public abstract void stopDetection();

    /**
     * The context is used only when the instance is first created. Later calls return the existing
     * detector and ignore the argument.
     */
    public static MotionDetector getInstance(Context context) {
        if (instance == null) {
            synchronized (MotionDetector.class) {
                if (instance == null) {
                    Log.e("DKF-RangingIntent:", "create new System Motion instance!");
                    instance = Build.VERSION.SDK_INT >= 34 ? new StepMotionDetector(context) : new SmdMotionDetector(context);
                }
            }
        }
        return instance;

    }
    public final void onMotionDetected() {

        if (!moving) {
            notifyMotionCallbacks(true);
            Log.e("DKF-RangingIntent:", "Device".concat("moving"));
            state = STATE_MOVING;
            moving = true;
        }

        // restart the still timer on every detected motion
        if (timer != null) {
            // Each detection pushes the 10-second still deadline back. When the old timer is not
            // running, a new one is created and started instead.
            timer.cancel();
            if (timer.isRunning()) {
                timer.start();
                return;
            }
            timer = new DkTimer(this, 10000L);
            timer.start();
        }
    }

    /** The still timer: no motion for 10 s. */
    @Override
    public final void onTimeout() {
        notifyMotionCallbacks(false);
        Log.e("DKF-RangingIntent:", "Device".concat("still"));
        state = 0;
        moving = false;
    }

    /**
     * Every value in the map must be a MotionMessenger, or the cast throws. Moving sends state 1
     * and still sends state 2.
     */
    public static void notifyMotionCallbacks(boolean isMoving) {
        Log.e("DKF-RangingIntent:", "notifyMotionCb " + (isMoving ? "moved" : "stop") + "Cblist size: " + callbacks.size());
        for (Map.Entry<String, MotionCallback> originalCallback : callbacks.entrySet()) {
            Log.e("DKF-RangingIntent:", "MotionCb Keyid: " + originalCallback.getKey());
            MotionMessenger motionCallback = (MotionMessenger) originalCallback.getValue();
            if (isMoving) {
                motionCallback.onMotionState(1);
            } else {
                motionCallback.onMotionState(2);
            }
        }
    }

    static {
        STATE_MOVING = 1;
    }
}
