package vehicle;

import static applet.DigitalKeyApplet.concat;
import static applet.DigitalKeyApplet.random;
import static applet.DigitalKeyApplet.tlv;
import static applet.DigitalKeyApplet.years;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import app.ble.ConnectionManager;
import app.ble.VehicleConnection;
import applet.DigitalKeyApplet;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;
import com.xiaomi.evreza.endpoint.CccHost;
import keystore.AndroidKeyStoreProvider;
import util.ByteUtils;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.generators.SCrypt;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a CCC Release 3 vehicle: the owner-pairing reader (SPAKE2+ verifier with its pairing password, the secure channel,
 * its data written to the phone, the phone's certificates read back) over NFC (APDUs to the phone's HCE service) or over BLE
 * (advertising the DK service, GATT service FFF5 with the SPSM characteristic, DK messages on the L2CAP link), and the BLE first
 * approach that hands over the OOB data for bonding. It computes its side of each step and checks what the phone sends. It keeps
 * eight key slots, each with its identifier and immobilizer token (slot 0 the new key's, the others free for its shares), gives
 * the key their mailbox layout (7F32) and its key-management entry (DA 00: shares take slot identifiers and tokens from the
 * owner key's mailboxes), and writes them into the key's mailboxes in its first transaction with it. It announces UWB when
 * built to ({@link #uwb}).
 */
public final class CccVehicle {
    /** The phone as the vehicle reaches it: one command APDU in, its response out. */
    public interface Card {
        byte[] transceive(byte[] apdu) throws Exception;
    }

    static final X9ECParameters P256 = CustomNamedCurves.getByName("secp256r1");
    static final ECPoint M = P256.getCurve().decodePoint(Hex.decode("02886e2f97ace46e55ba9dd7242579f2993b64e16ef3dcab95afd497333d8fa12f"));
    static final ECPoint N = P256.getCurve().decodePoint(Hex.decode("03d8bbd6c639c62937b04d997f38c3770719c629d7014d49a24b4f98baa1292b49"));
    static final byte[] DK_AID = Hex.decode("A000000809434343444B467631");

    public final CccHost host;
    public final byte[] vehicleId, brandId;
    public final String password;
    public final KeyPair key = AndroidKeyStoreProvider.ecKeyPair();
    public final X509Certificate certificate;
    public final BluetoothDevice device;
    public final byte[] irk = random(16), confirmation = random(16), randomizer = random(16);
    public final byte[][] slots = Stream.generate(() -> random(8)).limit(8).toArray(byte[][]::new),
            tokens = Stream.generate(() -> random(16)).limit(8).toArray(byte[][]::new);
    public int psm = 0x0081;
    /** Whether the vehicle has UWB: its wireless capabilities (7F49) name it. */
    public boolean uwb;
    /** What the phone handed over: its certificates and name by GET DATA tag, its OOB data, the DK messages it sent. */
    public final Map<Integer, byte[]> phoneData = new LinkedHashMap<>();
    public byte[] phoneAddress, phoneConfirmation, keySlot;
    public final List<byte[]> events = new ArrayList<>();
    public byte[] kBleIntro, kBleMaster;
    private byte[] kEnc, kMac, kRmac, chaining = new byte[16];
    private int counter = 1;
    private OutputStream toPhone;
    InputStream fromPhone, phoneIn;
    private Thread phoneReader;

    public CccVehicle(CccHost host, KeyPair oemCa, String oemId, String brandId, byte[] vehicleId, String address, String password)
            throws Exception {
        this.host = host;
        this.vehicleId = vehicleId;
        this.brandId = Hex.decode(brandId);
        this.password = password;
        String routing = oemId + "." + brandId + "." + VehicleProtocolConstants.findByCodeBytes(this.brandId).brandName; // OEM, brand id, brand name
        certificate = AndroidKeyStoreProvider.issue(new X500Name("CN=" + Hex.toHexString(vehicleId).toUpperCase() + ",O=" + routing),
                key.getPublic(), null, oemCa.getPrivate(), BigInteger.valueOf(7), new Date(), years(10));
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** Owner pairing as the reader runs it; false when the phone refuses a step (wrong password, bad MAC...). */
    public boolean pair(Card card) throws Exception {
        card.transceive(command(0, 0xA4, 4, 0, DK_AID));
        // SPAKE2+ verifier: w0, w1 from scrypt of the password; Y = y*G + w0*N
        byte[] salt = random(16);
        int n = 4096, r = 8, p = 1;
        byte[] w = SCrypt.generate(password.getBytes(), salt, n, r, p, 80);
        BigInteger order = P256.getN(), w0 = scalar(w, 0), w1 = scalar(w, 40);
        BigInteger y = BigIntegers.createRandomInRange(BigInteger.ONE, order.subtract(BigInteger.ONE), new SecureRandom());
        ECPoint bigY = P256.getG().multiply(y).add(N.multiply(w0)).normalize();
        byte[] versions = tlv(0x5B, new byte[]{1, 0}), supported = tlv(0x5C, new byte[]{1, 0});
        byte[] answer = card.transceive(command(0x80, 0x30, 0, 0, concat(versions, supported, tlv(0xD6, brandId), tlv(0x7F50,
                tlv(0xC0, salt), tlv(0xC1, ByteBuffer.allocate(4).putInt(n).array()), tlv(0xC2, new byte[]{0, (byte) r}),
                tlv(0xC3, new byte[]{0, (byte) p})))));
        if (!ok(answer) || answer.length != 69) {
            return false;
        }
        ECPoint bigX = P256.getCurve().decodePoint(Arrays.copyOfRange(answer, 2, 67));
        ECPoint z = bigX.subtract(M.multiply(w0)).multiply(y).normalize(), v = P256.getG().multiply(w1).multiply(y).normalize();
        byte[] l65 = {0x41, 0, 0, 0, 0, 0, 0, 0};
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(concat(l65, bigX.getEncoded(false), l65, bigY.getEncoded(false), l65,
                z.getEncoded(false), l65, v.getEncoded(false), new byte[]{0x20, 0, 0, 0, 0, 0, 0, 0}, BigIntegers.asUnsignedByteArray(32, w0)));
        byte[] confirmKeys = hkdf(Arrays.copyOf(Arrays.copyOf(hash, 16), 32), concat("ConfirmationKeys".getBytes(), versions, supported), 32);
        answer = card.transceive(command(0x80, 0x32, 0, 0, concat(tlv(0x52, bigY.getEncoded(false)),
                tlv(0x57, cmac(Arrays.copyOf(confirmKeys, 16), bigX.getEncoded(false))))));
        if (!ok(answer) || !Arrays.areEqual(Arrays.copyOfRange(answer, 2, 18), cmac(Arrays.copyOfRange(confirmKeys, 16, 32), bigY.getEncoded(false)))) {
            return false;
        }
        byte[] keys = hkdf(Arrays.copyOf(Arrays.copyOfRange(hash, 16, 32), 32), new byte[0], 96);
        kEnc = Arrays.copyOf(keys, 16);
        kMac = Arrays.copyOfRange(keys, 16, 32);
        kRmac = Arrays.copyOfRange(keys, 32, 48);
        kBleIntro = Arrays.copyOfRange(keys, 64, 80);
        kBleMaster = Arrays.copyOfRange(keys, 80, 96);
        // the vehicle's data for the key, in chunks; the last one has P1 80
        byte[] data = vehicleData();
        for (int offset = 0; offset < data.length; offset += 200) {
            if (!ok(secure(card, 0xD4, offset + 200 >= data.length ? 0x80 : 0, 0, Arrays.copyOfRange(data, offset, Math.min(data.length, offset + 200))))) {
                return false;
            }
        }
        if (!ok(card.transceive(command(0x80, 0x3C, 0x10, 0x01, new byte[0])))) {
            return false;
        }
        phoneRuns();
        // second SELECT, then the phone's certificates and the key's name
        card.transceive(command(0, 0xA4, 4, 0, DK_AID));
        for (int tag : new int[]{0x7F70, 0x7F71, 0x7F72, 0xD3}) {
            byte[] got = secure(card, 0xCA, 0, 0, tag > 0xFF ? new byte[]{(byte) (tag >> 8), (byte) tag} : new byte[]{(byte) tag});
            byte[] value = Arrays.copyOf(got, got.length - 2);
            while (got[got.length - 2] == 0x61) {
                got = secure(card, 0xC0, 0, 0, new byte[0]);
                value = concat(value, Arrays.copyOf(got, got.length - 2));
            }
            if (got[got.length - 2] != (byte) 0x90) {
                return false;
            }
            phoneData.put(tag, value);
        }
        // the endpoint's certificate is issued by the instance CA: the vehicle attests the endpoint's key
        X509Certificate endpoint = ByteUtils.parseCertificate(phoneData.get(0x7F72));
        endpoint.verify(ByteUtils.parseCertificate(phoneData.get(0x7F71)).getPublicKey());
        byte[] endpointKeyId = DigitalKeyApplet.keyId(endpoint.getPublicKey());
        byte[] attested = concat(tlv(0x50, endpointKeyId), tlv(0x4D, vehicleId));
        if (!ok(secure(card, 0xD4, 0x80, 0, tlv(0x7F74, attested, tlv(0x9E, DigitalKeyApplet.sign(key.getPrivate(), attested)))))) {
            return false;
        }
        return ok(card.transceive(command(0x80, 0x3C, 0x10, 0x02, new byte[0])))
                && ok(card.transceive(command(0x80, 0x3C, 0x11, 0x11, new byte[0])));
    }

    /**
     * The key creation data (with the key's slot), the vehicle's certificate, its mailbox layout and its properties (wireless
     * capabilities, key management). The private mailbox: signaling bitmap at 0, the bitmap of the free slots at 1, the slot
     * identifiers from 2, the vehicle's own data after them, the key attestation from 0x80 to its end (0x200); the confidential one:
     * the immobilizer tokens, slot by slot.
     */
    private byte[] vehicleData() throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] ble = tlv(0xA2, tlv(0xD0, irk), tlv(0xD1, Hex.decode(device.getAddress().replace(":", ""))));
        return concat(tlv(0x7F4A, tlv(0x4D, vehicleId), tlv(0x46, new byte[]{1}), tlv(0x47, new byte[]{1}), tlv(0x5C, new byte[]{1, 0}), tlv(0x4E, slots[0]),
                        tlv(0x51, utc.format(new Date()).getBytes()), tlv(0x52, utc.format(years(1)).getBytes()),
                        tlv(0x4A, new byte[]{1, 0}), tlv(0x4B, new byte[]{2, 0})),
                tlv(0x7F30, certificate.getEncoded()), tlv(0x7F32, tlv(0xD0, new byte[]{0, 0}), tlv(0xD1, new byte[]{2, 0}),
                        tlv(0xD2, new byte[]{(byte) tokens[0].length}), tlv(0xC0, new byte[]{0, 1}), tlv(0xC1, new byte[]{0, 2}),
                        tlv(0xC2, new byte[]{0, (byte) (2 + concat(slots).length)}), tlv(0xC3, new byte[]{0, (byte) 0x80})),
                tlv(0x7F60, tlv(0x7F49, tlv(0x80, new byte[0]), uwb ? tlv(0x81, new byte[0]) : new byte[0], ble), tlv(0x7F40, tlv(0xDA, new byte[]{0}))),
                tlv(0x5F21, new byte[0]));
    }

    /** A command of the secure channel: data AES-CBC encrypted, C-MAC over the chaining value; the response's R-MAC checked. */
    private byte[] secure(Card card, int ins, int p1, int p2, byte[] data) throws Exception {
        byte[] encrypted = data.length == 0 ? data : aes(Cipher.ENCRYPT_MODE, pad(data), false);
        byte[] header = {(byte) 0x84, (byte) ins, (byte) p1, (byte) p2, (byte) (encrypted.length + 8)};
        chaining = cmac(kMac, concat(chaining, header, encrypted));
        byte[] answer = card.transceive(concat(header, encrypted, Arrays.copyOf(chaining, 8)));
        if (answer.length < 10) {
            return answer;
        }
        byte[] body = Arrays.copyOf(answer, answer.length - 10), sw = Arrays.copyOfRange(answer, answer.length - 2, answer.length);
        if (!Arrays.areEqual(Arrays.copyOf(cmac(kRmac, concat(chaining, body, sw)), 8), Arrays.copyOfRange(answer, answer.length - 10, answer.length - 2))) {
            throw new SecurityException("wrong R-MAC");
        }
        byte[] plain = body.length == 0 ? body : aes(Cipher.DECRYPT_MODE, body, true);
        counter++;
        int end = plain.length;
        while (end > 0 && plain[end - 1] == 0) {
            end--;
        }
        return concat(body.length == 0 ? plain : Arrays.copyOf(plain, end - 1), sw);
    }

    private byte[] aes(int mode, byte[] data, boolean response) throws Exception {
        byte[] block = ByteBuffer.allocate(16).putInt(12, counter).array();
        block[0] = (byte) (response ? 0x80 : 0);
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding"), cbc = Cipher.getInstance("AES/CBC/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kEnc, "AES"));
        cbc.init(mode, new SecretKeySpec(kEnc, "AES"), new IvParameterSpec(ecb.doFinal(block)));
        return cbc.doFinal(data);
    }

    /** Advertises the DK service to the phone's LE scans (strong, pairing started on the vehicle) and serves its GATT link. */
    public void advertise() {
        serve(device);
        byte[] uuid = Arrays.reverse(Hex.decode(VehicleProtocolConstants.parcelServiceUuid.toString().replace("-", "")));
        byte[] serviceData = concat(new byte[]{1}, brandId);
        ScanRecord record = ScanRecord.parseFromBytes(concat(new byte[]{2, 1, 6, 17, 7}, uuid, new byte[]{(byte) (17 + serviceData.length), 0x21}, uuid, serviceData));
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -35, System.nanoTime()));
    }

    /** Serves the phone's GATT link at this address: service FFF5 with the SPSM characteristic. */
    public void serve(BluetoothDevice at) {
        shadowOf(at).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(VehicleProtocolConstants.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic spsm = new BluetoothGattCharacteristic(VehicleProtocolConstants.evreZaUuid,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            spsm.setValue(new byte[]{(byte) (psm >> 8), (byte) psm});
            service.addCharacteristic(spsm);
            shadowOf(gatt).addDiscoverableService(service);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(at).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED));
        });
    }

    /** Owner pairing over the L2CAP link that the phone opens on the vehicle's PSM: framework messages carry the APDUs. */
    public boolean pairOverBle() throws Exception {
        link();
        return pair(overBle(0));
    }

    /** The phone over the L2CAP link: each APDU a DK message of this type (0 framework, 1 secure element), answered by the phone. */
    Card overBle(int type) {
        return apdu -> {
            send(type, 0x0B, apdu);
            return receive(type);
        };
    }

    /** Waits for the phone's L2CAP connection to the vehicle's PSM (after its GATT read of the SPSM) and takes the link's streams. */
    public void link() throws Exception {
        link(device);
    }

    /** The same for the vehicle reached at this address. */
    public void link(BluetoothDevice at) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; fromPhone == null && System.currentTimeMillis() < end; ) {
            VehicleConnection link = ConnectionManager.vehicles.get(at);
            if (link != null && link.connectState == 3 && link.connectedThread != null && link.psm == psm) {
                BluetoothSocket socket = link.connectedThread.socket;
                toPhone = shadowOf(socket).getInputStreamFeeder();
                fromPhone = shadowOf(socket).getOutputStreamSink();
                phoneIn = socket.getInputStream();
                phoneReader = link.connectedThread;
            }
            phoneRuns();
        }
        if (fromPhone == null) {
            throw new IllegalStateException("the phone opened no L2CAP link to the vehicle");
        }
    }

    /** The vehicle asks for the first approach; the phone answers with its OOB data, the vehicle with its own (AES-CCM, 4-byte tags). */
    public void firstApproach() throws Exception {
        send(3, 0x11, new byte[]{1, 1});
        byte[] request = receive(5);
        keySlot = ccm(false, kBleIntro, Arrays.copyOfRange(request, 8, 16), concat(Arrays.copyOf(request, 8), Arrays.copyOfRange(request, 16, 20)));
        byte[] oobKey = hkdf(kBleMaster, keySlot, 16);
        byte[] phone = ccm(false, oobKey, Arrays.copyOfRange(request, 58, 66), concat(Arrays.copyOfRange(request, 20, 58), Arrays.copyOfRange(request, 66, 70)));
        phoneAddress = Arrays.copyOf(phone, 6);
        phoneConfirmation = Arrays.copyOfRange(phone, 6, 22);
        byte[] nonce = random(8), own = ccm(true, oobKey, nonce, concat(Hex.decode(device.getAddress().replace(":", "")), confirmation, randomizer));
        send(5, 15, concat(Arrays.copyOf(own, 38), nonce, Arrays.copyOfRange(own, 38, 42)));
        phoneRuns();
    }

    /** Sends a DK message and lets the phone handle it (its link thread reads it and posts it to the main thread). */
    public void send(int type, int id, byte[] payload) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        toPhone.write(concat(new byte[]{(byte) type, (byte) id, (byte) (payload.length >> 8), (byte) payload.length}, payload));
        toPhone.flush();
        for (long end = System.currentTimeMillis() + 10_000; (phoneIn.available() > 0 || shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(1);
        }
        phoneRuns();
    }

    /** The next DK message of this type from the phone (its payload); the others are kept in events. */
    public byte[] receive(int type) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            if (fromPhone.available() >= 4) {
                byte[] header = fromPhone.readNBytes(4);
                byte[] message = concat(header, fromPhone.readNBytes((header[2] & 0xFF) << 8 | header[3] & 0xFF));
                if (header[0] == type) {
                    return Arrays.copyOfRange(message, 4, message.length);
                }
                events.add(message);
            } else {
                phoneRuns();
            }
        }
        throw new IllegalStateException("no DK message of type " + type + " from the phone");
    }

    /** Closes the link as the vehicle leaving would, and lets the phone notice it; a later link() takes the phone's next link. */
    public void leave() throws Exception {
        if (toPhone != null) {
            toPhone.close();
            toPhone = null;
            fromPhone = null;
            phoneReader.join(2000);
            phoneRuns();
        }
    }

    /**
     * The vehicle's first transaction with the new key, the secure element reached at applet (over NFC, or over BLE as secure-element
     * messages): SELECT, AUTH0 naming the vehicle (with its ephemeral key and a transaction id), EXCHANGE writing its slots into
     * the key's mailboxes by the layout it gave (the free slots' bitmap and every slot's identifier into the private one, every
     * slot's immobilizer token into the confidential one), CONTROL FLOW 01 81 (done, key to be tracked).
     */
    public boolean transact(Card applet) throws Exception {
        applet.transceive(command(0, 0xA4, 4, 0, DigitalKeyApplet.AID));
        byte[] ephemeral = P256.getG().multiply(new BigInteger(1, random(31))).getEncoded(false);
        byte[] free = {0, 1, (byte) ((1 << slots.length) - 2)};
        if (!ok(applet.transceive(command(0x80, 0x80, 0, 0, concat(tlv(0x87, ephemeral), tlv(0x4C, random(16)), tlv(0x4D, vehicleId)))))
                || !ok(applet.transceive(command(0x84, 0xC9, 0, 0, concat(tlv(0x8A, free, concat(slots)), tlv(0x8B, new byte[2], concat(tokens))))))) {
            return false;
        }
        byte[] done = applet.transceive(command(0x80, 0x3C, 1, 0x81, new byte[0]));
        return ok(done) || done[0] == (byte) 0x91; // 91 00: the applet holds the transaction's event
    }

    /** The same over the BLE link, then the DK event "command complete" (success) that ends the transaction. */
    public boolean transactOverBle() throws Exception {
        boolean done = transact(overBle(1));
        send(3, 0x11, new byte[]{1, 0});
        return done;
    }

    /** Owner pairing over BLE that the vehicle aborts right after SELECT (CONTROL FLOW 12 01). */
    public void abortPairingOverBle() throws Exception {
        link();
        Card phone = overBle(0);
        phone.transceive(command(0, 0xA4, 4, 0, DK_AID));
        phone.transceive(command(0x80, 0x3C, 0x12, 0x01, new byte[0]));
    }

    /** Lets the phone's main thread run a while (its handlers, timers and started services), as the vehicle waits. */
    public void phoneRuns() throws InterruptedException, RemoteException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        host.deliverStartedServices();
        Thread.sleep(2);
    }

    static byte[] command(int cla, int ins, int p1, int p2, byte[] data) {
        return concat(new byte[]{(byte) cla, (byte) ins, (byte) p1, (byte) p2, (byte) data.length}, data);
    }

    static boolean ok(byte[] answer) {
        return answer != null && answer.length >= 2 && answer[answer.length - 2] == (byte) 0x90 && answer[answer.length - 1] == 0;
    }

    static BigInteger scalar(byte[] w, int offset) {
        BigInteger order = P256.getN();
        return new BigInteger(1, Arrays.copyOfRange(w, offset, offset + 40)).mod(order.subtract(BigInteger.ONE)).add(BigInteger.ONE);
    }

    static byte[] hkdf(byte[] key, byte[] info, int length) {
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        hkdf.init(new HKDFParameters(key, null, info));
        byte[] out = new byte[length];
        hkdf.generateBytes(out, 0, length);
        return out;
    }

    static byte[] cmac(byte[] key, byte[] data) {
        CMac mac = new CMac(new AESEngine());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return out;
    }

    static byte[] ccm(boolean encrypt, byte[] key, byte[] nonce, byte[] data) throws Exception {
        CCMBlockCipher ccm = new CCMBlockCipher(new AESEngine());
        ccm.init(encrypt, new AEADParameters(new KeyParameter(key), 32, nonce));
        byte[] out = new byte[ccm.getOutputSize(data.length)];
        ccm.doFinal(out, ccm.processBytes(data, 0, data.length, out, 0));
        return out;
    }

    static byte[] pad(byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
        padded[data.length] = (byte) 0x80;
        return padded;
    }
}
