/*
 * Parcelable capability entry made of a type string, an int length and a byte array value.
 * writeToParcel and the Parcel constructor both use the order type, length, value. equals and
 * hashCode look only at type, so two entries with the same type but different lengths or bytes are
 * equal. In a HashSet or as map keys they collapse into one entry.
 */
package com.ralvelor.uwb.extension;

import util.ByteUtils;

import android.os.Parcel;
import android.os.Parcelable;

import nearby.NearbyInfoCreator;

import java.util.Objects;

public final class NxpUwbDeviceCapabilityTlv implements Parcelable {
    public final int length;
    public final String type;
    public final byte[] value;

    public NxpUwbDeviceCapabilityTlv(Parcel source) {
        this.type = source.readString();
        // length is carried as its own int and is not checked against value.length, so the two can
        // differ.
        this.length = source.readInt();
        this.value = source.createByteArray();
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeInt(this.length);
        dest.writeByteArray(this.value);
    }

    @Override // java.lang.Object
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class is compared rather than using instanceof, so only objects of this same
        // class can be equal.
        if (o == null || NxpUwbDeviceCapabilityTlv.class != o.getClass()) {
            return false;
        }
        return Objects.equals(this.type, ((NxpUwbDeviceCapabilityTlv) o).type);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return Objects.hashCode(this.type);
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder("NxpUwbDeviceCapabilityTlv { Type='");
        sb.append(this.type);
        sb.append("', Length=");
        sb.append(this.length);
        sb.append(", Value=");
        // The value bytes are logged as a hex dump from ByteUtils, not as the array's identity
        // string.
        sb.append(ByteUtils.toHexDump(this.value));
        sb.append("}");
        return sb.toString();
    }

    /**
     * Unparceling goes through this shared creator; field order in the constructor must stay in
     * step with writeToParcel.
     */
    public static final Parcelable.Creator<NxpUwbDeviceCapabilityTlv> CREATOR = new NearbyInfoCreator(15);
}
