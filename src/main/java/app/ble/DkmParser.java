package app.ble;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import ccm.CcmBlockCipher;
import ccm.CcmOutputBuffer;
import app.codec.CodecException;
import app.codec.CodecRuntimeException;
import crypto.chacha.AesEngine;
import params.KeyParameter;
import util.ByteUtils;
import app.uwb.LogHelper;
import app.uwb.RangingManager;

import com.xiaomi.evreza.endpoint.CccManager;
import com.xiaomi.evreza.endpoint.EPConfig;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class DkmParser {

    public static DkmParser instance;
    public RangingManager rangingManager;
    public EPConfig config;
    public byte[] oobKey;
    public final Context context;
    public Handler handler;

    public DkmParser(Context context) {
        this.config = null;
        this.context = context;
        if (VehicleSupportUtils.isUwbDevice(context)) {
            this.rangingManager = RangingManager.getInstance(context);
        }
    }

    // HKDF-SHA256 with an all-zero salt, expanded to 64 bytes; the first 16 bytes are the OOB key
    public static byte[] deriveKey(byte[] info, byte[] secret) {
        byte[] paddedInfo;
        if (info != null && info.length < 8) {
            paddedInfo = new byte[8];
            System.arraycopy(info, 0, paddedInfo, 8 - info.length, info.length);
        } else {
            paddedInfo = info;
        }
        byte[] prk = new byte[32];
        byte[] expandedKey = null;
        try {
            Mac instance = Mac.getInstance("HmacSHA256");
            instance.init(new SecretKeySpec(prk, "AES"));
            prk = instance.doFinal(secret);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
            prk = null;
        }
        byte[] firstCounter = {1};
        byte[] secondCounter = {2};
        try {
            Mac instance2 = Mac.getInstance("HmacSHA256");
            instance2.init(new SecretKeySpec(prk, "AES"));
            instance2.update(paddedInfo);
            instance2.update(firstCounter);
            byte[] firstBlock = instance2.doFinal();
            byte[] expanded = new byte[64];
            instance2.update(firstBlock);
            instance2.update(paddedInfo);
            instance2.update(secondCounter);
            byte[] secondBlock = instance2.doFinal();
            System.arraycopy(firstBlock, 0, expanded, 0, 32);
            System.arraycopy(secondBlock, 0, expanded, 32, 32);
            expandedKey = expanded;
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }
        byte[] derivedKey = new byte[16];
        System.arraycopy(expandedKey, 0, derivedKey, 0, 16);
        return derivedKey;
    }

    public final void handleFrame(int vehicleId, byte[] data) throws CodecException {
        VehicleConnection vehicle;
        CccManager.getInstance();
        if (data.length < 50) {
            Log.e("DKF-DKMParser:", "FA-RS: Wrong data");
            return;
        }
        byte[] payload = ByteUtils.subArray(data, 0, 38);
        byte[] nonce = ByteUtils.subArray(data, 38, 8);
        byte[] macTag = ByteUtils.subArray(data, 46, 4);
        byte[] cipherText = ByteUtils.concat(payload, macTag);
        byte[] key = this.oobKey;
        AesEngine aesEngine = new AesEngine();
        CcmBlockCipher ccm = new CcmBlockCipher(aesEngine);
        KeyParameter keyParameter =
                new KeyParameter(key, key.length);
        int macBits = macTag.length * 8;
        ccm.forEncryption = false;
        ccm.nonce = nonce;
        ccm.associatedText = null;
        ccm.macSize = macBits / 8;
        ccm.keyParam = keyParameter;
        if (nonce == null || nonce.length < 7 || nonce.length > 13) {
            throw new IllegalArgumentException("nonce must have length from 7 to 13 octets");
        }
        ccm.engine.reset();
        ccm.mac.reset();
        CcmOutputBuffer ccmOutputBuffer = ccm.buffer;
        ccmOutputBuffer.reset();
        byte[] output = new byte[cipherText.length];
        int inputLength = cipherText.length;
        if (cipherText.length < inputLength + 0) {
            throw new CodecRuntimeException("Input buffer too short");
        }
        ccmOutputBuffer.write(cipherText, 0, inputLength);
        int outputLength = ccm.doFinal(output) + 0;
        byte[] plainText = new byte[outputLength];
        System.arraycopy(output, 0, plainText, 0, outputLength);
        int size = ccm.macSize;
        byte[] macBlock = new byte[size];
        System.arraycopy(ccm.macBlock, 0, macBlock, 0, size);
        byte[] btAddress = ByteUtils.subArray(plainText, 0, 6);
        byte[] confirmValue = ByteUtils.subArray(plainText, 6, 16);
        byte[] randomValue = ByteUtils.subArray(plainText, 22, 16);
        vehicle = ConnectionManager.findVehicleById(vehicleId);
        Log.e("DKF-DKMParser:", "FA-RS: 0 bt_addr: " + ByteUtils.toHex(btAddress));
        if (ByteUtils.isEqual(btAddress, ByteUtils.hexToBytes("000000000000")) && vehicle != null) {
            btAddress = ByteUtils.addressToBytes(vehicle.device.getAddress());
        }
        LogHelper.logHex(btAddress, new StringBuilder("FA-RS: 1 bt_addr: "), "DKF-DKMParser:");
        byte[] addressWithType = ByteUtils.concat(btAddress, new byte[]{1});
        vehicle = ConnectionManager.findVehicleById(vehicleId);
        if (vehicle == null) {
            Log.e("DKF-ConnectionManager:", "un-expected err! Vehicle not find!");
        } else {
            vehicle.buildOobData(addressWithType, confirmValue, randomValue);
        }
    }

    public static byte[] buildFrame(byte first, byte second, byte[] body) {
        byte[] header = new byte[4];
        int length = body.length;
        header[0] = first;
        header[1] = second;
        header[2] = (byte) (length >> 8 & 255);
        header[3] = (byte) (length & 255);
        return ByteUtils.concat(header, body);
    }

    public static byte[] encryptCcm(byte[] key, byte[] plainText, byte[] nonce, byte[] macOut) {
        AesEngine aesEngine = new AesEngine();
        CcmBlockCipher ccm = new CcmBlockCipher(aesEngine);
        KeyParameter keyParameter =
                new KeyParameter(key, key.length);
        int macBits = macOut.length * 8;

        ccm.forEncryption = true;
        ccm.nonce = nonce;
        ccm.associatedText = null;
        ccm.macSize = macBits / 8;
        ccm.keyParam = keyParameter;

        if (nonce.length < 7 || nonce.length > 13) {
            throw new IllegalArgumentException("nonce must have length from 7 to 13 octets");
        }
        ccm.engine.reset();
        ccm.mac.reset();
        CcmOutputBuffer ccmOutputBuffer = ccm.buffer;
        ccmOutputBuffer.reset();
        int outputSize = plainText.length + ccmOutputBuffer.size();

        if (ccm.forEncryption) {
            outputSize += ccm.macSize;
        } else if (outputSize < ccm.macSize) {
            outputSize = 0;
        } else {
            outputSize -= ccm.macSize;
        }

        byte[] output = new byte[outputSize];
        int inputLength = plainText.length;
        if (plainText.length < 0 + inputLength) {
            throw new CodecRuntimeException("Input buffer too short");
        }
        ccmOutputBuffer.write(plainText, 0, inputLength);
        StringBuilder sb = new StringBuilder("plaint len is: ");
        int outOffset = 0;
        sb.append(outOffset);
        Log.e("DKF-CryptoUtil:", sb.toString());
        try {
            int outputLength = ccm.doFinal(output) + outOffset;
            byte[] cipherText = new byte[outputLength];
            System.arraycopy(output, 0, cipherText, 0, outputLength);
            int size = ccm.macSize;
            byte[] macBlock = new byte[size];
            System.arraycopy(ccm.macBlock, 0, macBlock, 0, size);
            System.arraycopy(macBlock, 0, macOut, 0, macOut.length);
            return cipherText;
        } catch (CodecException e) {
            e.printStackTrace();
            return null;
        }
    }
}
