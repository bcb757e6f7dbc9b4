package com.xiaomi.evreza.iccoa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.miui.tsmclient.IccoaTsmService;
import com.xiaomi.evreza.Wait;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSecureElementService;

import app.dk.service.DkService;
import app.dk.service.DkServiceStub;
import app.evreza.ipc.BinderWrapper;
import app.evreza.ipc.FileListenerProxy;
import app.evreza.ipc.IccoaCallback;
import app.evreza.ipc.IccoaHandlerThread;
import app.evreza.ipc.VehicleStatusListenerProxy;
import applet.IccoaApplet;
import nearby.ble.BleConnectionInfo;
import store.DigitalKeyStore;
import util.ByteUtils;
import vehicle.IccoaVehicle;

/**
 * The ICCOA key service as a client app uses it: it binds the service and creates a key (the TSM personalises the
 * applet), the app then finds the vehicle, connects and is authenticated through its APDU relay; each test then calls
 * the binder.
 */
@RunWith(RobolectricTestRunner.class)
public class IccoaServiceTest {
    private static final byte[] OEM = {0x00, 0x2F};
    private static final byte[] VEHICLE_ID = ByteUtils.hexToBytes("002F4C4D5A3230323430303030313233");
    private static final int DOOR = 0x0101;
    private static final int TRUNK = 0x0201;
    private Application app;
    private IccoaApplet applet;
    private IccoaVehicle vehicle;
    private IccoaVehicle other; // a second vehicle, when a test has one
    private IccoaTsmService tsm;
    private ServiceController<IccoaEvreZaService> controller;
    private DkService dk;
    private byte[] keyId;

    /** A client's IEvreZaCallback: the "data" of onResult ("ok" when there is none), or "error <json>". */
    static final class Result implements IccoaCallback {
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        @Override
        public void onResult(Bundle bundle) {
            bundle.setClassLoader(EvreZaData.class.getClassLoader());
            Object data = bundle.get("data");
            queue.add(data == null ? "ok" : data);
        }

        @Override
        public void onError(String json) {
            queue.add("error " + json);
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        Object await() {
            return IccoaServiceTest.await(queue);
        }

        int errorCode() throws Exception {
            return new JSONObject(String.valueOf(await()).substring(6)).getInt("resultCode");
        }
    }

    /** A client's listener binder: each call it gets, as "code keyId args". */
    static final class Listener extends Binder {
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        final String descriptor;

        Listener(String descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(descriptor);
            StringBuilder call = new StringBuilder().append(code);
            if (descriptor.endsWith("IKeyStatusChangeListener")) {
                data.readInt();
                EvreZaData key = EvreZaData.CREATOR.createFromParcel(data);
                call.append(' ').append(ByteUtils.toHex(key.keyId)).append(" status ").append(key.keyStatus);
            } else if (descriptor.endsWith("IFileListener")) { // a parcelled descriptor can't be read back here
                reply.writeNoException();
            } else {
                call.append(' ').append(ByteUtils.toHex(data.createByteArray()));
                for (int i = code == 4 || code == 6 ? 1 : code == 2 ? 2 : 3; i > 0; i--) {
                    call.append(' ').append(data.readInt());
                }
                call.append(code == 3 ? " " + ByteUtils.toHex(data.createByteArray()) : "");
            }
            calls.add(call.toString());
            return true;
        }

        String await(String prefix) {
            for (String call = IccoaServiceTest.await(calls); ; call = IccoaServiceTest.await(calls)) {
                if (call.startsWith(prefix)) {
                    return call;
                }
            }
        }
    }

