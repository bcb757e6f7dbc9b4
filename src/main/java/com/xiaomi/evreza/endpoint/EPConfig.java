/*
 * Holds one digital-key endpoint configuration (keys, addresses, mailbox offsets, capability
 * flags, certificates) in memory and persists it inside an EvreZaRecord kept by DKStorageManager,
 * keyed by the hex form of a key slot or uid. Setters fill fields while a key is being set up, and
 * flushLongTermConfig merges them into the stored record and saves the whole object through Java
 * serialization. Getters that take a Context and uid call restoreConfigIfNeeded, which loads the
 * stored copy once per instance and copies its fields in through restoreLongTermConfig.
 * mLoadedConfig is the shared gate: after one load succeeds, later lazy getters return whatever is
 * in memory. The two wireless-capability builders turn the capability flags and BLE keys into a
 * tagged byte block and also keep the result in mWCC.
 */
package com.xiaomi.evreza.endpoint;

import android.content.Context;
import android.util.Log;

import app.ble.ConnectionManager;
import app.ble.DkmParser;
import util.ByteUtils;
import app.uwb.LogHelper;
import com.xiaomi.evreza.carconnect.utils.DataBlock;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.EvreZaRecord;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Instances are written whole into stored records, so every non-transient field, including the
 * nested epConfig reference, becomes part of the saved form.
 */
public class EPConfig implements Serializable {
    /**
     * Java serialization checks this value when a stored record is read back, so changing it makes
     * earlier saved records fail to load with an exception.
     */
    private static final long serialVersionUID = 120510L;
    private String LogTag = "DKF-EPConfig:";
    private boolean DEBUG = false;
    /**
     * Shared instance handed out by getInstance; callers may also construct their own instances,
     * which keep separate state.
     */
    private static EPConfig sInstance = null;
    private byte mTag46;
    private byte mTag47;
    private byte[] mVersion;
    private byte[] mAuth_PK = null;
    private byte[] mConf_mbx_size;
    private byte[] mPriv_mbx_size;
    private byte[] mKeySlot = null;
    private byte[] mCountLimit;
    /**
     * Starts as eight zero bytes; createEpId replaces it with the bytes of an encoded alias whose
     * length is set by ByteUtils.encodeId, not by this size.
     */
    private byte[] mEPId = new byte[8];
    private byte[] mVehicleId = null;
    private byte[] mInstanceCAId = new byte[8];
    /**
     * Sixty-five zero bytes until setVehiclePK or restoreLongTermConfig replaces the array.
     */
    private byte[] mVehiclePK = new byte[65];
    /**
     * mNot_before and mNot_after start as fifteen zero bytes each until their setters or a restore
     * replace them.
     */
    private byte[] mNot_before = new byte[15];
    private byte[] mNot_after = new byte[15];
    private byte[] mBrandId;
    private String mVehicleOemId;
    private String mKey_identifer = null;
    private int mProfile;
    private String mFriendName;
    private int mKeyStatus;
    private String mBrandName;
    private int mShareableKeys;
    private int mSharedKeys;
    private boolean mSharePswRequired;
    private byte[] mSigBmpOffset;
    private byte[] mMbxEndOffset;
    private byte[] mImmobilezierTokeLen;
    private byte[] mSlotIdentBmpOffset;
    private byte[] mSlotIdentLstOffset;
    private byte[] mVehiclePropDatOffset;
    private byte[] mKeyAttOffset;
    private byte[] mIRK;
    private byte[] mBTAddr;
    private byte[] mLongTermScret;
    private byte[] mKeyShareConf = null;
    private byte[] mRoutingInfo = null;
    /**
     * Final and null, so it only ever shows as null in toString.
     */
    private final byte[] mDK_ver = null;
    private byte[] mMBMapping;
    private byte[] mWCC;
    private boolean mNFCCapability = false;
    private boolean mUWBCapability = false;
    private boolean mBLECapability = false;
    private boolean mLELR = false;
    private byte[] mKBleOob;
    private byte[] mKBleMaster;
    private byte[] mKBleIntro;
    private boolean mKeyTrackingReceipt = false;
    private boolean mKey_share_psw = false;
    private int mKeySharePswLen = 0;
    private byte[] mKeyProfileList = null;
    private byte[] mImmoTokenKeyslotSource = null;
    private boolean mOnlineCertificateDeliver = false;
    private byte[] mConfidentMbAuth1;
    private byte[] mPrivateMbAuth1;
    byte[] mTranCodeWired = null;
    byte[] mTranCodeCl = null;
    /**
     * The four visibility bytes start at 0x1f and their setters accept only 0x00 or 0x01, so 0x1f
     * stays in place until a valid value arrives.
     */
    byte mVisibilityClPersist = (byte) 0x1f;
    byte mVisibilityClVolatile = (byte) 0x1f;
    byte mVisibilityWiredPersist = (byte) 0x1f;
    byte mVisibilityWiredVolatile = (byte) 0x1f;
    byte mClearVisibilityVolatile = (byte) 0x1f;
    byte[] mDuplicateVehicleIdKeyId = null;
    byte[] mDuplicateVehicleIdTerminationAttestation = null;
    /**
     * Gate for restoreConfigIfNeeded; set only by a successful loadLongTermConfig or copied in by
     * restoreLongTermConfig.
     */
    boolean mLoadedConfig = false;
    byte[] mVehiclePkCertificate = null;
    byte[] mVehicleIntermediateCertificate = null;

    private String mKeyType;

    /**
     * Auth types of the key
     * */
    String[] mAuthType;

    /**
     * Enabled auth flow options
     * */
    String[] mAuthOptions;

    int mPairingStatus;

    String mUrlLink;

    /**
     * Default text label kept until setVehicleWirelessCapabilities or a restore replaces it.
     */
    private String mVehicleWirelessCapabilities = "WCC1";
    private EPConfig epConfig;

    public byte[] getAuth1ConfidentialMB(){
        return mConfidentMbAuth1;
    }

    public byte[] getAuth1PrivateMB(){
        return mPrivateMbAuth1;
    }

    public byte[] getKeyslot(){
        return mKeySlot;
    }

