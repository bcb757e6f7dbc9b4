package nearby.ble;

import android.text.TextUtils;

/** The BLE data of one ICCOA key (immutable; BleDeviceInfoBuilder makes changed copies). */
public final class BleDeviceInfo {
    public final String keyId;
    public final String bleKey;
    public final String irk;
    public final String publicAddress;
    public final String bondedAddress;
    public final boolean autoConnect;
    public final String deviceName;
    public final boolean suspended;
    // 0 decrypted, 1 still encrypted (SE busy), 2 decryption failed
    public final int decryptState;
    public final int keyRole;
    public final boolean keyExpired;
    public final int keyType;
    public final long updateTime;

    public BleDeviceInfo(String keyId, String bleKey, String irk, String publicAddress, String bondedAddress, boolean autoConnect, String deviceName, boolean suspended, int decryptState, int keyRole, boolean keyExpired, int keyType, long updateTime) {
        this.keyId = keyId;
        this.bleKey = bleKey;
        this.irk = irk;
        this.publicAddress = publicAddress;
        this.bondedAddress = bondedAddress;
        this.autoConnect = autoConnect;
        this.deviceName = deviceName;
        this.suspended = suspended;
        this.decryptState = decryptState;
        this.keyRole = keyRole;
        this.keyExpired = keyExpired;
        this.keyType = keyType;
        this.updateTime = updateTime;
    }

    public final boolean isKeyExpired() {
        return this.keyExpired;
    }

    /** A key without any BLE material (broadcast key, IRK or address) cannot be reached over BLE. */
    public final boolean isNotBleSupportedKey() {
        return TextUtils.isEmpty(this.bleKey) && TextUtils.isEmpty(this.irk) && TextUtils.isEmpty(this.publicAddress);
    }

    @Override
    public final String toString() {
        return "BleDeviceInfo{keyId=" + this.keyId + ", bleKey=" + (this.bleKey == null ? null : "***") + ", irk=" + (this.irk == null ? null : "***")
                + ", publicAddress=" + this.publicAddress + ", bondedAddress=" + this.bondedAddress + ", autoConnect=" + this.autoConnect
                + ", deviceName=" + this.deviceName + ", suspended=" + this.suspended + ", decryptState=" + this.decryptState + ", keyRole=" + this.keyRole
                + ", keyExpired=" + this.keyExpired + ", keyType=" + this.keyType + ", updateTime=" + this.updateTime + '}';
    }
}
