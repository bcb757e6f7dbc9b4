/*
 * Base class for the owner and friend key-share handlers. Static helpers build TLV command bodies
 * from DataBlock headers and send them through the shared TsmProxy to query, update or delete a
 * mailbox, and they load or save share records through DKStorageManager. createFromRecord reads a
 * stored record, picks KeyShareOwner or KeyShareFriend from its share type, and lets that subclass
 * restore itself through loadFromRecord. updateMailbox encrypts JSON under shareKey with AES-GCM
 * and needs a token. When token is unset, it first calls fetchNotificationData, which caches its
 * result in token so that later updates reuse it.
 */
package com.xiaomi.evreza.ccc.keyshare;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.evreza.endpoint.TsmProxy;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.KeyShareRecord;
import com.xiaomi.evreza.carconnect.utils.DataBlock;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;

import codec.Base64Codec;
import app.uwb.LogHelper;
import util.ByteUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public abstract class KeyShareHandler {
    public static final byte[] TAG_TYPE = {0x06};
    public static final byte[] TAG_VERSION = {0x07};
    public static final byte[] TAG_OWNER = {0x20};
    public static final byte[] TAG_FRIEND = {0x21};
    public static final byte[] TAG_REVOKE = {-1};
    public boolean active = false;
    public final Context context;
    public int counter;
    /**
     * Key text that updateMailbox decodes as Base64 first, then as hex when the Base64 result is
     * neither 16 nor 32 bytes long.
     */
    public String shareKey;
    /**
     * Cached notification token, set only by fetchNotificationData; updateMailbox reuses it and
     * requests a new one only while it is null.
     */
    public byte[] token;
    public String[] mailboxIds;
    public String[] peerIds;
    public Integer retryLimit;
    public int typeCode = 0;
    public int statusCode = 0;
    public int retryCount = 0;

    public KeyShareHandler(Context context) {
        this.context = context;
    }

    /**
     * Wraps the payload twice: first under the single-byte inner tag, then that whole TLV under
     * payloadPrefix, giving prefix(tag(payload)).
     */
    public static byte[] buildPayload(byte[] payload) {
        final byte[] innerTag = {109};
        byte[] innerData = ByteUtils.encodeTlv(innerTag, payload);
        return ByteUtils.encodeTlv(VehicleProtocolConstants.payloadPrefix, innerData);
    }

    /**
     * Sends command 0x1010 with the client id header followed by the mailbox id header; nothing is
     * returned, and a failed request is only logged.
     */
    public static void deleteMailbox(String secureClientId, String mailboxId) {
        TsmProxy instance = TsmProxy.instance;
        byte[] data = new byte[0];

        DataBlock cmdHeader = new DataBlock(VehicleProtocolConstants.secureCmdHeader, secureClientId.getBytes());
        DataBlock mailboxIdData = new DataBlock(VehicleProtocolConstants.mailboxId, mailboxId.getBytes());

        List<DataBlock> mailboxHeaders = Arrays.asList(cmdHeader, mailboxIdData);
        for(DataBlock header : mailboxHeaders) {
            data = ByteUtils.concat(data, header.toBytes());
        }

        // The concatenated headers become the value of one cmdXp TLV, the same body layout that
        // queryMailbox and updateMailbox use.
        data = ByteUtils.encodeTlv(VehicleProtocolConstants.cmdXp, data);

        final String tag = "DKF-TSMProxy:";
        Log.e(tag, "deleteMailbox to server");

        final int cmdTsmRequest = 0x1010;
        Pair<Boolean, byte[]> tlvData = instance.sendRequest(cmdTsmRequest, data);
        if(!tlvData.first) {
            Log.e(tag, "request tsm err, return");
        }
        else {
            byte[] response = tlvData.second;
        }
    }

    /**
     * Returns null when no record could be loaded, because loadShareRecord catches load errors and
     * returns null instead of throwing.
     */
    public static KeyShareHandler createFromRecord(Context context, String shareKey) {
        Object keySharingRecordObject = loadShareRecord(context, shareKey);
        // casting a object to a KeyShareRecord object
        KeyShareRecord ksRecord;
        KeyShareHandler handler = null;
        if(keySharingRecordObject != null) {
            ksRecord = (KeyShareRecord)keySharingRecordObject;
        }
        else {
            return null;
        }

        final String keyShareType1 = "OWNER";
        final String keyShareType2 = "FRIEND";
        // The share type is compared without regard to case, so "owner" and "OWNER" both select
        // KeyShareOwner.
        if(ksRecord.getShareType().equalsIgnoreCase(keyShareType1)) {
            handler = new KeyShareOwner(context);
        }
        else if(ksRecord.getShareType().equalsIgnoreCase(keyShareType2)) {
            handler = new KeyShareFriend(context);
        }
        handler.loadFromRecord(ksRecord);
        return handler;
    }

    /**
     * A missing record file reaches this method as ClassNotFoundException from loadRecord, so
     * every failure, including absence, ends in a logged null return.
     */
    public static Object loadShareRecord(Context context, String shareKey) {
        final String tag = "DKF-KeyShare:";
        Object recordObject = null;
        try {
            recordObject = DKStorageManager.loadRecord(context, shareKey);
            Log.i(tag, "load share record successful!");
        }
        catch(IOException ioException) {
            ioException.printStackTrace();
            Log.i(tag, "load share record fail" + ioException);
        }
        catch(ClassNotFoundException classException) {
            classException.printStackTrace();
            Log.i(tag, "load share record fail" + classException);
        }
        return recordObject;
    }

    /**
     * Uses the same two-header layout as deleteMailbox but sends command 0x100E; returns the raw
     * response bytes, or null when the proxy reports failure.
     */
    public static byte[] queryMailbox(String secureClientId, String mailboxId) {
        TsmProxy instance = TsmProxy.instance;
        final String tag = "DKF-KeyShare:";
        Log.i(tag, "queryMailbox: " + mailboxId);
        Log.i(tag, "claim given");

        byte[] data = new byte[0];
        DataBlock blockData1 = new DataBlock(VehicleProtocolConstants.secureCmdHeader, secureClientId.getBytes());
        DataBlock blockData2 = new DataBlock(VehicleProtocolConstants.mailboxId, mailboxId.getBytes());

        List<DataBlock> list = Arrays.asList(blockData1, blockData2);
        for(DataBlock dataBlock : list) {
            data = ByteUtils.concat(data, dataBlock.toBytes());
        }

        data = ByteUtils.encodeTlv(VehicleProtocolConstants.cmdXp, data);

        Log.e("DKF-TSMProxy:", "queryMailbox to server");

        final int cmdTsmRequest = 0x100E;
        Pair<Boolean, byte[]> tlvData1 = instance.sendRequest(cmdTsmRequest, data);

        byte[] tlvQueryData1 = null; // default value
        if (!tlvData1.first) {
            Log.e("DKF-TSMProxy:", "request tsm err, return");
        }
        else {
            tlvQueryData1 = tlvData1.second;
        }

        return tlvQueryData1;
    }

    /**
     * DKStorageManager lowercases the key before deleting record/<key>.db, so keys that differ
     * only in case remove the same file.
     */
    public final void removeShareRecord(String shareKey) {
        DKStorageManager.removeRecord(this.context, shareKey);
    }

    /**
     * The base class never calls this itself.
     */
    public abstract void onActiveChanged(boolean isActive);

    /**
     * Sends command 0x1012 with no body. On success the response is wrapped under
     * notificationDataTag, then under dataToken, stored in token and returned. On failure it
     * returns null and leaves token unchanged.
     */
    public final byte[] fetchNotificationData() {
        TsmProxy instance = TsmProxy.instance;
        final int cmdXps = 0x1012;
        Pair<Boolean, byte[]> tlvData = instance.sendRequest(cmdXps, null);

        byte[] tlvData2 = null;
        if(tlvData.first) {
            Log.e("DKF-TSMProxy:", "get XPSNotificationData back!");
            tlvData2 = tlvData.second;
        }
        else {
            Log.e("DKF-TSMProxy:", "get XPSNotificationData fail!");
            return null;
        }

        byte[] tlvEncoder1 = ByteUtils.buildTlv(VehicleProtocolConstants.notificationDataTag, tlvData2);

        this.token = ByteUtils.buildTlv(VehicleProtocolConstants.dataToken, tlvEncoder1);
        return this.token;
    }

    public final void setState(int typeCode, int statusCode, int retryCount) {
        this.typeCode = typeCode;
        this.statusCode = statusCode;
        this.retryCount = retryCount;
    }

    /**
     * createFromRecord calls this right after construction so the subclass can copy its state from
     * the record.
     */
    public abstract void loadFromRecord(KeyShareRecord keyShareRecord);

    /**
     * An IOException is caught and logged, so this method returns normally whether or not the
     * write succeeded.
     */
    public final void saveShareRecord(String shareKey, KeyShareRecord keyShareRecord) {
        try {
            DKStorageManager.saveRecord(this.context, keyShareRecord, shareKey);
            if(keyShareRecord instanceof KeyShareRecord) {
                Log.i("DKF-KeyShare:", "Save share record successful!" + keyShareRecord.toString());
            }
        }
        catch(IOException e) {
            e.printStackTrace();
            Log.i("DKF-KeyShare:", "Save share record fail!" + e);
        }
    }

    public final byte[] updateMailbox(
            String secureClientId,
            String mailboxId,
            GenericSharingData genericSharingData
        ) {
        TsmProxy tsmProxy = TsmProxy.instance;
        // A 16-byte decoded key selects AES-128 and a 32-byte key selects AES-256.
        byte[] keyBytes = Base64Codec.decode(this.shareKey);
        final int shareKeyLength = 16;
        final int aesType256 = 32;
        // Fall back to another key encoding when the decoded key is not an AES-128/256 key
        if(keyBytes.length != shareKeyLength && keyBytes.length != aesType256) {
            // Example: a 32-character hex key decodes as standard Base64 to 24 bytes, matching
            // neither size, so it is parsed again as hex into 16 bytes.
            keyBytes = ByteUtils.hexToBytes(this.shareKey);
        }

        final String AEAD_128 = "AEAD_AES_128_GCM";
        final String AEAD_256 = "AEAD_AES_256_GCM";
        String cipherSuite;
        // Any key length other than 16 is labelled AEAD_AES_256_GCM.
        if(keyBytes.length == shareKeyLength) {
            cipherSuite = AEAD_128;
        }
        else {
            cipherSuite = AEAD_256;
        }


        byte[] jsonInBytes;
        String json = genericSharingData.toJsonString();
        jsonInBytes = json.getBytes();

        Log.i("DKF-KeyShare:", "update Mailbox, Json Data length: " + json.length());

        // A fresh 12-byte IV is drawn on each call and placed before the ciphertext, and the
        // IV-plus-ciphertext bytes are formatted together with the cipher-suite name.
        byte[] iv = ByteUtils.randomBytes(12);
        final int encryptMode = 1;
        byte[] encData = ByteUtils.aesGcmCrypt(encryptMode, jsonInBytes, iv, keyBytes);
        byte[] concatData = ByteUtils.concat(iv, encData);
        String updatedMailboxData = ByteUtils.formatCipherText(cipherSuite, concatData);

        Log.i("DKF-KeyShare:", "updateMailbox: " + mailboxId);
        Log.i("DKF-KeyShare:", "claim given");
        Log.i("DKF-KeyShare:", "aesType: " + cipherSuite);

        // If no token is cached and fetching one fails, the update is abandoned and null is
        // returned before any mailbox request is sent.
        byte[] tokenData = this.token;
        if (tokenData == null) {
            tokenData = this.fetchNotificationData();
            if (tokenData == null) {
                return null;
            }
        }
        LogHelper.logBytes(
                tokenData,
                new StringBuilder("update Mailbox, Token Data: "),
                "DKF-KeyShare:");

        byte[] data = new byte[0];
        // use secureCmdHeader, encryptedData, mailboxId, and tokenData as headers
        DataBlock headerClientId = new DataBlock(VehicleProtocolConstants.secureCmdHeader, secureClientId.getBytes());
        DataBlock headerEncData = new DataBlock(VehicleProtocolConstants.encryptedData, updatedMailboxData.getBytes());
        DataBlock headerMailboxId = new DataBlock(VehicleProtocolConstants.mailboxId, mailboxId.getBytes());
        DataBlock headerTokenData = new DataBlock(VehicleProtocolConstants.dataToken, tokenData);

        // The header order is client id, encrypted data, mailbox id, token; the headers are then
        // wrapped in cmdXp and sent as command 0x100F, and null is returned on failure.
        List<DataBlock> dataBlocks = Arrays.asList(headerClientId, headerEncData, headerMailboxId, headerTokenData);
        for(DataBlock block : dataBlocks) {
            data = ByteUtils.concat(data, block.toBytes());
        }
        data = ByteUtils.encodeTlv(VehicleProtocolConstants.cmdXp, data);

        Log.e("DKF-TSMProxy:", "updateMailbox to server");

        final int cmdTsmRequest = 0x100F;
        Pair<Boolean, byte[]> tlvDataResponse = tsmProxy.sendRequest(cmdTsmRequest, data);
        byte[] tlvData = null;
        if(!tlvDataResponse.first) {
            Log.e("DKF-TSMProxy:", "request tsm err, return");
        }
        else {
            tlvData = tlvDataResponse.second;
        }

        return tlvData;
    }
}