    /**
     * Never returns null: a missing id or one shorter than eight bytes is replaced by the bytes of
     * an eight-character random string, which is then kept. A stored five-byte id, for example, is
     * dropped in favour of a fresh one.
     */
    public byte[] getVehicleId(){
        if (mVehicleId == null || mVehicleId.length < 8){
            mVehicleId = ByteUtils.randomString(8).getBytes();
            if (DEBUG) LogHelper.logBytes(mVehicleId, new StringBuilder("invalid Vehicle_id, create one: "), LogTag);
        }
        if (DEBUG) LogHelper.logBytes(mVehicleId, new StringBuilder("Vehicle_id is: "), LogTag);
        return mVehicleId;
    }


    /**
     * The lazy getters with a Context and uid reload only when their field is null; a load that
     * fails leaves the field null, and that null is returned.
     */
    public byte[] getAuth1ConfidentialMB(Context context, byte[] uid){
        if (mConfidentMbAuth1 == null)
            restoreConfigIfNeeded(context, uid);
        return mConfidentMbAuth1;
    }

    public byte[] getAuth1PrivateMB(Context context, byte[] uid){
        if (mPrivateMbAuth1 == null)
            restoreConfigIfNeeded(context, uid);
        return mPrivateMbAuth1;
    }

    /**
     * Always calls restoreConfigIfNeeded, but that call does nothing once a load has succeeded.
     */
    public byte[] getKeyslot(Context context, byte[] uid){
        restoreConfigIfNeeded(context, uid);
        return mKeySlot;
    }

    /**
     * Unlike the no-argument getVehicleId, this one can return null and never makes up an id.
     */
    public byte[] getVehicleId(Context context, byte[] uid){
        if (mVehicleId == null)
            restoreConfigIfNeeded(context, uid);
        return mVehicleId;
    }

    /**
     * Creates the shared instance on first use under a lock on the class; the second null check
     * stops two threads that both saw null from each creating one.
     */
    public static EPConfig getInstance() {
        if (sInstance == null) {
            synchronized (EPConfig.class) {
                if (sInstance == null) {
                    sInstance = new EPConfig();
                }
            }
        }
        return sInstance;
    }

    public EPConfig() { }

    /**
     * Only changes mClearVisibilityVolatile; the four visibility bytes exposed by getters keep
     * their values.
     */
    public void clearVolatileSettings() {
        mClearVisibilityVolatile = 0x01;
    }

    /**
     * Builds an alias from a role prefix, four random characters and the friendly name, then
     * stores the encoded bytes as the endpoint id. Profile 0 selects the owner prefix and any
     * other value the friend prefix, so profile 0 with friendly name "Car" gives "DIGK.OWNR." plus
     * four random characters plus "=Car" before encoding.
     */
    public void createEpId(int profile){
        String ownerOrFrnd = "DIGK.FRND.";
        if (profile == 0){
            ownerOrFrnd = "DIGK.OWNR.";
        }
        String epid_alias = ownerOrFrnd + ByteUtils.randomString(4);

        if (mFriendName != null){
            epid_alias += "=" + mFriendName;
        }else {
            epid_alias += "=" + "VendorTest";
        }
        // The stored id is the bytes of the encoded string, not of the raw alias, so its length
        // follows encodeId's output.
        epid_alias = ByteUtils.encodeId(epid_alias);
        mEPId = epid_alias.getBytes();
        if (DEBUG) Log.i(LogTag, "ep_id is: " + new String(mEPId));
    }

    /**
     * Merges this configuration into the record file named after keySlot and saves it. A new
     * record is made when no file exists; otherwise the stored record is loaded first so that its
     * stored fields survive the save. A failed save is only logged, so callers cannot tell it
     * failed.
     */
    public void flushLongTermConfig(Context context, byte[] keySlot){
        // The record name is the lower-cased hex of the key slot with ".db" added; if toHexString
        // gives "0ABC", the file is "0abc.db" under the app's record directory.
        String recordName = ByteUtils.toHexString(keySlot).toLowerCase() + ".db";
        EvreZaRecord evreZaRecord = null;
        File file = new File(context.getDataDir() + "/record", recordName);
        if (!file.exists()) {
            if (DEBUG) Log.i(LogTag, "record file: " + recordName + " Not exist, create and flush config to it.");
            evreZaRecord = new EvreZaRecord(keySlot);
        }else {
            if (DEBUG) Log.i(LogTag, "record file: " + recordName + " exist, it is the second time to flush it, load config first.");
            try {
                evreZaRecord = (EvreZaRecord) DKStorageManager.loadRecord(context, ByteUtils.toHexString(keySlot));
                EPConfig configRecord = evreZaRecord.getEPConfig();
                // On a second flush the stored Auth1 mailbox values replace the ones in memory, so
                // values set through the setters before this call are overwritten before saving.
                mConfidentMbAuth1 = configRecord.mConfidentMbAuth1;
                mPrivateMbAuth1 = configRecord.mPrivateMbAuth1;
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                evreZaRecord = new EvreZaRecord(keySlot);
            }
        }

        // Only a non-null address is written; an empty array reaches setPublicBTAddress as null
        // because the formatting block is skipped.
        if (mBTAddr != null){
            // colon-separated upper-case hex address
            String btAddress = null;
            byte[] btAddr = mBTAddr;
            if (btAddr != null && btAddr.length > 0) {
                StringBuilder sb = new StringBuilder(btAddr.length);
                int length = btAddr.length;

                for(int i = 0; i < length; ++i) {
                    byte b = btAddr[i];
                    // Each byte is printed as two upper-case hex digits and a colon; the formatter
                    // treats a byte as unsigned here, so 0xAB gives "AB", not a negative value.
                    sb.append(String.format("%02X:", b));
                }

                String withTrailingColon = sb.toString();
                // Drops the trailing colon, so bytes {0x12, 0xAB, 0x05} become "12:AB:05".
                btAddress = withTrailingColon.substring(0, withTrailingColon.length() - 1);
            }
            evreZaRecord.setPublicBTAddress(btAddress);
        }
        // Null fields are skipped, so the stored record keeps its earlier IRK, brand id, brand
        // name and OEM id when this instance has none.
        if (mIRK != null)
            evreZaRecord.setIRK(ByteUtils.toHexString(mIRK));
        if (mBrandId != null)
            evreZaRecord.setBrandId(ByteUtils.toHexString(mBrandId));
        if (mBrandName != null)
            evreZaRecord.setBrandName(mBrandName);
        if ( mVehicleOemId != null )
            evreZaRecord.setVehicleOemId(mVehicleOemId);

        // The same key-slot hex is written both as the slot id and as the FA slot id.
        if (mKeySlot != null) {
            evreZaRecord.setSlotId(ByteUtils.toHexString(mKeySlot));
            evreZaRecord.setFASlotId(ByteUtils.toHexString(mKeySlot));
        }
        // Syncs both ways: a value held here is written to the record, otherwise the record's
        // value is copied back into this instance so later getters and the saved EPConfig see it.
        if (mDuplicateVehicleIdKeyId != null) {
            evreZaRecord.setDuplicateVehicleIdKeyId(mDuplicateVehicleIdKeyId);
        } else {
            mDuplicateVehicleIdKeyId = evreZaRecord.getDuplicateVehicleIdKeyId();
            LogHelper.logBytes(mDuplicateVehicleIdKeyId, new StringBuilder("check dup keyid "), LogTag);
        }
        if (mDuplicateVehicleIdTerminationAttestation != null) {
            evreZaRecord.setDuplicateVehicleIdTerminationAttestation(
                    mDuplicateVehicleIdTerminationAttestation);
        } else {
            mDuplicateVehicleIdTerminationAttestation =
                    evreZaRecord.getDuplicateVehicleIdTerminationAttestation();
            if (DEBUG) LogHelper.logBytes(mDuplicateVehicleIdTerminationAttestation, new StringBuilder("check attestation "), LogTag);
        }

        // Only a record without any pairing status gets the unpaired default; an existing status
        // is left as is.
        if (evreZaRecord.getParingStatus() == null){
            evreZaRecord.setParingStatus(ConnectionManager.UNPAIRED_STATUS);
        }
        evreZaRecord.setFriendlyName(mFriendName);
        evreZaRecord.setKeyType(mKeyType);
        // The whole object is stored inside the record, so it must be filled before this line for
        // the saved copy to hold the merged fields.
        evreZaRecord.setEPConfig(this);
        try {
            DKStorageManager.saveRecord(context, evreZaRecord, ByteUtils.toHexString(keySlot));
            Log.i(LogTag, "save record sucessful ");
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(LogTag, "save record fail ");
        }
    }

