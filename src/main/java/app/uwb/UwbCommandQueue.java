package app.uwb;

import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Runs UWB session commands one at a time and waits until the session callback posts the outcome. */
public final class UwbCommandQueue {
    private static final String TAG = "DKF-UwbCommandQueue:";
    private ExecutorService worker;
    private CountDownLatch done;
    private volatile Object result;

    public final synchronized void init() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
    }

    public final void start() {
        init();
    }

    /** Runs the command on the queue; true if a result was posted within 4 s. */
    public final synchronized boolean submit(Runnable command, String what) {
        init();
        CountDownLatch previous = done;
        try {
            if (previous != null) {
                previous.await(4, TimeUnit.SECONDS); // a timed-out command's late post counts down its own latch, not this one's
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        result = null;
        CountDownLatch latch = new CountDownLatch(1);
        done = latch;
        Log.d(TAG, "run: " + what);
        worker.execute(command);
        try {
            if (latch.await(4, TimeUnit.SECONDS)) {
                return true;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Log.e(TAG, what + " timeout");
        return false;
    }

    public final Object getResult() {
        return result;
    }

    public final void post(boolean success) {
        setResult(success);
    }

    public final void setResult(Boolean success) {
        result = success;
        CountDownLatch latch = done;
        if (latch != null) {
            latch.countDown();
        }
    }
}
