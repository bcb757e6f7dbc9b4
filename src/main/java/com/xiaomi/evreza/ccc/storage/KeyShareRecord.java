/*
 * Holds the state of one key-sharing exchange: the device claim it is created with, plus URL,
 * identifiers, password and PIN data, invitation and notification payloads, validity bounds,
 * activation options, mailbox data and vehicle details, all filled in later through setters. Being
 * Serializable, the record can be persisted or handed between components as one object. Beyond
 * field access, setInviteData logs the bytes it stores, and toString builds a multi-line summary.
 * No method validates or cross-checks fields, so callers decide the order of set calls and which
 * fields are present at each share stage.
 */
package com.xiaomi.evreza.ccc.storage;

import util.ByteUtils;

import app.uwb.LogHelper;

import java.io.Serializable;
import java.util.ArrayList;

public class KeyShareRecord implements Serializable {
    /**
     * Tag passed to LogHelper.log by setInviteData.
     */
    private final String LogTag = "DKF-KeyShareRecord:";
    private static final boolean DEBUG = true;
    private static final boolean ERR = true;
    /**
     * Same version value as EvreZaRecord; changing it makes records serialized before the change
     * fail to deserialize.
     */
    private static final long serialVersionUID = 120510l;
    /**
     * Starts false, and setSharingCanceled is the only method here that changes it; setting it
     * does not clear any other field.
     */
    boolean mSharingCanceled = false;
    String mUrl;
    /**
     * Boxed, so it stays null until setPinLength runs; unboxing a null result of getPinLength into
     * an int throws NullPointerException.
     */
    Integer mPinLen;
    String mKeyId;
    String mSharingId;
    String mFriendlyName;
    String mScret;
    String mSharingPassword;
    byte[] mSharingPasswordSeed;
    byte[] mInviteData;
    String mDeviceClaim;
    boolean mSharePswRequired;
    String mDevicePin;
    byte[] mNotificationData;
    boolean mDevicePinRequired;
    int mAttempts;
    /**
     * Validity bounds are held as raw bytes, and no conversion or ordering check happens here.
     */
    byte[] mNotBefore;
    byte[] mNotAfter;
    boolean mActivationRequired;
    /**
     * The array and the list below are stored independently, so setting one does not update the
     * other.
     */
    String[] mActivationOptions;
    ArrayList<String> mActivationOptionsList;
    String[] mAuthType;
    byte[] mConfidentMbAuth1;
    byte[] mPrivateMbAuth1;
    byte[] mSignRequest;
    byte[] mSelectedSlotId;
    int mSelectedEntry;
    String mMailboxId;
    /**
     * setShareType accepts any string and does not compare it against these two constants.
     */
    public static final String SHARE_TYPE_FRIEND = "FRIEND";
    public static final String SHARE_TYPE_OWNER = "OWNER";
    String mShareType;
    byte[] mShareConf;
    int mDA_Tag;
    String mVehicleOemId;
    String mVehicleBrandName;
    String mVehicleBrandId;
    String mKeyShareStage;
    int mStandardProfile;

    /**
     * Only the device claim is set; int fields start at 0, boolean fields at false and object
     * fields at null until their setters run.
     */
    public KeyShareRecord(String claim) {
        mDeviceClaim = claim;
    }

    public String[] getActivationOptions() {
        return mActivationOptions;
    }

    /**
     * Returns the stored list itself, so a caller adding or removing options changes this record.
     */
    public ArrayList<String> getActivationOptionsList() {
        return mActivationOptionsList;
    }

    public int getAttempts() {
        return mAttempts;
    }

    public String[] getAuthType() {
        return mAuthType;
    }

    public byte[] getConfidentMbAuth1() {
        return mConfidentMbAuth1;
    }

    public int getDATag() {
        return mDA_Tag;
    }

    public String getDeviceClaim() {
        return mDeviceClaim;
    }

    public String getDevicePin() {
        return mDevicePin;
    }

