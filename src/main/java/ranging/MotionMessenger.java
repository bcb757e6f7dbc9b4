/*
 * Turns motion notifications and an RSSI trend into a three-level state for one token. Each change
 * is posted to the handler as message 15, with the new state in arg1 and the token in arg2. A move
 * event jumps straight to state 2. On still events, rssiDelta feeds an accumulator that the
 * detector's moving state biases. When the accumulator passes +10 or −10, the state steps and the
 * accumulator resets.
 */
package ranging;

import android.os.Handler;

public final class MotionMessenger implements MotionCallback {
    public final int token;
    public final Handler handler;
    public int state;
    public int accumulator = 0;
    public int rssiDelta;
    public int lastRssi;

    public MotionMessenger(int i, Handler handler) {
        this.handler = handler;
        this.token = i;
        state = 0;
    }

    /**
     * Example: rssiDelta 8 with the accumulator at 0 and the detector moving gives 0 + 10 + 5 =
     * 15, which exceeds 10 and raises state 0 to 1. When the detector is not moving, the result is
     * 5, so a second such call is needed. With rssiDelta −8 while moving, the result is −15, which
     * drops the state to 0.
     */
    public final void onMotionState(int motionState) {
        Handler handler = this.handler;
        int token = this.token;
        if (motionState == 1) {
            state = 2;
            handler.obtainMessage(15, 2, token, null).sendToTarget();
            accumulator = 0;
            return;
        }
        // a clear RSSI trend moves the accumulator, biased by the current motion state
        if (Math.abs(rssiDelta) > 5) {
            if (rssiDelta > 0) {
                if (accumulator < 0) accumulator = 0;
                accumulator += 10;
                if (MotionDetector.getInstance(null).state == MotionDetector.STATE_MOVING) {
                    accumulator += 5;
                } else {
                    accumulator -= 5;
                }
            } else {
                if (accumulator > 0) accumulator = 0;
                accumulator -= 10;
                if (MotionDetector.getInstance(null).state != MotionDetector.STATE_MOVING) {
                    accumulator += 5;
                } else {
                    accumulator -= 5;
                }
            }
        }

        // A rise above +10 moves state 0 to 1, and state 1 or 2 to 2.
        if (accumulator > 10) {
            if (state == 0) {
                state = 1;
                handler.obtainMessage(15, 1, token, null).sendToTarget();
            } else {
                state = 2;
                handler.obtainMessage(15, 2, token, null).sendToTarget();
            }
            accumulator = 0;
        }

        if (accumulator < -10) {
            state = 0;
            handler.obtainMessage(15, 0, token, null).sendToTarget();
            accumulator = 0;
        }
    }
}