    public String[] getAuthOptions() {
        return mAuthOptions;
    }

    public byte[] getAuthPk() {
        return mAuth_PK;
    }

    public String[] getAuthType() {
        return mAuthType;
    }

    public boolean getBLECapability() {
        return mBLECapability;
    }

    /**
     * Like the other lazy getters, a null result here means either no address was ever set or the
     * stored record could not be loaded.
     */
    public byte[] getBTADDR(Context context, byte[] uid) {
        if (mBTAddr == null)
            restoreConfigIfNeeded(context, uid);
        return mBTAddr;
    }

    public byte[] getBrandId() {
        return mBrandId;
    }

    public String getBrandName() {
        return mBrandName;
    }

    public byte[] getConfMbxSize() {
        return mConf_mbx_size;
    }

    public byte[] getCountLimit() {
        return mCountLimit;
    }

    public byte[] getDuplicateVehicleIdKeyId() { return mDuplicateVehicleIdKeyId; }

    public byte[] getDuplicateVehicleIdTerminationAttestation() {
        return mDuplicateVehicleIdTerminationAttestation;
    }

    public byte[] getEpId() {
        return mEPId;
    }

    public byte[] getIRK(Context context, byte[] uid) {
        if (mIRK == null)
            restoreConfigIfNeeded(context, uid);

        return mIRK;
    }

    public byte[] getImmtokenLen(Context context, byte[] uid) {
        if (mImmobilezierTokeLen == null)
            restoreConfigIfNeeded(context, uid);
        return mImmobilezierTokeLen;
    }

    public byte[] getInstanceCAId() {
        return mInstanceCAId;
    }

    public byte[] getKBleIntro() {
        return mKBleIntro;
    }

    public byte[] getKBleMaster() {
        return mKBleMaster;
    }

    public byte[] getKBleOob() {
        return mKBleOob;
    }

    public byte[] getKeyAttOffset(Context context, byte[] uid) {
        if (mKeyAttOffset == null) {
            restoreConfigIfNeeded(context, uid);
            if (DEBUG) LogHelper.logHex(mKeyAttOffset, new StringBuilder("get mKeyAtt_offset: "), LogTag);
        }
        return mKeyAttOffset;
    }

    /**
     * Size is the mailbox end offset minus the key attestation offset, each decoded by
     * ByteUtils.bytesToInt. If these decode to 300 and 260 the size is 40; if they decode to 100
     * and 120 the difference is -20. Both offsets must already be set, because this getter does
     * not restore them.
     */
    public int getKeyAttSize() {
        int attLen = ByteUtils.bytesToInt(mMbxEndOffset) - ByteUtils.bytesToInt(mKeyAttOffset);
        if (DEBUG) LogHelper.logInt("get_KeyAtt_size: ", attLen, LogTag);
        // A zero or negative difference is reported as size 0.
        if ( attLen <= 0 )
            attLen = 0;
        return attLen;
    }

    public String getKeyIdentifier() {
        return mKey_identifer;
    }

    public byte[] getKeyShareEpConfig(Context context, byte[] uid) {
        if (mKeyShareConf == null){
            restoreConfigIfNeeded(context, uid);
        }
        if (DEBUG) LogHelper.logBytes(mKeyShareConf, new StringBuilder("load KeyShare_ep_config : "), LogTag);
        return mKeyShareConf;
    }

    /**
     * Zero is treated as not yet loaded, so a stored length of zero triggers a load attempt on
     * every call until a load succeeds.
     */
    public int getKeySharePswLen(Context context, byte[] uid) {
        if (mKeySharePswLen == 0) {
            restoreConfigIfNeeded(context, uid);
        }
        return mKeySharePswLen;
    }

    /**
     * The flag only becomes true through set_key_share_psw_required or a restore; nothing here
     * clears it.
     */
    public boolean getKeySharePswRequired(Context context, byte[] uid) {
        restoreConfigIfNeeded(context, uid);
        return mKey_share_psw;
    }

    public boolean getKeyTrackingReceipt(Context context, byte[] uid) {
        restoreConfigIfNeeded(context, uid);
        return mKeyTrackingReceipt;
    }

    public String getKeyType() {
        return mKeyType;
    }

    public boolean getLELR() {
        return mLELR;
    }

    public byte[] getLongTermSharedSecret(Context context, byte[] uid) {
        if (mLongTermScret == null)
            restoreConfigIfNeeded(context, uid);
        return mLongTermScret;
    }

    public byte[] getMBMappingData(Context context, byte[] uid) {
        if (mMBMapping == null)
            restoreConfigIfNeeded(context, uid);
        return mMBMapping;
    }

