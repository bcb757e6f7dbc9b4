/*
 * Base for task builders that hold the secure element channel, a TSM client and a SecureRandom,
 * and turn a request into a runnable task through the abstract buildTask. It also creates 16-byte
 * digital key identifiers in two layouts. createKeyId appends a hash of a UTC timestamp and a
 * random number. createMiKeyId appends VIN bytes, a packed local timestamp, a user byte and a hash
 * of device details. Both return null on bad input or when SHA-256 is unavailable, so callers must
 * check the result.
 */
package evreza.task;

import android.os.Build;

import app.evreza.ipc.BleLocalService2;
import app.evreza.ipc.TsmClient;

import util.ByteUtils;
import app.uwb.LogHelper;
import se.ApduChannel;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

/**
 * EvreZa task factory
 */
public abstract class EvreZaTaskFactory {
    /**
     * SE channel
     */
    public final ApduChannel channel;
    public final TsmClient tsmClient;
    /**
     * SecureRandom supplies both the random number in createKeyId and the eight random bytes in
     * createMiKeyId.
     */
    public final Random random = new SecureRandom();
    public ReentrantLock lock;
    public BleLocalService2 bleService;

    public EvreZaTaskFactory(ApduChannel channel, TsmClient tsmClient) {
        this.channel = channel;
        this.tsmClient = tsmClient;
    }

    /**
     * Get bytes
     *
     * @return default bytes
     */
    public static byte[] defaultBytes() {
        // Returns a new two-byte array on every call, so a caller can modify it without affecting
        // other callers.
        return new byte[]{0x00, 0x01};
    }

