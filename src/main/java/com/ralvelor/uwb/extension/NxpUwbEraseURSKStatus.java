/*
 * Parcelable result of an erase operation: a status byte, a session count byte and a map of
 * per-session statuses. The fields are written and read in the order status, count, map. The map
 * travels as a Java-serialized HashMap through writeSerializable and readSerializable.
 */
package com.ralvelor.uwb.extension;

import android.os.Parcel;
import android.os.Parcelable;

import nearby.NearbyInfoCreator;

import java.util.HashMap;

public class NxpUwbEraseURSKStatus implements Parcelable {
    /**
     * The Parcel constructor replaces this empty map with whatever readSerializable returns, which
     * is null if null was written.
     */
    public HashMap mSessionIdsStatus = new HashMap();
    /**
     * The count is stored on its own and is not derived from the map's size.
     */
    public final byte numberOfSessionId;
    public final byte status;

    public NxpUwbEraseURSKStatus(Parcel parcel) {
        this.status = parcel.readByte();
        this.numberOfSessionId = parcel.readByte();
        this.mSessionIdsStatus = (HashMap) parcel.readSerializable();
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder("NxpUwbEraseURSKStatus {, mStatus = ");
        // Bytes are cast to int so they print as signed decimals; a status byte of 0xFF prints as
        // -1.
        sb.append((int) this.status);
        sb.append(", mNumberOfSessionId = ");
        sb.append((int) this.numberOfSessionId);
        sb.append(", mSessionIdsStatus = ");
        sb.append(this.mSessionIdsStatus);
        sb.append("}");
        return sb.toString();
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte(this.status);
        parcel.writeByte(this.numberOfSessionId);
        parcel.writeSerializable(this.mSessionIdsStatus);
    }

    public static final Parcelable.Creator<NxpUwbEraseURSKStatus> CREATOR = new NearbyInfoCreator(17);
}
