package nearby.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

import util.ByteUtils;

public final class RangeAdvertiseCallback extends AdvertiseCallback {

    public final KeyInfoStore OWNER;

    public RangeAdvertiseCallback(KeyInfoStore advertiser) {
        this.OWNER = advertiser;
    }

    @Override // android.bluetooth.le.AdvertiseCallback
    public final void onStartFailure(int errorCode) {
        ByteUtils.logWarn("ICCOA2_BleAdvertiserForRange", "onStartFailure, errorCode=" + errorCode);
        synchronized (this.OWNER.lock) {
            this.OWNER.advertiseCallback = null;
            this.OWNER.miFormatActive = false;
        }
    }

    @Override // android.bluetooth.le.AdvertiseCallback
    public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
        ByteUtils.logInfo("ICCOA2_BleAdvertiserForRange", "onStartSuccess");
    }
}
