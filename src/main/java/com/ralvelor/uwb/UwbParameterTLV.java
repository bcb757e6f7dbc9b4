/*
 * Holds one typed parameter entry, made of a string type, a length, a raw byte value and a status
 * byte, and moves it through a Parcel in that order. Equality and hashing use only type, so two
 * entries with the same type but different values count as equal. For example, List.contains or a
 * HashSet treats them as the same entry.
 */
package com.ralvelor.uwb;

import util.ByteUtils;

import android.os.Parcel;
import android.os.Parcelable;

import nearby.NearbyInfoCreator;

import app.uwb.LogHelper;

import java.util.Objects;

public final class UwbParameterTLV implements Parcelable {
    public static final Parcelable.Creator<UwbParameterTLV> CREATOR = new NearbyInfoCreator(6);
    public final int length;
    /**
     * Not final, and the three-argument constructor does not set it, so it stays 0 unless it is
     * read from a parcel or assigned later.
     */
    public byte paramStatus;
    public final String type;
    public final byte[] value;

    @Override
    public final int describeContents() {
        return 0;
    }

    public UwbParameterTLV(int length, String type, byte[] value) {
        this.type = type;
        this.length = length;
        this.value = value;
    }

    public UwbParameterTLV(Parcel parcel) {
        this.type = parcel.readString();
        // length is taken as stored and is not derived from value.length, so the two can differ.
        this.length = parcel.readInt();
        this.value = parcel.createByteArray();
        this.paramStatus = parcel.readByte();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class comparison means only another UwbParameterTLV can be equal, and because
        // the class is final no subclass can exist.
        if (obj == null || UwbParameterTLV.class != obj.getClass()) {
            return false;
        }
        return Objects.equals(this.type, ((UwbParameterTLV) obj).type);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.type);
    }

    @Override
    public final String toString() {
        return LogHelper.appendClosing(new StringBuilder("UwbParameterTLV { Type='").append(this.type).append("', Length=").append(this.length).append(", Value=").append(ByteUtils.toHexString(this.value)).append(", paramstatus="), this.paramStatus, '}');
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.type);
        parcel.writeInt(this.length);
        parcel.writeByteArray(this.value);
        parcel.writeByte(this.paramStatus);
    }
}
