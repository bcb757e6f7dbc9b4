/*
 * Holds an access profile, a name string and two LocalDateTime bounds, and carries them across
 * processes as a Parcelable. Instances are assembled with Builder and read through getters;
 * nothing changes them after build. writeToParcel and the Parcel constructor must handle the
 * fields in the same order: the profile as a Parcelable, the name as a string, then the NotAfter
 * and NotBefore times as Serializable values.
 */
package com.xiaomi.evreza.ccc.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.time.LocalDateTime;

public class KeyConfigurationData implements Parcelable {

    /**
     * Parcel calls this CREATOR to rebuild instances on the receiving side, and to make arrays of
     * them.
     */
    public static final Creator<KeyConfigurationData> CREATOR = new Creator<KeyConfigurationData>() {
        @Override
        public KeyConfigurationData createFromParcel(Parcel in) {
            return new KeyConfigurationData(in);
        }

        @Override
        public KeyConfigurationData[] newArray(int size) {
            return new KeyConfigurationData[size];
        }
    };

    EvreZaAccessProfile mDKAccessProfile;

    String mFrinedlyName;

    LocalDateTime mNotAfter;

    LocalDateTime mNotBefore;

    public KeyConfigurationData(Parcel in) {
        // Reads follow the write order in writeToParcel. The profile class's loader is passed so
        // that readParcelable can find that class.
        mDKAccessProfile = in.readParcelable(EvreZaAccessProfile.class.getClassLoader());
        mFrinedlyName = in.readString();
        // LocalDateTime is Serializable, so each time goes through Java serialization and is cast
        // back here. A null written by the sender comes back as null.
        mNotAfter = (LocalDateTime) in.readSerializable();
        mNotBefore = (LocalDateTime) in.readSerializable();
    }

    /**
     * Only Builder.build uses this constructor, and it fills the fields directly.
     */
    private KeyConfigurationData() {
    }

    public EvreZaAccessProfile getAccessProfile() {
        return mDKAccessProfile;
    }

    public String getFriendlyName() {
        return mFrinedlyName;
    }

    public LocalDateTime getNotAfterTime() {
        return mNotAfter;
    }

    public LocalDateTime getNotBeforeTime() {
        return mNotBefore;
    }

    @Override
    public String toString() {
        return "KeyConfigurationData{" +
                "mDKAccessProfile=" + mDKAccessProfile +
                ", mFrinedlyName='" + mFrinedlyName + '\'' +
                ", mNotAfter=" + mNotAfter +
                ", mNotBefore=" + mNotBefore +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mDKAccessProfile, flags);
        dest.writeString(mFrinedlyName);
        dest.writeSerializable(mNotAfter);
        dest.writeSerializable(mNotBefore);
    }

    public static class Builder {
        /**
         * The profile starts as one built from 0, and both setAccessProfile overloads replace it
         * with a new object, so build never yields a null profile. The name and both times stay
         * null unless they are set.
         */
        private EvreZaAccessProfile mDKAccessProfile = new EvreZaAccessProfile(0);
        private String mFriendlyName;
        private LocalDateTime mNotAfterTime;
        private LocalDateTime mNotBeforeTime;

        public Builder() {
        }

        public Builder setAccessProfile(int profile) {
            mDKAccessProfile = new EvreZaAccessProfile(profile);
            return this;
        }

        public Builder setAccessProfile(byte[] bytes) {
            mDKAccessProfile = new EvreZaAccessProfile(bytes);
            return this;
        }

        /**
         * References are copied, not cloned, so objects built from the same Builder share one
         * profile instance until setAccessProfile replaces it. The order of the two times is not
         * compared here.
         */
        public KeyConfigurationData build() {
            KeyConfigurationData keyConfigurationData = new KeyConfigurationData();
            keyConfigurationData.mDKAccessProfile = mDKAccessProfile;
            keyConfigurationData.mFrinedlyName = mFriendlyName;
            keyConfigurationData.mNotAfter = mNotAfterTime;
            keyConfigurationData.mNotBefore = mNotBeforeTime;
            return keyConfigurationData;
        }

        public Builder setFriendlyName(String s) {
            mFriendlyName = s;
            return this;
        }

        public Builder setNotAfterTime(LocalDateTime after) {
            mNotAfterTime = after;
            return this;
        }

        public Builder setNotBeforeTime(LocalDateTime before) {
            mNotBeforeTime = before;
            return this;
        }

    }
}
