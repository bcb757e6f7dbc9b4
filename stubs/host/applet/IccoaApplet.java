package applet;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowSecureElementService;

import channel.BleApduChannel;

import keystore.AndroidKeyStoreProvider;
import tlv.TlvEntry;
import util.ByteUtils;

/**
 * Stand-in for the ICCOA digital-key applet on the phone's eSE (reached through OMAPI as reader "eSE1"): the keys the
 * TSM installs, their info (INS 80), RKE signing (86), the vehicle's auth (89, control flow 81), the BLE key (76), and
 * attestation signing / decryption of the BLE info the TSM sealed for a key (BleApduChannel's INS and tags).
 */
public final class IccoaApplet extends ShadowSecureElementService.MockApplet {
    /** One key as the TSM personalised it; the vehicle holds its public key. */
    public static final class Key {
        public final byte[] keyId;
        public final byte[] vehicleId;
        public final String name;
        public final int role;
        public int status = 3;
        final KeyPair pair;
        final LocalDateTime start = LocalDateTime.now().minusDays(1);
        /** The key's transport key that the TSM personalises with it and seals the vehicle's BLE info under. */
        final byte[] transportKey = ByteUtils.randomBytes(16);

        Key(byte[] keyId, byte[] vehicleId, String name, int role) {
            this.keyId = keyId;
            this.vehicleId = vehicleId;
            this.name = name;
            this.role = role;
            try {
                this.pair = AndroidKeyStoreProvider.ecKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public PublicKey publicKey() {
            return pair.getPublic();
        }

        /** AES under the transport key; null when the data isn't sealed under it. */
        public byte[] crypt(int mode, byte[] data) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(mode, new SecretKeySpec(transportKey, "AES"));
                return cipher.doFinal(data);
            } catch (Exception e) {
                return null;
            }
        }
    }

    public final Map<String, Key> keys = new LinkedHashMap<>();
    public final Map<String, Integer> commands = new HashMap<>();

    public IccoaApplet() {
        super("eSE1", AppletConstants.AID);
        setSelectResponse(ByteUtils.hexToBytes("9000"));
    }

    public synchronized Key install(byte[] keyId, byte[] vehicleId, String name, int role) {
        Key key = new Key(keyId, vehicleId, name, role);
        keys.put(ByteUtils.toHex(keyId), key);
        return key;
    }

