/*
 * Parcelable event grouping a session id with an array of measurement records. writeToParcel
 * writes sessionId, the count, then the array as a typed array. The constructor reads them in the
 * same order and rebuilds each element through NxpUwbRframeMesurement.CREATOR.
 */
package com.ralvelor.uwb.extension;

import android.os.Parcel;
import android.os.Parcelable;

import nearby.NearbyInfoCreator;

import java.util.Arrays;

public class NxpUwbRframeDataEvent implements Parcelable {
    public final int noOfRframeMeasures;
    public final NxpUwbRframeMesurement[] rframeMeasures;
    public final long sessionId;

    public NxpUwbRframeDataEvent(Parcel parcel) {
        this.sessionId = parcel.readLong();
        // The count is carried as its own int and is not tied to the array's length.
        this.noOfRframeMeasures = parcel.readInt();
        this.rframeMeasures = parcel.createTypedArray(NxpUwbRframeMesurement.CREATOR);
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder("NxpUwbRframeDataEvent { , SessionId = ");
        sb.append(this.sessionId);
        sb.append(", NoOfrframeMeasures = ");
        sb.append(this.noOfRframeMeasures);
        sb.append(", RframeMeasures = ");
        // Arrays.toString calls each measurement's toString, so one event can give a very long log
        // line; a null array prints as "null".
        sb.append(Arrays.toString(this.rframeMeasures));
        sb.append("}");
        return sb.toString();
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.sessionId);
        parcel.writeInt(this.noOfRframeMeasures);
        // The flags argument is passed through to each element's writeToParcel.
        parcel.writeTypedArray(this.rframeMeasures, i);
    }

    public static final Parcelable.Creator<NxpUwbRframeDataEvent> CREATOR = new NearbyInfoCreator(19);
}