    public byte[] getMbxEndOffset(Context context, byte[] uid) {
        if (mMbxEndOffset == null) {
            restoreConfigIfNeeded(context, uid);
        }
        if (DEBUG) LogHelper.logHex(mMbxEndOffset, new StringBuilder("mMbxEnd_offset: "), LogTag);
        return mMbxEndOffset;
    }

    public boolean getNFCCapability() {
        return mNFCCapability;
    }

    public byte[] getNotAfter() {
        return mNot_after;
    }

    public byte[] getNotBefore() {
        return mNot_before;
    }

    public boolean getOnlineCertificateDeliver(Context context, byte[] uid) {
        restoreConfigIfNeeded(context, uid);
        return mOnlineCertificateDeliver;
    }

    public int getPairingStatus() {
        return mPairingStatus;
    }

    public byte[] getPrivMbxSize() {
        return mPriv_mbx_size;
    }

    public boolean getSharePswRequired() {
        return mSharePswRequired;
    }

    public int getShareableKeys() {
        return mShareableKeys;
    }

    public int getSharedKeys() {
        return mSharedKeys;
    }

    public byte[] getSigBmpOffset(Context context, byte[] uid) {
        if (mSigBmpOffset == null)
            restoreConfigIfNeeded(context, uid);
        return mSigBmpOffset;
    }

    public byte[] getSlotIdentLstOffest(Context context, byte[] uid) {
        if (mSlotIdentLstOffset == null)
            restoreConfigIfNeeded(context, uid);
        return mSlotIdentLstOffset;
    }

    public int getStandardProfile() {
        return mProfile;
    }

    public byte getTag46() {
        return mTag46;
    }

    public byte getTag47() {
        return mTag47;
    }

    public byte[] getTransactionCodeCl() {
        return mTranCodeCl;
    }

    public byte[] getTransactionCodeWired() {
        return mTranCodeWired;
    }

    public boolean getUWBCapability() {
        return mUWBCapability;
    }

    public String getUrlLink() {
        return mUrlLink;
    }

    public byte[] getVehicleIntermediateCertificate() {
        return mVehicleIntermediateCertificate;
    }

    public String getVehicleOemId() {
        return mVehicleOemId;
    }

    public byte[] getVehiclePK() {
        return mVehiclePK;
    }

    public byte[] getVehiclePkCertificate() {
        return mVehiclePkCertificate;
    }

    public byte[] getVehiclePropDatOffset(Context context, byte[] uid) {
        if (mVehiclePropDatOffset == null)
            restoreConfigIfNeeded(context, uid);
        return mVehiclePropDatOffset;
    }

    public String getVehicleWirelessCapabilities() {
        return mVehicleWirelessCapabilities;
    }

    public byte[] getVersion() {
        return mVersion;
    }

    public byte getVisibilityWiredPersist() {
        return mVisibilityWiredPersist;
    }

    public byte getVisibilityWiredVolatile() {
        return mVisibilityWiredVolatile;
    }

    public byte getVisibilityWlPersist() {
        return mVisibilityClPersist;
    }

    public byte getVisibilityWlVolatile() {
        return mVisibilityClVolatile;
    }

    /**
     * Builds the full wireless-capability block: the NFC and UWB markers without values, then a
     * BLE block nested with IRK (0xd0), BT address (0xd1), an LE long-range marker (0xd2), a
     * derived OOB key (0xd3) and the intro key (0xd4). The sub-blocks are concatenated in that
     * order and wrapped in the wireless-capability tag. The result is kept in mWCC as well as
     * returned.
     */
    public byte[] getWirelessCapbility(Context context, byte[] uid, byte[] btAddr) {
        restoreConfigIfNeeded(context, uid);
        ArrayList<DataBlock> wcb = new ArrayList<>();
        // Capability flags are read after restoreConfigIfNeeded, so stored values apply when
        // nothing was loaded before.
        if (getNFCCapability())
            wcb.add(new DataBlock(VehicleProtocolConstants.nfcCapabilityTag, (byte[]) null));
        if (getUWBCapability())
            wcb.add(new DataBlock(VehicleProtocolConstants.uwbCapabilityTag, (byte[]) null));
        if (getBLECapability()) {
            ArrayList<DataBlock> bleBlocks = new ArrayList<>();
            // The IRK and address entries are left out when null, but 0xd3 and 0xd4 are always
            // added when BLE is on, even if mKBleIntro is null.
            if (mIRK != null)
                bleBlocks.add(new DataBlock(new byte[]{(byte) 0xd0}, mIRK));
            if (mBTAddr != null)
                bleBlocks.add(new DataBlock(new byte[]{(byte) 0xd1}, mBTAddr));
            if (getLELR()) {
                bleBlocks.add(new DataBlock(new byte[]{(byte) 0xd2}, (byte[]) null));
            }

            // Creates the shared DkmParser on first use with double-checked locking on its class,
            // because deriveKey below needs an instance.
            if (DkmParser.instance == null){
                synchronized (DkmParser.class) {
                    if (DkmParser.instance == null) {
                        DkmParser.instance = new DkmParser(context);
                    }
                }
            }
            // The OOB key is derived from the btAddr argument, not from the stored mBTAddr,
            // together with the master key, and it overwrites mKBleOob each time this runs.
            mKBleOob = DkmParser.instance.deriveKey(btAddr, mKBleMaster);
            bleBlocks.add(new DataBlock(new byte[]{(byte) 0xd3}, mKBleOob));
            bleBlocks.add(new DataBlock(new byte[]{(byte) 0xd4}, mKBleIntro));
            wcb.add(new DataBlock(VehicleProtocolConstants.bleCapabilityTag, bleBlocks));
        }
        // Starts empty, so with all three capabilities off the result is just the
        // wireless-capability tag around an empty value.
        byte[] wc_value = new byte[]{};

        for (DataBlock db : wcb) {
            wc_value = ByteUtils.concat(wc_value, db.toBytes());
        }
        // mWCC is replaced on every call, so the last builder called decides what a later
        // restoreLongTermConfig source or getter sees.
        mWCC = ByteUtils.prependTag(VehicleProtocolConstants.wirelessCapabilityTag, wc_value);
        if (DEBUG) LogHelper.logHex(mWCC, new StringBuilder("get WirelessCapbility = "), LogTag);
        return mWCC;
    }

