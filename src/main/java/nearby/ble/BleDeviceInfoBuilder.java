/*
 * Mutable builder for BleDeviceInfo. It starts either from a copy of every field of an existing
 * instance or from a key id with defaults, and build passes all fields to the BleDeviceInfo
 * constructor. The key, IRK, address and name setters turn empty strings into null. The key, IRK
 * and address setters also turn all-zero values into null, and setPublicAddress first tries to put
 * a bare twelve-character string into colon form.
 */
package nearby.ble;

import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;

import java.util.Locale;

public final class BleDeviceInfoBuilder {

    public final String keyId;

    public String bleKey;

    public String irk;

    public String publicAddress;

    public String bondedAddress;

    public boolean autoConnect;

    public String deviceName;

    public boolean suspended;

    public int keyRole;

    public boolean keyExpired;

    public int keyType;

    public int decryptState;
    public long updateTime;

    public BleDeviceInfoBuilder(BleDeviceInfo main) {
        this.keyId = main.keyId;
        this.bleKey = main.bleKey;
        this.irk = main.irk;
        this.publicAddress = main.publicAddress;
        this.bondedAddress = main.bondedAddress;
        this.autoConnect = main.autoConnect;
        this.keyType = main.keyType;
        this.deviceName = main.deviceName;
        this.suspended = main.suspended;
        this.decryptState = main.decryptState;
        this.keyRole = main.keyRole;
        this.keyExpired = main.keyExpired;
        this.updateTime = main.updateTime;
    }

    public BleDeviceInfoBuilder(String keyId) {
        this.keyId = keyId;
        // autoConnect is the only default that differs from the Java zero value; decryptState and
        // updateTime stay 0 and every string stays null.
        this.autoConnect = true;
        this.keyType = 0;
        this.suspended = false;
        this.keyRole = 0;
        this.keyExpired = false;
    }

    /**
     * True when nothing remains after removing every '0' and ':'; for example, "00:00:00:00:00:00"
     * and "" both give true. A null address throws, so callers test TextUtils.isEmpty first.
     */
    public static boolean isZeroAddress(String address) {
        return address.replaceAll("0", "").replaceAll(":", "").length() == 0;
    }

    public final void setKeyExpired() {
        this.keyExpired = true;
    }

    /**
     * The short setters here are aliases: two route to setBleKey, one to setIrk, two to
     * setPublicAddress, and setServerCustomData routes to setDeviceName. They therefore follow
     * those setters' null rules.
     */
    public final void setEncryptedKey(String bleKey) { setBleKey(bleKey); }

    public final void setBroadcastKey(String bleKey) { setBleKey(bleKey); }

    public final void setIdentifier(String irk) { setIrk(irk); }

    public final void setMacAddress(String address) { setPublicAddress(address); }

    public final void setAddress(String address) { setPublicAddress(address); }

    public final void setServerCustomData(String data) { setDeviceName(data); }

    public final void setDeviceName(String deviceName) {
        this.deviceName = TextUtils.isEmpty(deviceName) ? null : deviceName;
    }

    public final void setBleKey(String bleKey) {
        this.bleKey = (TextUtils.isEmpty(bleKey) || isZeroAddress(bleKey)) ? null : bleKey;
    }

    public final void setIrk(String irk) {
        this.irk = (TextUtils.isEmpty(irk) || isZeroAddress(irk)) ? null : irk;
    }

    public final BleDeviceInfo build() {
        return new BleDeviceInfo(this.keyId, this.bleKey, this.irk, this.publicAddress, this.bondedAddress, this.autoConnect, this.deviceName, this.suspended, this.decryptState, this.keyRole, this.keyExpired, this.keyType, this.updateTime);
    }

    public final void setPublicAddress(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            // Try to format a bare 12-digit hex string as a colon-separated address
            String formatted;
            if (!TextUtils.isEmpty(address) && address.length() == 12) {
                // Uppercasing is needed because checkBluetoothAddress accepts only uppercase hex.
                // For example, "a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6", with a colon after
                // every pair except the last.
                char[] charArray = address.toUpperCase(Locale.ROOT).toCharArray();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < charArray.length; i += 2) {
                    sb.append(charArray[i]);
                    sb.append(charArray[i + 1]);
                    if (i < charArray.length - 2) {
                        sb.append(":");
                    }
                }
                formatted = sb.toString();
                if (!BluetoothAdapter.checkBluetoothAddress(formatted)) {
                    formatted = null;
                }
            } else {
                formatted = null;
            }
            // Only a formatted string that passes the check replaces the input. Otherwise the
            // original address is kept as given and is only tested for empty or all-zero below.
            if (BluetoothAdapter.checkBluetoothAddress(formatted)) {
                address = formatted;
            }
        }
        if (TextUtils.isEmpty(address) || isZeroAddress(address)) {
            this.publicAddress = null;
        } else {
            this.publicAddress = address;
        }
    }
}
