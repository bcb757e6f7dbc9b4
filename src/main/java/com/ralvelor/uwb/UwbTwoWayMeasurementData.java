/*
 * Holds one two-way ranging measurement and moves it through a Parcel field by field. The order is
 * MAC address bytes, rangingStatus, nLoS, distance, the aoa and aoaDest azimuth and elevation
 * values each with a FoM value, slotIndex, two rssi values, distance2, and the pdoa and pdoaIndex
 * arrays. The Parcel constructor and writeToParcel must keep exactly that order.
 * UwbRangingDataEvent carries arrays of these when its measurement type is 1. toString prints
 * every field and renders slotIndex as eight hex digits with the lowest byte first.
 */
package com.ralvelor.uwb;

import util.ByteUtils;

import android.os.Parcel;
import android.os.Parcelable;

import nearby.NearbyInfoCreator;

import java.util.Arrays;

public class UwbTwoWayMeasurementData implements Parcelable {
    public static final Parcelable.Creator<UwbTwoWayMeasurementData> CREATOR = new NearbyInfoCreator(10);
    public final float aoaAzimuth;
    public final int aoaAzimuthFoM;
    public final float aoaDestAzimuth;
    public final int aoaDestAzimuthFoM;
    public final float aoaDestElevation;
    public final int aoaDestElevationFoM;
    public final float aoaElevation;
    public final int aoaElevationFoM;
    public final byte[] macAddress;
    public final int nLoS;
    public final float[] pdoa;
    public final int[] pdoaIndex;
    public final int rangingStatus;
    public final float rssiRx1;
    public final float rssiRx2;
    public final int slotIndex;
    /**
     * distance and distance2 sit at different points in the parcel, one after nLoS and one after
     * rssiRx2, so each must stay in its own slot.
     */
    public final int distance;
    public final int distance2;

    @Override
    public final int describeContents() {
        return 0;
    }

    public UwbTwoWayMeasurementData(Parcel parcel) {
        this.macAddress = parcel.createByteArray();
        this.rangingStatus = parcel.readInt();
        this.nLoS = parcel.readInt();
        this.distance = parcel.readInt();
        this.aoaAzimuth = parcel.readFloat();
        this.aoaAzimuthFoM = parcel.readInt();
        this.aoaElevation = parcel.readFloat();
        this.aoaElevationFoM = parcel.readInt();
        this.aoaDestAzimuth = parcel.readFloat();
        this.aoaDestAzimuthFoM = parcel.readInt();
        this.aoaDestElevation = parcel.readFloat();
        this.aoaDestElevationFoM = parcel.readInt();
        // slotIndex is a full int in the parcel; only toString reorders its bytes.
        this.slotIndex = parcel.readInt();
        this.rssiRx1 = parcel.readFloat();
        this.rssiRx2 = parcel.readFloat();
        this.distance2 = parcel.readInt();
        this.pdoa = parcel.createFloatArray();
        this.pdoaIndex = parcel.createIntArray();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("UwbTwoWayMeasurementData {  MacAddress = ");
        sb.append(ByteUtils.toHexString(this.macAddress));
        sb.append(", RangingStatus = ");
        sb.append(this.rangingStatus);
        sb.append(", NLoS = ");
        sb.append(this.nLoS);
        sb.append(", Distance = ");
        sb.append(this.distance);
        sb.append(", AoaAzimuth = ");
        sb.append(this.aoaAzimuth);
        sb.append(", AoaAzimuthFoM = ");
        sb.append(this.aoaAzimuthFoM);
        sb.append(", AoaElevation = ");
        sb.append(this.aoaElevation);
        sb.append(", AoaElevationFoM = ");
        sb.append(this.aoaElevationFoM);
        sb.append(", AoaDestAzimuth = ");
        sb.append(this.aoaDestAzimuth);
        sb.append(", AoaDestAzimuthFoM = ");
        sb.append(this.aoaDestAzimuthFoM);
        sb.append(", AoaDestElevation = ");
        sb.append(this.aoaDestElevation);
        sb.append(", AoaDestElevationFoM = ");
        sb.append(this.aoaDestElevationFoM);
        sb.append(", SlotIndex = 0x");
        // Slot index printed as hex, least significant byte first
        byte[] slotBytes = new byte[4];
        int slot = this.slotIndex;
        // Example: slotIndex 0x00000102 splits into bytes 02, 01, 00, 00 and prints as 0x02010000.
        slotBytes[0] = (byte) (slot & 255);
        slotBytes[1] = (byte) ((slot >> 8) & 255);
        slotBytes[2] = (byte) ((slot >> 16) & 255);
        // The & 255 keeps each slot exactly 8 bits, so a negative slotIndex still yields four
        // whole bytes.
        slotBytes[3] = (byte) ((slot >> 24) & 255);
        StringBuilder hexBuilder = new StringBuilder();
        for (int index = 0; index < 4; index++) {
            byte b = slotBytes[index];
            // Masking after the shift keeps the index between 0 and 15 for negative bytes; for
            // (byte) 0xF3 the indexes are 15 and then 3.
            hexBuilder.append(ByteUtils.HEX_DIGITS[(b >> 4) & 15]);
            hexBuilder.append(ByteUtils.HEX_DIGITS[b & 15]);
        }
        sb.append(hexBuilder.toString());
        sb.append(", RssiRx1 = ");
        sb.append(this.rssiRx1);
        sb.append(", RssiRx2 = ");
        sb.append(this.rssiRx2);
        sb.append(", Distance2 = ");
        sb.append(this.distance2);
        sb.append(", Pdoa = ");
        float[] pdoaValues = this.pdoa;
        String indexText = null;
        // A null pdoa prints as null; otherwise its elements appear in brackets, and pdoaIndex is
        // handled the same way below.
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
        // Writes in the same order the constructor reads; slotIndex goes out as a plain int.
        parcel.writeByteArray(this.macAddress);
        parcel.writeInt(this.rangingStatus);
        parcel.writeInt(this.nLoS);
        parcel.writeInt(this.distance);
        parcel.writeFloat(this.aoaAzimuth);
        parcel.writeInt(this.aoaAzimuthFoM);
        parcel.writeFloat(this.aoaElevation);
        parcel.writeInt(this.aoaElevationFoM);
        parcel.writeFloat(this.aoaDestAzimuth);
        parcel.writeInt(this.aoaDestAzimuthFoM);
        parcel.writeFloat(this.aoaDestElevation);
        parcel.writeInt(this.aoaDestElevationFoM);
        parcel.writeInt(this.slotIndex);
        parcel.writeFloat(this.rssiRx1);
        parcel.writeFloat(this.rssiRx2);
        parcel.writeInt(this.distance2);
        parcel.writeFloatArray(this.pdoa);
        parcel.writeIntArray(this.pdoaIndex);
    }
}
