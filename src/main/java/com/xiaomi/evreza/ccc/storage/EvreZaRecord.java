/*
 * Holds the stored data for one vehicle key: a key ID given as bytes at construction, Bluetooth
 * addresses, pairing status, endpoint configuration, brand, vehicle and slot IDs, share-record
 * data and a UWB switch flag. Apart from the constructor and toString, every method is a plain
 * getter or setter with no validation or cross-field checks. Because the class is Serializable,
 * the whole record can be persisted or passed on as one object.
 */
package com.xiaomi.evreza.ccc.storage;

import util.ByteUtils;

import com.xiaomi.evreza.endpoint.EPConfig;

import java.io.Serializable;

public class EvreZaRecord implements Serializable {
    /**
     * Fixes the version of the serialized form; changing it makes records serialized before the
     * change fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 120510l;
    /**
     * No setter exists for this field; within this class only the constructor assigns it.
     */
    String mKeyId;
    /**
     * These start null, as do the other object fields apart from mKeyId, so their getters return
     * null until the matching setter runs.
     */
    String mBTAddr = null;
    String mBTPubAddr = null;
    String mIKR = null;
    String mVehiclePairedStatus = null;
    EPConfig mEndpointConfig;

    String mBrandId;
    String mBrandName;
    String mFriendlyName;
    String mKeyType;
    String mKeyStage;
    String mSlotId;
    String mVehicleId;
    String mVehicleOemId;
    String mShareRecordServerData;
    String mShareRecordLocalData;

    /**
     * New records start with UWB on, and only setIsUwbSwitchOn(false) turns it off.
     */
    boolean mIsUwbSwitchOn = true;

    String mFASlotId;
    byte[] mDuplicateVehicleIdKeyId;
    byte[] mDuplicateVehicleIdTerminationAttestation;

    /**
     * Only the key ID is set here; the bytes pass through ByteUtils.bytesToString, so the record
     * keeps that string form rather than the array.
     */
    public EvreZaRecord(byte[] keyId) {
        mKeyId = ByteUtils.bytesToString(keyId);
    }

    public String getBTAddr() {
        return mBTAddr;
    }

    public String getBrandId() {
        return mBrandId;
    }

    public String getBrandName() {
        return mBrandName;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it alter this record; the
     * other byte-array getter behaves the same way.
     */
    public byte[] getDuplicateVehicleIdKeyId() {
        return mDuplicateVehicleIdKeyId;
    }

    public byte[] getDuplicateVehicleIdTerminationAttestation() {
        return mDuplicateVehicleIdTerminationAttestation;
    }

    public EPConfig getEPConfig() {
        return mEndpointConfig;
    }

    public String getFASlotId() {
        return mFASlotId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public String getIRK() {
        return mIKR;
    }

    public boolean getIsUwbSwitchOn() {
        return mIsUwbSwitchOn;
    }

    public String getKeyId() {
        return mKeyId;
    }

    public String getKeyStage() {
        return mKeyStage;
    }

    public String getKeyType() {
        return mKeyType;
    }

    public String getLocalShareData() {
        return mShareRecordLocalData;
    }

    public String getParingStatus() {
        return mVehiclePairedStatus;
    }

    public String getPublicBTAddr() {
        return mBTPubAddr;
    }

    public String getServerShareRecordData() {
        return mShareRecordServerData;
    }

    public String getSlotId() {
        return mSlotId;
    }

    public String getVehicleOemId() {
        return mVehicleOemId;
    }

    public void setBTAddress(String address) {
        mBTAddr = address;
    }

    public void setBrandId(String brandId) {
        mBrandId = brandId;
    }

    public void setBrandName(String brandName) {
        mBrandName = brandName;
    }

    /**
     * Stores the caller's array reference as given, with no null or length check.
     */
    public void setDuplicateVehicleIdKeyId(byte[] b) {
        mDuplicateVehicleIdKeyId = b;
    }

    public void setDuplicateVehicleIdTerminationAttestation(byte[] b) {
        mDuplicateVehicleIdTerminationAttestation = b;
    }

    public void setEPConfig(EPConfig config) {
        mEndpointConfig = config;
    }

    public void setFASlotId(String sloId) {
        mFASlotId = sloId;
    }

    public void setFriendlyName(String friendlyName) {
        mFriendlyName = friendlyName;
    }

    public void setIRK(String ikr) {
            mIKR = ikr;
    }

    public void setIsUwbSwitchOn(boolean on) {
        mIsUwbSwitchOn = on;
    }

    public void setKeyStage(String stage) {
        mKeyStage = stage;
    }

    public void setKeyType(String type) {
        mKeyType = type;
    }

    public void setLocalShareData(String data) {
            mShareRecordLocalData = data;
    }

    public void setParingStatus(String status) {
        mVehiclePairedStatus = status;
    }

    public void setPublicBTAddress(String address) {
        mBTPubAddr = address;
    }

    public void setServerShareRecordData(String data) {
            mShareRecordServerData = data;
    }

    public void setSlotId(String slotId) {
        mSlotId = slotId;
    }

    public void setVehicleOemId(String oemId) {
        mVehicleOemId = oemId;
    }

    /**
     * Summarises only the key ID, Bluetooth address, pairing status, brand ID and OEM ID, and
     * leaves out the other fields.
     */
    @Override
    public String toString() {
        return "KeyId: " + mKeyId + " address: " + mBTAddr + " status: " + mVehiclePairedStatus + "brandId: " + mBrandId + "vehicleOemId: " + mVehicleOemId;
    }
}
