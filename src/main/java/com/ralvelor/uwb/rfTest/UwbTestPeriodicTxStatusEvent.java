/*
 * Carries a single int status across a Parcel: the constructor reads back the one int that
 * writeToParcel writes, and toString shows it.
 */
package com.ralvelor.uwb.rfTest;

import android.os.Parcel;
import android.os.Parcelable;

public class UwbTestPeriodicTxStatusEvent implements Parcelable {

    private int status;

    protected UwbTestPeriodicTxStatusEvent(Parcel in) {
        status = in.readInt();
    }

    /**
     * Android reads this static field by name when rebuilding instances.
     */
    public static final Creator CREATOR = new PeriodicTxStatusEventCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "UwbTestPeriodicTxStatusEvent { " +
                " Status = " + status +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
    }
}
