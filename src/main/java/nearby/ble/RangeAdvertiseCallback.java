/*
 * Advertising result callback for KeyInfoStore; a successful start is only logged.
 */
package nearby.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

import util.ByteUtils;

public final class RangeAdvertiseCallback extends AdvertiseCallback {

    public final KeyInfoStore store;

    public RangeAdvertiseCallback(KeyInfoStore advertiser) {
        this.store = advertiser;
    }

    @Override // android.bluetooth.le.AdvertiseCallback
    public final void onStartFailure(int errorCode) {
        ByteUtils.logWarn("ICCOA2_BleAdvertiserForRange", "onStartFailure, errorCode=" + errorCode);
        // Clearing the callback and the format flag under the store's lock marks advertising as
        // not running, so the next updateAdvertising call starts it again.
        synchronized (this.store.lock) {
            this.store.advertiseCallback = null;
            this.store.miFormatActive = false;
        }
    }

    @Override // android.bluetooth.le.AdvertiseCallback
    public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
        ByteUtils.logInfo("ICCOA2_BleAdvertiserForRange", "onStartSuccess");
    }
}
