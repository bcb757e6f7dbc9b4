package nearby.ble;

import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;

import java.util.Locale;

public final class BleDeviceInfoBuilder {

    public final String keyId;

    public String friendlyName;

    public String vehicleId;

    public String macAddress;

    public String sessionId;

    public boolean enabled;

    public String extraData;

    public boolean shareable;

    public int shareableKeys;

    public boolean revoked;

    public int mode;

    public int validityPeriod;
    public long timestamp;

    public BleDeviceInfoBuilder(BleDeviceInfo main) {
        this.keyId = main.keyId;
        this.friendlyName = main.friendlyName;
        this.vehicleId = main.vehicleId;
        this.macAddress = main.macAddress;
        this.sessionId = main.sessionId;
        this.enabled = main.enabled;
        this.mode = main.mode;
        this.extraData = main.extraData;
        this.shareable = main.shareable;
        this.validityPeriod = main.validityPeriod;
        this.shareableKeys = main.shareableKeys;
        this.revoked = main.revoked;
        this.timestamp = main.timestamp;
    }

    public BleDeviceInfoBuilder(String keyId) {
        this.keyId = keyId;
        this.enabled = true;
        this.mode = 0;
        this.shareable = false;
        this.shareableKeys = 0;
        this.revoked = false;
    }

    public static boolean isZeroAddress(String address) {
        return address.replaceAll("0", "").replaceAll(":", "").length() == 0;
    }

    public final void revoke() {
        this.revoked = true;
    }

    public final void setExtraData(String extraData) {
        this.extraData = TextUtils.isEmpty(extraData) ? null : extraData;
    }

    public final void setFriendlyName(String friendlyName) {
        this.friendlyName = (TextUtils.isEmpty(friendlyName) || isZeroAddress(friendlyName)) ? null : friendlyName;
    }

    public final void setVehicleId(String vehicleId) {
        this.vehicleId = (TextUtils.isEmpty(vehicleId) || isZeroAddress(vehicleId)) ? null : vehicleId;
    }

    public final BleDeviceInfo build() {
        return new BleDeviceInfo(this.keyId, this.friendlyName, this.vehicleId, this.macAddress, this.sessionId, this.enabled, this.extraData, this.shareable, this.validityPeriod, this.shareableKeys, this.revoked, this.mode, this.timestamp);
    }

    public final void setMacAddress(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            // Try to format a bare 12-digit hex string as a colon-separated address
            String formatted;
            if (!TextUtils.isEmpty(address) && address.length() == 12) {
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
            if (BluetoothAdapter.checkBluetoothAddress(formatted)) {
                address = formatted;
            }
        }
        if (TextUtils.isEmpty(address) || isZeroAddress(address)) {
            this.macAddress = null;
        } else {
            this.macAddress = address;
        }
    }
}
