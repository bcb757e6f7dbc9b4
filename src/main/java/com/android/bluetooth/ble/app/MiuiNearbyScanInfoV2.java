/*
 * Carries a nearby-scan filter (device address, service and manufacturer data with their masks,
 * two UUIDs, a package name and an action) across a Parcel. For each field in a fixed order,
 * writeToParcel writes one of two things: a marker string naming the field followed by its value,
 * or the marker "null" alone. The Parcel constructor reads the markers back in the same order and
 * reads a value only when the marker matches. Both methods must list the fields in identical
 * order, so a new field has to go at the same position in both.
 */
package com.android.bluetooth.ble.app;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;

import nearby.NearbyInfoCreator;

import java.util.Arrays;

public class MiuiNearbyScanInfoV2 implements Parcelable {
    /**
     * Creator the platform uses to rebuild instances when reading this type from a Parcel.
     */
    public static final Parcelable.Creator<MiuiNearbyScanInfoV2> CREATOR = new NearbyInfoCreator(0);
    public String carId;
    public String deviceAddress;
    public byte[] manufacturerData;
    public byte[] manufacturerDataMask;
    public int manufacturerId;
    public String packageName;
    public String serviceAction;
    public byte[] serviceData;
    public byte[] serviceDataMask;
    public ParcelUuid serviceDataUuid;
    public ParcelUuid serviceUuid;

    public MiuiNearbyScanInfoV2(Parcel in) {
        // These defaults stand when a field's marker is "null": an empty address, and
        // manufacturerId -1, which the writer treats as absent. The other fields stay null.
        this.deviceAddress = "";
        this.manufacturerId = -1;
        try {
            // Each readString takes one marker, and after a "null" marker no value follows, so the
            // next marker is read at once. The carId marker is "setCarId", not the field name. If
            // any read throws, the catch ends parsing and the later fields keep their defaults.
            if (in.readString().equals("setCarId")) {
                this.carId = in.readString();
            }
            if (in.readString().equals("deviceAddress")) {
                this.deviceAddress = in.readString();
            }
            if (in.readString().equals("serviceUuid")) {
                this.serviceUuid = in.readParcelable(ParcelUuid.class.getClassLoader());
            }
            if (in.readString().equals("serviceDataUuid")) {
                this.serviceDataUuid = in.readParcelable(ParcelUuid.class.getClassLoader());
            }
            if (in.readString().equals("serviceData")) {
                this.serviceData = in.createByteArray();
            }
            if (in.readString().equals("serviceDataMask")) {
                this.serviceDataMask = in.createByteArray();
            }
            // For example, a written id of 100 puts the marker "manufacturerId" and then the int
            // 100, which restores 100; a written "null" leaves -1.
            if (in.readString().equals("manufacturerId")) {
                this.manufacturerId = in.readInt();
            }
            if (in.readString().equals("manufacturerData")) {
                this.manufacturerData = in.createByteArray();
            }
            if (in.readString().equals("manufacturerDataMask")) {
                this.manufacturerDataMask = in.createByteArray();
            }
            if (in.readString().equals("packageName")) {
                this.packageName = in.readString();
            }
            if (in.readString().equals("serviceAction")) {
                this.serviceAction = in.readString();
            }
        } catch (Exception e) {
        }
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        // Returns 0 because no file descriptors or other special objects are written.
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        try {
            // carId is written whenever it is non-null, even as an empty string.
            String str = this.carId;
            if (str != null) {
                dest.writeString("setCarId");
                dest.writeString(str);
            } else {
                dest.writeString("null");
            }
            String str2 = this.deviceAddress;
            // An empty address is written as "null", so it reads back as the constructor's ""
            // default.
            if (str2 != null && !str2.isEmpty() && !str2.equals("")) {
                dest.writeString("deviceAddress");
                dest.writeString(str2);
            } else {
                dest.writeString("null");
            }
            ParcelUuid parcelUuid = this.serviceUuid;
            // An all-zero UUID counts as absent and is written as "null", so the reader leaves the
            // field null rather than restoring the zero UUID.
            if (parcelUuid == null || parcelUuid.toString().equals("00000000-0000-0000-0000-000000000000")) {
                dest.writeString("null");
            } else {
                dest.writeString("serviceUuid");
                dest.writeParcelable(parcelUuid, 0);
            }
            ParcelUuid parcelUuid2 = this.serviceDataUuid;
            if (parcelUuid2 == null || parcelUuid2.toString().equals("00000000-0000-0000-0000-000000000000")) {
                dest.writeString("null");
            } else {
                dest.writeString("serviceDataUuid");
                dest.writeParcelable(parcelUuid2, 0);
            }
            byte[] bytes = this.serviceData;
            // An empty array is written as "null", so it comes back as null, not as a zero-length
            // array. The same holds for the three arrays below.
            if (bytes == null || Arrays.equals(bytes, new byte[0])) {
                dest.writeString("null");
            } else {
                dest.writeString("serviceData");
                dest.writeByteArray(bytes);
            }
            byte[] bytes2 = this.serviceDataMask;
            if (bytes2 == null || Arrays.equals(bytes2, new byte[0])) {
                dest.writeString("null");
            } else {
                dest.writeString("serviceDataMask");
                dest.writeByteArray(bytes2);
            }
            int i = this.manufacturerId;
            // -1 means no manufacturer and matches the constructor default.
            if (i != -1) {
                dest.writeString("manufacturerId");
                dest.writeInt(i);
            } else {
                dest.writeString("null");
            }
            byte[] bytes3 = this.manufacturerData;
            if (bytes3 == null || Arrays.equals(bytes3, new byte[0])) {
                dest.writeString("null");
            } else {
                dest.writeString("manufacturerData");
                dest.writeByteArray(bytes3);
            }
            byte[] bytes4 = this.manufacturerDataMask;
            if (bytes4 == null || Arrays.equals(bytes4, new byte[0])) {
                dest.writeString("null");
            } else {
                dest.writeString("manufacturerDataMask");
                dest.writeByteArray(bytes4);
            }
            String str5 = this.packageName;
            // An empty package name, or an empty action below, reads back as null.
            if (str5 == null || str5.equals("")) {
                dest.writeString("null");
            } else {
                dest.writeString("packageName");
                dest.writeString(str5);
            }
            String str6 = this.serviceAction;
            if (str6 == null || str6.equals("")) {
                dest.writeString("null");
            } else {
                dest.writeString("serviceAction");
                dest.writeString(str6);
            }
            Log.d("MiuiNearbyScanInfoV2", "writeToParcel done");
        } catch (Exception e) {
            // The catch prints the trace and returns normally, leaving whatever markers were
            // already written.
            e.printStackTrace();
        }
    }

    @Override
    public final String toString() {
        return "MiuiNearbyScanInfoV2{deviceAddress='" + this.deviceAddress + "', serviceUuid=" + this.serviceUuid + ", serviceDataUuid=" + this.serviceDataUuid + ", serviceData=" + Arrays.toString(this.serviceData) + ", serviceDataMask=" + Arrays.toString(this.serviceDataMask) + ", manufacturerId=" + this.manufacturerId + ", manufacturerData=" + Arrays.toString(this.manufacturerData) + ", manufacturerDataMask=" + Arrays.toString(this.manufacturerDataMask) + ", setCarId=" + this.carId + ", packageName=" + this.packageName + '}';
    }
}
