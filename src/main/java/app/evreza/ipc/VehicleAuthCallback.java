/*
 * Receives key authentication results from the vehicle, with behaviour chosen by type. Type 0
 * treats owner as an EvreZaManager: it cancels pending message 5 when p1 and p2 are both -1. For
 * certain failure codes it also marks the key's stored BleDeviceInfo unavailable, saves the store,
 * notifies the main handler and reports status. Any other type treats owner as a VehicleManager
 * and hands the result to its callback thread.
 */
package app.evreza.ipc;

import android.os.Bundle;
import android.os.Message;

import nearby.ble.BleDeviceInfo;

import util.ByteUtils;

public final class VehicleAuthCallback {
    public final int type;
    public final Object owner;

    public VehicleAuthCallback(Object owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    public final void onKeyAuthResult(String keyId, byte p1, byte p2) {
        Object owner = this.owner;
        switch (this.type) {
            case 0:
                // -1 is the byte 0xFF; when both are 0xFF, pending message 5 on the main handler
                // is removed.
                if (p1 == -1 && p2 == -1) {
                    ((EvreZaManager) owner).mainHandler.removeMessages(5);
                }
                if (p1 == -2 || p1 == 99) {
                    // Bytes are logged as two uppercase hex digits; e.g. p1 -2 prints FE and p1 99
                    // prints 63.
                    ByteUtils.logI("ICCOA2_EvreZaManager", "vehicle trigger key auth fail reason: p1=" + String.format("%02x", Byte.valueOf(p1)).toUpperCase() + " p2=" + String.format("%02x", Byte.valueOf(p2)).toUpperCase());
                    // Only p1 0xFE with p2 2 or 6 changes stored state; other failures are only
                    // logged.
                    if (p1 == -2 && (p2 == 2 || p2 == 6)) {
                        ByteUtils.logI("ICCOA2_EvreZaManager", "vehicle trigger key status unavailable keyId: " + keyId);
                        EvreZaManager evreZaManager = (EvreZaManager) owner;
                        BleDeviceInfo bleDeviceInfo = evreZaManager.keyStore.getBleDeviceInfo(keyId);
                        if (bleDeviceInfo == null) {
                            ByteUtils.logI("ICCOA2_EvreZaManager", "vehicle trigger key status unavailable bleDeviceInfo not found");
                            return;
                        }
                        // Copies every field except the sixth argument, set to false, and the
                        // twelfth, set to 2; a missing record above ends handling without any
                        // report.
                        BleDeviceInfo unavailableInfo = new BleDeviceInfo(bleDeviceInfo.keyId, bleDeviceInfo.bleKey, bleDeviceInfo.irk, bleDeviceInfo.publicAddress, bleDeviceInfo.bondedAddress, false, bleDeviceInfo.deviceName, bleDeviceInfo.suspended, bleDeviceInfo.decryptState, bleDeviceInfo.keyRole, bleDeviceInfo.keyExpired, 2, bleDeviceInfo.updateTime);
                        // The update is saved before message 4 carries the key id to the main
                        // handler and status 130 is reported.
                        evreZaManager.keyStore.putBleDeviceInfo(keyId, unavailableInfo);
                        evreZaManager.keyStore.save();
                        Message obtainMessage = evreZaManager.mainHandler.obtainMessage(4);
                        Bundle bundle = new Bundle();
                        bundle.putString("keyId", keyId);
                        obtainMessage.setData(bundle);
                        obtainMessage.sendToTarget();
                        evreZaManager.reportMiLocalEvreZaStatus(130, ByteUtils.buildStatusPayload(keyId));
                        return;
                    }
                    return;
                }
                return;
            // Posting a ControlFlowTask moves handling onto the VehicleManager's callback thread,
            // off the thread that delivered the result.
            default:
                ((VehicleManager) owner).callbackThread.post(new ControlFlowTask(this, keyId, p1, p2));
                return;
        }
    }
}
