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
    public String shareKey;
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

    public static byte[] buildPayload(byte[] payload) {
        final byte[] innerTag = {109};
        byte[] innerData = ByteUtils.encodeTlv(innerTag, payload);
        return ByteUtils.encodeTlv(VehicleProtocolConstants.payloadPrefix, innerData);
    }

    public static void deleteMailbox(String secureClientId, String mailboxId) {
        TsmProxy instance = TsmProxy.instance;
        byte[] data = new byte[0];

        DataBlock cmdHeader = new DataBlock(VehicleProtocolConstants.secureCmdHeader, secureClientId.getBytes());
        DataBlock mailboxIdData = new DataBlock(VehicleProtocolConstants.mailboxId, mailboxId.getBytes());

        List<DataBlock> mailboxHeaders = Arrays.asList(cmdHeader, mailboxIdData);
        for(DataBlock header : mailboxHeaders) {
            data = ByteUtils.concat(data, header.toBytes());
        }

        data = ByteUtils.encodeTlv(VehicleProtocolConstants.cmdXp, data);

        final String magicString = "DKF-TSMProxy:";
        Log.e(magicString, "deleteMailbox to server");

        final int cmdTsmRequest = 0x1010;
        Pair<Boolean, byte[]> tlvData = instance.sendRequest(cmdTsmRequest, data);
        if(!tlvData.first) {
            final String message = "request tsm err, return";
            Log.e(magicString, message);
        }
        else {
            byte[] response = tlvData.second;
        }
    }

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
        if(ksRecord.getShareType().equalsIgnoreCase(keyShareType1)) {
            handler = new KeyShareOwner(context);
        }
        else if(ksRecord.getShareType().equalsIgnoreCase(keyShareType2)) {
            handler = new KeyShareFriend(context);
        }
        handler.loadFromRecord(ksRecord);
        return handler;
    }

    public static Object loadShareRecord(Context context, String shareKey) {
        final String magicString = "DKF-KeyShare:";
        Object recordObject = null;
        try {
            recordObject = DKStorageManager.loadRecord(context, shareKey);
            Log.i(magicString, "load share record successful!");
        }
        catch(IOException ioException) {
            ioException.printStackTrace();
            Log.i(magicString, "load share record fail" + ioException);
        }
        catch(ClassNotFoundException classException) {
            classException.printStackTrace();
            Log.i(magicString, "load share record fail" + classException);
        }
        return recordObject;
    }

    public static byte[] queryMailbox(String secureClientId, String mailboxId) {
        TsmProxy instance = TsmProxy.instance;
        final String midMessage = "queryMailbox: ";
        final String magicString = "DKF-KeyShare:";
        Log.i(magicString, midMessage + mailboxId);
        Log.i(magicString, "claim given");

        byte[] data = new byte[0];
        DataBlock blockData1 = new DataBlock(VehicleProtocolConstants.secureCmdHeader, secureClientId.getBytes());
        DataBlock blockData2 = new DataBlock(VehicleProtocolConstants.mailboxId, mailboxId.getBytes());

        List<DataBlock> list = Arrays.asList(blockData1, blockData2);
        for(DataBlock dataBlock : list) {
            data = ByteUtils.concat(data, dataBlock.toBytes());
        }

        data = ByteUtils.encodeTlv(VehicleProtocolConstants.cmdXp, data);

        final String queryMailboxToServer = "queryMailbox to server";
        final String magicString2 = "DKF-TSMProxy:";
        Log.e(magicString2, queryMailboxToServer);

        final int cmdTsmRequest = 0x100E;
        Pair<Boolean, byte[]> tlvData1 = instance.sendRequest(cmdTsmRequest, data);

        byte[] tlvQueryData1 = null; // default value
        if (!tlvData1.first) {
            String messageString1 = "request tsm err, return";
            final String magicString1 = "DKF-TSMProxy:";
            Log.e(magicString1, messageString1);
        }
        else {
            tlvQueryData1 = tlvData1.second;
        }

        return tlvQueryData1;
    }

    public final void removeShareRecord(String shareKey) {
        DKStorageManager.removeRecord(this.context, shareKey);
    }

    public abstract void onActiveChanged(boolean isActive);

    public final byte[] fetchNotificationData() {
        TsmProxy instance = TsmProxy.instance;
        final int cmdXps = 0x1012;
        Pair<Boolean, byte[]> tlvData = instance.sendRequest(cmdXps, null);

        byte[] tlvData2 = null;
        boolean booleanValue = tlvData.first;
        if(booleanValue) {
            final String message1 = "get XPSNotificationData back!";
            final String magicString1 = "DKF-TSMProxy:";
            Log.e(magicString1, message1);
            tlvData2 = tlvData.second;
        }
        else {
            final String message2 = "get XPSNotificationData fail!";
            final String magicString2 = "DKF-TSMProxy:";
            Log.e(magicString2, message2);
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

    public abstract void loadFromRecord(KeyShareRecord keyShareRecord);

    public final void saveShareRecord(String shareKey, KeyShareRecord keyShareRecord) {
        try {
            DKStorageManager.saveRecord(this.context, keyShareRecord, shareKey);
            if(keyShareRecord instanceof KeyShareRecord) {
                final String message1 = "Save share record successful!";
                final String magicString1 = "DKF-KeyShare:";
                Log.i(magicString1, message1 + keyShareRecord.toString());
            }
        }
        catch(IOException e) {
            e.printStackTrace();
            final String magicString2 = "DKF-KeyShare:";
            final String message2 = "Save share record fail!";
            Log.i(magicString2, message2 + e);
        }
    }

    public final byte[] updateMailbox(
            String secureClientId,
            String mailboxId,
            GenericSharingData genericSharingData
        ) {
        TsmProxy cbInterface = TsmProxy.instance;
        byte[] shareKey = Base64Codec.decode(this.shareKey);
        final int shareKeyLength = 16;
        final int aesType256 = 32;
        // Fall back to another key encoding when the decoded key is not an AES-128/256 key
        if(shareKey.length != shareKeyLength && shareKey.length != aesType256) {
            shareKey = ByteUtils.hexToBytes(this.shareKey);
        }

        final String AEAD_128 = "AEAD_AES_128_GCM";
        final String AEAD_256 = "AEAD_AES_256_GCM";
        String json;
        if(shareKey.length == shareKeyLength) {
            json = AEAD_128;
        }
        else {
            json = AEAD_256;
        }


        byte[] jsonInBytes;
        String s2 = genericSharingData.toJsonString();
        jsonInBytes = s2.getBytes();

        final String updateMailboxJson = "update Mailbox, Json Data length: ";
        final String magicString = "DKF-KeyShare:";
        Log.i(magicString, updateMailboxJson + s2.length());

        byte[] iv = ByteUtils.randomBytes(12);
        final int encryptMode = 1;
        byte[] encData = ByteUtils.aesGcmCrypt(encryptMode, jsonInBytes, iv, shareKey);
        byte[] concatData = ByteUtils.concat(iv, encData);
        String updatedMailboxData = ByteUtils.formatCipherText(json, concatData);

        final String mailboxUpdate = "updateMailbox: ";
        final String magicString2 = "DKF-KeyShare:";
        Log.i(magicString2, mailboxUpdate + mailboxId);
        final String magicString3 = "DKF-KeyShare:";
        Log.i(magicString3, "claim given");
        final String aesKeyType = "aesType: ";
        final String keyType = "DKF-KeyShare:";
        Log.i(keyType, aesKeyType + json);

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

        List<DataBlock> dataBlocks = Arrays.asList(headerClientId, headerEncData, headerMailboxId, headerTokenData);
        for(DataBlock block : dataBlocks) {
            data = ByteUtils.concat(data, block.toBytes());
        }
        data = ByteUtils.encodeTlv(VehicleProtocolConstants.cmdXp, data);

        Log.e("DKF-TSMProxy:", "updateMailbox to server");

        final int cmdTsmRequest = 0x100F;
        Pair<Boolean, byte[]> tlvDataResponse = cbInterface.sendRequest(cmdTsmRequest, data);
        byte[] tlvData = null;
        if(!tlvDataResponse.first) {
            final String NO_TSM_ERR = "request tsm err, return";
            Log.e("DKF-TSMProxy:", NO_TSM_ERR);
        }
        else {
            tlvData = (byte[])tlvDataResponse.second;
        }

        return tlvData;
    }
}
