/*
 * Mutable holder of chip details (a name, a chip type and three version byte arrays) that is
 * filled in field by field and rendered as one log line.
 */
package app.task;

import java.util.Arrays;

public final class UwbDeviceInfo2 {
    public byte[] cccVersion;
    public String deviceName;
    public byte[] fwVersion;

    public byte chipType;
    public byte[] uciCccVersion;

    /**
     * The explicit nulls match the default field values; chipType stays 0 until it is assigned.
     */
    public UwbDeviceInfo2() {
        this.uciCccVersion = null;
        this.cccVersion = null;
        this.deviceName = null;
        this.fwVersion = null;
    }

    @Override
    public final String toString() {
        StringBuilder str = new StringBuilder();
        str.append("NxpUwbDeviceInfo: UwbDeviceName: ");
        str.append(this.deviceName);
        str.append(", UwbChipType: ");
        str.append(this.chipType);
        str.append(", UciCccVersion: ");
        // A null array prints as "null"; a set array prints element by element as signed bytes, so
        // {1, -2} becomes [1, -2].
        str.append(this.uciCccVersion == null ? null : Arrays.toString(this.uciCccVersion));
        str.append(", CccVersion: ");
        str.append(this.cccVersion == null ? null : Arrays.toString(this.cccVersion));
        str.append(", mFwVersion: ");
        str.append(this.fwVersion == null ? null : Arrays.toString(this.fwVersion));
        return str.toString();
    }
}
