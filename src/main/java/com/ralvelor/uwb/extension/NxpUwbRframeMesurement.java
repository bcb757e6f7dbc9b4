/*
 * Parcelable record of one measurement with fifteen fields: seven ints, five floats and three byte
 * arrays. The Parcel constructor and writeToParcel list the fields in the same sequence: mapping,
 * decStatus, nLoS, first and main path index, main then first path SNR, snrTotal, rsssi, main then
 * first path power, noiseVariance, cfo, aoaPhase, cirSamples. This sequence differs from the order
 * in which the fields are declared. Moving one read or write without the other shifts every later
 * field. toString prints the fields in the same sequence, with byte arrays as hex.
 */
package com.ralvelor.uwb.extension;

import util.ByteUtils;

import android.os.Parcel;
import android.os.Parcelable;

import nearby.NearbyInfoCreator;

public class NxpUwbRframeMesurement implements Parcelable {
    public final int cfo;
    public final float firstPathIndex;
    public final int mapping;
    public final float mainPathIndex;
    public final int nLoS;
    public final int noiseVariance;
    public final float rsssi;
    public final int decStatus;
    public final byte[] cirSamples;
    public final byte[] cirFirstPathPower;
    public final byte[] cirMainPower;
    public final float aoaPhase;
    public final int snrFirstPath;
    public final int snrMainPath;
    public final float snrTotal;

    /**
     * Each read must use the same type as the matching write; reading an int where a float was
     * written would turn the same four bytes into an unrelated number.
     */
    public NxpUwbRframeMesurement(Parcel parcel) {
        this.mapping = parcel.readInt();
        this.decStatus = parcel.readInt();
        this.nLoS = parcel.readInt();
        this.firstPathIndex = parcel.readFloat();
        this.mainPathIndex = parcel.readFloat();
        // The main path SNR is read before the first path SNR, the reverse of the path index order
        // just above.
        this.snrMainPath = parcel.readInt();
        this.snrFirstPath = parcel.readInt();
        this.snrTotal = parcel.readFloat();
        this.rsssi = parcel.readFloat();
        // Main power comes before first-path power here and in writeToParcel; createByteArray
        // returns null when a null array was written.
        this.cirMainPower = parcel.createByteArray();
        this.cirFirstPathPower = parcel.createByteArray();
        this.noiseVariance = parcel.readInt();
        this.cfo = parcel.readInt();
        this.aoaPhase = parcel.readFloat();
        // cirSamples closes the stream; a new field must be read here at the same position where
        // writeToParcel writes it.
        this.cirSamples = parcel.createByteArray();
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // java.lang.Object
    public final String toString() {
        // The opening text ends in "{," so the log line shows a comma before Mapping.
        StringBuilder sb = new StringBuilder("NxpUwbRframeMesurement {, Mapping = ");
        sb.append(this.mapping);
        sb.append(", DecStatus = ");
        sb.append(this.decStatus);
        sb.append(", NLoS = ");
        sb.append(this.nLoS);
        sb.append(", FirstPathIndex = ");
        sb.append(this.firstPathIndex);
        sb.append(", MainPathIndex = ");
        sb.append(this.mainPathIndex);
        sb.append(", SnrMainPath = ");
        sb.append(this.snrMainPath);
        sb.append(", SnrFirstPath = ");
        sb.append(this.snrFirstPath);
        sb.append(", SnrTotal = ");
        sb.append(this.snrTotal);
        sb.append(", Rsssi = ");
        sb.append(this.rsssi);
        sb.append(", CirMainPower = ");
        // The three byte arrays are turned into hex text by ByteUtils.toHexDump so they can be
        // read in logs.
        sb.append(ByteUtils.toHexDump(this.cirMainPower));
        sb.append(", CirFirstPathPower = ");
        sb.append(ByteUtils.toHexDump(this.cirFirstPathPower));
        sb.append(", NoiseVariance = ");
        sb.append(this.noiseVariance);
        sb.append(", Cfo = ");
        sb.append(this.cfo);
        sb.append(", AoaPhase = ");
        sb.append(this.aoaPhase);
        sb.append(", CirSamples = ");
        sb.append(ByteUtils.toHexDump(this.cirSamples));
        sb.append("}");
        return sb.toString();
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        // This sequence is the wire format shared with the Parcel constructor and must be edited
        // together with it.
        parcel.writeInt(this.mapping);
        parcel.writeInt(this.decStatus);
        parcel.writeInt(this.nLoS);
        parcel.writeFloat(this.firstPathIndex);
        parcel.writeFloat(this.mainPathIndex);
        parcel.writeInt(this.snrMainPath);
        parcel.writeInt(this.snrFirstPath);
        parcel.writeFloat(this.snrTotal);
        parcel.writeFloat(this.rsssi);
        parcel.writeByteArray(this.cirMainPower);
        parcel.writeByteArray(this.cirFirstPathPower);
        parcel.writeInt(this.noiseVariance);
        parcel.writeInt(this.cfo);
        parcel.writeFloat(this.aoaPhase);
        parcel.writeByteArray(this.cirSamples);
    }

    /**
     * Unparceling of both standalone records and typed arrays inside NxpUwbRframeDataEvent goes
     * through this creator.
     */
    public static final Parcelable.Creator<NxpUwbRframeMesurement> CREATOR = new NearbyInfoCreator(20);
}
