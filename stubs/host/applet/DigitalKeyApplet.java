package applet;

import com.miui.tsmclient.TsmClientHost;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;
import keystore.AndroidKeyStoreProvider;
import util.ByteUtils;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowSecureElementService;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;

/**
 * Stand-in for the secure element's CCC digital-key applet (AID A000000809434343444B417631 on reader eSE1) and the CRS applet
 * (A00000015143525300) that switches it for contactless use: ShadowSecureElementService MockApplets that keep the endpoints
 * (keys, certificates, settings, mailboxes, counters) and answer EndpointManager's APDUs with what they compute from them.
 * A vehicle's standard transaction (AUTH0 ... CONTROL FLOW) that is a new key's first leaves an end-of-transaction notification:
 * while the applet holds it, it answers 91 00, and hands it out on VehicleProtocolConstants.fetchNotificationApdu. Within the
 * transaction the vehicle's EXCHANGE writes the endpoint's mailboxes (AUTH1's secure channel left out, as AUTH0's keys are).
 */
public class DigitalKeyApplet extends ShadowSecureElementService.MockApplet {
    public static final String READER = "eSE1";
    public static final byte[] AID = Hex.decode("A000000809434343444B417631"), CRS_AID = Hex.decode("A00000015143525300");
    static final byte[] OK = {(byte) 0x90, 0}, NOT_FOUND = {0x6A, (byte) 0x88}, WRONG_DATA = {0x6A, (byte) 0x80},
            NOT_ALLOWED = {0x69, (byte) 0x85}, NO_INS = {0x6D, 0};

    /** One endpoint (digital key): its key pair and certificate, 807E settings by tag, mailboxes and signature counter. */
    public static final class Endpoint {
        public final byte[] keyId, vehicleId;
        public final KeyPair key;
        public final X509Certificate certificate;
        public final Map<Integer, byte[]> settings = new TreeMap<>();
        public final byte[] privateMailbox, confidentialMailbox;
        public byte status = 1;
        public int signatures, transactions;
        /** The key that CREATE ENCRYPTION KEY made, for which the confidential mailbox's data comes sealed. */
        public KeyPair encryptionKey;

        Endpoint(KeyPair key, X509Certificate certificate, byte[] vehicleId, int privateSize, int confidentialSize) throws GeneralSecurityException {
            this.keyId = keyId(key.getPublic());
            this.key = key;
            this.certificate = certificate;
            this.vehicleId = vehicleId;
            this.privateMailbox = new byte[privateSize];
            this.confidentialMailbox = new byte[confidentialSize];
        }
    }

    public final String oemId;
    public final KeyPair instanceCaKey;
    public final X509Certificate instanceCa;
    public final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    public final ShadowSecureElementService.MockApplet crs;
    public boolean contactless = true;
    private byte[] buffer = new byte[0], notification;
    private Endpoint transacting;

    public DigitalKeyApplet(String oemId) throws Exception {
        super(READER, AID);
        this.oemId = oemId;
        instanceCaKey = AndroidKeyStoreProvider.ecKeyPair();
        instanceCa = AndroidKeyStoreProvider.issue(name("Instance CA " + oemId, oemId), instanceCaKey.getPublic(), null,
                instanceCaKey.getPrivate(), BigInteger.ONE, new Date(), years(20));
        crs = new ShadowSecureElementService.MockApplet(READER, CRS_AID) {
            @Override
            public byte[] processRequestApdu(byte[] apdu) {
                super.processRequestApdu(apdu);
                if (apdu[1] != (byte) 0xF0) {
                    return NO_INS;
                }
                if (!Arrays.areEqual(tlvs(data(apdu)).get(0x4F), AID)) {
                    return NOT_FOUND;
                }
                contactless = apdu[3] == 1;
                return OK;
            }
        };
    }