    /**
     * Create DKID
     *
     * @param dkType   dkType
     * @param oemCertId oemCertId
     * @return DKID
     */
    public final byte[] createKeyId(byte[] dkType, byte[] oemCertId) {
        // Both inputs must be exactly two bytes because the identifier starts with a fixed
        // four-byte prefix; any other length yields null rather than an exception.
        if (dkType.length != 2 || oemCertId.length != 2) {
            ByteUtils.logWarn("ICCOA2_EvreZaTaskBuilder", "createKeyId parameter is invalid");
            return null;
        }
        byte[] typeCertBytes = ByteUtils.concat(dkType, oemCertId);

        // The timestamp is formatted in UTC with millisecond precision; the appended random number
        // makes two calls in the same millisecond hash different content unless the random values
        // collide.
        final SimpleDateFormat timestampFormat =
                new SimpleDateFormat("yyyyMMddHHmmss.SSS", Locale.US);
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timeStr = timestampFormat.format(new Date());
        final int randomNumber = random.nextInt(Integer.MAX_VALUE);
        // The random value is appended as decimal text, such as the timestamp string followed by
        // digits like 123456; getBytes uses the platform default charset.
        byte[] timeContent = (timeStr + randomNumber).getBytes();
        ByteUtils.logInfo("ICCOA2_EvreZaTaskBuilder",
                "createKeyId timeStr=" + timeStr
                        + ", randomNumber=" + randomNumber
                        + ", content=" + ByteUtils.toHex(timeContent));
        byte[] digestTime;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(timeContent);
            digestTime = messageDigest.digest();
            ByteUtils.logInfo("ICCOA2_EvreZaTaskBuilder",
                    "createKeyId digest=" + ByteUtils.toHex((digestTime)));
        } catch (NoSuchAlgorithmException e) {
            ByteUtils.logError("ICCOA2_EvreZaTaskBuilder", "createKeyId NoSuchAlgorithmException", e);
            return null;
        }
        final int digestTimeLen = digestTime.length;
        final int HASH_PREFIX_LEN = 12;
        byte[] digestTimeBytes = new byte[HASH_PREFIX_LEN];
        // Copies the last 12 of the 32 SHA-256 bytes (offsets 20 to 31), so the key ID is 2 + 2 +
        // 12 = 16 bytes.
        System.arraycopy(digestTime, digestTimeLen - HASH_PREFIX_LEN, digestTimeBytes, 0,
                HASH_PREFIX_LEN);
        byte[] keyId = ByteUtils.concat(typeCertBytes, digestTimeBytes);
        ByteUtils.logInfo("ICCOA2_EvreZaTaskBuilder",
                "createKeyId --> keyId : " + ByteUtils.toHex(keyId));
        return keyId;
    }

    /**
     * Create DKID
     *
     * @param dkType    dkType
     * @param oemCertId oemCertId
     * @param vIn       vehicle identification number
     * @param isNfc     channel type
     * @return DKID: dkType + oemCertId + last three VIN bytes + timestamp + user byte + last three hash bytes
     */
    public final byte[] createMiKeyId(byte[] dkType, byte[] oemCertId, byte[] vIn, boolean isNfc) {
        if (dkType.length != 2 || oemCertId.length != 2) {
            ByteUtils.logWarn("ICCOA2_EvreZaTaskBuilder", "createMiKeyId parameter is invalid");
            return null;
        }
        byte[] typeCertBytes = ByteUtils.concat(dkType, oemCertId);

        // Only the last three VIN bytes are used, so the VIN needs at least three bytes; null or
        // shorter input is logged and returns null.
        if (vIn == null || vIn.length < 3) {
            LogHelper.logEncodedBytes(vIn, new StringBuilder("createMiKeyId vehicleId is invalid: "), "ICCOA2_EvreZaTaskBuilder");
            return null;
        }
        byte[] vinLastBytes = new byte[]{vIn[vIn.length - 3], vIn[vIn.length - 2], vIn[vIn.length - 1]};
        Date date = new Date();
        // Ten decimal digits in the device's default time zone are read as hex pairs, so each
        // two-digit field becomes one byte whose hex reads the same (minutes 30 become 0x30); any
        // result other than five bytes aborts.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmm", Locale.US);
        byte[] byteTimestamp = ByteUtils.hexToBytes(formatter.format(date));
        if (byteTimestamp == null || byteTimestamp.length != 5) {
            LogHelper.logEncodedBytes(vIn, new StringBuilder("createMiKeyId timeStamp is invalid: "), "ICCOA2_EvreZaTaskBuilder");
            return null;
        }
        byte keyType = 0x01;
        // The high nibble marks the channel and the low bit the key type: NFC gives 0x11,
        // otherwise 0x21.
        byte userType = (byte) (isNfc ? 0x10 : 0x20);
        byte userByte = (byte) (userType | keyType);

        byte[] randomBytes = new byte[8];
        random.nextBytes(randomBytes);
        // Brand, device name, SDK level, a millisecond timestamp and eight fresh random bytes are
        // hashed only to obtain three varying tail bytes.
        String infoStr = "brand:"
                + Build.BRAND
                + " device:"
                + Build.DEVICE
                + " sdk:"
                + Build.VERSION.SDK_INT
                + " time:"
                + new SimpleDateFormat("yyMMddHHmmssSSS", Locale.US).format(date)
                + " -- "
                + ByteUtils.toHex(randomBytes);
        ByteUtils.logInfo("ICCOA2_EvreZaTaskBuilder",
                "createMiKeyId vehicleIdLastBytes=" + ByteUtils.toHex(vinLastBytes)
                        + ", timeStamp" + ByteUtils.toHex(byteTimestamp)
                        + ", userByte=" + String.format("%02x", userByte & 0xff)
                        + ", infoStr=" + infoStr);

        byte[] hashLastBytes;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(infoStr.getBytes());
            byte[] digest = messageDigest.digest();

            ByteUtils.logInfo("ICCOA2_EvreZaTaskBuilder",
                    "createMiKeyId digest=" + ByteUtils.toHex(digest));
            // 取哈希值最后三个字节
            final int HASH_PREFIX_LEN = 3;
            hashLastBytes = ByteUtils.copyRange(digest, digest.length - HASH_PREFIX_LEN, 3);
        } catch (NoSuchAlgorithmException e) {
            ByteUtils.logError("ICCOA2_EvreZaTaskBuilder", "createMiKeyId NoSuchAlgorithmException", e);
            return null;
        }
        // Layout is 2+2 type and cert bytes, 3 VIN bytes, 5 timestamp bytes, 1 user byte and 3
        // hash bytes, 16 bytes in total.
        byte[] keyId = ByteUtils.concatFive((typeCertBytes), (vinLastBytes), (byteTimestamp),
                new byte[]{userByte}, hashLastBytes);
        ByteUtils.logInfo("ICCOA2_EvreZaTaskBuilder",
                "createMiKeyId --> keyId : " + ByteUtils.toHex(keyId));
        return keyId;
    }

    /**
     * create task base on params
     *
     * @param params param
     * @return EvreZaBaseTask
     */
    public abstract EvreZaBaseTask buildTask(EvreZaRequest params);
}
