/*
 * Runnable whose constructor takes a float but keeps no state at all.
 */
package app.task;

public final class StubRunnable implements Runnable {
    public StubRunnable(float f) {
    }

    @Override
    public final void run() {
        throw null;
    }
}
