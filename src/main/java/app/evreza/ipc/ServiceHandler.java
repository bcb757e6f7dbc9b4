/*
 * Runs on the given Looper and turns each Message into a call on the owning BleLocalService's
 * trackers, so tracker callbacks happen on that one thread in the order the messages were sent.
 * msg.what picks the target: 0 goes to the GATT tracker, 1 to 5 and 7 to 10 go to the scan
 * tracker, and 1000 handles the bond timeout that PairingReceiver cancels through removeMessages.
 * Any other value, 6 included, is logged and dropped.
 */
package app.evreza.ipc;

import util.ByteUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import nearby.ble.BleDataPacket;

public final class ServiceHandler extends Handler {
    public final BleLocalService service;

    public ServiceHandler(BleLocalService bleLocalService, Looper looper) {
        super(looper);
        this.service = bleLocalService;
    }

    @Override
    public final void handleMessage(Message msg) {
        Log.d("ICCOA2_BleLocalService", "handleMessage " + msg.what);
        switch (msg.what) {
            case 0: {
                // Data messages carry a Pair of a String and a payload in obj; the cast is
                // unchecked, so a sender that puts the wrong type there causes a
                // ClassCastException on this looper thread.
                Pair<String, byte[]> data = (Pair) msg.obj;
                BleLocalService.getGattTracker(service).onDataReceived(data.first, data.second);
                return;
            }
            case 1: {
                Pair<String, byte[]> data = (Pair) msg.obj;
                BleLocalService.getScanTracker(service).onSecondaryData(data.first, data.second);
                return;
            }
            case 2: {
                // Cases 2 and 3 carry a BleDataPacket rather than raw bytes.
                Pair<String, BleDataPacket> data = (Pair) msg.obj;
                BleLocalService.getScanTracker(service).onDeviceUpdate(data.first, data.second);
                return;
            }
            case 3: {
                Pair<String, BleDataPacket> data = (Pair) msg.obj;
                BleLocalService.getScanTracker(service).onDeviceInfo(data.first, data.second);
                return;
            }
            case 4: {
                Pair<String, byte[]> data = (Pair) msg.obj;
                BleLocalService.getScanTracker(service).onEncryptedData(data.first, data.second);
                return;
            }
            case 5: {
                Pair<String, byte[]> data = (Pair) msg.obj;
                BleLocalService.getScanTracker(service).onQuaternaryData(data.first, data.second);
                return;
            }
            case 7: {
                Pair<String, byte[]> data = (Pair) msg.obj;
                BleLocalService.getScanTracker(service).onRangeData(data.first, data.second);
                return;
            }
            case 8: {
                Pair<String, byte[]> data = (Pair) msg.obj;
                BleLocalService.getScanTracker(service).onTertiaryData(data.first, data.second);
                return;
            }
            case 9: {
                Pair<String, byte[]> data = (Pair) msg.obj;
                BleLocalService.getScanTracker(service).onLostData(data.first, data.second);
                return;
            }
            case 10: {
                Pair<String, byte[]> data = (Pair) msg.obj;
                BleLocalService.getScanTracker(service).onPrimaryData(data.first, data.second);
                return;
            }
            case 1000: {
                // Bond timed out: cancel the pending bond and drop the pairing receiver
                synchronized (BleLocalService.getLock(service)) {
                    if (BleLocalService.getPairingReceiver(service) != null) {
                        ByteUtils.logWarning("ICCOA2_BleLocalService", "MSG_BLE_BOND_TIMEOUT device=" + PairingReceiver.getDevice(BleLocalService.getPairingReceiver(service)).getAddress() + ", keyId=" + PairingReceiver.getKeyId(BleLocalService.getPairingReceiver(service)));
                        // The bond is cancelled through the receiver's device first, then the
                        // receiver is unregistered, then the service's reference is cleared, all
                        // while the lock is held.
                        PairingReceiver.getDevice(BleLocalService.getPairingReceiver(service)).cancelBondProcess();
                        BleLocalService.getContext(service).unregisterReceiver(BleLocalService.getPairingReceiver(service));
                        BleLocalService.clearPairingReceiver(service);
                    } else {
                        // Reached when PairingReceiver finished its own teardown after this
                        // message was dispatched.
                        ByteUtils.logWarning("ICCOA2_BleLocalService", "MSG_BLE_BOND_TIMEOUT but PairingReceiver is already null");
                    }
                }
                return;
            }
        }
    }
}
