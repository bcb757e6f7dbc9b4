package com.xiaomi.evreza.endpoint;

import android.util.Log;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

import util.ByteUtils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The secure channel of owner pairing after SPAKE2+ (SCP03 style: AES-CBC data, AES-CMAC C-MAC and R-MAC). */
public final class ResponseBuilder {
    public static ResponseBuilder instance;
    public static byte[] encKey;
    public static byte[] macKey;
    public static byte[] rmacKey;
    public static SecretKeySpec aesKeySpec;
    public static KeyParameter cmacParam;
    public static KeyParameter rmacParam;
    private static byte[] chainingValue = new byte[16];
    private static int counter = 1;

    public static void init() {
        getInstance();
        resetKeys();
    }

    public static synchronized ResponseBuilder getInstance() {
        if (instance == null) {
            instance = new ResponseBuilder();
        }
        return instance;
    }

    public static void resetKeys() {
        encKey = null;
        macKey = null;
        rmacKey = null;
        aesKeySpec = null;
        cmacParam = null;
        rmacParam = null;
        chainingValue = new byte[16];
        counter = 1;
    }

    private static byte[] cmac(KeyParameter key, byte[]... parts) {
        CMac mac = new CMac(new AESEngine());
        mac.init(key);
        for (byte[] part : parts) {
            mac.update(part, 0, part.length);
        }
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] cipher(int mode, byte[] data, boolean response) throws GeneralSecurityException {
        byte[] block = new byte[16];
        block[12] = (byte) (counter >>> 24);
        block[13] = (byte) (counter >>> 16);
        block[14] = (byte) (counter >>> 8);
        block[15] = (byte) counter;
        if (response) {
            block[0] = (byte) 0x80;
        }
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, aesKeySpec);
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        cbc.init(mode, aesKeySpec, new IvParameterSpec(ecb.doFinal(block)));
        return cbc.doFinal(data);
    }

    /** Checks the C-MAC (last 8 bytes of the command data) over the chaining value and the command. */
    public final boolean verifyMac(byte[] apdu) {
        if (cmacParam == null || apdu.length < 13 || (apdu[4] & 0xFF) < 8 || apdu.length < 5 + (apdu[4] & 0xFF)) {
            return false;
        }
        int end = 5 + (apdu[4] & 0xFF) - 8;
        byte[] mac = cmac(cmacParam, chainingValue, Arrays.copyOfRange(apdu, 0, end));
        if (!MessageDigest.isEqual(Arrays.copyOf(mac, 8), Arrays.copyOfRange(apdu, end, end + 8))) {
            return false;
        }
        chainingValue = mac;
        return true;
    }

    /** Decrypts the command data and removes its ISO 9797-1 padding; null when it is malformed. */
    public final byte[] decrypt(byte[] data) {
        if (data.length == 0) {
            return data;
        }
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, data, false);
            int end = plain.length - 1;
            while (end >= 0 && plain[end] == 0) {
                end--;
            }
            return end >= 0 && plain[end] == (byte) 0x80 ? Arrays.copyOf(plain, end) : null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e("DKF-SecureChannel", "decrypt failed: " + e);
            return null;
        }
    }

    /** Encrypts the response data (all but the status word) and adds the R-MAC before the status word. */
    public final byte[] wrap(byte[] response) {
        if (aesKeySpec == null || rmacParam == null) {
            return response;
        }
        byte[] data = Arrays.copyOf(response, response.length - 2);
        byte[] sw = Arrays.copyOfRange(response, response.length - 2, response.length);
        try {
            if (data.length > 0) {
                byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
                padded[data.length] = (byte) 0x80;
                data = cipher(Cipher.ENCRYPT_MODE, padded, true);
            }
        } catch (GeneralSecurityException e) {
            Log.e("DKF-SecureChannel", "encrypt failed: " + e);
        }
        counter++;
        byte[] rmac = Arrays.copyOf(cmac(rmacParam, chainingValue, data, sw), 8);
        return ByteUtils.concat(data, rmac, sw);
    }
}