    /** Puts the applet and its CRS on the eSE reader that android.se.omapi serves. */
    public static DigitalKeyApplet install(String oemId) throws Exception {
        DigitalKeyApplet applet = new DigitalKeyApplet(oemId);
        ShadowSecureElementService.addMockApplet(applet);
        ShadowSecureElementService.addMockApplet(applet.crs);
        return applet;
    }

    /** Creates an endpoint for the vehicle, its certificate issued by the instance CA (CN the endpoint id, O the vehicle id). */
    public synchronized Endpoint createEndpoint(byte[] vehicleId, String endpointId, Date notBefore, Date notAfter, int mailboxSize) throws Exception {
        KeyPair key = AndroidKeyStoreProvider.ecKeyPair();
        X509Certificate cert = AndroidKeyStoreProvider.issue(name(endpointId, Hex.toHexString(vehicleId).toUpperCase()), key.getPublic(),
                instanceCa, instanceCaKey.getPrivate(), BigInteger.valueOf(endpoints.size() + 2), notBefore, notAfter);
        Endpoint endpoint = new Endpoint(key, cert, vehicleId, mailboxSize, mailboxSize);
        endpoints.put(Hex.toHexString(endpoint.keyId), endpoint);
        return endpoint;
    }

    public synchronized Endpoint endpoint(byte[] keyId) {
        return keyId == null ? null : endpoints.get(Hex.toHexString(keyId));
    }

    @Override
    public synchronized byte[] processRequestApdu(byte[] apdu) {
        super.processRequestApdu(apdu);
        if (Arrays.areEqual(Arrays.copyOf(apdu, 4), Arrays.copyOf(VehicleProtocolConstants.fetchNotificationApdu, 4))) {
            byte[] pending = notification == null ? new byte[0] : notification;
            notification = null;
            return ok(pending);
        }
        byte[] answer;
        try {
            answer = answer(apdu[1] & 0xFF, apdu[2] & 0xFF, (apdu[2] & 0xFF) << 8 | apdu[3] & 0xFF, data(apdu));
        } catch (Exception e) {
            return WRONG_DATA;
        }
        boolean done = Arrays.areEqual(Arrays.copyOfRange(answer, answer.length - 2, answer.length), OK);
        return notification != null && done ? concat(Arrays.copyOf(answer, answer.length - 2), new byte[]{(byte) 0x91, 0}) : answer;
    }

    /** The event the applet raises when a vehicle's transaction with the key ends by CONTROL FLOW p1 p2 (14: end of transaction). */
    public static byte[] endOfTransaction(byte[] keyId, byte[] vehicleId, int p1, int p2) {
        return tlv(0x7F60, tlv(0x81, new byte[]{0x0E}), tlv(0xA0, tlv(0x50, keyId), tlv(0x4D, vehicleId)), tlv(0x8E, new byte[]{(byte) p1, (byte) p2}));
    }

