/*
 * Adapter state listener that ends a one-time wait: any state other than 0 counts the latch down,
 * so a thread blocked on it can continue.
 */
package app.uwb.range;

import android.uwb.UwbManager;

import java.util.concurrent.CountDownLatch;

public final class AdapterStateLatch implements UwbManager.AdapterStateCallback {
    public final CountDownLatch latch;

    public AdapterStateLatch(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public final void onStateChanged(int state, int reason) {
        if (state != 0) {
            // Counting down past zero has no effect, so repeated non-zero states do no harm.
            latch.countDown();
        }
    }
}
