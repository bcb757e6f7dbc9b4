package app.evreza.ipc;

import android.os.Bundle;
import android.os.Message;

import nearby.ble.BleDeviceInfo;

import util.ByteUtils;

public final class VehicleAuthCallback {
    public final int type;
    public final Object owner;

    public VehicleAuthCallback(Object obj, int i) {
        this.type = i;
        this.owner = obj;
    }

    public final void onKeyAuthResult(String str, byte b, byte b2) {
        int i = this.type;
        Object obj = this.owner;
        switch (i) {
            case 0:
                if (b == -1 && b2 == -1) {
                    ((EvreZaManager) obj).mainHandler.removeMessages(5);
                }
                if (b == -2 || b == 99) {
                    ByteUtils.logI("ICCOA2_EvreZaManager", "vehicle trigger key auth fail reason: p1=" + String.format("%02x", Byte.valueOf(b)).toUpperCase() + " p2=" + String.format("%02x", Byte.valueOf(b2)).toUpperCase());
                    if (b == -2 && (b2 == 2 || b2 == 6)) {
                        ByteUtils.logI("ICCOA2_EvreZaManager", "vehicle trigger key status unavailable keyId: " + str);
                        EvreZaManager evreZaManager = (EvreZaManager) obj;
                        BleDeviceInfo bleDeviceInfo = evreZaManager.keyStore.getBleDeviceInfo(str);
                        if (bleDeviceInfo == null) {
                            ByteUtils.logI("ICCOA2_EvreZaManager", "vehicle trigger key status unavailable bleDeviceInfo not found");
                            return;
                        }
                        BleDeviceInfo bleDeviceInfo2 = new BleDeviceInfo(bleDeviceInfo.keyId, bleDeviceInfo.bleKey, bleDeviceInfo.irk, bleDeviceInfo.publicAddress, bleDeviceInfo.bondedAddress, false, bleDeviceInfo.deviceName, bleDeviceInfo.suspended, bleDeviceInfo.decryptState, bleDeviceInfo.keyRole, bleDeviceInfo.keyExpired, 2, bleDeviceInfo.updateTime);
                        evreZaManager.keyStore.putBleDeviceInfo(str, bleDeviceInfo2);
                        evreZaManager.keyStore.save();
                        Message obtainMessage = evreZaManager.mainHandler.obtainMessage(4);
                        Bundle bundle = new Bundle();
                        bundle.putString("keyId", str);
                        obtainMessage.setData(bundle);
                        obtainMessage.sendToTarget();
                        evreZaManager.reportMiLocalEvreZaStatus(130, ByteUtils.buildStatusPayload(str));
                        return;
                    }
                    return;
                }
                return;
            default:
                ((VehicleManager) obj).callbackThread.post(new ControlFlowTask(this, str, b, b2));
                return;
        }
    }
}