    private byte[] answer(int ins, int p1, int offset, byte[] data) throws Exception {
        Map<Integer, byte[]> tlv = tlvs(data);
        Endpoint endpoint = endpoint(tlv.get(0x50));
        switch (ins) {
            case 0xD0: // WRITE BUFFER at offset
                buffer = Arrays.copyOf(buffer, Math.max(buffer.length, offset + data.length));
                System.arraycopy(data, 0, buffer, offset, data.length);
                return OK;
            case 0xB0: // READ BUFFER: 80 01 size at offset
                return ok(Arrays.copyOfRange(buffer, offset, offset + (tlv.get(0x80)[0] & 0xFF)));
            case 0x70: { // CREATE ENDPOINT from the 7F27 configuration in the buffer; the certificate is left in the buffer
                Map<Integer, byte[]> config = tlvs(tlvs(buffer).get(0x7F27));
                Date now = new Date();
                int size = config.containsKey(0x4B) ? new BigInteger(1, config.get(0x4B)).intValue() : 256;
                return buffered(createEndpoint(config.get(0x4D), new String(config.get(0x5F20), StandardCharsets.UTF_8),
                        date(config.get(0x51), now), date(config.get(0x52), years(1)), size).certificate.getEncoded());
            }
            case 0x76: { // LIST (no data: status + key id of each endpoint) or VIEW P1 of the key id
                if (data.length == 0) {
                    ByteArrayOutputStream list = new ByteArrayOutputStream();
                    for (Endpoint each : endpoints.values()) {
                        list.write(each.status);
                        list.write(each.keyId);
                    }
                    return buffered(list.toByteArray());
                }
                endpoint = endpoint(data);
                if (endpoint == null) {
                    return NOT_FOUND;
                }
                byte[] setting = endpoint.settings.get(p1);
                return buffered(p1 == 0x02 ? endpoint.certificate.getEncoded() : p1 == 0x04 ? new byte[]{endpoint.status}
                        : setting == null ? new byte[0] : tlv(p1, setting));
            }
            case 0x72: { // TERMINATION ATTESTATION: 7F2E { 50 key id, 91 random }; the endpoint stops working
                Map<Integer, byte[]> request = tlvs(tlv.get(0x7F2E));
                endpoint = endpoint(request.get(0x50));
                if (endpoint == null) {
                    return NOT_FOUND;
                }
                endpoint.status = 0;
                byte[] signed = concat(endpoint.keyId, request.get(0x91));
                return buffered(concat(tlv(0x50, endpoint.keyId), tlv(0x91, request.get(0x91)), tlv(0x9E, sign(endpoint.key.getPrivate(), signed))));
            }
            case 0x74: // TERMINATE (delete) ENDPOINT
                return endpoint == null ? NOT_FOUND : endpoints.remove(Hex.toHexString(endpoint.keyId)) != null ? OK : NOT_FOUND;
            case 0x78: { // READ PRIVATE MAILBOX: 50 key id, 80 01 size at offset
                int size = tlv.get(0x80)[0] & 0xFF;
                return endpoint == null ? NOT_FOUND : offset + size > endpoint.privateMailbox.length ? WRONG_DATA
                        : ok(Arrays.copyOfRange(endpoint.privateMailbox, offset, offset + size));
            }
            case 0x7A: // WRITE PRIVATE MAILBOX: 50 key id, 4B data at offset
                return endpoint == null ? NOT_FOUND : write(endpoint.privateMailbox, offset, tlv.get(0x4B));
            case 0x7C: { // WRITE CONFIDENTIAL MAILBOX from the buffer: 4A data sealed (ECIES_v1) for the encryption key, 97 ephemeral key
                Map<Integer, byte[]> request = tlvs(buffer);
                return endpoint == null ? NOT_FOUND : write(endpoint.confidentialMailbox, 0, TsmClientHost.ecies(Cipher.DECRYPT_MODE,
                        endpoint.encryptionKey.getPrivate(), TsmClientHost.publicKey(request.get(0x97)), request.get(0x97),
                        TsmClientHost.point(endpoint.encryptionKey.getPublic()), request.get(0x4A)));
            }
            case 0x7E: // SETUP ENDPOINT: the settings that follow the key id, by tag
                if (endpoint == null) {
                    return NOT_FOUND;
                }
                tlv.remove(0x50);
                endpoint.settings.putAll(tlv);
                return OK;
            case 0x8A: { // CREATE ENCRYPTION KEY: its attestation 7F73, a certificate issued by the endpoint, is left in the buffer
                if (endpoint == null) {
                    return NOT_FOUND;
                }
                KeyPair encryptionKey = endpoint.encryptionKey = AndroidKeyStoreProvider.ecKeyPair();
                return buffered(tlv(0x7F73, AndroidKeyStoreProvider.issue(name("Encryption key",
                        Hex.toHexString(endpoint.vehicleId).toUpperCase()), encryptionKey.getPublic(), endpoint.certificate,
                        endpoint.key.getPrivate(), BigInteger.ONE, new Date(), endpoint.certificate.getNotAfter()).getEncoded()));
            }
            case 0x30: { // SIGN 58 hash: 9E signature over 97 (key id | hash | counter), 5D counter
                if (endpoint == null) {
                    return NOT_FOUND;
                }
                if (endpoint.status != 1) {
                    return NOT_ALLOWED;
                }
                byte[] counter = ByteBuffer.allocate(4).putInt(++endpoint.signatures).array();
                byte[] signed = concat(endpoint.keyId, tlv.get(0x58), counter);
                return ok(concat(tlv(0x9E, sign(endpoint.key.getPrivate(), signed)), tlv(0x97, signed), tlv(0x5D, counter)));
            }
            case 0x80: // AUTH0 of a vehicle's standard transaction: 4D picks the vehicle's newest working endpoint; 86 its ephemeral key
                transacting = null;
                for (Endpoint each : endpoints.values()) {
                    if (each.status == 1 && Arrays.areEqual(each.vehicleId, tlv.get(0x4D))) {
                        transacting = each;
                    }
                }
                return transacting == null ? NOT_FOUND : ok(tlv(0x86, SubjectPublicKeyInfo.getInstance(
                        AndroidKeyStoreProvider.ecKeyPair().getPublic().getEncoded()).getPublicKeyData().getBytes()));
            case 0xC9: { // EXCHANGE in the vehicle's transaction: 8A offset (2 bytes) | data for the private mailbox, 8B for the confidential one
                byte[] result = transacting == null ? NOT_ALLOWED : OK;
                for (Map.Entry<Integer, byte[]> write : tlv.entrySet()) {
                    byte[] value = write.getValue();
                    result = result != OK ? result : write(write.getKey() == 0x8A ? transacting.privateMailbox : transacting.confidentialMailbox,
                            (value[0] & 0xFF) << 8 | value[1] & 0xFF, Arrays.copyOfRange(value, 2, value.length));
                }
                return result;
            }
            case 0x3C: // CONTROL FLOW ends the transaction; the endpoint's first one leaves the end-of-transaction notification
                if (transacting == null) {
                    return NOT_ALLOWED;
                }
                if (transacting.transactions++ == 0) {
                    notification = endOfTransaction(transacting.keyId, transacting.vehicleId, p1, offset & 0xFF);
                }
                transacting = null;
                return OK;
            case 0xA0: // GET STATUS of the user authentication for slot 80: the applet asks for none
                return tlv.containsKey(0x80) ? OK : WRONG_DATA;
            case 0x32: { // AUTHORIZE a friend's endpoint (7F72, issued by the instance CA 7F71 in the buffer): the endpoint signs
                // 92 random | friend key id | 58 entitlement; 4A gives the immobilizer tokens at 4A (offset, length) of its confidential
                // mailbox, sealed (ECIES_v1) for the friend's encryption key (7F73 in the buffer) with the ephemeral key 97
                Map<Integer, byte[]> chain = tlvs(buffer);
                X509Certificate friend = ByteUtils.parseCertificate(chain.get(0x7F72));
                friend.verify(ByteUtils.parseCertificate(chain.get(0x7F71)).getPublicKey());
                if (endpoint == null || endpoint.status != 1) {
                    return NOT_ALLOWED;
                }
                byte[] random = random(8);
                byte[] signature = sign(endpoint.key.getPrivate(), concat(random, keyId(friend.getPublicKey()), tlv.get(0x58)));
                ByteBuffer token = tlv.containsKey(0x4A) ? ByteBuffer.wrap(tlv.get(0x4A)) : null;
                if (token == null) {
                    return buffered(concat(tlv(0x9E, signature), tlv(0x92, random)));
                }
                int from = token.getShort() & 0xFFFF;
                JSONObject sealed = TsmClientHost.sealFor(ByteUtils.parseCertificate(chain.get(0x7F73)).getPublicKey(),
                        Arrays.copyOfRange(endpoint.confidentialMailbox, from, from + (token.getShort() & 0xFFFF)));
                return buffered(concat(tlv(0x9E, signature), tlv(0x92, random), tlv(0x4A, Base64.getDecoder().decode(sealed.getString("data"))),
                        tlv(0x97, Hex.decode(sealed.getString("ephemeralPublicKey")))));
            }
            default:
                return NO_INS;
        }
    }