    public boolean getDevicePinRequired() {
        return mDevicePinRequired;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public byte[] getInviteData() {
        return mInviteData;
    }

    public String getKeyId() {
        return mKeyId;
    }

    public String getMailboxId() {return mMailboxId;}

    public byte[] getNotAfter() {
        return mNotAfter;
    }

    public byte[] getNotBefore() {
        return mNotBefore;
    }

    public byte[] getNotificationData() {
        return mNotificationData;
    }

    /**
     * Returns null when setPinLength was never called or was passed null.
     */
    public Integer getPinLength() {
        return mPinLen;
    }

    public byte[] getPrivateMbAuth1() {
        return mPrivateMbAuth1;
    }

    public String getSecret() {
        return mScret;
    }

    public int getSelectedEntry() {
        return mSelectedEntry;
    }

    public byte[] getSelectedSlotId() {
        return mSelectedSlotId;
    }

    public boolean getSharePswRequired() {
        return mSharePswRequired;
    }

    public String getShareStage() {
        return mKeyShareStage;
    }

    public String getShareType() {return mShareType;}

    public boolean getSharingCanceled() {
        return mSharingCanceled;
    }

    public String getSharingId() {
        return mSharingId;
    }

    public String getSharingPassword() {
        return mSharingPassword;
    }

    public byte[] getSharingPasswordSeed() {
        return mSharingPasswordSeed;
    }

    public byte[] getSignRequest() {
        return mSignRequest;
    }

    public int getStandProfile() {
        return mStandardProfile;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getVehicleBrandId() {
        return mVehicleBrandId;
    }

    public String getVehicleBrandName() {
        return mVehicleBrandName;
    }

    public String getVehicleOemId() {
        return mVehicleOemId;
    }

    public boolean isActivationRequired() {
        return mActivationRequired;
    }

    public void setActivationOptions(String[] options) {
        mActivationOptions = options;
    }

    public void setActivationOptionsList(ArrayList<String> options) {
        mActivationOptionsList = options;
    }

    public void setActivationRequired(boolean required) {
        mActivationRequired = required;
    }

    public void setAttempts(int attempts) {
        mAttempts = attempts;
    }

    public void setAuthType(String[] authType) {
        mAuthType = authType;
    }

    public void setConfidentMbAuth1(byte[] value) {mConfidentMbAuth1 = value;}

    public void setDATag(int tag) {
        mDA_Tag = tag;
    }

    /**
     * Replaces the claim given to the constructor.
     */
    public void setDeviceClaim(String claim) {
        mDeviceClaim = claim;
    }

    public void setDevicePin(String pin) {
        mDevicePin = pin;
    }

    public void setDevicePinRequired(boolean required) {
        mDevicePinRequired = required;
    }

    public void setFriendlyName(String friendlyName) {
        mFriendlyName = friendlyName;
    }

    /**
     * Each call logs the bytes through LogHelper with the "save inviteData: " prefix under LogTag,
     * then keeps the caller's array reference without copying it.
     */
    public void setInviteData(byte[] data) {
        LogHelper.log(data, new StringBuilder("save inviteData: "), LogTag);
        mInviteData = data;
    }

    public void setKeyId(String Id) {
        mKeyId = Id;
    }

    public void setMailboxId(String Id) {mMailboxId = Id;}

    public void setNotAfter(byte[] notAfter) {
        mNotAfter = notAfter;
    }

    public void setNotBefore(byte[] notBefore) {
        mNotBefore = notBefore;
    }

    public void setNotificationData(byte[] data) {
        mNotificationData = data;
    }

    public void setPinLength(Integer length) {
        mPinLen = length;
    }

    public void setPrivateMbAuth1(byte[] value) {mPrivateMbAuth1 = value;}

    /**
     * Stores into the field that getSecret reads.
     */
    public void setScret(String secret) {
        mScret = secret;
    }

    /**
     * Any int is accepted, and nothing here ties the entry to a list or slot.
     */
    public void setSelectedEntry(int entry) {
        mSelectedEntry = entry;
    }

    public void setSelectedSlotId(byte[] slotId) {mSelectedSlotId = slotId;}

    public void setSharePswRequired(boolean required) {
        mSharePswRequired = required;
    }

    public void setShareStage(String stage) {
        mKeyShareStage = stage;
    }

    public void setShareType(String type) {
        mShareType = type;
    }

    public void setSharingCanceled(boolean canceled) {
        mSharingCanceled = canceled;
    }

    public void setSharingId(String id) {
        mSharingId = id;
    }

    public void setSharingPassword(String password) {
        mSharingPassword = password;
    }

    public void setSharingPasswordSeed(byte[] passwordSeed) {
        mSharingPasswordSeed = passwordSeed;
    }

    public void setSignRequest(byte[] signRequest) {mSignRequest = signRequest;}

    public void setStandProfile(int profileType) {mStandardProfile = profileType;}

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setVehicleBrandId(String brandId) {
        mVehicleBrandId = brandId;
    }

    public void setVehicleBrandName(String brandName) {
        mVehicleBrandName = brandName;
    }

    public void setVehicleOemId(String oemId) {
        mVehicleOemId = oemId;
    }

    /**
     * Builds a newline-separated summary of the URL, key ID, mailbox ID, device claim, invite data
     * and share stage; the invite data goes through ByteUtils.bytesToString, and all other fields
     * are left out.
     */
    @Override
    public String toString() {
        String string = "url: " + mUrl + "\n keyId: " + mKeyId + "\n MailBoxId: " + mMailboxId + " \n DeviceClaim: " + mDeviceClaim +
                " \n" +
                "inviteData: " + ByteUtils.bytesToString(mInviteData) + "\n ShareStage:" + mKeyShareStage;

        return string;
    }
}
