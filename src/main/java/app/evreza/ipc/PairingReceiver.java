/*
 * Drives one Bluetooth bond for one device on behalf of a BleLocalService. It answers the system
 * pairing request with the supplied passkey, then reacts to bond-state changes, and ignores
 * broadcasts for any other device. When bonding succeeds it records the device's current address
 * in the DigitalKeyStore and asks the service to start a GATT connection. On a mismatched passkey,
 * a finished bond or a lost bond it unregisters itself; each of these teardowns happens under the
 * service's lock, clears the service's pairingReceiver and removes message 1000 from the service's
 * handler, the same state ServiceHandler reads when that message fires.
 */
package app.evreza.ipc;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import util.ByteUtils;
import store.DigitalKeyStore;
import nearby.ble.BleDeviceInfo;

import java.io.UnsupportedEncodingException;

public final class PairingReceiver extends BroadcastReceiver {
    public final BleLocalService service;
    /**
     * Passed unchanged to startGattConnect once the device is bonded.
     */
    public final int type;
    /**
     * Used both as the number to confirm and as the PIN text; for the confirmation variant it must
     * parse as a decimal int, or Integer.parseInt throws.
     */
    public final String passkey;
    public final String keyId;
    public final BluetoothDevice device;

    public PairingReceiver(BleLocalService bleLocalService, BluetoothDevice bluetoothDevice, String passkey, String keyId, int type) {
        this.service = bleLocalService;
        this.device = bluetoothDevice;
        this.passkey = passkey;
        this.keyId = keyId;
        this.type = type;
    }

    /**
     * Static accessors so ServiceHandler can read the device and key id when message 1000 fires.
     */
    public static BluetoothDevice getDevice(PairingReceiver pairingReceiver) {
        return pairingReceiver.device;
    }

    public static String getKeyId(PairingReceiver pairingReceiver) {
        return pairingReceiver.keyId;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        ByteUtils.logInfo("ICCOA2_BleLocalService", "PairingBroadcastReceiver action: " + action);
        if ("android.bluetooth.device.action.PAIRING_REQUEST".equals(action)) {
            BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            // Pairing requests for other devices return without aborting, so the broadcast carries
            // on to other receivers.
            if (this.device.equals(bluetoothDevice)) {
                int variant = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_VARIANT", -1);
                int pairingKey = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_KEY", -1);
                ByteUtils.logInfo("ICCOA2_BleLocalService", "handlePairingRequest variant: " + variant);
                if (variant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
                    // A key of -1 means the extra was missing; the || short-circuits, so parseInt
                    // is skipped then. Example: a key of 123456 with passkey "123456" is
                    // confirmed, while passkey "654321" tears the receiver down.
                    if (pairingKey == -1 || pairingKey != Integer.parseInt(this.passkey)) {
                        // Aborting keeps this request from lower-priority receivers of the ordered
                        // broadcast.
                        abortBroadcast();
                        // The null check under the lock avoids a second unregisterReceiver on an
                        // already-removed receiver, which Android rejects with
                        // IllegalArgumentException; removing message 1000 cancels the pending
                        // timeout so ServiceHandler does not act on it.
                        synchronized (this.service.lock) {
                            if (this.service.pairingReceiver != null) {
                                this.service.context.unregisterReceiver(this.service.pairingReceiver);
                                this.service.pairingReceiver = null;
                                this.service.handler.removeMessages(1000);
                            }
                        }
                        return;
                    }
                    bluetoothDevice.setPairingConfirmation(true);
                } else if (variant == BluetoothDevice.PAIRING_VARIANT_PIN) {
                    byte[] pin = null;
                    String pinText = this.passkey;
                    if (pinText != null) {
                        try {
                            byte[] bytes = pinText.getBytes("UTF-8");
                            // Only 1 to 16 bytes are accepted: "1234" gives 4 bytes and is used,
                            // while an empty or 17-byte passkey leaves pin null and setPin is
                            // called with null.
                            if (bytes.length > 0 && bytes.length <= 16) {
                                pin = bytes;
                            }
                        } catch (UnsupportedEncodingException e) {
                            Log.e("ICCOA2_BleLocalService", "UTF-8 not supported?!?");
                        }
                    }
                    ByteUtils.logInfo("ICCOA2_BleLocalService", "handlePairingRequest setPin ret=" + bluetoothDevice.setPin(pin));
                } else {
                    return;
                }
                abortBroadcast();
                return;
            }
            return;
        }

        if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action)) {
            BluetoothDevice bondDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            if (this.device.equals(bondDevice)) {
                int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1);
                ByteUtils.logInfo("ICCOA2_BleLocalService", "ACTION_BOND_STATE_CHANGED bondState: " + bondState);
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    // Bonded: store the device's current address with the key's device info
                    BleDeviceInfo deviceInfo = DigitalKeyStore.getInstance().getBleDeviceInfo(this.keyId);
                    if (deviceInfo != null) {
                        DigitalKeyStore store = DigitalKeyStore.getInstance();
                        String storedKeyId = this.keyId;
                        String id = deviceInfo.keyId;
                        String name = deviceInfo.bleKey;
                        String model = deviceInfo.irk;
                        String version = deviceInfo.publicAddress;
                        String storedAddress = deviceInfo.bondedAddress;
                        boolean enabled = deviceInfo.autoConnect;
                        int deviceType = deviceInfo.keyType;
                        boolean paired = deviceInfo.suspended;
                        int mode = deviceInfo.decryptState;
                        int status = deviceInfo.keyRole;
                        boolean active = deviceInfo.keyExpired;
                        long timestamp = deviceInfo.updateTime;
                        // Only the bonded-address argument can change: a non-empty current address
                        // replaces it, otherwise the stored value is kept; every other argument
                        // comes from the stored record.
                        String address = this.device.getAddress();
                        if (!TextUtils.isEmpty(address)) {
                            storedAddress = address;
                        }
                        store.putBleDeviceInfo(storedKeyId, new BleDeviceInfo(id, name, model, version, storedAddress, enabled, deviceInfo.deviceName, paired, mode, status, active, deviceType, timestamp));
                        // The updated record is persisted before the GATT connection is started
                        // below.
                        DigitalKeyStore.getInstance().save();
                    }
                    synchronized (this.service.lock) {
                        // The connection is started while the lock is held and before this
                        // receiver is removed; the trailing false and 1 are passed as given.
                        this.service.startGattConnect(bondDevice, this.keyId, this.type, false, 1);
                        if (this.service.pairingReceiver != null) {
                            this.service.context.unregisterReceiver(this.service.pairingReceiver);
                            this.service.pairingReceiver = null;
                            this.service.handler.removeMessages(1000);
                        }
                    }
                } else if (bondState == BluetoothDevice.BOND_NONE) {
                    synchronized (this.service.lock) {
                        if (this.service.pairingReceiver != null) {
                            this.service.context.unregisterReceiver(this.service.pairingReceiver);
                            this.service.pairingReceiver = null;
                            this.service.handler.removeMessages(1000);
                        }
                    }
                }
            } else {
                return;
            }
        } else {
            // Any other action is logged and ignored.
            Log.w("ICCOA2_BleLocalService", "Unknown action. Skipped ");
        }
    }
}
