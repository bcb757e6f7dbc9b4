/*
 * Pairs an integer status with a list of parameter entries and moves both through a Parcel, status
 * first and list second. The Parcel constructor reads them back in that order and loads list
 * elements with the UwbParameterTLV class loader.
 */
package com.ralvelor.uwb;

import android.os.Parcel;
import android.os.Parcelable;

import nearby.NearbyInfoCreator;

import java.util.ArrayList;

public class UwbConfigParameterReturnStatus implements Parcelable {
    public static final Parcelable.Creator<UwbConfigParameterReturnStatus> CREATOR = new NearbyInfoCreator(2);
    public final ArrayList paramList;
    public final int status;

    @Override
    public final int describeContents() {
        return 0;
    }

    public UwbConfigParameterReturnStatus(int status, ArrayList paramList) {
        this.status = status;
        this.paramList = paramList;
    }

    public UwbConfigParameterReturnStatus(Parcel parcel) {
        this.status = parcel.readInt();
        ArrayList params = new ArrayList();
        // The field is assigned before readList fills the list, so the final field refers to the
        // same ArrayList that receives the elements.
        this.paramList = params;
        parcel.readList(params, UwbParameterTLV.class.getClassLoader());
    }

    @Override
    public final String toString() {
        return "UwbConfigParameterReturnStatus { status=" + this.status + ", paramList=" + this.paramList + "}";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.status);
        // writeList writes each element according to its own type, so every element must be
        // something a Parcel can write, such as UwbParameterTLV.
        parcel.writeList(this.paramList);
    }
}