    /**
     * Lighter variant for the create request: the same NFC and UWB markers, and a BLE block
     * holding only the optional long-range marker, with no keys or address. The btAddr argument is
     * not used.
     */
    public byte[] getWirelessCapbilityInCreateRequest(Context context, byte[] uid, byte[] btAddr) {
        restoreConfigIfNeeded(context, uid);
        ArrayList<DataBlock> wcb = new ArrayList<>();
        if (getNFCCapability())
            wcb.add(new DataBlock(VehicleProtocolConstants.nfcCapabilityTag, (byte[]) null));
        if (getUWBCapability())
            wcb.add(new DataBlock(VehicleProtocolConstants.uwbCapabilityTag, (byte[]) null));
        // The BLE block is still added when long range is off, so it is then encoded with an empty
        // nested list.
        if (getBLECapability()) {
            ArrayList<DataBlock> bleBlocks = new ArrayList<>();
            if (getLELR()) {
                bleBlocks.add(new DataBlock(new byte[]{(byte) 0xd2}, (byte[]) null));
            }
            wcb.add(new DataBlock(VehicleProtocolConstants.bleCapabilityTag, bleBlocks));
        }
        byte[] wc_value = new byte[]{};

        for (DataBlock db : wcb) {
            wc_value = ByteUtils.concat(wc_value, db.toBytes());
        }
        mWCC = ByteUtils.prependTag(VehicleProtocolConstants.wirelessCapabilityTag, wc_value);
        LogHelper.logHex(mWCC, new StringBuilder("get WirelessCapbility in Create Request = "), LogTag);
        return mWCC;
    }

    /**
     * After a failed or empty load this stores and returns the one-byte array {0}, so later calls
     * never return null.
     */
    public byte[] get_SlotIdentBmp_offset(Context context, byte[] uid) {
        if (mSlotIdentBmpOffset == null)
            restoreConfigIfNeeded(context, uid);
        if (mSlotIdentBmpOffset == null)
            mSlotIdentBmpOffset = new byte[]{0};

        return mSlotIdentBmpOffset;
    }

    public String get_friendlyNmae() {
        return mFriendName;
    }

    /**
     * Returns the first byte as a signed int, so a stored 0x80 gives -128; 0 is returned when no
     * value exists even after a load attempt.
     */
    public int get_immo_token_keyslot_source(Context context, byte[] uid) {
        if (mImmoTokenKeyslotSource != null)
            return mImmoTokenKeyslotSource[0];

        restoreConfigIfNeeded(context, uid);
        if (mImmoTokenKeyslotSource == null)
            return 0;
        else
            return mImmoTokenKeyslotSource[0];
    }

    public byte[] get_key_profile_list(Context context, byte[] uid) {
        if (mKeyProfileList == null) {
            restoreConfigIfNeeded(context, uid);
        }
        return mKeyProfileList;
    }

    /**
     * A non-null value in memory is returned without any load; a null one falls through to one
     * load attempt.
     */
    public byte[] get_routing_info(Context context, byte[] uid) {
        if (mRoutingInfo != null)
            return mRoutingInfo;

        restoreConfigIfNeeded(context, uid);
        return mRoutingInfo;
    }

