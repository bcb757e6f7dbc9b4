/*
 * Parcels a session status event as a long session ID followed by an int status and reads them
 * back in that order. toString builds its text through LogHelper.appendClosing.
 */
package com.ralvelor.uwb;

import android.os.Parcel;
import android.os.Parcelable;

import nearby.NearbyInfoCreator;

import app.uwb.LogHelper;

public class UwbSessionStatusEvent implements Parcelable {
    public static final Parcelable.Creator<UwbSessionStatusEvent> CREATOR = new NearbyInfoCreator(8);
    public final long sessionId;
    public final int sessionStatus;

    @Override
    public final int describeContents() {
        return 0;
    }

    public UwbSessionStatusEvent(Parcel parcel) {
        this.sessionId = parcel.readLong();
        // Must stay after the sessionId read; reversing the two would mix an 8-byte and a 4-byte
        // value and corrupt both.
        this.sessionStatus = parcel.readInt();
    }

    @Override
    public final String toString() {
        return LogHelper.appendClosing(new StringBuilder("UwbSessionStatusEvent {  SessionId=").append(this.sessionId).append(", sessionStatus="), this.sessionStatus, '}');
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.sessionId);
        parcel.writeInt(this.sessionStatus);
    }
}
