/*
 * Carries a set of optional car-related strings and a list of scan filters across a Parcel using a
 * tagged layout. writeToParcel handles twelve fields in a fixed order, and for each one writes
 * either a key string followed by the value or the single marker string "null". The Parcel
 * constructor walks the same order: it reads one string and reads a value only when that string
 * matches the expected key. Both methods must therefore keep the same field order and the exact
 * key spellings, including "mPackagename" and "mBindKeTime", or every later field is misread. All
 * fields are public and mutable and start as null.
 */
package com.android.bluetooth.ble.app.minearby;

import android.os.Parcel;
import android.os.Parcelable;

import nearby.NearbyInfoCreator;

import java.util.ArrayList;
import java.util.List;

public class MiuiCarDataInfo implements Parcelable {
    /**
     * CREATOR is a shared NearbyInfoCreator built with the number 1; the other Parcelable classes
     * here pass their own numbers to the same type.
     */
    public static final Parcelable.Creator<MiuiCarDataInfo> CREATOR = new NearbyInfoCreator(1);
    public String bindKeTime = null;
    public String carColor = null;
    public String carId = null;
    public String carImageUrl = null;
    public String carKeyCard = null;
    public String carKeyName = null;
    public String carModel = null;
    public String carName = null;
    public String companyId = null;
    public String maskingVin = null;
    public String packageName = null;
    /**
     * Holds Parcelable elements: writeToParcel writes it with writeParcelableList, and the
     * constructor reads it back with readParcelableList using this class's class loader.
     */
    public List scanFilterList = null;

    @Override
    public final int describeContents() {
        return 0;
    }

    // Each value is preceded by its key; a missing value is written as the single string "null".
    public MiuiCarDataInfo(Parcel parcel) {
        // Any exception while reading ends the constructor without rethrowing, and every field not
        // yet reached keeps its null value.
        try {
            // A key that does not match leaves the field null and consumes only that one string,
            // so the single "null" marker written for an absent value keeps the reader aligned.
            // Example: a null carId is written as just "null"; this read gets "null", the carId
            // match fails, and the next readString is taken as the carName key.
            if (parcel.readString().equals("mCompanyId")) {
                this.companyId = parcel.readString();
            }
            if (parcel.readString().equals("mCarId")) {
                this.carId = parcel.readString();
            }
            if (parcel.readString().equals("mCarName")) {
                this.carName = parcel.readString();
            }
            if (parcel.readString().equals("mScanFilterList")) {
                // readParcelableList fills the fresh ArrayList it is given and returns that same
                // list.
                this.scanFilterList = parcel.readParcelableList(new ArrayList(), getClass().getClassLoader());
            }
            if (parcel.readString().equals("mCarColor")) {
                this.carColor = parcel.readString();
            }
            if (parcel.readString().equals("mCarModel")) {
                this.carModel = parcel.readString();
            }
            if (parcel.readString().equals("mCarKeyCard")) {
                this.carKeyCard = parcel.readString();
            }
            if (parcel.readString().equals("mMaskingVin")) {
                this.maskingVin = parcel.readString();
            }
            if (parcel.readString().equals("mCarImageUrl")) {
                this.carImageUrl = parcel.readString();
            }
            if (parcel.readString().equals("mBindKeTime")) {
                this.bindKeTime = parcel.readString();
            }
            if (parcel.readString().equals("mPackagename")) {
                this.packageName = parcel.readString();
            }
            if (parcel.readString().equals("mCarKeyName")) {
                this.carKeyName = parcel.readString();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Each absent field costs exactly one string here, which is what the constructor's key
        // checks expect; the field order must match the constructor's.
        try {
            if (this.companyId != null) {
                parcel.writeString("mCompanyId");
                parcel.writeString(this.companyId);
            } else {
                parcel.writeString("null");
            }
            if (this.carId != null) {
                parcel.writeString("mCarId");
                parcel.writeString(this.carId);
            } else {
                parcel.writeString("null");
            }
            if (this.carName != null) {
                parcel.writeString("mCarName");
                parcel.writeString(this.carName);
            } else {
                parcel.writeString("null");
            }
            if (this.scanFilterList != null) {
                parcel.writeString("mScanFilterList");
                // The caller's flags are passed on to each element's own writeToParcel.
                parcel.writeParcelableList(this.scanFilterList, flags);
            } else {
                parcel.writeString("null");
            }
            if (this.carColor != null) {
                parcel.writeString("mCarColor");
                parcel.writeString(this.carColor);
            } else {
                parcel.writeString("null");
            }
            if (this.carModel != null) {
                parcel.writeString("mCarModel");
                parcel.writeString(this.carModel);
            } else {
                parcel.writeString("null");
            }
            if (this.carKeyCard != null) {
                parcel.writeString("mCarKeyCard");
                parcel.writeString(this.carKeyCard);
            } else {
                parcel.writeString("null");
            }
            if (this.maskingVin != null) {
                parcel.writeString("mMaskingVin");
                parcel.writeString(this.maskingVin);
            } else {
                parcel.writeString("null");
            }
            if (this.carImageUrl != null) {
                parcel.writeString("mCarImageUrl");
                parcel.writeString(this.carImageUrl);
            } else {
                parcel.writeString("null");
            }
            if (this.bindKeTime != null) {
                parcel.writeString("mBindKeTime");
                parcel.writeString(this.bindKeTime);
            } else {
                parcel.writeString("null");
            }
            if (this.packageName != null) {
                parcel.writeString("mPackagename");
                parcel.writeString(this.packageName);
            } else {
                parcel.writeString("null");
            }
            if (this.carKeyName != null) {
                parcel.writeString("mCarKeyName");
                parcel.writeString(this.carKeyName);
            } else {
                parcel.writeString("null");
            }
        } catch (Exception e) {
            // A failure part-way leaves the parcel holding only the fields written so far; the
            // error is printed and not rethrown.
            e.printStackTrace();
        }
    }
}