    static <T> T await(BlockingQueue<T> queue) {
        try {
            for (int i = 0; i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                T value = queue.poll(20, TimeUnit.MILLISECONDS);
                if (value != null) {
                    return value;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new AssertionError("no answer");
    }

    private static void waitUntil(Wait.Condition condition) throws Exception {
        assertTrue(Wait.until(20000, condition, () -> shadowOf(Looper.getMainLooper()).idle()));
    }

    /** What ConfigProvider tells other apps: whether a mi car key is authenticated. */
    private boolean authed() {
        return app.getContentResolver().call(Uri.parse("content://com.xiaomi.evreza.iccoa.authority"), "get_auth_status", null, null)
                .getBoolean("result_value");
    }

    /** The vehicle's auth session holds the applet until its timeout; then the app takes the BLE key and frees it. */
    private void endAuthSession() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitUntil(() -> applet.commands.containsKey("76"));
    }

    private String hexKey() {
        return ByteUtils.toHex(keyId);
    }

    @Before
    public void createKeyAndConnect() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.nfc", true);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.nfc.ese", true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        adapter.enable();
        ShadowSecureElementService.reset();
        ShadowSecureElementService.addMockApplet(applet = new IccoaApplet());
        vehicle = new IccoaVehicle(adapter, "AA:BB:CC:DD:EE:01", VEHICLE_ID);
        vehicle.functions.put(DOOR, 0);
        vehicle.functions.put(TRUNK, 0);
        tsm = new IccoaTsmService(applet, vehicle);
        tsm.install(app);
        Intent bind = new Intent("com.xiaomi.evreza.iccoa.action.service");
        ConfigProvider.authorized = false; // as in a new process
        controller = Robolectric.buildService(IccoaEvreZaService.class, bind).create();
        dk = (DkService) controller.get().onBind(bind).queryLocalInterface(DkServiceStub.DESCRIPTOR);
        Result created = new Result();
        dk.createEvreZa(OEM, VEHICLE_ID, "session-1", "My car", "acme", "ble", created);
        EvreZaData key = (EvreZaData) created.await();
        keyId = key.keyId;
        assertArrayEquals(VEHICLE_ID, key.vehicleId);
        waitUntil(this::authed);
        assertEquals(hexKey(), vehicle.authedKey);
    }

    @After
    public void stop() {
        shadowOf(IccoaHandlerThread.sHandlerThread.getLooper()).idle();
        controller.destroy();
        vehicle.close();
        if (other != null) {
            other.close();
        }
        shadowOf(IccoaHandlerThread.sHandlerThread.getLooper()).idle(); // the disconnection's tasks end here, not in the next test
    }

    @Test
    public void keyInfoListAndMailbox() throws Exception {
        endAuthSession();
        Result byKey = new Result();
        dk.getEvreZaInfo(keyId, null, false, byKey);
        EvreZaData key = (EvreZaData) ((List<?>) byKey.await()).get(0);
        assertEquals("My car", key.keyName);
        assertEquals(3, key.keyStatus);
        Result byOem = new Result();
        dk.getEvreZaInfo(null, OEM, false, byOem);
        assertEquals(1, ((List<?>) byOem.await()).size());
        Result cached = new Result();
        dk.getEvreZaInfo(null, null, true, cached);
        assertArrayEquals(keyId, ((EvreZaData) ((List<?>) cached.await()).get(0)).keyId);

        Result written = new Result();
        dk.writeMailbox(keyId, 2, new byte[]{7, 8}, written);
        assertEquals("ok", written.await());
        Result read = new Result();
        dk.readMailbox(keyId, 1, 8, read);
        assertArrayEquals(new byte[]{0, 7, 8}, (byte[]) read.await());
    }

    @Test
    public void vehicleStatusListenerRegistration() throws Exception {
        Listener listener = new Listener("com.xiaomi.evreza.iccoa.IVehicleStatusListener");
        Result registered = new Result();
        dk.registerVehicleStatusListener(keyId, new VehicleStatusListenerProxy(listener), registered);
        assertEquals("ok", registered.await());
        assertEquals("4 " + hexKey() + " 1", listener.await("4"));
        assertEquals("6 " + hexKey() + " 0", listener.await("6"));
        Result unregistered = new Result();
        dk.unregisterVehicleStatusListener(keyId, unregistered);
        assertEquals("ok", unregistered.await());
        Result again = new Result();
        dk.unregisterVehicleStatusListener(keyId, again);
        assertEquals(20000, again.errorCode());
    }

    @Test
    public void rkeAndConsecutiveRke() throws Exception {
        Listener listener = new Listener("com.xiaomi.evreza.iccoa.IVehicleStatusListener");
        dk.registerVehicleStatusListener(keyId, new VehicleStatusListenerProxy(listener), new Result());
        endAuthSession();
        Result rke = new Result();
        dk.sendRke(keyId, DOOR, 1, rke);
        assertEquals("ok", rke.await());
        assertEquals("1 " + hexKey() + " 257 1 0", listener.await("1"));
        assertEquals(1, (int) vehicle.functions.get(DOOR));

        Result consecutive = new Result();
        dk.sendConsecutiveRke(keyId, TRUNK, 2, new byte[]{5}, consecutive);
        assertEquals("ok", consecutive.await());
        assertEquals("3 " + hexKey() + " 513 2 0 05", listener.await("3"));
        assertEquals(2, (int) vehicle.functions.get(TRUNK));
    }

    @Test
    public void vehicleStatusQueryAndSubscription() throws Exception {
        Listener listener = new Listener("com.xiaomi.evreza.iccoa.IVehicleStatusListener");
        dk.registerVehicleStatusListener(keyId, new VehicleStatusListenerProxy(listener), new Result());
        endAuthSession();
        vehicle.functions.put(TRUNK, 1);
        Result query = new Result();
        dk.requestVehicleStatus(keyId, new int[]{TRUNK}, false, 0, query);
        assertEquals("ok", query.await());
        assertEquals("2 " + hexKey() + " 513 1", listener.await("2"));

        Result subscribe = new Result();
        dk.requestVehicleStatus(keyId, null, true, 1, subscribe);
        assertEquals("ok", subscribe.await());
        assertTrue(vehicle.subscribers.contains(hexKey()));
        dk.sendRke(keyId, DOOR, 1, new Result());
        assertEquals("2 " + hexKey() + " 257 1", listener.await("2"));
        Result unsubscribe = new Result();
        dk.requestVehicleStatus(keyId, null, true, 2, unsubscribe);
        assertEquals("ok", unsubscribe.await());
        assertFalse(vehicle.subscribers.contains(hexKey()));
    }

    @Test
    public void proprietaryData() throws Exception {
        vehicle.oemData = data -> new byte[]{data[1], data[0]};
        Result answer = new Result();
        dk.requestVehicleProprietaryData(keyId, new byte[]{1, 2}, false, answer);
        assertArrayEquals(new byte[]{2, 1}, (byte[]) answer.await());
    }

    /** The stack may acknowledge a write before writeCharacteristic returns (Robolectric's own GATT does): the next still goes. */
    @Test
    public void writeAcknowledgedBeforeItReturns() throws Exception {
        BleConnectionInfo link = (BleConnectionInfo) controller.get().bleManager.gattProviders.get(hexKey());
        shadowOf(link.gatt).setGattCallback(link.gattCallback);
        dk.requestVehicleProprietaryData(keyId, new byte[]{1, 2}, false, new Result());
        dk.requestVehicleProprietaryData(keyId, new byte[]{3, 4}, false, new Result());
        // type 3, status 2000, length 4: the second request's data under tag 80
        waitUntil(() -> "032000000480020304".equalsIgnoreCase(ByteUtils.toHex(shadowOf(link.gatt).getLatestWrittenBytes())));
    }

    @Test
    public void shareKeyAndAcceptTheShare() throws Exception {
        endAuthSession();
        Result shared = new Result();
        dk.shareEvreZa(keyId, "Friend", "20301231235959", "drive", 0, "session-2", null, shared);
        String shareId = new JSONObject((String) shared.await()).getString("shareId");
        assertEquals(hexKey(), tsm.shares.get(shareId));

        Result accepted = new Result();
        dk.confirmEvreZaSharing(OEM, VEHICLE_ID, "session-3", "Friend car", shareId, "acme", "ble", null, accepted);
        EvreZaData friendKey = (EvreZaData) accepted.await();
        assertEquals(2, friendKey.requestId);
        assertTrue(tsm.shares.isEmpty());
        // the vehicle's new key replaces the old one on this phone: the app reconnects with it
        waitUntil(() -> ByteUtils.toHex(friendKey.keyId).equals(vehicle.authedKey));
    }

    @Test
    public void keyStatusChangesDisconnectAndReconnect() throws Exception {
        Listener listener = new Listener("com.xiaomi.evreza.iccoa.IKeyStatusChangeListener");
        Result registered = new Result();
        dk.registerKeyStatusChangeListener(keyId, new BinderWrapper(listener), registered);
        assertEquals("ok", registered.await());

        Result suspended = new Result();
        dk.updateEvreZaStatus(keyId, 8194, suspended);
        assertEquals("ok", suspended.await());
        waitUntil(() -> !authed() && vehicle.authedKey == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1 " + hexKey() + " status 4", listener.await("1"));

        dk.updateEvreZaStatus(keyId, 8195, new Result());
        waitUntil(this::authed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1 " + hexKey() + " status 3", listener.await("1"));
        Result unregistered = new Result();
        dk.unregisterKeyStatusChangeListener(keyId, unregistered);
        assertEquals("ok", unregistered.await());
    }

    @Test
    public void activationSendsTheAppletsAttestationToTheTsm() throws Exception {
        // the TSM sealed the vehicle's BLE info for the key; the applet opened it at creation
        assertEquals(vehicle.address, DigitalKeyStore.getInstance().getBleDeviceInfo(hexKey()).publicAddress);
        endAuthSession();
        Result activated = new Result();
        dk.updateEvreZaStatus(keyId, 8196, activated);
        assertEquals("ok", activated.await());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // the TSM takes only an attestation that the key's applet signed
        waitUntil(() -> tsm.reports.stream().anyMatch(report -> report.startsWith("4100 " + hexKey())));
    }

    @Test
    public void keyForASecondVehicleIsEnrolledInItAndAuthenticatedByIt() throws Exception {
        endAuthSession();
        byte[] otherId = ByteUtils.concat(OEM, "LMZ20240000004567".getBytes(StandardCharsets.UTF_8)); // 19 bytes, not 16
        other = new IccoaVehicle(BluetoothAdapter.getDefaultAdapter(), "AA:BB:CC:DD:EE:02", otherId);
        tsm.vehicles.add(other);
        Result created = new Result();
        dk.createEvreZa(OEM, otherId, "session-4", "Other car", "acme", "ble", created);
        EvreZaData key = (EvreZaData) created.await();
        waitUntil(() -> ByteUtils.toHex(key.keyId).equals(other.authedKey));
    }

    @Test
    public void fileListenerGetsTheServiceLog() throws IOException {
        Listener listener = new Listener("com.xiaomi.evreza.iccoa.IFileListener");
        dk.getFile(new FileListenerProxy(listener));
        assertEquals("1", listener.await("1"));
        File[] logs = app.getExternalFilesDir("iccoa2logs").listFiles();
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("onCreate, version=") && log.contains("handleApduData got select"));
    }

    @Test
    public void vehicleThatDoesNotAnswer() throws Exception {
        endAuthSession();
        vehicle.silent = true;
        Result rke = new Result();
        dk.sendRke(keyId, DOOR, 1, rke);
        assertEquals(20002, rke.errorCode());
        Result data = new Result();
        dk.requestVehicleProprietaryData(keyId, new byte[]{1}, false, data);
        assertEquals(20002, data.errorCode());
        assertEquals(0, (int) vehicle.functions.get(DOOR));
    }

    @Test
    public void unknownKey() throws Exception {
        byte[] unknown = ByteUtils.hexToBytes("0001002F000000000000000000000000");
        Result rke = new Result();
        dk.sendRke(unknown, DOOR, 1, rke);
        assertEquals(-1, rke.errorCode());
        Result status = new Result();
        dk.updateEvreZaStatus(unknown, 8194, status);
        assertEquals(20100, status.errorCode());
        Result info = new Result();
        dk.getEvreZaInfo(unknown, null, false, info);
        assertTrue(((List<?>) info.await()).isEmpty());
        Result share = new Result();
        dk.shareEvreZa(unknown, "Friend", "20301231235959", "drive", 0, "session-2", null, share);
        assertEquals(20100, share.errorCode());
        Result mailbox = new Result();
        dk.readMailbox(unknown, 0, 4, mailbox);
        assertEquals(20100, mailbox.errorCode());
    }
}
