package vehicle;

import static applet.DigitalKeyApplet.concat;
import static applet.DigitalKeyApplet.random;
import static applet.DigitalKeyApplet.tlv;
import static applet.DigitalKeyApplet.tlvs;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import applet.DigitalKeyApplet;
import util.ByteUtils;

import org.bouncycastle.util.Arrays;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a CCC R3 vehicle's remote keyless entry, on the DK message link of its CccVehicle: its functions and their status,
 * the phone's subscriptions, actions authorized by the endpoint's signature over the vehicle's challenge, enduring actions kept
 * going by their confirmation codes, and the vehicle OEM app answering the phone's app messages.
 */
public final class RkeVehicle {
    public static final int DONE = 0, RUNNING = 1, REFUSED = 0x80, SUBSCRIBED = 1, UNSUBSCRIBED = 2, SUBSCRIBE_REQUIRED = 3;
    public final CccVehicle vehicle;
    /** Function id to its status; ids from 0x0600 are the OEM's own. */
    public final Map<Integer, Integer> functions = new TreeMap<>();
    public final Set<Integer> enduring = new HashSet<>(), subscribed = new TreeSet<>();
    public final List<byte[]> oemMessages = new ArrayList<>();
    public byte[] challenge, confirmation;
    public BluetoothDevice at;
    private int function, action;

    public RkeVehicle(CccVehicle vehicle) {
        this.vehicle = vehicle;
    }

