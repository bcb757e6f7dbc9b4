/*
 * Opens incoming frames encrypted with AES-CCM and turns them into out-of-band pairing data for a
 * vehicle connection, and builds and encrypts outgoing frames. deriveKey makes a 16-byte key with
 * HMAC-SHA256. handleFrame checks the frame, decrypts it with oobKey through ccm, splits out the
 * address, confirm and random values, and passes them to the matching VehicleConnection.
 * buildFrame adds a length header, and encryptCcm also returns the tag on its own.
 */
package app.ble;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.codec.CodecException;
import util.ByteUtils;
import app.uwb.LogHelper;
import app.uwb.RangingManager;

import com.xiaomi.evreza.endpoint.EPConfig;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.CCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public final class DkmParser {

    public static DkmParser instance;
    public RangingManager rangingManager;
    public EPConfig config;
    /**
     * AES key that handleFrame decrypts with; this class never sets it, so it must be assigned
     * before handleFrame runs.
     */
    public byte[] oobKey;
    public final Context context;
    public Handler handler;

    public DkmParser(Context context) {
        this.config = null;
        this.context = context;
        // On devices that are not UWB devices, rangingManager stays null.
        if (VehicleSupportUtils.isUwbDevice(context)) {
            this.rangingManager = RangingManager.getInstance(context);
        }
    }

    // HKDF-SHA256 with an all-zero salt, expanded to 64 bytes; the first 16 bytes are the OOB key
    public static byte[] deriveKey(byte[] info, byte[] secret) {
        byte[] paddedInfo;
        // Info shorter than 8 bytes is left-padded with zeros to 8 bytes, so a 2-byte info ends up
        // in positions 6 and 7.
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
            // Extract step: the PRK is the HMAC of the secret, keyed by the salt.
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
            // Second expand block is HMAC(PRK, block1 | info | 0x02), chained on the first block
            // as HKDF expansion requires.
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
        // Only the first 16 of the 64 expanded bytes are returned.
        byte[] derivedKey = new byte[16];
        System.arraycopy(expandedKey, 0, derivedKey, 0, 16);
        return derivedKey;
    }

    /** AES-CCM with the given tag length, through BouncyCastle; the output of an encryption ends with the tag. */
    public static byte[] ccm(boolean encrypt, byte[] key, byte[] nonce, byte[] input, int macBytes) throws InvalidCipherTextException {
        CCMModeCipher ccm = CCMBlockCipher.newInstance(AESEngine.newInstance());
        // The tag length is given in bits, so a 4-byte tag becomes 32. On decryption the output is
        // the input length minus the tag, and doFinal throws InvalidCipherTextException when the
        // tag does not match.
        ccm.init(encrypt, new AEADParameters(new KeyParameter(key), macBytes * 8, nonce));
        byte[] output = new byte[ccm.getOutputSize(input.length)];
        int length = ccm.processBytes(input, 0, input.length, output, 0);
        ccm.doFinal(output, length);
        return output;
    }

    public final void handleFrame(int vehicleId, byte[] data) throws CodecException {
        VehicleConnection vehicle;
        // A frame needs at least 50 bytes: 38 bytes of ciphertext, an 8-byte nonce and a 4-byte
        // tag. Any bytes after the first 50 are ignored.
        if (data.length < 50) {
            Log.e("DKF-DKMParser:", "FA-RS: Wrong data");
            return;
        }
        byte[] payload = ByteUtils.subArray(data, 0, 38);
        byte[] nonce = ByteUtils.subArray(data, 38, 8);
        byte[] macTag = ByteUtils.subArray(data, 46, 4);
        // CCM decryption takes the ciphertext with the tag at its end, so the tag is appended back
        // onto the payload.
        byte[] cipherText = ByteUtils.concat(payload, macTag);
        byte[] plainText;
        try {
            // A bad tag or an unusable key or nonce is rethrown as CodecException, so no pairing
            // data is built.
            plainText = ccm(false, this.oobKey, nonce, cipherText, macTag.length);
        } catch (InvalidCipherTextException | IllegalArgumentException e) {
            throw new CodecException("FA-RS decrypt failed: " + e.getMessage());
        }
        // The 38-byte plaintext splits into a 6-byte address, then 16 bytes of confirm value at
        // offset 6 and 16 bytes of random value at offset 22.
        byte[] btAddress = ByteUtils.subArray(plainText, 0, 6);
        byte[] confirmValue = ByteUtils.subArray(plainText, 6, 16);
        byte[] randomValue = ByteUtils.subArray(plainText, 22, 16);
        vehicle = ConnectionManager.findVehicleById(vehicleId);
        Log.e("DKF-DKMParser:", "FA-RS: 0 bt_addr: " + ByteUtils.toHex(btAddress));
        // An all-zero address is replaced by the known vehicle's own device address, if that
        // vehicle is found.
        if (ByteUtils.isEqual(btAddress, ByteUtils.hexToBytes("000000000000")) && vehicle != null) {
            btAddress = ByteUtils.addressToBytes(vehicle.device.getAddress());
        }
        LogHelper.logHex(btAddress, new StringBuilder("FA-RS: 1 bt_addr: "), "DKF-DKMParser:");
        // One byte of value 1 is appended, making the address 7 bytes.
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
        int length = body == null ? 0 : body.length;
        header[0] = first;
        header[1] = second;
        // The body length is written big-endian in two bytes, so a 300-byte body gives 0x01 and
        // 0x2C.
        header[2] = (byte) (length >> 8 & 255);
        header[3] = (byte) (length & 255);
        return ByteUtils.concat(header, body);
    }

    public static byte[] encryptCcm(byte[] key, byte[] plainText, byte[] nonce, byte[] macOut) {
        Log.e("DKF-CryptoUtil:", "plaint len is: " + plainText.length);
        try {
            // The tag length comes from macOut's length. For a 38-byte plaintext and a 4-byte
            // macOut the output is 42 bytes, and the tag sits at offsets 38 to 41.
            byte[] cipherText = ccm(true, key, nonce, plainText, macOut.length);
            System.arraycopy(cipherText, plainText.length, macOut, 0, macOut.length);
            return cipherText;
        } catch (InvalidCipherTextException e) {
            e.printStackTrace();
            // On a CCM failure the method returns null and macOut is left unchanged.
            return null;
        }
    }
}
