/*
 * Carries an access profile across Android Parcel boundaries, either as one of the standard codes
 * 0 to 5 or as a proprietary byte array. mProfileType tells a reader which of the two to trust.
 * writeToParcel always writes the type, then the standard code, then the byte array, and the
 * Parcel constructor reads them back in that order.
 */
package com.xiaomi.evreza.ccc.api;

import android.os.Parcel;
import android.os.Parcelable;

public class EvreZaAccessProfile implements Parcelable {
    static final int STD_FULL = 0;
    static final int STD_ACCESSONLY = 1;
    static final int STD_RESTRICTEDACCESS = 2;
    static final int STD_CARDELIVERY = 3;
    static final int STD_VALET = 4;
    static final int STD_SERVICE = 5;

    static final int TYPE_STANDARD = 0;
    static final int TYPE_PROPRIETARY = 1;

    int mProfileType;
    byte[] mPropAccessProfile = new byte[16];
    int mStandardAcessProfile;

    public static final Creator<EvreZaAccessProfile> CREATOR = new Creator<EvreZaAccessProfile>() {
        @Override
        public EvreZaAccessProfile createFromParcel(Parcel in) {
            return new EvreZaAccessProfile(in);
        }

        @Override
        public EvreZaAccessProfile[] newArray(int size) {
            return new EvreZaAccessProfile[size];
        }
    };

    public EvreZaAccessProfile(Parcel in) {
        mProfileType = in.readInt();
        mStandardAcessProfile = in.readInt();
        mPropAccessProfile = in.createByteArray();
    }

    /**
     * The proprietary array keeps its default 16-byte array here, and the type is set to standard.
     */
    public EvreZaAccessProfile(int type) {
        mStandardAcessProfile = type;
        mProfileType = TYPE_STANDARD;
    }

    /**
     * The standard code stays at 0, which equals STD_FULL, so callers must check getProfileType
     * before reading getStandardAccessProfile.
     */
    public EvreZaAccessProfile(byte[] dat) {
        mProfileType = TYPE_PROPRIETARY;
        mPropAccessProfile = dat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeInt(mProfileType);
        dest.writeInt(mStandardAcessProfile);
        dest.writeByteArray(mPropAccessProfile);
    }

    public int getProfileType() {
        return mProfileType;
    }

    public int getStandardAccessProfile() {
        return mStandardAcessProfile;
    }

    public byte[] getProprietaryAccessProfile() {
        return mPropAccessProfile;
    }
}