    /** Advertises from a resolvable private address of its IRK (ah() of the Core spec) and serves GATT there. */
    public void advertisePrivately() throws Exception {
        at = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(privateAddress(vehicle.irk, random(3)));
        vehicle.serve(at);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(at, null, -50, System.nanoTime()));
    }

    /**
     * The resolvable private address of the IRK with these 3 random bytes (their top two bits made 01): prand, then the low
     * 3 bytes of ah(irk, prand), the AES-128 of the zero-padded prand under the IRK (Core spec).
     */
    public static String privateAddress(byte[] irk, byte[] prand) throws GeneralSecurityException {
        byte[] resolvable = {(byte) (0x40 | prand[0] & 0x3F), prand[1], prand[2]};
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(irk, "AES"));
        byte[] hash = aes.doFinal(concat(new byte[13], resolvable));
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X", resolvable[0], resolvable[1], resolvable[2], hash[13], hash[14], hash[15]);
    }

    /** Lets the phone run and answers each DK message it sends, until done holds. */
    public void runUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            while (!done.getAsBoolean() && vehicle.fromPhone.available() >= 4) {
                byte[] head = vehicle.fromPhone.readNBytes(4);
                answer(head, vehicle.fromPhone.readNBytes((head[2] & 0xFF) << 8 | head[3] & 0xFF));
            }
            vehicle.phoneRuns();
        }
        if (!done.getAsBoolean()) {
            throw new IllegalStateException("the phone did not get there");
        }
    }

    private void answer(byte[] head, byte[] payload) throws Exception {
        if (head[0] == 3 && payload.length > 3 && payload[0] == 5) { // a DK event of category RKE request: one TLV
            Map.Entry<Integer, byte[]> request = tlvs(Arrays.copyOfRange(payload, 1, payload.length)).entrySet().iterator().next();
            request(request.getKey(), tlvs(request.getValue()));
        } else if (head[0] == 5 && head[1] == 0x15) {
            authorize(tlvs(tlvs(payload).get(0x7F71)));
        } else if (head[0] == 4) { // the vehicle OEM app numbers and quotes each message it gets
            oemMessages.add(payload);
            vehicle.send(4, head[1], concat(new byte[]{(byte) oemMessages.size()}, payload));
        } else {
            vehicle.events.add(concat(head, payload));
        }
    }

    private void request(int tag, Map<Integer, byte[]> fields) throws Exception {
        int id = fields.containsKey(0x80) ? (fields.get(0x80)[0] & 0xFF) << 8 | fields.get(0x80)[1] & 0xFF : 0;
        int act = fields.containsKey(0x81) ? fields.get(0x81)[0] & 0xFF : 0;
        boolean running = confirmation != null && id == function;
        switch (tag) {
            case 0x7F25: // an action on a function the vehicle has: the endpoint signs the vehicle's challenge first
                if (!functions.containsKey(id)) {
                    notifyPhone(executed(id, act, REFUSED));
                    return;
                }
                function = id;
                action = act;
                challenge = random(16);
                vehicle.send(5, 0x14, challenge);
                return;
            case 0x7F74: // an enduring action goes on while the phone returns the last confirmation code
                notifyPhone(running && Arrays.areEqual(confirmation, fields.get(0x88)) ? confirm() : executed(id, act, REFUSED));
                return;
            case 0x5F78: // stopping an enduring action leaves its function in the action's state
                confirmation = null;
                if (running) {
                    functions.put(id, act);
                }
                notifyPhone(executed(id, act, running ? DONE : REFUSED));
                return;
            default: { // 7F73: status of functions (30: 80 ids, or 84 first 85 last; none: the standard ones); 86 subscribes, else unsubscribes
                byte[] select = fields.get(0x30);
                int first = 0, last = 0x5FF;
                List<Integer> ids = new ArrayList<>();
                for (int i = 0; select != null && i + 3 < select.length; i += 2 + select[i + 1]) {
                    int value = (select[i + 2] & 0xFF) << 8 | select[i + 3] & 0xFF;
                    if (select[i] == (byte) 0x84) {
                        first = value;
                    } else if (select[i] == (byte) 0x85) {
                        last = value;
                    } else {
                        ids.add(value);
                    }
                }
                if (ids.isEmpty()) {
                    for (int each : functions.keySet()) {
                        if (each >= first && each <= last) {
                            ids.add(each);
                        }
                    }
                }
                if (!fields.containsKey(0x86)) {
                    subscribed.removeAll(ids);
                    notifyPhone(tlv(0x7F76, new byte[]{UNSUBSCRIBED}));
                    return;
                }
                subscribed.addAll(ids);
                boolean more = select == null && functions.keySet().stream().anyMatch(each -> each >= 0x600);
                notifyPhone(tlv(0x7F76, new byte[]{(byte) (more ? SUBSCRIBE_REQUIRED : SUBSCRIBED)}), functionStatus(ids));
            }
        }
    }

    /** The phone's answer to the challenge: the endpoint's signature over key id | SHA-256(challenge | function | action) | counter. */
    private void authorize(Map<Integer, byte[]> answer) throws Exception {
        X509Certificate endpoint = ByteUtils.parseCertificate(vehicle.phoneData.get(0x7F72));
        byte[] keyId = DigitalKeyApplet.keyId(endpoint.getPublicKey()), signed = answer.get(0x97);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(concat(challenge, id(function), new byte[]{(byte) action}));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(endpoint.getPublicKey());
        signature.update(signed == null ? new byte[0] : signed);
        boolean valid = challenge != null && Arrays.areEqual(keyId, answer.get(0x5D)) && Arrays.areEqual(hash, answer.get(0x58))
                && signed != null && Arrays.areEqual(concat(keyId, hash), Arrays.copyOf(signed, 52)) && signature.verify(answer.get(0x9E));
        challenge = null;
        if (!valid) {
            notifyPhone(executed(function, action, REFUSED));
        } else if (enduring.contains(function)) {
            notifyPhone(executed(function, action, RUNNING), confirm());
        } else {
            functions.put(function, action);
            notifyPhone(executed(function, action, DONE), subscribed.contains(function) ? functionStatus(List.of(function)) : null);
        }
    }

    /** A new confirmation code for the running enduring action. */
    private byte[] confirm() {
        confirmation = random(4);
        return tlv(0x7F75, tlv(0x80, id(function)), tlv(0x81, new byte[]{(byte) action}), tlv(0x87, confirmation));
    }

    private byte[] executed(int id, int act, int status) {
        return tlv(0x7F77, tlv(0x80, id(id)), tlv(0x81, new byte[]{(byte) act}), tlv(0x82, new byte[]{(byte) status}));
    }

    private byte[] functionStatus(Collection<Integer> ids) {
        byte[] list = new byte[0];
        for (int id : ids) {
            if (functions.containsKey(id)) {
                list = concat(list, tlv(0xA0, tlv(0x80, id(id)), tlv(0x83, new byte[]{functions.get(id).byteValue()})));
            }
        }
        return tlv(0x7F72, tlv(0x30, list));
    }

    /** A DK event of category vehicle status changed. */
    private void notifyPhone(byte[]... status) throws Exception {
        vehicle.send(3, 0x11, concat(new byte[]{4}, concat(status)));
    }

    private static byte[] id(int id) {
        return new byte[]{(byte) (id >> 8), (byte) id};
    }
}
