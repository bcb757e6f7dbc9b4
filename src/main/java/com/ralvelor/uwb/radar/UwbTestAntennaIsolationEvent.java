/*
 * Parcelable test event that pairs a transmit antenna byte and a receive antenna byte with an int
 * isolation value. Both directions use the order txAntenna, rxAntenna, antennaIsolation. The
 * antennas are written and read as single bytes, the isolation as an int.
 */
package com.ralvelor.uwb.radar;

import android.os.Parcel;
import android.os.Parcelable;

import nearby.NearbyInfoCreator;

import app.uwb.LogHelper;

public class UwbTestAntennaIsolationEvent implements Parcelable {
    public final int antennaIsolation;
    public final byte rxAntenna;
    public final byte txAntenna;

    public UwbTestAntennaIsolationEvent(Parcel source) {
        // writeByte and readByte move single bytes, so these two reads must stay paired with the
        // two writeByte calls.
        this.txAntenna = source.readByte();
        this.rxAntenna = source.readByte();
        this.antennaIsolation = source.readInt();
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.txAntenna);
        dest.writeByte(this.rxAntenna);
        dest.writeInt(this.antennaIsolation);
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder(" UwbTestAntennaIsolationEvent {  Tx Antenna = ");
        // Antenna bytes are widened to int so they print as numbers rather than characters; values
        // above 127 print as negatives.
        sb.append((int) this.txAntenna);
        sb.append(", Rx Antenna = ");
        sb.append((int) this.rxAntenna);
        sb.append(", Antenna Isolation = ");
        return LogHelper.appendFieldAndClose(sb, this.antennaIsolation, '}');
    }

    /**
     * Unparceling goes through this shared creator, so the constructor must keep the same field
     * order as writeToParcel.
     */
    public static final Parcelable.Creator<UwbTestAntennaIsolationEvent> CREATOR = new NearbyInfoCreator(22);
}
