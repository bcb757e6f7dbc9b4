/*
 * Holds the state of one digital key and its vehicle, mostly as strings, so it can be passed
 * between processes as a Parcelable. Setters fill the fields: key and vehicle ids are forced to
 * upper case, and validity times are turned into text by Date2String. writeToParcel and the Parcel
 * constructor serialize the fields in one fixed order that differs from declaration order. The
 * access profile travels as a nested Parcelable, so its own field order is part of this format
 * too.
 */
package com.xiaomi.evreza.ccc.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class EvreZaData implements Parcelable {
    /**
     * Status values a caller can store with setStatus and compare against getStatus; the setter
     * accepts any string, so nothing here restricts mStatus to this set.
     */
    public static final String STATUS_BEFORE_CREATE = "dk_before_create";
    public static final String STATUS_SUSPENDED = "dk_suspend";
    public static final String STATUS_UNTRACKED = "dk_untracked";
    public static final String STATUS_ACTIVE = "dk_active";
    public static final String STATUS_TERMINATED = "dk_terminated";
    public static final String STATUS_NEED_FPIN = "dk_need_fpin";
    public static final String STATUS_RETRY_FPIN = "dk_reentry_fpin";
    public static final String STATUS_INACTIVE_TRACKED = "dk_inactive_tracked";
    /**
     * Values meant for mKeyType; setKeyType stores whatever it is given.
     */
    public static final String KEY_TYPE_OWNER = "OWNER";
    public static final String KEY_TYPE_SHARED = "SHARED";
    /**
     * Values meant for mSuspendReason, which setSuspendReason also stores unchanged.
     */
    public static final String SUSPEND_REASON_UNKNOWN = "suspend_reason_unknown";
    public static final String SUSPEND_REASON_DEVICE_INSECURE = "suspend_reason_device_insecure";
    public static final String SUSPEND_REASON_DEVICE_LOST = "suspend_reason_device_lost";

    /**
     * Values meant for mWCC through setWCC.
     */
    public static final String WCC1 = "WCC1";
    public static final String WCC2 = "WCC2";
    public static final String WCC3 = "WCC3";

    String mStatus;
    String mKeyId;
    String mFriendlyName;
    String mKeyType;
    /**
     * Validity times are kept as formatted text rather than Date, so the getters return strings in
     * the yyyy-MM-dd HH:mm:ss pattern of Date2String.
     */
    String mNotBefore;
    String mNotAfter;
    String mVehicleId;
    String mVehicleBrand;
    String[] mSharedEvreZaIds;
    String mVehicleOemId;
    String mVehicleBrandId;

    String mSuspendReason;
    String mUAPolicy;
    EvreZaAccessProfile mDKAccessProfile;
    String mKeyCardArtUrl;
    String mVehicleModel;
    String mWCC;

    public static final Creator<EvreZaData> CREATOR = new Creator<EvreZaData>() {
        @Override
        public EvreZaData createFromParcel(Parcel in) {
            return new EvreZaData(in);
        }

        @Override
        public EvreZaData[] newArray(int size) {
            return new EvreZaData[size];
        }
    };

    /**
     * Must read fields in exactly the order writeToParcel writes them. A field added or moved in
     * one method but not the other shifts every later read; for example, mUAPolicy sits right
     * after mVehicleId, not where it is declared.
     */
    public EvreZaData(Parcel in) {
        mStatus = in.readString();
        mKeyId = in.readString();
        mFriendlyName = in.readString();
        mKeyType = in.readString();
        mNotBefore = in.readString();
        mNotAfter = in.readString();
        mVehicleId = in.readString();
        mUAPolicy = in.readString();
        // createStringArray gives null back when a null array was written, so getSharedEvreZaIds
        // can return null after a round trip.
        mSharedEvreZaIds = in.createStringArray();
        mVehicleOemId = in.readString();
        mVehicleBrandId = in.readString();
        mSuspendReason = in.readString();
        mKeyCardArtUrl = in.readString();
        mVehicleBrand = in.readString();
        mVehicleModel = in.readString();
        // Rebuilds the nested profile with this class's loader; a profile written as null comes
        // back as null.
        mDKAccessProfile = in.readParcelable(EvreZaAccessProfile.class.getClassLoader());
        mWCC = in.readString();
    }

    /**
     * Leaves every field null until the setters fill them.
     */
    public EvreZaData() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(mStatus);
        dest.writeString(mKeyId);
        dest.writeString(mFriendlyName);
        dest.writeString(mKeyType);
        dest.writeString(mNotBefore);
        dest.writeString(mNotAfter);
        dest.writeString(mVehicleId);
        dest.writeString(mUAPolicy);
        dest.writeStringArray(mSharedEvreZaIds);
        dest.writeString(mVehicleOemId);
        dest.writeString(mVehicleBrandId);
        dest.writeString(mSuspendReason);
        dest.writeString(mKeyCardArtUrl);
        dest.writeString(mVehicleBrand);
        dest.writeString(mVehicleModel);
        // Passes the flags through to the nested profile, which writes its type, standard code and
        // byte array inside this stream.
        dest.writeParcelable(mDKAccessProfile, i);
        dest.writeString(mWCC);
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public void set_friendly_name(String friendly_name) {
        this.mFriendlyName = friendly_name;
    }

    public void setUserAuthenticationPolicy(String userAuthenticationPolicy) {
        this.mUAPolicy = userAuthenticationPolicy;
    }

    public String getUserAuthenticationPolicy() {
        return mUAPolicy;
    }

    public void setAccessProfile(EvreZaAccessProfile accessProfile) {
        this.mDKAccessProfile = accessProfile;
    }

    public EvreZaAccessProfile getAccessProfile() {
        return mDKAccessProfile;
    }

    public String getKeyCardArtUrl() {
        return mKeyCardArtUrl;
    }

    public void setKeyCardArtUrl(String keyCardArtUrl) {
        this.mKeyCardArtUrl = keyCardArtUrl;
    }

    public String getKeyType() {
        return mKeyType;
    }

    public void setKeyType(String keyType) {
        this.mKeyType = keyType;
    }

    public String[] getSharedEvreZaIds() {
        return mSharedEvreZaIds;
    }

    public void setSharedEvreZaIds(String[] sharedEvreZaIds) {
        this.mSharedEvreZaIds = sharedEvreZaIds;
    }

    public String getVehicleId() {
        return mVehicleId;
    }

    /**
     * A null id is ignored and leaves any earlier id in place; otherwise the id is stored
     * upper-cased, so "ab12" becomes "AB12".
     */
    public void setVehicleId(String vehicleId) {
        if(vehicleId!=null)
            this.mVehicleId = vehicleId.toUpperCase();
    }

    public String getVehicleBrand() {
        return mVehicleBrand;
    }

    public void setVehicleBrand(String vehicleBrand) {
        this.mVehicleBrand = vehicleBrand;
    }

    public String getNotAfterTime() { return mNotAfter; }

    public void setNotAfterTime(Date notAfter) {
            this.mNotAfter = Date2String(notAfter);
    }

    public String getNotBeforeTime() {
        return mNotBefore;
    }

    /**
     * Same conversion as setNotAfterTime; the formatted value is also logged.
     */
    public void setNotBeforeTime(Date notBefore) {
        this.mNotBefore = Date2String(notBefore);
        Log.i("dkf-dkdata","mNotBefore is: " + mNotBefore);
    }

    public String getSuspendReason() {
        return mSuspendReason;
    }

    public void setSuspendReason(String suspendReason) {
        this.mSuspendReason = suspendReason;
    }

    public String getEvreZaId() {
        return mKeyId;
    }

    /**
     * Same rule as setVehicleId: null keeps the current id, and any other value is stored
     * upper-cased.
     */
    public void setEvreZaId(String evreZaId) {
        if(evreZaId!=null)
           this.mKeyId = evreZaId.toUpperCase();
    }

    public String getVehicleOemId() {
        return mVehicleOemId;
    }

    public void setVehicleOemId(String vehicleOemId) {
        this.mVehicleOemId = vehicleOemId;
    }

    public String getVehicleBrandId() {
        return mVehicleBrandId;
    }

    public void setVehicleBrandId(String vehicleBrandId) {
        this.mVehicleBrandId = vehicleBrandId;
    }

    public String getVehicleModel() {
        return mVehicleModel;
    }

    public void setVehicleModel(String vehicleModel) {
        this.mVehicleModel = vehicleModel;
    }

    public String getWCC() {
        return mWCC;
    }

    public void setWCC(String WCC) {
        this.mWCC = WCC;
    }

    /**
     * Lists only identity and vehicle fields; validity times, authentication policy, suspend
     * reason, card art URL, model and access profile are left out.
     */
    @Override
    public String toString() {
        return "EvreZaData{" +
                "mStatus='" + mStatus + '\'' +
                ", mKeyId='" + mKeyId + '\'' +
                ", mFriendlyName='" + mFriendlyName + '\'' +
                ", mKeyType='" + mKeyType + '\'' +
                ", mVehicleId='" + mVehicleId + '\'' +
                ", mSharedEvreZaIds=" + Arrays.toString(mSharedEvreZaIds) +
                ", mVehicleOemId='" + mVehicleOemId + '\'' +
                ", mVehicleBrandId='" + mVehicleBrandId + '\'' +
                ", mVehicleBrand='" + mVehicleBrand + '\'' +
                ", mWCC='" + mWCC + '\'' +
                '}';
    }

    /**
     * Creates a new SimpleDateFormat on each call and formats in the default time zone: a
     * four-digit year, two-digit month and day joined by dashes, one space, then 24-hour hour,
     * minute and second joined by colons.
     */
    public String Date2String(Date dt) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String res = format.format(dt);
        return res;
    }
}
