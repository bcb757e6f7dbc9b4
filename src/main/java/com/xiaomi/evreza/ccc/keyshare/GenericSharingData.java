/*
 * Carries one shared car-key payload and converts it to and from JSON with Gson. toJsonString
 * serializes the annotated fields and nests them under content.genericSharingData, next to a fixed
 * format string. createFromXPSEncryptedData reverses an encrypted, wrapped form. It reads a Base64
 * "data" string and splits off the nonce. It decrypts with the caller's associated data through
 * ByteUtils.crypt, then unwraps content and genericSharingData before handing the inner JSON to
 * Gson. Both conversions print a JSONException and return null instead of throwing it.
 */
package com.xiaomi.evreza.ccc.keyshare;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import codec.Base64Codec;
import util.ByteUtils;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericSharingData {
    private static final String LogTag = "DKF-GenericSharingData:";
    private static final boolean DEBUG = true;
    private static final boolean ERR = true;

    static String GENERIC_SHARING_DATA;
    static String GENERIC_SHARING_FORMAT;
    static String GENERIC_SHARING_CONTENT;
    static String SHARING_DATA_TYPE;
    static String SHARING_ID;
    static String SHARING_DATA;
    static String PIN_LENGTH;
    static String ACTIVATION_OPTION;
    static String AUTH_TYPE;
    static String FRIEND_KEY_ID;
    static String GENERIC_SHARING_FORMAT_STRING;


    static {
        GENERIC_SHARING_DATA = "genericSharingData";
        GENERIC_SHARING_CONTENT = "content";
        GENERIC_SHARING_FORMAT = "format";
        GENERIC_SHARING_FORMAT_STRING = "digitalwallet.carkey.ccc";

        SHARING_DATA_TYPE = "sharingDataType";
        SHARING_ID = "sharingId";
        SHARING_DATA = "sharingData";
        PIN_LENGTH = "pinLength";
        ACTIVATION_OPTION = "activationOptions";
        AUTH_TYPE = "authType";
        FRIEND_KEY_ID = "friendKeyId";
    }

    /**
     * Primitive int, so Gson always writes it and leaves it at 0 when parsed JSON lacks
     * sharingDataType; the boxed and array fields below are left out of the output when null.
     */
    @SerializedName("sharingDataType")
    int mSharingDataType;
    @SerializedName("sharingId")
    String mSharingId;
    /**
     * Holds hex text; getSharingData decodes it to bytes, while toString returns it unchanged.
     */
    @SerializedName("sharingData")
    String mSharingData;
    @SerializedName("pinCodeLength")
    Integer mPinCodeLen;
    @SerializedName("pinLength")
    Integer mPinLen;
    @SerializedName("activationOptions")
    String[] mActivationOptions;
    @SerializedName("authType")
    String[] mAuthType;
    @SerializedName("friendKeyId")
    String mFriendKeyId;

    @Override
    public String toString() {
        return this.mSharingData;
    }

    public String[] getActivationOptions() {
        return this.mActivationOptions;
    }

    public String[] getAuthType() {
        return this.mAuthType;
    }

    public String getFriendKeyId() {
        return this.mFriendKeyId;
    }

    public byte[] getSharingData() {
        return ByteUtils.hexToBytes(this.mSharingData);
    }

    public int getSharingDataType() {
        return this.mSharingDataType;
    }

    public String getSharingId() {
        return this.mSharingId;
    }

    public void setActivationOptions(String[] val) {
        this.mActivationOptions = val;
    }

    public void setAuthType(String[] val) {
        this.mAuthType = val;
    }

    public void setFriendKeyId(String val) {
        this.mFriendKeyId = val;
    }

    /**
     * Keeps both pin keys in step, so a value of 6 serializes as both "pinLength":6 and
     * "pinCodeLength":6.
     */
    public void setPinLen(Integer val) {
        this.mPinLen = val;
        this.mPinCodeLen = this.mPinLen;
    }

    public void setSharingData(String str) {
        this.mSharingData = str;
    }

    public void setSharingDataType(int val) {
        this.mSharingDataType = val;
    }

    public void setSharingId(String val) {
        this.mSharingId = val;
    }

    /**
     * The Gson output is parsed again into a JSONObject so it can be nested, and static constants
     * are not serialized. Example result:
     * {"content":{"genericSharingData":{"sharingDataType":1,...}},"format":"digitalwallet.carkey.ccc"},
     * with key order left to JSONObject.
     */
    public String toJsonString() {
        String jsonStr = null;
        try {
            Gson gson = new Gson();
            String contentJsonStr = gson.toJson(this, GenericSharingData.class);

            JSONObject contentJson = new JSONObject(contentJsonStr);

            JSONObject dataJson = new JSONObject();
            JSONObject rootJsonData = new JSONObject();

            dataJson.put(GENERIC_SHARING_DATA, contentJson);
            rootJsonData.put(GENERIC_SHARING_CONTENT, dataJson);
            rootJsonData.put(GENERIC_SHARING_FORMAT, GENERIC_SHARING_FORMAT_STRING);
            jsonStr = rootJsonData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonStr;
    }

    public static GenericSharingData createFromXPSEncryptedData(byte[] xpsEncryptedData,
                                                                byte[] associatedData) {
        GenericSharingData shareData = null;
        String jsonEncodeNonceDataString;
        byte[] encodeNonceData;
        byte[] dataForNonce;
        byte[] rawEncryptedData;
        try {
            JSONObject jsonObject = new JSONObject(new String(xpsEncryptedData));
            jsonEncodeNonceDataString = jsonObject.getString("data");
            Log.i(LogTag, "encrypted Json data: " + jsonEncodeNonceDataString);
            encodeNonceData = Base64Codec.decode(jsonEncodeNonceDataString);
            // the first 12 bytes are the nonce, the rest is the encrypted data
            dataForNonce = ByteUtils.subArray(encodeNonceData, 0, 12);
            rawEncryptedData = ByteUtils.subArrayFrom(12, encodeNonceData);
            // associatedData is passed unchanged to ByteUtils.crypt together with the split-off
            // nonce.
            byte[] decryptedData = ByteUtils.crypt(Cipher.DECRYPT_MODE, rawEncryptedData, dataForNonce,
                    associatedData);
            String decryptedDataString = new String(decryptedData);

            // The decrypted text is JSON whose content entry is read as a string and parsed again;
            // its genericSharingData entry is then read the same way for Gson.
            JSONObject jsonObject1 = new JSONObject(decryptedDataString);

            String content = jsonObject1.getString(GENERIC_SHARING_CONTENT);
            JSONObject jsonObject2 = new JSONObject(content);

            Gson gson = new Gson();
            shareData = gson.fromJson(jsonObject2.getString(GENERIC_SHARING_DATA),
                    GenericSharingData.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return shareData;
    }
}
