/*
 * Counts down the shared latch each time the UWB adapter reports a state other than 0, so a thread
 * waiting on it can continue.
 */
package app.uwb;

import android.uwb.UwbManager;

import java.util.concurrent.CountDownLatch;

public final class AdapterStateListener2 implements UwbManager.AdapterStateCallback {
    public final CountDownLatch latch;

    public AdapterStateListener2(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public final void onStateChanged(int state, int reason) {
        if (state == 0) {
            return;
        }
        this.latch.countDown();
    }
}
