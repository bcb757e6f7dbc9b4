package ranging;

/** Receives the device motion state: 1 moving, 2 still. */
public interface MotionCallback {
    void onMotionState(int motionState);
}
