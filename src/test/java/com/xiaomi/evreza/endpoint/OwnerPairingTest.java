package com.xiaomi.evreza.endpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import app.ble.ConnectionManager;
import applet.DigitalKeyApplet;
import com.android.bluetooth.OobStack;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;
import com.xiaomi.evreza.ccc.api.EvreZaData;
import com.xiaomi.evreza.ccc.api.IEvreZaFramework;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.EvreZaRecord;
import com.xiaomi.evreza.endpoint.EvreZaServiceTest.Result;
import com.miui.tsmclient.TsmClientHost;
import keystore.AndroidKeyStoreProvider;
import util.ByteUtils;
import vehicle.CccVehicle;

import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** Owner pairing of a new key with the vehicle stand-in, over NFC (the phone's HCE service) and over BLE (scan, GATT, L2CAP). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OobStack.Adapter.class, OobStack.Device.class})
public class OwnerPairingTest {
    static final String CAR = "com.bmw.carapp", PASSWORD = "5E7A21", PHONE = "A0:B1:C2:D3:E4:F5";
    static final byte[] VEHICLE_ID = Hex.decode("1122334455667788");

    public CccHost host;
    public CccVehicle vehicle;
    public final Result pairing = new Result();

    /** The phone of the owner, prepared for the brand; the vehicle, its certificate issued by the OEM CA that the TSM hands out. */
    IEvreZaFramework start(boolean uwb) throws Exception {
        if (uwb) { // a UWB phone and a UWB brand pair over BLE
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.uwb", true);
        }
        host = new CccHost("BMW1", ready -> ready.tsm.addProduct("0002", "BMW1", "BMW1", CAR, uwb));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(PHONE);
        vehicle = new CccVehicle(host, host.tsm.vehicleOemCa, "BMW1", "0002", VEHICLE_ID, "C0:11:22:33:44:55", PASSWORD);
        vehicle.uwb = uwb;
        IEvreZaFramework car = host.bind(CAR, 10100);
        car.prepare("BMW1", "0002", new Result());
        return car;
    }

    @After
    public void stop() throws Exception {
        if (vehicle != null) {
            vehicle.leave();
        }
    }

    /** The vehicle as NFC reader: the phone's HCE service is started when the reader selects it. */
    public boolean pairOverNfc(IEvreZaFramework car, String password) throws Exception {
        car.createEvreZaWirelessType(password, "My car", "NFC", pairing);
        OnHostService hce = Robolectric.buildService(OnHostService.class).create().get();
        return vehicle.pair(apdu -> hce.processCommandApdu(apdu, null));
    }

    static boolean status(Object result, String status) {
        return result instanceof EvreZaData && status.equals(((EvreZaData) result).getStatus());
    }

    public EvreZaData created() {
        for (Object each : pairing.seen) {
            if (status(each, "dk_untracked")) {
                return (EvreZaData) each;
            }
        }
        throw new AssertionError("no key created: " + pairing.seen);
    }

    /** The vehicle's first transaction with the key; its end-of-transaction event starts key tracking (TSM 4098). */
    public void tracked(byte[] keyId, CccHost.Action transaction) throws Exception {
        CccHost.joinThreadsStartedBy(() -> { // the registration's task
            transaction.run();
            vehicle.phoneRuns();
        }, 10000);
        vehicle.phoneRuns();
        assertTrue(pairing.seen.toString(), status(pairing.seen.get(pairing.seen.size() - 1), "dk_inactive_tracked"));
        assertEquals("OWNER", host.tsm.keys.get(ByteUtils.toHex(keyId)).getString("keyType"));
    }

    /** The vehicle's first transaction with the key over NFC; the applet's event, as the NFC stack hands it on, starts key tracking. */
    public void trackedOverNfc(byte[] keyId) throws Exception {
        tracked(keyId, () -> {
            assertTrue(vehicle.transact(host.applet::processRequestApdu));
            byte[] event = host.applet.processRequestApdu(VehicleProtocolConstants.fetchNotificationApdu);
            Robolectric.buildService(HCIHandler.class, new Intent("com.miui.nfc.action.TRANSACTION").putExtra("com.miui.nfc.extras.AID",
                    DigitalKeyApplet.AID).putExtra("com.miui.nfc.extras.DATA", Arrays.copyOf(event, event.length - 2))).create().startCommand(0, 1);
        });
    }

    @Test
    public void ownerPairingOverNfcCreatesTheKeyInTheAppletAndTracksIt() throws Exception {
        IEvreZaFramework car = start(false);
        assertTrue(pairOverNfc(car, PASSWORD));
        EvreZaData key = created();
        DigitalKeyApplet.Endpoint endpoint = host.applet.endpoints.values().iterator().next();
        assertEquals(Hex.toHexString(endpoint.keyId), key.getEvreZaId().toLowerCase());
        assertEquals("1122334455667788", key.getVehicleId());
        assertArrayEquals(VEHICLE_ID, endpoint.vehicleId);
        assertArrayEquals(endpoint.certificate.getEncoded(), vehicle.phoneData.get(0x7F72));
        assertArrayEquals(host.applet.instanceCa.getEncoded(), vehicle.phoneData.get(0x7F71));
        assertEquals(host.tsm.deviceOemCa.getPublic(), ByteUtils.parseCertificate(vehicle.phoneData.get(0x7F70)).getPublicKey());
        trackedOverNfc(endpoint.keyId);
        new File(host.app.getDataDir(), "keyList.json").setLastModified(0); // the car app lists the keys a while later
        Result list = new Result();
        car.listEvreZaIds(list);
        assertEquals(List.of(key.getEvreZaId()), list.bundle.getStringArrayList("extra_liststr"));
        Result passiveEntry = new Result();
        car.getPassiveEntry(key.getEvreZaId(), passiveEntry);
        assertEquals(20004, passiveEntry.error); // the vehicle has no UWB: the key is WCC2
    }

    @Test
    public void trackingAnswerSealedForAnotherPhonesKeyIsAnErrorNotTracking() throws Exception {
        assertTrue(pairOverNfc(start(false), PASSWORD));
        PublicKey otherPhone = AndroidKeyStoreProvider.ecKeyPair().getPublic();
        host.tsm.server.trackingEncryptedData = TsmClientHost.sealFor(otherPhone, "{\"slotIdentifier\":\"0102\"}".getBytes())
                .put("publicKeyHash", Hex.toHexString(ByteUtils.hash(TsmClientHost.point(otherPhone)))).toString();
        CccHost.joinThreadsStartedBy(() -> {
            assertTrue(vehicle.transact(host.applet::processRequestApdu));
            byte[] event = host.applet.processRequestApdu(VehicleProtocolConstants.fetchNotificationApdu);
            Robolectric.buildService(HCIHandler.class, new Intent("com.miui.nfc.action.TRANSACTION").putExtra("com.miui.nfc.extras.AID",
                    DigitalKeyApplet.AID).putExtra("com.miui.nfc.extras.DATA", Arrays.copyOf(event, event.length - 2))).create().startCommand(0, 1);
            vehicle.phoneRuns();
        }, 10000);
        vehicle.phoneRuns();
        assertEquals(21005, pairing.seen.get(pairing.seen.size() - 1)); // not tracked
        assertTrue(host.tsm.reports.stream().anyMatch(report -> report.first == 4117 && new String(report.second).contains("CRYPTOGRAPHY ERROR")));
    }

    /** The vehicle pairing over BLE, which the phone finds advertising. */
    IEvreZaFramework pairOverBle() throws Exception {
        IEvreZaFramework car = start(true);
        vehicle.advertise();
        car.createEvreZa(PASSWORD, "My car", pairing);
        assertTrue(vehicle.pairOverBle());
        return car;
    }

    @Test
    public void ownerPairingOverBleBondsWithTheVehicleByItsOobData() throws Exception {
        IEvreZaFramework car = pairOverBle();
        byte[] keyId = Hex.decode(created().getEvreZaId());

        // the phone's Bluetooth stack hands the app its local OOB data, and bonds with the vehicle's OOB data
        vehicle.firstApproach();
        assertArrayEquals(Hex.decode(PHONE.replace(":", "")), vehicle.phoneAddress);
        assertArrayEquals(vehicle.confirmation, ConnectionManager.vehicles.get(vehicle.device).oobData.getConfirmationHash());
        assertArrayEquals(new byte[]{1, 3}, vehicle.receive(3));
        EvreZaRecord record = (EvreZaRecord) DKStorageManager.loadRecord(host.app, ByteUtils.toHex(keyId));
        assertEquals(vehicle.device.getAddress(), record.getBTAddr());
        assertEquals(ConnectionManager.PAIRED_STATUS, record.getParingStatus());
        assertEquals("WCC3", record.getEPConfig().getVehicleWirelessCapabilities()); // as passive entry reads it
        tracked(keyId, () -> assertTrue(vehicle.transactOverBle())); // over BLE only: the applet's notification goes through the TSM app

        // the next pairing, which another vehicle aborts right after SELECT, leaves this key
        CccVehicle other = new CccVehicle(host, host.tsm.vehicleOemCa, "BMW1", "0002", Hex.decode("8877665544332211"), "C0:11:22:33:44:66", PASSWORD);
        other.advertise();
        car.createEvreZa(PASSWORD, "Other car", pairing);
        other.abortPairingOverBle();
        other.leave();
        assertTrue(host.applet.endpoints.containsKey(Hex.toHexString(keyId)));
    }

    @Test
    public void ownerPairingOverBleWithBluetoothOffFailsAndLeavesTheNextPairingFree() throws Exception {
        IEvreZaFramework car = start(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false); // Bluetooth off, not even half on
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        car.createEvreZa(PASSWORD, "My car", pairing);
        assertEquals(List.of(22030), pairing.seen);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        vehicle.advertise();
        car.createEvreZa(PASSWORD, "My car", pairing);
        assertTrue(vehicle.pairOverBle());
    }

    @Test
    public void theStacksOobDataForAVehicleThatLeftMeanwhileIsDropped() throws Exception {
        pairOverBle();
        int link = ConnectionManager.vehicles.get(vehicle.device).connectId;
        vehicle.leave();
        shadowOf(vehicle.device).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        assertNull(ConnectionManager.findVehicleById(link));
        ConnectionManager.instance.generateLocalOob(link); // the stack's answer to its first-approach request comes after it left
        while (ConnectionManager.instance.localAddress == null) {
            vehicle.phoneRuns();
        }
        vehicle.phoneRuns();
    }

    /** The same for a link that left before any key was created in this run of the app (no endpoint key id cached). */
    @Test
    public void theStacksOobDataForALinkThatLeftWithNoKeyCreatedInThisRunIsDropped() throws Exception {
        start(false);
        assertNull(EndpointManager.getInstance().cachedData);
        assertNull(ConnectionManager.findVehicleById(7));
        ConnectionManager.instance.generateLocalOob(7);
        ((ExecutorService) ConnectionManager.instance.executor).submit(() -> { }).get(); // the stack's answer is posted
        vehicle.phoneRuns();
    }

    @Test
    public void wrongPasswordIsRefusedAndNoKeyIsCreated() throws Exception {
        assertFalse(pairOverNfc(start(false), "000000"));
        vehicle.phoneRuns();
        assertEquals(21006, pairing.seen.get(pairing.seen.size() - 1));
        assertTrue(host.applet.endpoints.isEmpty());
    }

    @Test
    public void vehicleWhoseCertificateTheOemCaDidNotIssueIsRefusedAndNoKeyIsCreated() throws Exception {
        IEvreZaFramework car = start(false);
        vehicle = new CccVehicle(host, AndroidKeyStoreProvider.ecKeyPair(), "BMW1", "0002", VEHICLE_ID, "C0:11:22:33:44:55", PASSWORD);
        assertFalse(pairOverNfc(car, PASSWORD));
        vehicle.phoneRuns();
        assertEquals(21121, pairing.seen.get(pairing.seen.size() - 1));
        assertTrue(host.applet.endpoints.isEmpty());
    }

    @Test
    public void pairingThatTimesOutBeforeKeyTrackingDeletesTheNewKey() throws Exception {
        assertTrue(pairOverNfc(start(false), PASSWORD));
        created();
        OwnerPairingFlow.instance.overallTimer.listener.onTimeout();
        vehicle.phoneRuns();
        assertEquals(21131, pairing.seen.get(pairing.seen.size() - 1));
        assertTrue(host.applet.endpoints.isEmpty());
    }
}