    private byte[] buffered(byte[] result) {
        buffer = result;
        return new byte[]{(byte) (result.length >> 8), (byte) result.length, (byte) 0x90, 0};
    }

    private static byte[] write(byte[] mailbox, int offset, byte[] value) {
        if (value == null || offset + value.length > mailbox.length) {
            return WRONG_DATA;
        }
        System.arraycopy(value, 0, mailbox, offset, value.length);
        return OK;
    }

    static byte[] ok(byte[] data) {
        return concat(data, OK);
    }

    static byte[] data(byte[] apdu) {
        return apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
    }

    /** SHA-1 of the public key's point: the key id that the certificate's reader computes. */
    public static byte[] keyId(PublicKey key) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-1").digest(SubjectPublicKeyInfo.getInstance(key.getEncoded()).getPublicKeyData().getBytes());
    }

    public static byte[] sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    static X500Name name(String commonName, String organization) {
        return new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, commonName).addRDN(BCStyle.O, organization).build();
    }

    public static Date years(int years) {
        return new Date(System.currentTimeMillis() + years * 365L * 86_400_000L);
    }

    /** The time that CREATE ENDPOINT's 51 / 52 give: GeneralizedTime (YYYYMMDDhhmmssZ) or UTCTime. */
    static Date date(byte[] time, Date otherwise) {
        try {
            String text = new String(time, StandardCharsets.US_ASCII);
            return text.length() == 15 ? new ASN1GeneralizedTime(text).getDate() : new ASN1UTCTime(text).getAdjustedDate();
        } catch (Exception e) {
            return otherwise;
        }
    }

    public static byte[] random(int length) {
        return ByteUtils.randomBytes(length);
    }

    public static byte[] concat(byte[]... parts) {
        return ByteUtils.concat(parts);
    }

    /** A BER-TLV: one- or two-byte tag, then the length (81/82 forms) of the joined values. */
    public static byte[] tlv(int tag, byte[]... values) {
        byte[] value = concat(values);
        byte[] tagBytes = tag > 0xFF ? new byte[]{(byte) (tag >> 8), (byte) tag} : new byte[]{(byte) tag};
        byte[] length = value.length < 0x80 ? new byte[]{(byte) value.length} : value.length < 0x100
                ? new byte[]{(byte) 0x81, (byte) value.length} : new byte[]{(byte) 0x82, (byte) (value.length >> 8), (byte) value.length};
        return concat(tagBytes, length, value);
    }

    /** The top-level BER-TLVs of data by tag, in order; stops at the first malformed one. */
    public static Map<Integer, byte[]> tlvs(byte[] data) {
        Map<Integer, byte[]> map = new LinkedHashMap<>();
        int i = 0;
        try {
            while (data != null && i < data.length) {
                int tag = data[i++] & 0xFF;
                if ((tag & 0x1F) == 0x1F) {
                    tag = tag << 8 | data[i++] & 0xFF;
                }
                int length = data[i++] & 0xFF;
                if (length > 0x80) {
                    int n = length - 0x80;
                    for (length = 0; n > 0; n--) {
                        length = length << 8 | data[i++] & 0xFF;
                    }
                }
                if (i + length > data.length) {
                    break;
                }
                map.put(tag, Arrays.copyOfRange(data, i, i + length));
                i += length;
            }
        } catch (RuntimeException malformed) { // a length past the data or overflowing
            return map;
        }
        return map;
    }
}
