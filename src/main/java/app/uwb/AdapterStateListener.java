/*
 * Listens for UWB adapter state changes while UWB is being enabled: any non-zero state releases
 * the waiting latch, and states 1 or 2 also trigger the service's NXP callback registration.
 */
package app.uwb;

import android.uwb.UwbManager;

import java.util.concurrent.CountDownLatch;

public final class AdapterStateListener implements UwbManager.AdapterStateCallback {
    public final RangingService service;
    public final CountDownLatch latch;

    public AdapterStateListener(RangingService service, CountDownLatch latch) {
        this.service = service;
        this.latch = latch;
    }

    @Override
    public final void onStateChanged(int state, int reason) {
        if (state != 0) {
            this.latch.countDown();
        }

        if (state == 2 || state == 1) {
            this.service.registerNxpCallbacks();
        }
    }
}
