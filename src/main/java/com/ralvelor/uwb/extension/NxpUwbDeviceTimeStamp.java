/*
 * Parcelable carrying two ints, uciMajorVersion then uciMinorVersion. writeToParcel and the Parcel
 * constructor use that same order. toString formats both for logs and closes the text through
 * LogHelper.
 */
package com.ralvelor.uwb.extension;

import android.os.Parcel;
import android.os.Parcelable;

import nearby.NearbyInfoCreator;

import app.uwb.LogHelper;

public class NxpUwbDeviceTimeStamp implements Parcelable {
    public final int uciMajorVersion;
    public final int uciMinorVersion;

    public NxpUwbDeviceTimeStamp(Parcel parcel) {
        this.uciMajorVersion = parcel.readInt();
        this.uciMinorVersion = parcel.readInt();
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // java.lang.Object
    public final String toString() {
        // The opening text ends in "{," so the log line shows a comma before the first field.
        StringBuilder sb = new StringBuilder("NxpUwbDeviceTimeStamp {, UciMajorVersion = ");
        sb.append(this.uciMajorVersion);
        sb.append(", UciMinorVersion = ");
        return LogHelper.appendFieldAndClose(sb, this.uciMinorVersion, '}');
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.uciMajorVersion);
        parcel.writeInt(this.uciMinorVersion);
    }

    /**
     * Unparceling goes through this shared creator, so the read order in the constructor must
     * match writeToParcel.
     */
    public static final Parcelable.Creator<NxpUwbDeviceTimeStamp> CREATOR = new NearbyInfoCreator(16);
}
