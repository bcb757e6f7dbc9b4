/*
 * Parcelable event from a UART connectivity test holding a status int, a payload length int and
 * the payload bytes. writeToParcel writes them in that order, and the Parcel constructor reads
 * them back in the same order. toString logs the payload as a hex dump.
 */
package com.ralvelor.uwb.extension;

import util.ByteUtils;

import android.os.Parcel;
import android.os.Parcelable;

import nearby.NearbyInfoCreator;

public class NxpUwbUartConnectivityTestEvent implements Parcelable {
    public final byte[] payload;
    public final int payloadLength;
    public final int status;

    public NxpUwbUartConnectivityTestEvent(Parcel source) {
        this.status = source.readInt();
        // payloadLength is read as a separate value and is never compared with payload.length, so
        // the two can disagree.
        this.payloadLength = source.readInt();
        // createByteArray returns null if a null payload was written, and toString then passes
        // that null on to ByteUtils.toHexDump.
        this.payload = source.createByteArray();
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.status);
        dest.writeInt(this.payloadLength);
        dest.writeByteArray(this.payload);
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder(" NxpUwbUartConnectivityTestEvent {  Status = ");
        sb.append(this.status);
        sb.append(", PayloadLength = ");
        sb.append(this.payloadLength);
        sb.append(", Payload = ");
        // The payload is logged as hex text, not as the array's identity string.
        sb.append(ByteUtils.toHexDump(this.payload));
        sb.append('}');
        return sb.toString();
    }

    /**
     * Unparceling goes through this shared creator; the constructor's read order must match
     * writeToParcel.
     */
    public static final Parcelable.Creator<NxpUwbUartConnectivityTestEvent> CREATOR = new NearbyInfoCreator(21);
}