    /**
     * Reads the record named by the hex of uid and copies its stored EPConfig into this one. A
     * read or class failure is only printed and leaves mLoadedConfig false, so the next lazy
     * getter tries again.
     */
    public void loadLongTermConfig(Context context, byte[] uid) {
        EvreZaRecord evreZaRecord = null;
        try {
            evreZaRecord = (EvreZaRecord) DKStorageManager.loadRecord(context, ByteUtils.toHexString(uid));
            EPConfig configRecord = evreZaRecord.getEPConfig();
            restoreLongTermConfig(configRecord);
            // Set after the copy because restoreLongTermConfig also copies the stored
            // mLoadedConfig, which may be false in the saved object.
            mLoadedConfig = true;
            Log.i(LogTag, "Load config done");
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the stored record for uid; only a SecurityException is caught here, and the fields
     * held in memory, including mLoadedConfig, are left unchanged.
     */
    public void removeLongTermConf(Context context, byte[] uid) {
        try {
            DKStorageManager.removeRecord(context, ByteUtils.toHexString(uid));
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads at most once per instance: after the first successful load, calls with any uid, even a
     * different one, return without reading storage.
     */
    public void restoreConfigIfNeeded(Context context, byte[] uid) {
        if (!mLoadedConfig) {
            Log.i(LogTag, "Load config ");
            loadLongTermConfig(context, uid);
        }
    }
    /**
     * Restores long term saved configuration
     *
     * @param config - long term ep configuration
     **/
    public void restoreLongTermConfig(EPConfig config) {
        // Assigns the stored object's array and string references directly, so both objects share
        // the same arrays afterwards. Fields not listed here, such as mEPId, mInstanceCAId,
        // mBrandName, mVehicleOemId, mProfile, mCountLimit, the transaction codes and the
        // visibility bytes, keep their current values.
        mRoutingInfo = config.mRoutingInfo;
        // Copies the saved gate value; loadLongTermConfig sets the gate true right after this call
        // anyway.
        mLoadedConfig = config.mLoadedConfig;
        mFriendName = config.mFriendName;
        mBTAddr = config.mBTAddr;
        mKeySharePswLen = config.mKeySharePswLen;
        mKey_share_psw = config.mKey_share_psw;
        mKeyProfileList = config.mKeyProfileList;
        mImmoTokenKeyslotSource = config.mImmoTokenKeyslotSource;
        mKeyTrackingReceipt = config.mKeyTrackingReceipt;
        mOnlineCertificateDeliver = config.mOnlineCertificateDeliver;
        mConfidentMbAuth1 = config.mConfidentMbAuth1;
        mPrivateMbAuth1 = config.mPrivateMbAuth1;
        mVehicleId = config.mVehicleId;
        mSigBmpOffset = config.mSigBmpOffset;
        mMbxEndOffset = config.mMbxEndOffset;
        mImmobilezierTokeLen = config.mImmobilezierTokeLen;
        mSlotIdentLstOffset = config.mSlotIdentLstOffset;
        mSlotIdentBmpOffset = config.mSlotIdentBmpOffset;
        mVehiclePropDatOffset = config.mVehiclePropDatOffset;
        mKeyAttOffset = config.mKeyAttOffset;
        mIRK = config.mIRK;
        mLongTermScret = config.mLongTermScret;
        mKeyShareConf = config.mKeyShareConf;
        mMBMapping = config.mMBMapping;
        mWCC = config.mWCC;
        mKeySlot = config.mKeySlot;
        mKBleIntro = config.mKBleIntro;
        mKBleMaster = config.mKBleMaster;
        mKBleOob = config.mKBleOob;
        mDuplicateVehicleIdTerminationAttestation = config.mDuplicateVehicleIdTerminationAttestation;
        mDuplicateVehicleIdKeyId = config.mDuplicateVehicleIdKeyId;
        mKeyType = config.mKeyType;
        mBrandId = config.mBrandId;
        mVehiclePkCertificate = config.mVehiclePkCertificate;
        mVehicleIntermediateCertificate = config.mVehicleIntermediateCertificate;
        mTag46 = config.mTag46;
        mTag47 = config.mTag47;
        mVersion = config.mVersion;
        mVehiclePK = config.mVehiclePK;
        mNot_before =config.mNot_before;
        mNot_after =  config.mNot_after;
        mAuth_PK = config.mAuth_PK;
        mConf_mbx_size = config.mConf_mbx_size;
        mPriv_mbx_size = config.mPriv_mbx_size;
        mNFCCapability = config.mNFCCapability;
        mUWBCapability = config.mUWBCapability;
        mBLECapability = config.mBLECapability;
        mLELR = config.mLELR;
        mShareableKeys = config.mShareableKeys;
        mSharedKeys = config.mSharedKeys;
        mSharePswRequired = config.mSharePswRequired;
        mAuthType = config.mAuthType;
        mAuthOptions = config.mAuthOptions;
        mPairingStatus = config.mPairingStatus;
        mUrlLink = config.mUrlLink;
        mVehicleWirelessCapabilities = config.mVehicleWirelessCapabilities;
    }

    public void setAuth1ConfidentialMB(byte[] val){
        mConfidentMbAuth1 = val;
    }

    public void setAuth1PrivateMB(byte[] val){
        mPrivateMbAuth1 = val;
    }

    public void setAuthOptions(String[] val){
        mAuthOptions = val;
    }

    public void setAuthPk(byte[] mAuthPk) {
        mAuth_PK = mAuthPk;
    }

    public void setAuthType(String[] val){
        mAuthType = val;
    }

    public void setBLECapability(boolean BLECapability) {
        mBLECapability = BLECapability;
    }

    public void setBTADDR(byte[] BTAddr) {
        mBTAddr = BTAddr;
    }

    public void setBrandId(byte[] brandId) {
        mBrandId = brandId;
    }

    public void setBrandName(String brandName) {
        mBrandName = brandName;
    }

    public void setConfMbxSize(byte[] mConfMbxSize) {
        mConf_mbx_size = mConfMbxSize;
    }

    public void setCountLimit(byte[] mCountLimit) {
        this.mCountLimit = mCountLimit;
    }

    public void setDuplicateVehicleIdKeyId(byte[] mDuplicateVehicleIdKeyId) {
        this.mDuplicateVehicleIdKeyId = mDuplicateVehicleIdKeyId;
    }

    public void setDuplicateVehicleIdTerminationAttestation(
            byte[] mDuplicateVehicleIdTerminationAttestation) {
        this.mDuplicateVehicleIdTerminationAttestation =
                mDuplicateVehicleIdTerminationAttestation;
    }

    public void setFriendlyName(String friendly_name){
        mFriendName = friendly_name;
        if (DEBUG) Log.i(LogTag, "Friendly name is: " + mFriendName);
    }

    public void setIRK(byte[] irk) {
        mIRK = irk;
    }

    public void setImmoTokenKeyslotSource(byte[] val) {
        mImmoTokenKeyslotSource = val;
        if (DEBUG) LogHelper.logBytes(val, new StringBuilder("save immotoken_keyslot_source config: "), LogTag);
    }

    public void setImmtokenLen(byte[] immoLen) {
        mImmobilezierTokeLen = immoLen;
    }

    public void setInstanceCAId(byte[] mInstanceCAId) {
        if (DEBUG) Log.i(LogTag, "instance ca is: " + new String(mInstanceCAId));
        this.mInstanceCAId = mInstanceCAId;
    }

    public void setKBleIntro(byte[] mKBleIntro) {
        this.mKBleIntro = mKBleIntro;
    }

    public void setKBleMaster(byte[] mKBleMaster) {
        this.mKBleMaster = mKBleMaster;
    }

    public void setKBleOob(byte[] mKBleOob) {
        this.mKBleOob = mKBleOob;
    }

    public void setKeyAttOffset(byte[] keyAttOffset) {
        mKeyAttOffset = keyAttOffset;
        if (DEBUG) LogHelper.logHex(mKeyAttOffset, new StringBuilder("set mKeyAtt_offset: "), LogTag);
    }

    public void setKeyIdentifier(String keyIdentifer) {
        mKey_identifer = keyIdentifer;
    }

    public void setKeyProfileList(byte[] dkp_list) {
        mKeyProfileList = dkp_list;
    }

    /**
     * Takes only the first byte as a signed value, so 0x05 gives 5 and 0xFF gives -1; the array
     * must hold at least one byte.
     */
    public void setKeySharePswLen(byte[] pswLen) {
        this.mKeySharePswLen = pswLen[0];
    }

    /**
     * Can only set the flag to true; nothing here resets it to false.
     */
    public void setKeyTrackingReceipt() {
        mKeyTrackingReceipt = true;
    }

    public void setKeyType(String mKeyType) {
        this.mKeyType = mKeyType;
    }

    public void setKeyslot(byte[] mKeySlot) {
        this.mKeySlot = mKeySlot;
    }

    public void setLELR(boolean LELR) {
        mLELR = LELR;
    }

    public void setLongTermSharedScret(byte[] longTermScret) {
        mLongTermScret = longTermScret;
    }

    public void setMbxEndOffset(byte[] mbxEndOffset) {
        mMbxEndOffset = mbxEndOffset;
        if (DEBUG) LogHelper.logHex(mMbxEndOffset, new StringBuilder("mMbxEnd_offset: "), LogTag);
    }

    public void setNFCCapability(boolean NFCCapability) {
        mNFCCapability = NFCCapability;
    }

    public void setNotAfter(byte[] notAfter) {
        mNot_after = notAfter;
    }

    public void setNotBefore(byte[] notBefore) {
        mNot_before = notBefore;
    }

    public void setOnlineCertificateDeliver() {
        mOnlineCertificateDeliver = true;
    }

    public void setPairingStatus(int mPairingStatus) {
        this.mPairingStatus = mPairingStatus;
    }

    public void setPrivMbxSize(byte[] priv_mbxSize) {
        mPriv_mbx_size = priv_mbxSize;
    }

    public void setSharePswRequired(boolean mSharePswRequired) {
        this.mSharePswRequired = mSharePswRequired;
    }

    public void setShareableKeys(int share_able_keys) {
        this.mShareableKeys = share_able_keys;
    }

    public void setSharedKeys(int share_keys) {
        this.mSharedKeys = share_keys;
    }

    public void setSigBmpOffset(byte[] bmpOffset) {
        mSigBmpOffset = bmpOffset;
    }

    public void setSlotIdentBmpOffset(byte[] slotIdentBmpOffset) {
        mSlotIdentBmpOffset = slotIdentBmpOffset;
    }

    public void setSlotIdentLstOffest(byte[] identLstOffset){
        mSlotIdentLstOffset = identLstOffset;
    }

    public void setStandardProfile(int profile) {
        mProfile = profile;
    }

    public void setTag46(byte mTag46) {
        this.mTag46 = mTag46;
    }

    public void setTag47(byte mTag47) {
        this.mTag47 = mTag47;
    }

    public void setTransactionCodeCl(byte[] transCodeCl) {
        mTranCodeCl = transCodeCl;
    }

    public void setTransactionCodeWired(byte[] transCodeWired) {
        mTranCodeWired = transCodeWired;
    }

    public void setUWBCapability(boolean UWBCapability) {
        mUWBCapability = UWBCapability;
    }

    public void setUrlLink(String mUrlLink) {
        this.mUrlLink = mUrlLink;
    }

    public void setVehicleId(byte[] vehicleId) {
        mVehicleId = vehicleId;
    }

    public void setVehicleIntermediateCertificate(byte[] mVehicleIntermediateCertificate) {
        this.mVehicleIntermediateCertificate = mVehicleIntermediateCertificate;
    }

    public void setVehicleOemId(String mVehicleOemId){
        this.mVehicleOemId = mVehicleOemId;
    }

    public void setVehiclePK(byte[] mVehiclePK) {
        this.mVehiclePK = mVehiclePK;
    }

    public void setVehiclePkCertificate(byte[] mVehiclePkCertificate) {
        this.mVehiclePkCertificate = mVehiclePkCertificate;
    }

    public void setVehiclePropDatOffset(byte[] mVehiclePropDatOffset) {
        this.mVehiclePropDatOffset = mVehiclePropDatOffset;
    }

    public void setVehicleWirelessCapabilities(String mVehicleWirelessCapabilities) {
        this.mVehicleWirelessCapabilities = mVehicleWirelessCapabilities;
    }

    public void setVersion(byte[] mVersion) {
        this.mVersion = mVersion;
    }

    /**
     * Any byte other than 0x00 or 0x01 is ignored and the previous value stays; the three setters
     * below follow the same rule.
     */
    public void setVisibilityWiredPersist(byte visibilityWiredPersist) {
        if (visibilityWiredPersist == 0x00 || visibilityWiredPersist == 0x01)
            mVisibilityWiredPersist = visibilityWiredPersist;
    }

    public void setVisibilityWiredVolatile(byte visibilityWiredVolatile) {
        if (visibilityWiredVolatile == 0x00 || visibilityWiredVolatile == 0x01)
            mVisibilityWiredVolatile = visibilityWiredVolatile;
    }

    public void setVisibilityWlPersist(byte visibilityClPersist) {
        if (visibilityClPersist == 0x00 || visibilityClPersist == 0x01)
            mVisibilityClPersist = visibilityClPersist;
    }

    public void setVisibilityWlVolatile(byte visibilityClVolatile) {
        if (visibilityClVolatile == 0x00 || visibilityClVolatile == 0x01)
            mVisibilityClVolatile = visibilityClVolatile;
    }

    /**
     * Any call sets the flag to true whatever the array holds.
     */
    public void set_key_share_psw_required(byte[] mKey_share_psw_required) {
        mKey_share_psw = true;
    }

    /**
     * Lists the fields in order, including key material, offsets and certificates, for logging.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("EPConfig{");
        sb.append("LogTag='").append(LogTag).append('\'');
        sb.append(", DEBUG=").append(DEBUG);
        sb.append(", mTag46=").append(mTag46);
        sb.append(", mTag47=").append(mTag47);
        sb.append(", mVersion=");
        // Each appendBytesField call appends one array and then the label of the next field, so
        // moving a field means moving its label along with it.
        LogHelper.appendBytesField(mVersion, sb, ", mAuth_PK=");
        LogHelper.appendBytesField(mAuth_PK, sb, ", mConf_mbx_size=");
        LogHelper.appendBytesField(mConf_mbx_size, sb, ", mPriv_mbx_size=");
        LogHelper.appendBytesField(mPriv_mbx_size, sb, ", mKeySlot=");
        LogHelper.appendBytesField(mKeySlot, sb, ", mCountLimit=");
        LogHelper.appendBytesField(mCountLimit, sb, ", mEPId=");
        LogHelper.appendBytesField(mEPId, sb, ", mVehicleId=");
        LogHelper.appendBytesField(mVehicleId, sb, ", mInstanceCAId=");
        LogHelper.appendBytesField(mInstanceCAId, sb, ", mVehiclePK=");
        LogHelper.appendBytesField(mVehiclePK, sb, ", mNot_before=");
        LogHelper.appendBytesField(mNot_before, sb, ", mNot_after=");
        LogHelper.appendBytesField(mNot_after, sb, ", mBrandId=");
        LogHelper.appendBytesField(mBrandId, sb, ", mVehicleOemId='");
        sb.append(mVehicleOemId).append('\'');
        sb.append(", mKey_identifer='").append(mKey_identifer).append('\'');
        sb.append(", mProfile=").append(mProfile);
        sb.append(", mFriendName='").append(mFriendName).append('\'');
        sb.append(", mKeyStatus=").append(mKeyStatus);
        sb.append(", mBrandName='").append(mBrandName).append('\'');
        sb.append(", mShareableKeys=").append(mShareableKeys);
        sb.append(", mSharedKeys=").append(mSharedKeys);
        sb.append(", mSharePswRequired=").append(mSharePswRequired);
        sb.append(", mSigBmpOffset=");
        LogHelper.appendBytesField(mSigBmpOffset, sb, ", mMbxEndOffset=");
        LogHelper.appendBytesField(mMbxEndOffset, sb, ", mImmobilezierTokeLen=");
        LogHelper.appendBytesField(mImmobilezierTokeLen, sb, ", mSlotIdentBmpOffset=");
        LogHelper.appendBytesField(mSlotIdentBmpOffset, sb, ", mSlotIdentLstOffset=");
        LogHelper.appendBytesField(mSlotIdentLstOffset, sb, ", mVehiclePropDatOffset=");
        LogHelper.appendBytesField(mVehiclePropDatOffset, sb, ", mKeyAttOffset=");
        LogHelper.appendBytesField(mKeyAttOffset, sb, ", mIRK=");
        LogHelper.appendBytesField(mIRK, sb, ", mBTAddr=");
        LogHelper.appendBytesField(mBTAddr, sb, ", mLongTermScret=");
        LogHelper.appendBytesField(mLongTermScret, sb, ", mKeyShareConf=");
        LogHelper.appendBytesField(mKeyShareConf, sb, ", mRoutingInfo=");
        LogHelper.appendBytesField(mRoutingInfo, sb, ", mDK_ver=");
        LogHelper.appendBytesField(mDK_ver, sb, ", mMBMapping=");
        LogHelper.appendBytesField(mMBMapping, sb, ", mWCC=");
        LogHelper.appendBytesField(mWCC, sb, ", mNFCCapability=");
        sb.append(mNFCCapability);
        sb.append(", mUWBCapability=").append(mUWBCapability);
        sb.append(", mBLECapability=").append(mBLECapability);
        sb.append(", mLELR=").append(mLELR);
        sb.append(", mKBleOob=");
        LogHelper.appendBytesField(mKBleOob, sb, ", mKBleMaster=");
        LogHelper.appendBytesField(mKBleMaster, sb, ", mKBleIntro=");
        LogHelper.appendBytesField(mKBleIntro, sb, ", mKeyTrackingReceipt=");
        sb.append(mKeyTrackingReceipt);
        sb.append(", mKey_share_psw=").append(mKey_share_psw);
        sb.append(", mKeySharePswLen=").append(mKeySharePswLen);
        sb.append(", mKeyProfileList=");
        LogHelper.appendBytesField(mKeyProfileList, sb, ", mImmoTokenKeyslotSource=");
        LogHelper.appendBytesField(mImmoTokenKeyslotSource, sb, ", mOnlineCertificateDeliver=");
        sb.append(mOnlineCertificateDeliver);
        sb.append(", mConfidentMbAuth1=");
        LogHelper.appendBytesField(mConfidentMbAuth1, sb, ", mPrivateMbAuth1=");
        LogHelper.appendBytesField(mPrivateMbAuth1, sb, ", mTranCodeWired=");
        LogHelper.appendBytesField(mTranCodeWired, sb, ", mTranCodeCl=");
        LogHelper.appendBytesField(mTranCodeCl, sb, ", mVisibilityClPersist=");
        sb.append(mVisibilityClPersist);
        sb.append(", mVisibilityClVolatile=").append(mVisibilityClVolatile);
        sb.append(", mVisibilityWiredPersist=").append(mVisibilityWiredPersist);
        sb.append(", mVisibilityWiredVolatile=").append(mVisibilityWiredVolatile);
        sb.append(", mClearVisibilityVolatile=").append(mClearVisibilityVolatile);
        sb.append(", mDuplicateVehicleIdKeyId=");
        LogHelper.appendBytesField(mDuplicateVehicleIdKeyId, sb, ", mDuplicateVehicleIdTerminationAttestation=");
        LogHelper.appendBytesField(mDuplicateVehicleIdTerminationAttestation, sb, ", mLoadedConfig=");
        sb.append(mLoadedConfig);
        sb.append(", epConfig=").append(epConfig);
        sb.append(", mKeyType='").append(mKeyType).append('\'');
        sb.append(", mVehiclePkCertificate=");
        LogHelper.appendBytesField(mVehiclePkCertificate, sb, ", mVehicleIntermediateCertificate=");
        LogHelper.appendBytesField(mVehicleIntermediateCertificate, sb, ", mAuthType=");
        sb.append(Arrays.toString(mAuthType));
        sb.append(", mAuthOptions=").append(Arrays.toString(mAuthOptions));
        sb.append(", mPairingStatus=").append(mPairingStatus);
        sb.append(", mUrlLink='").append(mUrlLink).append('\'');
        sb.append(", mVehicleWirelessCapabilities='").append(mVehicleWirelessCapabilities).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Replaces the EPConfig inside an existing record with this object. A null deviceId returns
     * without action; load and save failures are thrown to the caller rather than caught.
     */
    public void updateEPConfigToRecord(Context context, String deviceId) throws IOException, ClassNotFoundException {
        if (deviceId == null)
            return;
        // The record is looked up by the lower-cased deviceId, which must be the same name
        // flushLongTermConfig gave it from the key-slot hex.
        EvreZaRecord evreZaRecord = (EvreZaRecord) DKStorageManager.loadRecord(context, deviceId.toLowerCase());
        evreZaRecord.setEPConfig(this);
        // Saving goes through saveDKRecord with the id decoded from hex back to bytes, not through
        // saveRecord as in flushLongTermConfig.
        DKStorageManager.saveDKRecord(context, evreZaRecord, ByteUtils.hexToBytes(deviceId));
    }
    /**
     * Updates Key Share Ep Config
     *
     * @param KeyShare_ep_config - ep config used for key sharing
     **/
    public void updateKeyShareEpConfig(byte[] KeyShare_ep_config) {
        // Accepts null, which makes the next getKeyShareEpConfig call try a load again.
        mKeyShareConf = KeyShare_ep_config;
        if (DEBUG) LogHelper.logBytes(mKeyShareConf, new StringBuilder("KeyShare_ep_config : "), LogTag);
    }

    /**
     * A null mapping is ignored so that the current mapping is kept.
     */
    public void updateMbMapping(byte[] mbMapping) {
        if (mbMapping != null){
            mMBMapping = mbMapping;
        }
    }

    /**
     * Accepts null, after which get_routing_info tries a load again.
     */
    public void updateRoutingInfo(byte[] mRoutingInfo) {
        this.mRoutingInfo = mRoutingInfo;
    }

    /**
     * A null value is ignored; otherwise this replaces whatever either capability builder last put
     * in mWCC.
     */
    public void updateWirelessCapbility(byte[] wirelessCapability) {
        if (wirelessCapability != null){
            mWCC = wirelessCapability;
        }
    }
}