    @Override
    public synchronized byte[] processRequestApdu(byte[] apdu) {
        String ins = String.format("%02X", apdu[1]);
        commands.merge(ins, 1, Integer::sum);
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 255)) : new byte[0];
        Map<String, byte[]> in = tlvs(data);
        byte[] appletRandom = ByteUtils.randomBytes(16);
        if ((apdu[1] & 255) == BleApduChannel.INS_SIGN_ATTESTATION || (apdu[1] & 255) == BleApduChannel.INS_DECRYPT_BLE_INFO) {
            return keyCommand(apdu[1] & 255, in);
        }
        switch (ins) {
            case "80": { // key info: P1 0 all keys, 1 by key id (89), 2 by vehicle OEM (5F31)
                byte[] out = new byte[0];
                for (Key key : keys.values()) {
                    boolean match = apdu[2] == 0 || apdu[2] == 1 && Arrays.equals(in.get("89"), key.keyId)
                            || apdu[2] == 2 && Arrays.equals(in.get("5F31"), Arrays.copyOf(key.vehicleId, 2));
                    out = match ? ByteUtils.concat(out, ByteUtils.buildTlv(new byte[]{0x6F}, info(key))) : out;
                }
                return out.length == 0 && apdu[2] != 0 ? sw(0x6A88) : ByteUtils.concat(out, sw(0x9000));
            }
            case "86": { // sign an RKE / status command: 89 key id, 57 command, 8A vehicle random
                Key key = keys.get(ByteUtils.toHex(in.get("89")));
                return key == null ? sw(0x6A88) : ByteUtils.concat(tlv("9E", sign(key, data, appletRandom)), tlv("9C", appletRandom), sw(0x9000));
            }
            case "89": { // the vehicle's auth: 83 vehicle id, 8A vehicle random
                Key key = null;
                for (Key k : keys.values()) {
                    key = Arrays.equals(k.vehicleId, in.get("83")) && k.status == 3 ? k : key;
                }
                return key == null ? sw(0x6A88) : ByteUtils.concat(tlv("89", key.keyId), tlv("9C", appletRandom),
                        tlv("9E", sign(key, ByteUtils.concat(in.get("83"), in.get("8A")), appletRandom)), sw(0x9000));
            }
            case "81": // control flow from the vehicle
                return sw(0x9000);
            case "76": // the BLE session's AES key
                return ByteUtils.concat(appletRandom, sw(0x9000));
            default:
                return sw(0x6D00);
        }
    }

    /** Signs an attestation (57) or opens the sealed BLE info (8B key, 8C IRK, 8D address) of the key named by 89. */
    private byte[] keyCommand(int ins, Map<String, byte[]> in) {
        Key key = keys.get(ByteUtils.toHex(in.get("89")));
        if (key == null || ins == BleApduChannel.INS_SIGN_ATTESTATION && in.get("57") == null) {
            return sw(0x6A88);
        }
        if (ins == BleApduChannel.INS_SIGN_ATTESTATION) {
            return ByteUtils.concat(tlv("9E", sign(key, in.get("57"), new byte[0])), sw(0x9000));
        }
        byte[] out = new byte[0];
        for (byte tag : new byte[]{BleApduChannel.TAG_BLE_KEY, BleApduChannel.TAG_IRK, BleApduChannel.TAG_ADDRESS}) {
            byte[] plain = in.get(ByteUtils.toHex(new byte[]{tag})) == null ? null : key.crypt(Cipher.DECRYPT_MODE, in.get(ByteUtils.toHex(new byte[]{tag})));
            if (plain == null) {
                return sw(0x6982);
            }
            out = ByteUtils.concat(out, ByteUtils.buildTlv(new byte[]{tag}, plain));
        }
        return ByteUtils.concat(out, sw(0x9000));
    }

    private byte[] info(Key key) {
        DateTimeFormatter time = DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'");
        return ByteUtils.concat(tlv("82", new byte[]{0, 0, 0, 1}), tlv("83", key.vehicleId),
                tlv("84", time.format(key.start).getBytes(StandardCharsets.US_ASCII)),
                tlv("85", time.format(key.start.plusYears(1)).getBytes(StandardCharsets.US_ASCII)),
                tlv("86", key.name.getBytes(StandardCharsets.UTF_8)), tlv("87", new byte[]{(byte) key.role}),
                tlv("88", new byte[]{(byte) key.status}), tlv("89", key.keyId));
    }

    /** ECDSA P-256 over message || applet random, as r || s. */
    static byte[] sign(Key key, byte[] message, byte[] appletRandom) {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
            signature.initSign((PrivateKey) key.pair.getPrivate());
            signature.update(ByteUtils.concat(message, appletRandom));
            return signature.sign();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean verify(PublicKey key, byte[] message, byte[] appletRandom, byte[] sig) {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
            signature.initVerify(key);
            signature.update(ByteUtils.concat(message, appletRandom));
            return sig != null && signature.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    /** Top-level TLVs by tag (hex). */
    public static Map<String, byte[]> tlvs(byte[] data) {
        Map<String, byte[]> map = new LinkedHashMap<>();
        for (TlvEntry entry : ByteUtils.parseTlv(data)) {
            map.put(ByteUtils.toHex(entry.tag.bytes), entry.value);
        }
        return map;
    }

    public static byte[] tlv(String tag, byte[] value) {
        return ByteUtils.buildTlv(ByteUtils.hexToBytes(tag), value);
    }

    static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }
}
