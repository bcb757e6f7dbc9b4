/*
 * Carries a multicast list update result through a Parcel: a session ID, a remaining size, a
 * controlee count, an array of sub-session IDs and an array of statuses. The Parcel constructor
 * reads the fields in exactly the order writeToParcel writes them. toString prints both arrays
 * with Arrays.toString.
 */
package com.ralvelor.uwb;

import android.os.Parcel;
import android.os.Parcelable;

import nearby.NearbyInfoCreator;

import java.util.Arrays;

public class UwbMulticastListUpdateEvent implements Parcelable {
    public static final Parcelable.Creator<UwbMulticastListUpdateEvent> CREATOR = new NearbyInfoCreator(5);
    /**
     * Stored exactly as received; nothing here compares it with the lengths of subSessionIds or
     * statuses.
     */
    public final int numOfControlee;
    public final int remainingSize;
    public final long sessionId;
    public final int[] statuses;
    public final long[] subSessionIds;

    @Override
    public final int describeContents() {
        return 0;
    }

    public UwbMulticastListUpdateEvent(Parcel parcel) {
        this.sessionId = parcel.readLong();
        this.remainingSize = parcel.readInt();
        this.numOfControlee = parcel.readInt();
        // createLongArray and createIntArray read a length followed by the elements, which matches
        // writeLongArray and writeIntArray; an array written as null is read back as null.
        this.subSessionIds = parcel.createLongArray();
        this.statuses = parcel.createIntArray();
    }

    @Override
    public final String toString() {
        return "UwbMulticastListUpdateEvent {  SessionID =" + this.sessionId + ", RemainingSize =" + this.remainingSize + ", NumOfControlee =" + this.numOfControlee + ", SubSessionId =" + Arrays.toString(this.subSessionIds) + ", Status =" + Arrays.toString(this.statuses) + "}";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.sessionId);
        parcel.writeInt(this.remainingSize);
        parcel.writeInt(this.numOfControlee);
        parcel.writeLongArray(this.subSessionIds);
        parcel.writeIntArray(this.statuses);
    }
}
