/*
 * Keeps the list of key ids that need range advertising, and keeps one non-connectable BLE
 * advertisement running while that list is non-empty. addRangeKey and removeRangeKey change the
 * list and the special-id count under lock, then call updateAdvertising. updateAdvertising starts,
 * stops or restarts advertising so its data format matches whether any special id is present.
 * advertiseCallback doubles as the running flag: non-null means a start was issued.
 * RangeAdvertiseCallback clears it, together with miFormatActive, when the start fails, so the
 * next update tries again.
 */
package nearby.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.text.TextUtils;

import util.ByteUtils;

import app.evreza.ipc.BleConstants;

import store.DigitalKeyStore;

import java.util.ArrayList;
import java.util.UUID;

public final class KeyInfoStore {
    /**
     * Stays null when the system has no Bluetooth service, in which case updateAdvertising does
     * nothing.
     */
    public BluetoothAdapter bluetoothAdapter;

    public AdvertiseCallback advertiseCallback;

    /**
     * Guards rangeKeys, specialKeyCount, miFormatActive and advertiseCallback;
     * RangeAdvertiseCallback also takes it.
     */
    public final Object lock = new Object();

    public final ArrayList rangeKeys = new ArrayList(1);

    /**
     * True only while the running advertisement carries the service UUID built from
     * miExtraBleValue.
     */
    public boolean miFormatActive = false;

    /**
     * Number of ids in rangeKeys for which BleConstants.isSpecialKeyId is true; add and remove
     * keep it in step.
     */
    public int specialKeyCount = 0;

    public KeyInfoStore(Context context) {
        BluetoothManager btManager = (BluetoothManager) context.getSystemService("bluetooth");
        if (btManager != null) {
            this.bluetoothAdapter = btManager.getAdapter();
        }
    }

    public final void addRangeKey(String keyId) {
        synchronized (this.lock) {
            // A duplicate is refused with a warning and leaves advertising untouched, so each id
            // appears at most once and specialKeyCount never counts it twice.
            if (this.rangeKeys.contains(keyId)) {
                ByteUtils.logWarn("ICCOA2_BleAdvertiserForRange", "addRangeKey already contains keyId=" + keyId);
                return;
            }
            ByteUtils.logInfo("ICCOA2_BleAdvertiserForRange", "addRangeKey keyId=" + keyId);
            this.rangeKeys.add(keyId);
            if (BleConstants.isSpecialKeyId(keyId)) {
                this.specialKeyCount++;
            }
            updateAdvertising();
        }
    }

    public final void removeRangeKey(String keyId) {
        synchronized (this.lock) {
            // An absent id is only logged, but advertising is still re-evaluated.
            if (this.rangeKeys.remove(keyId)) {
                ByteUtils.logInfo("ICCOA2_BleAdvertiserForRange", "removeRangeKey keyId=" + keyId);
                if (BleConstants.isSpecialKeyId(keyId)) {
                    this.specialKeyCount--;
                }
            } else {
                ByteUtils.logWarn("ICCOA2_BleAdvertiserForRange", "removeRangeKey do not contains keyId=" + keyId);
            }
            updateAdvertising();
        }
    }

