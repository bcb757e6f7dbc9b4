package vehicle;

import static applet.IccoaApplet.tlv;
import static applet.IccoaApplet.tlvs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import applet.AppletConstants;
import applet.IccoaApplet;
import app.evreza.ipc.BleConstants;
import app.evreza.ipc.VehicleManager;
import util.ByteUtils;

/**
 * Stand-in for an ICCOA vehicle as a BLE peer: it advertises service FCD1 to the phone's scans, serves the GATT
 * session (the phone writes FFF1, the vehicle notifies FFF2, frames [type][status][length][payload]), authenticates the
 * key through the phone's APDU relay to the applet, and runs RKE, status queries/subscriptions and OEM data.
 */
public final class IccoaVehicle implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public final String address;
    public final byte[] vehicleId;
    public final String bleKey = ByteUtils.toHex(ByteUtils.randomBytes(16));
    public final String irk = ByteUtils.toHex(ByteUtils.randomBytes(16));
    /** Public keys of the keys the TSM enrolled, by key id. */
    public final Map<String, PublicKey> keys = new ConcurrentHashMap<>();
    /** Function id to its status (e.g. a door: 0 locked, 1 unlocked); RKE actions set them. */
    public final Map<Integer, Integer> functions = new ConcurrentHashMap<>();
    public final Set<String> subscribers = ConcurrentHashMap.newKeySet();
    public UnaryOperator<byte[]> oemData = data -> data;
    public volatile boolean silent;
    public volatile String authedKey;
    /** The phone's UWB answers (type 1 ranging, type 9 config), as [type, payload...]. */
    public final java.util.concurrent.BlockingQueue<byte[]> uwb = new java.util.concurrent.LinkedBlockingQueue<>();
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(BleConstants.writeUuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(BleConstants.notifyUuid,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final BluetoothGattService service;
    private volatile BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private byte[] challenge;
    private byte[] rkeRandom;

    public IccoaVehicle(BluetoothAdapter adapter, String address, byte[] vehicleId) {
        this.adapter = adapter;
        this.address = address;
        this.vehicleId = vehicleId;
        service = new BluetoothGattService(BleConstants.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        out.addDescriptor(new BluetoothGattDescriptor(BleConstants.clientConfigUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(in);
        service.addCharacteristic(out);
        this.device = adapter.getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(this);
        worker.scheduleWithFixedDelay(this::advertise, 0, 100, TimeUnit.MILLISECONDS);
    }

    /** Delivers its advertisement to the phone's running scans while it has no connection. */
    private void advertise() {
        if (gatt != null || adapter.getBluetoothLeScanner() == null) {
            return;
        }
        byte[] record = ByteUtils.hexToBytes("020106" + "0303D1FC");
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, System.nanoTime());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        gatt = newGatt;
        phone = shadow.getGattCallback();
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(out);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                if (state == BluetoothGatt.STATE_DISCONNECTED) {
                    gatt = null;
                    authedKey = null;
                }
                worker.execute(() -> phone.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                worker.execute(() -> phone.onMtuChanged(g, mtu, status));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                worker.execute(() -> phone.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                worker.execute(() -> phone.onDescriptorWrite(g, d, status));
                worker.execute(() -> {
                    challenge = ByteUtils.randomBytes(16);
                    relay(ByteUtils.concat(ByteUtils.hexToBytes("00A404000E"), AppletConstants.AID, new byte[]{0}));
                });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] chunk = c.getValue();
                worker.schedule(() -> { // acknowledged after the link's latency, as the phone's stack does
                    received.write(chunk, 0, chunk.length);
                    frames();
                    phone.onCharacteristicWrite(g, c, status);
                }, 10, TimeUnit.MILLISECONDS);
            }
        });
        worker.execute(received::reset);
        worker.execute(() -> shadow.notifyConnection(address));
    }

    /** Stops advertising and answering. */
    public void close() {
        worker.shutdownNow();
        try {
            worker.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void frames() {
        ByteBuffer buffer = ByteBuffer.wrap(received.toByteArray());
        while (buffer.remaining() >= 5 && buffer.remaining() >= 5 + (buffer.getShort(buffer.position() + 3) & 0xFFFF)) {
            int type = buffer.get();
            int status = buffer.getShort() & 0xFFFF;
            byte[] payload = new byte[buffer.getShort() & 0xFFFF];
            buffer.get(payload);
            if (!silent) {
                handle(type, status, payload);
            }
        }
        received.reset();
        received.write(buffer.array(), buffer.position(), buffer.remaining());
    }

    public void notify(int type, int status, byte[] payload) {
        byte[] frame = ByteBuffer.allocate(5 + payload.length).put((byte) type).putShort((short) status)
                .putShort((short) payload.length).put(payload).array();
        BluetoothGatt current = gatt;
        if (current != null) {
            phone.onCharacteristicChanged(current, out, frame);
        }
    }

    private void relay(byte[] apdu) {
        notify(0, 0x2000, ByteUtils.concat(new byte[]{(byte) apdu.length}, apdu));
    }

    private void handle(int type, int status, byte[] payload) {
        if (type == 0) { // the applet's answer to the last APDU: [length][data SW]
            byte[] rsp = Arrays.copyOfRange(payload, 1, payload.length);
            if (status != 0x2000 || challenge == null || rsp.length < 2 || rsp[rsp.length - 2] != (byte) 0x90) {
                return;
            }
            Map<String, byte[]> fields = tlvs(Arrays.copyOf(rsp, rsp.length - 2));
            if (fields.containsKey("9E")) { // auth: the key signed vehicle id || challenge; then the control flow
                String keyId = ByteUtils.toHex(fields.get("89"));
                PublicKey key = keys.get(keyId);
                boolean ok = key != null && IccoaApplet.verify(key, ByteUtils.concat(vehicleId, challenge), fields.get("9C"), fields.get("9E"));
                challenge = null;
                authedKey = ok ? keyId : null;
                relay(ByteUtils.hexToBytes(ok ? "80810001" : "8081FE01"));
            } else { // selected: authenticate
                byte[] auth = ByteUtils.concat(tlv("83", vehicleId), tlv("8A", challenge));
                relay(ByteUtils.concat(ByteUtils.hexToBytes("80890000"), new byte[]{(byte) auth.length}, auth));
            }
        } else if (type == 2) {
            rke(payload);
        } else if (type == 1 || type == 9) {
            uwb.add(ByteUtils.concat(new byte[]{(byte) type}, payload));
        } else if (type == 3) { // OEM data: 80 request -> 81 answer
            notify(3, 0x2000, tlv("81", oemData.apply(tlvs(payload).get("80"))));
        }
    }

    private void rke(byte[] payload) {
        Map<String, byte[]> msg = tlvs(payload);
        if (msg.containsKey("8B")) { // random request
            rkeRandom = ByteUtils.randomBytes(16);
            notify(2, 0x2000, tlv("7F2B", tlv("8A", rkeRandom)));
        } else if (msg.containsKey("7F76")) { // consecutive RKE, within the authenticated session
            Map<String, byte[]> cmd = tlvs(msg.get("7F76"));
            notify(2, 0x2000, tlv("7F72", ByteUtils.concat(tlv("80", cmd.get("80")), tlv("81", cmd.get("81")),
                    tlv("88", cmd.get("88")), tlv("89", new byte[]{run(cmd)}))));
        } else if (msg.containsKey("7F2D")) { // signed command: 89 key data, 57 command, 9E signature, 9C applet random
            Map<String, byte[]> rsp = tlvs(msg.get("7F2D"));
            String keyId = ByteUtils.toHex(rsp.get("89"));
            PublicKey key = keys.get(keyId);
            byte[] signed = ByteUtils.concat(tlv("89", rsp.get("89")), tlv("57", rsp.get("57")), tlv("8A", rkeRandom));
            if (key == null || rkeRandom == null || !IccoaApplet.verify(key, signed, rsp.get("9C"), rsp.get("9E"))) {
                notify(2, 0x2004, new byte[0]);
                return;
            }
            rkeRandom = ByteUtils.randomBytes(16);
            Map<String, byte[]> command = tlvs(rsp.get("57"));
            if (command.containsKey("7F70")) {
                Map<String, byte[]> cmd = tlvs(command.get("7F70"));
                notify(2, 0x2000, tlv("7F2C", tlv("8A", rkeRandom)));
                notify(2, 0x2000, tlv("7F72", ByteUtils.concat(tlv("80", cmd.get("80")), tlv("81", cmd.get("81")),
                        tlv("89", new byte[]{run(cmd)}))));
                if (subscribers.contains(keyId)) {
                    notify(2, 0x2000, status(new int[]{VehicleManager.toInt(cmd.get("80"))}));
                }
            } else if (command.containsKey("7F73")) {
                notify(2, 0x2000, status(ids(command.get("7F73"))));
            } else {
                boolean subscribe = command.containsKey("7F74");
                if (subscribe) {
                    subscribers.add(keyId);
                } else {
                    subscribers.remove(keyId);
                }
                notify(2, 0x2000, tlv("7F2C", tlv("8A", rkeRandom)));
            }
        }
    }

    /** Runs an action on a function; 0 done, 1 no such function. */
    private byte run(Map<String, byte[]> cmd) {
        int function = VehicleManager.toInt(cmd.get("80"));
        if (!functions.containsKey(function)) {
            return 1;
        }
        functions.put(function, cmd.get("81")[0] & 255);
        return 0;
    }

    /** 86: all functions, 30: a list of 8C function ids. */
    private int[] ids(byte[] list) {
        Map<String, byte[]> request = tlvs(list);
        if (request.containsKey("86")) {
            return functions.keySet().stream().mapToInt(Integer::intValue).toArray();
        }
        byte[] raw = request.get("30");
        int[] ids = new int[raw.length / 4];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = (raw[4 * i + 2] & 255) << 8 | raw[4 * i + 3] & 255;
        }
        return ids;
    }

    private byte[] status(int[] ids) {
        byte[] groups = new byte[0];
        for (int id : ids) {
            if (functions.containsKey(id)) {
                groups = ByteUtils.concat(groups, tlv("A0", ByteUtils.concat(tlv("8C", VehicleManager.intToBytes(id)),
                        tlv("89", new byte[]{functions.get(id).byteValue()}))));
            }
        }
        return tlv("7F77", tlv("30", groups));
    }
}
