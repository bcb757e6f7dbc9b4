/*
 * Parcelable value holding a connectivity test status and a WTX count, both ints. writeToParcel
 * writes status then wtxCount, and the Parcel constructor reads them back in that same order.
 * toString formats both for logs and hands the last field and a closing brace to
 * LogHelper.appendFieldAndClose.
 */
package com.ralvelor.uwb.extension;

import android.os.Parcel;
import android.os.Parcelable;

import nearby.NearbyInfoCreator;

import app.uwb.LogHelper;

public class NxpUwbConnectivityTestStatusEvent implements Parcelable {
    public final int status;
    public final int wtxCount;

    public NxpUwbConnectivityTestStatusEvent(Parcel source) {
        this.status = source.readInt();
        this.wtxCount = source.readInt();
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.status);
        dest.writeInt(this.wtxCount);
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder(" NxpUwbConnectivityTestStatusEvent {  Status=").append(this.status);
        sb.append(", WtxCount=");
        return LogHelper.appendFieldAndClose(sb, this.wtxCount, '}');
    }

    /**
     * Unparceling goes through this shared creator, so the constructor's read order must keep
     * matching writeToParcel.
     */
    public static final Parcelable.Creator<NxpUwbConnectivityTestStatusEvent> CREATOR = new NearbyInfoCreator(14);
}