    public final void updateAdvertising() {
        String miExtraBleValue;
        if (this.bluetoothAdapter == null) {
            ByteUtils.logWarn("ICCOA2_BleAdvertiserForRange", "updateAdvState but BluetoothAdapter is null");
            return;
        }
        // Callers already hold lock, and Java monitors are reentrant, so taking the lock again
        // here does not block.
        synchronized (this.lock) {
            boolean advNeeded = !this.rangeKeys.isEmpty();
            ByteUtils.logInfo("ICCOA2_BleAdvertiserForRange", "updateAdvState isAdvNeeded=" + advNeeded + ", isAdvertising=" + (this.advertiseCallback != null));
            AdvertiseSettings setting;
            AdvertiseData data;
            if (advNeeded) {
                AdvertiseCallback advertiseCallback = this.advertiseCallback;
                // Restarts when the wanted format has changed. For example, plain advertising is
                // running with miFormatActive false and a first special id arrives, so
                // specialKeyCount > 0 is true and differs. The old advertisement is then stopped
                // and the state cleared, so the start branch below runs in the new format.
                if (advertiseCallback != null && (this.specialKeyCount > 0) != this.miFormatActive) {
                    BluetoothLeAdvertiser bluetoothLeAdvertiser = this.bluetoothAdapter.getBluetoothLeAdvertiser();
                    if (bluetoothLeAdvertiser == null) {
                        ByteUtils.logWarn("ICCOA2_BleAdvertiserForRange", "updateAdvState stopAdvertising for change to mi format broadcast, but no BluetoothLeAdvertiser");
                    } else {
                        ByteUtils.logInfo("ICCOA2_BleAdvertiserForRange", "updateAdvState stopAdvertising for change to mi format broadcast");
                        try {
                            bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                        } catch (SecurityException e) {
                            ByteUtils.logError("ICCOA2_BleAdvertiserForRange", "updateAdvState stopAdvertising fail", e);
                        }
                    }
                    // Cleared even when no advertiser was available, so the start branch below
                    // always runs after a format change.
                    this.advertiseCallback = null;
                    this.miFormatActive = false;
                }
                if (this.advertiseCallback == null) {
                    BluetoothLeAdvertiser bluetoothLeAdvertiser2 = this.bluetoothAdapter.getBluetoothLeAdvertiser();
                    if (bluetoothLeAdvertiser2 == null) {
                        ByteUtils.logWarn("ICCOA2_BleAdvertiserForRange", "updateAdvState startAdvertising, but no BluetoothLeAdvertiser");
                        // Returning with advertiseCallback still null lets a later update retry
                        // the start.
                        return;
                    }
                    this.advertiseCallback = new RangeAdvertiseCallback(this);
                    // High transmit power, not connectable, and a timeout of 0, which means no
                    // time limit.
                    AdvertiseSettings.Builder settingBuilder = new AdvertiseSettings.Builder().setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).setConnectable(false).setTimeout(0);
                    if (this.specialKeyCount > 0) {
                        miExtraBleValue = DigitalKeyStore.getInstance().getMiExtraBleValue();
                        // The value must be exactly twelve characters because it completes the
                        // last group of the UUID string built below.
                        if (TextUtils.isEmpty(miExtraBleValue) || miExtraBleValue.length() != 12) {
                            ByteUtils.logWarn("ICCOA2_BleAdvertiserForRange", "updateAdvState mi car format lost miExtraBleValue: " + miExtraBleValue);
                            // Without a usable value, special keys get plain data at low latency
                            // and miFormatActive stays false. While specialKeyCount stays above
                            // zero, each later update therefore sees a mismatch and restarts
                            // advertising.
                            settingBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
                            data = new AdvertiseData.Builder().setIncludeTxPowerLevel(true).build();
                            this.miFormatActive = false;
                            setting = settingBuilder.build();
                            ByteUtils.logInfo("ICCOA2_BleAdvertiserForRange", "updateAdvState startAdvertising");
                            bluetoothLeAdvertiser2.startAdvertising(setting, data, this.advertiseCallback);
                        } else {
                            ByteUtils.logInfo("ICCOA2_BleAdvertiserForRange", "updateAdvState mi car format miExtraBleValue: " + miExtraBleValue);
                            settingBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
                            data = new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(UUID.fromString("0000FCD0-0000-1000-8000-" + miExtraBleValue))).setIncludeTxPowerLevel(true).build();
                            this.miFormatActive = true;
                            setting = settingBuilder.build();
                            ByteUtils.logInfo("ICCOA2_BleAdvertiserForRange", "updateAdvState startAdvertising");
                            bluetoothLeAdvertiser2.startAdvertising(setting, data, this.advertiseCallback);
                        }
                    } else {
                        // With no special ids, the advertisement uses balanced mode and carries
                        // only the TX power level.
                        settingBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
                        data = new AdvertiseData.Builder().setIncludeTxPowerLevel(true).build();
                        this.miFormatActive = false;
                        setting = settingBuilder.build();
                        ByteUtils.logInfo("ICCOA2_BleAdvertiserForRange", "updateAdvState startAdvertising");
                        bluetoothLeAdvertiser2.startAdvertising(setting, data, this.advertiseCallback);
                    }
                }
            } else {
                //不需要广播
                if (this.advertiseCallback != null) {
                    BluetoothLeAdvertiser bluetoothLeAdvertiser3 = this.bluetoothAdapter.getBluetoothLeAdvertiser();
                    if (bluetoothLeAdvertiser3 == null) {
                        ByteUtils.logWarn("ICCOA2_BleAdvertiserForRange", "updateAdvState stopAdvertising, but no BluetoothLeAdvertiser, maybe bt off");
                    } else {
                        ByteUtils.logInfo("ICCOA2_BleAdvertiserForRange", "updateAdvState stopAdvertising");
                        bluetoothLeAdvertiser3.stopAdvertising(this.advertiseCallback);
                    }
                    // Both fields are cleared even without an advertiser, so the state reads as
                    // not advertising and a later non-empty list starts fresh.
                    this.miFormatActive = false;
                    this.advertiseCallback = null;
                }
            }
        }
    }
}
