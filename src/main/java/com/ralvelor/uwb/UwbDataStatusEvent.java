/*
 * Parcels a data-status event whose layout depends on mode. Both sides write mode and sessionId
 * first. Mode 1 then carries only txStatus, and any other mode carries the address and rxData byte
 * arrays instead.
 */
package com.ralvelor.uwb;

import util.ByteUtils;

import android.os.Parcel;
import android.os.Parcelable;

import nearby.NearbyInfoCreator;

public class UwbDataStatusEvent implements Parcelable {
    public byte[] address;
    /**
     * Selects which optional group is present in the parcel; the fields of the other group keep
     * their defaults, 0 or null.
     */
    public final byte mode;
    public byte[] rxData;
    public final long sessionId;
    public byte txStatus;
    public static final Parcelable.Creator<UwbDataStatusEvent> CREATOR = new NearbyInfoCreator(3);

    @Override
    public final int describeContents() {
        return 0;
    }

    public UwbDataStatusEvent(Parcel parcel) {
        // mode is read first because it decides which fields follow.
        byte readMode = parcel.readByte();
        this.mode = readMode;
        this.sessionId = parcel.readLong();
        if (readMode == 1) {
            this.txStatus = parcel.readByte();
        } else {
            this.address = parcel.createByteArray();
            this.rxData = parcel.createByteArray();
        }
    }

    @Override
    public final String toString() {
        // Prints every field whatever the mode; when mode is not 1, txStatus appears as 0.
        return "UwbDataStatusEvent {  Mode=" + ((int) this.mode) + ", SessionId=" + this.sessionId + ", Tx Status=" + ((int) this.txStatus) + ", address=" + ByteUtils.toHexString(this.address) + ", Rx Data=" + ByteUtils.toHexString(this.rxData) + "}";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByte(this.mode);
        parcel.writeLong(this.sessionId);
        byte mode = this.mode;
        if (mode == 1) {
            parcel.writeByte(this.txStatus);
        } else {
            parcel.writeByteArray(this.address);
            parcel.writeByteArray(this.rxData);
        }
    }
}
