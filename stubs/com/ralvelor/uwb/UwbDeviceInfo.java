// Stand-in for the legacy NXP UWB SDK's device-information parcelable (com.ralvelor.uwb.UwbDeviceInfo): the UCI
// CORE_GET_DEVICE_INFO fields, read in that order.
package com.ralvelor.uwb;

import android.os.Parcel;

public final class UwbDeviceInfo {
    public final int status;
    public final int uciVersion;
    public final int macVersion;
    public final int phyVersion;
    public final int uciTestVersion;
    public final byte[] vendorSpecificInfo;

    public UwbDeviceInfo(Parcel parcel) {
        this.status = parcel.readInt();
        this.uciVersion = parcel.readInt();
        this.macVersion = parcel.readInt();
        this.phyVersion = parcel.readInt();
        this.uciTestVersion = parcel.readInt();
        this.vendorSpecificInfo = parcel.createByteArray();
    }
}
