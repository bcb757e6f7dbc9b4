/*
 * Carries one ranging notification through a Parcel: header fields, then an array of measurements
 * whose element type depends on rangingMeasuresType, then trailer ints, a tag byte and two byte
 * arrays. Type 1 selects UwbTwoWayMeasurementData and any other value selects
 * UwbTDoAMeasurementData. Only the chosen array is written and read, and the other array field
 * stays null. The type has to be read before the array because it picks the creator, and
 * writeToParcel keeps the same order and the same branch test.
 */
package com.ralvelor.uwb;

import util.ByteUtils;

import android.os.Parcel;
import android.os.Parcelable;

import nearby.NearbyInfoCreator;

import app.uwb.LogHelper;

import java.util.Arrays;

public class UwbRangingDataEvent implements Parcelable {
    public static final Parcelable.Creator<UwbRangingDataEvent> CREATOR = new NearbyInfoCreator(7);
    public final int antennaPairInfo;
    public final byte authenticityTag;
    public final byte[] authenticityTagData;
    public final long currRangingInterval;
    public final int macAddressMode;
    /**
     * Read and written as a separate int; it is not checked against the length of either
     * measurement array.
     */
    public final int noOfRangingMeasures;
    public final int rangingMeasuresType;
    public final byte[] rangeNtfData;
    /**
     * Set only when rangingMeasuresType is 1, and null otherwise.
     */
    public UwbTwoWayMeasurementData[] rangingTwoWayMeasures;
    /**
     * Set only when rangingMeasuresType is not 1, and null otherwise.
     */
    public UwbTDoAMeasurementData[] rangingTdoaMeasures;
    public final int rcrIndication;
    public final long seqCounter;
    public final long sessionId;
    public final int wifiCoExStatusCode;

    @Override
    public final int describeContents() {
        return 0;
    }

    public UwbRangingDataEvent(Parcel parcel) {
        this.seqCounter = parcel.readLong();
        this.sessionId = parcel.readLong();
        this.rcrIndication = parcel.readInt();
        this.currRangingInterval = parcel.readLong();
        // Kept in a local so the branch below can test the value that was just read.
        int measuresType = parcel.readInt();
        this.rangingMeasuresType = measuresType;
        this.macAddressMode = parcel.readInt();
        this.noOfRangingMeasures = parcel.readInt();
        // Type 1 carries two-way measurements, anything else TDoA measurements
        if (measuresType == 1) {
            // createTypedArray reads a count and then each element through the given CREATOR,
            // matching writeTypedArray on the writing side.
            this.rangingTwoWayMeasures = parcel.createTypedArray(UwbTwoWayMeasurementData.CREATOR);
        } else {
            this.rangingTdoaMeasures = parcel.createTypedArray(UwbTDoAMeasurementData.CREATOR);
        }
        // These trailing fields come after the array whichever branch was taken, so the array must
        // consume exactly what the writer wrote.
        this.antennaPairInfo = parcel.readInt();
        this.wifiCoExStatusCode = parcel.readInt();
        this.authenticityTag = parcel.readByte();
        this.authenticityTagData = parcel.createByteArray();
        this.rangeNtfData = parcel.createByteArray();
    }

    @Override
    public final String toString() {
        String str;
        int coExStatusCode = this.wifiCoExStatusCode;
        int pairInfo = this.antennaPairInfo;
        int measuresCount = this.noOfRangingMeasures;
        int addressMode = this.macAddressMode;
        long interval = this.currRangingInterval;
        int indication = this.rcrIndication;
        long session = this.sessionId;
        long counter = this.seqCounter;
        int measuresType = this.rangingMeasuresType;
        if (measuresType == 1) {
            // The two-way branch labels authenticityTagData as AuthenticityTag and also prints
            // rangeNtfData; the authenticityTag byte itself is not printed.
            str = "UwbRangingDataEvent {  SeqCounter = " + counter + ", SessionId = " + session + ", RcrIndication = " + indication + ", CurrRangingInterval = " + interval + ", RangingMeasuresType = " + measuresType + ", MacAddressMode = " + addressMode + ", NoOfRangingMeasures = " + measuresCount + ", RangingTwoWayMeasures = " + Arrays.toString(this.rangingTwoWayMeasures) + " ,AntennaPairInfo = " + pairInfo + " ,WifiCoExStatusCode = " + coExStatusCode + " ,AuthenticityTag = " + ByteUtils.toHexString(this.authenticityTagData) + ", RangeNtfData = " + ByteUtils.toHexString(this.rangeNtfData) + "}";
        } else {
            // The TDoA branch ends after WifiCoExStatusCode and prints neither authenticity data
            // nor rangeNtfData.
            StringBuilder sb = new StringBuilder("UwbRangingDataEvent {  SeqCounter = ");
            sb.append(counter);
            sb.append(", SessionId = ");
            sb.append(session);
            sb.append(", RcrIndication = ");
            sb.append(indication);
            sb.append(", CurrRangingInterval = ");
            sb.append(interval);
            sb.append(", RangingMeasuresType = ");
            sb.append(measuresType);
            sb.append(", MacAddressMode = ");
            sb.append(addressMode);
            sb.append(", NoOfRangingMeasures = ");
            sb.append(measuresCount);
            sb.append(", RangingTdoaMeasures = ");
            sb.append(Arrays.toString(this.rangingTdoaMeasures));
            sb.append(" ,AntennaPairInfo = ");
            sb.append(pairInfo);
            sb.append(" ,WifiCoExStatusCode = ");
            // LogHelper.appendClosing receives the builder, the status code and '}', and its
            // return value becomes the whole result.
            str = LogHelper.appendClosing(sb, coExStatusCode, '}');
        }
        return str;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.seqCounter);
        parcel.writeLong(this.sessionId);
        parcel.writeInt(this.rcrIndication);
        parcel.writeLong(this.currRangingInterval);
        int measuresType = this.rangingMeasuresType;
        parcel.writeInt(measuresType);
        parcel.writeInt(this.macAddressMode);
        parcel.writeInt(this.noOfRangingMeasures);
        // Uses the same test as the constructor, so the reader picks the same CREATOR the writer
        // used. Example: type 1 writes the two-way array, and type 3 writes the TDoA array.
        if (measuresType == 1) {
            parcel.writeTypedArray(this.rangingTwoWayMeasures, flags);
        } else {
            parcel.writeTypedArray(this.rangingTdoaMeasures, flags);
        }
        parcel.writeInt(this.antennaPairInfo);
        parcel.writeInt(this.wifiCoExStatusCode);
        parcel.writeByte(this.authenticityTag);
        parcel.writeByteArray(this.authenticityTagData);
        parcel.writeByteArray(this.rangeNtfData);
    }
}
