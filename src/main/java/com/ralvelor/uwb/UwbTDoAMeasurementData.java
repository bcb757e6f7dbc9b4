/*
 * Holds one TDoA measurement record and moves it through a Parcel field by field. The order is MAC
 * address bytes, frameType, nLoS, azimuth and elevation each with its FoM value, rframeTimeStamp,
 * blinkFrameNo, deviceInfo and payload bytes, two rssi values, and the pdoa and pdoaIndex arrays.
 * Every field is final and set only by the Parcel constructor, which reads in exactly the order
 * writeToParcel writes. Adding or moving a field means changing both methods together.
 * UwbRangingDataEvent reads and writes arrays of these through CREATOR when its measurement type
 * is not 1.
 */
package com.ralvelor.uwb;

import util.ByteUtils;

import android.os.Parcel;
import android.os.Parcelable;

import nearby.NearbyInfoCreator;

import java.util.Arrays;

public class UwbTDoAMeasurementData implements Parcelable {
    public static final Parcelable.Creator<UwbTDoAMeasurementData> CREATOR = new NearbyInfoCreator(9);
    public final float aoaAzimuth;
    public final int aoaAzimuthFoM;
    public final float aoaElevation;
    public final int aoaElevationFoM;
    public final long blinkFrameNo;
    public final byte[] blinkPayloadData;
    public final byte[] deviceInfo;
    public final int frameType;
    public final byte[] macAddress;
    public final int nLoS;
    public final float[] pdoa;
    public final int[] pdoaIndex;
    public final float rssiRx1;
    public final float rssiRx2;
    public final long rframeTimeStamp;

    @Override
    public final int describeContents() {
        return 0;
    }

    public UwbTDoAMeasurementData(Parcel parcel) {
        // Byte arrays carry a length prefix, so a null array is written and read back as null.
        this.macAddress = parcel.createByteArray();
        this.frameType = parcel.readInt();
        this.nLoS = parcel.readInt();
        this.aoaAzimuth = parcel.readFloat();
        this.aoaAzimuthFoM = parcel.readInt();
        this.aoaElevation = parcel.readFloat();
        this.aoaElevationFoM = parcel.readInt();
        // Two longs follow the ints and floats; swapping any read with a neighbour of a different
        // width shifts every later field.
        this.rframeTimeStamp = parcel.readLong();
        this.blinkFrameNo = parcel.readLong();
        this.deviceInfo = parcel.createByteArray();
        this.blinkPayloadData = parcel.createByteArray();
        this.rssiRx1 = parcel.readFloat();
        this.rssiRx2 = parcel.readFloat();
        // pdoa and pdoaIndex are read as two separate arrays, and their lengths are not checked
        // against each other.
        this.pdoa = parcel.createFloatArray();
        this.pdoaIndex = parcel.createIntArray();
    }

    @Override
    public final String toString() {
        // The printed label is RangingMeasures, not the class name.
        StringBuilder sb = new StringBuilder("RangingMeasures {  MacAddress = ");
        sb.append(ByteUtils.toHexString(this.macAddress));
        sb.append(", FrameType = ");
        sb.append(this.frameType);
        sb.append(", NLoS = ");
        sb.append(this.nLoS);
        sb.append(", AoaAzimuth = ");
        sb.append(this.aoaAzimuth);
        sb.append(", AoaAzimuthFoM = ");
        sb.append(this.aoaAzimuthFoM);
        sb.append(", AoaElevation = ");
        sb.append(this.aoaElevation);
        sb.append(", AoaElevationFoM = ");
        sb.append(this.aoaElevationFoM);
        sb.append(", RframeTimeStamp = ");
        sb.append(this.rframeTimeStamp);
        sb.append(", BlinkFrameNo = ");
        sb.append(this.blinkFrameNo);
        sb.append(", DeviceInfo = ");
        sb.append(ByteUtils.toHexString(this.deviceInfo));
        sb.append(", BlinkPayloadData = ");
        sb.append(ByteUtils.toHexString(this.blinkPayloadData));
        sb.append(", RssiRx1 = ");
        sb.append(this.rssiRx1);
        sb.append(", RssiRx2 = ");
        sb.append(this.rssiRx2);
        sb.append(", Pdoa = ");
        float[] pdoaValues = this.pdoa;
        String indexText = null;
        // A null pdoa prints as null; otherwise its elements appear in brackets, for example [1.5,
        // -0.25].
        sb.append(pdoaValues == null ? null : Arrays.toString(pdoaValues));
        sb.append(", PdoaIndex = ");
        int[] indexValues = this.pdoaIndex;
        if (indexValues != null) {
            indexText = Arrays.toString(indexValues);
        }
        sb.append(indexText);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Writes in the same order the constructor reads, field for field.
        parcel.writeByteArray(this.macAddress);
        parcel.writeInt(this.frameType);
        parcel.writeInt(this.nLoS);
        parcel.writeFloat(this.aoaAzimuth);
        parcel.writeInt(this.aoaAzimuthFoM);
        parcel.writeFloat(this.aoaElevation);
        parcel.writeInt(this.aoaElevationFoM);
        parcel.writeLong(this.rframeTimeStamp);
        parcel.writeLong(this.blinkFrameNo);
        parcel.writeByteArray(this.deviceInfo);
        parcel.writeByteArray(this.blinkPayloadData);
        parcel.writeFloat(this.rssiRx1);
        parcel.writeFloat(this.rssiRx2);
        parcel.writeFloatArray(this.pdoa);
        parcel.writeIntArray(this.pdoaIndex);
    }
}
