package com.xiaomi.evreza.endpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.OobData;
import android.content.Intent;

import app.ble.ConnectionManager;
import app.ble.LocalOobCallback;
import applet.DigitalKeyApplet;
import com.xiaomi.evreza.ccc.api.EvreZaData;
import com.xiaomi.evreza.ccc.api.IEvreZaFramework;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.EvreZaRecord;
import com.xiaomi.evreza.endpoint.EvreZaServiceTest.Result;
import util.ByteUtils;
import vehicle.CccVehicle;

import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** Owner pairing of a new key with the vehicle stand-in, over NFC (the phone's HCE service) and over BLE (scan, GATT, L2CAP). */
@RunWith(RobolectricTestRunner.class)
public class OwnerPairingTest {
    static final String CAR = "com.bmw.carapp", PASSWORD = "5E7A21";
    static final byte[] VEHICLE_ID = Hex.decode("1122334455667788");

    CccHost host;
    CccVehicle vehicle;
    final Result pairing = new Result();

    /** The phone of the owner, prepared for the brand; the vehicle, its certificate issued by the OEM CA that the TSM hands out. */
    IEvreZaFramework start(boolean uwb) throws Exception {
        if (uwb) { // a UWB phone and a UWB brand pair over BLE
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.uwb", true);
        }
        host = new CccHost("BMW1", ready -> ready.tsm.addProduct("0002", "BMW1", "BMW1", CAR, uwb));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        vehicle = new CccVehicle(host, host.tsm.vehicleOemCa, "BMW1", "0002", VEHICLE_ID, "C0:11:22:33:44:55", PASSWORD);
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
    boolean pairOverNfc(IEvreZaFramework car, String password) throws Exception {
        car.createEvreZaWirelessType(password, "My car", "NFC", pairing);
        OnHostService hce = Robolectric.buildService(OnHostService.class).create().get();
        return vehicle.pair(apdu -> hce.processCommandApdu(apdu, null));
    }

    static boolean status(Object result, String status) {
        return result instanceof EvreZaData && status.equals(((EvreZaData) result).getStatus());
    }

    EvreZaData created() {
        for (Object each : pairing.seen) {
            if (status(each, "dk_untracked")) {
                return (EvreZaData) each;
            }
        }
        throw new AssertionError("no key created: " + pairing.seen);
    }

    /** The vehicle's first transaction with the key ends; the event that the NFC stack hands on starts key tracking (TSM 4098). */
    void endOfTransaction(byte[] keyId) throws Exception {
        CccHost.joinThreadsStartedBy(() -> { // the registration's task
            Robolectric.buildService(HCIHandler.class, new Intent("com.miui.nfc.action.TRANSACTION").putExtra("com.miui.nfc.extras.AID",
                    DigitalKeyApplet.AID).putExtra("com.miui.nfc.extras.DATA", vehicle.endOfTransaction(keyId))).create().startCommand(0, 1);
            vehicle.phoneRuns();
        }, 10000);
        vehicle.phoneRuns();
        assertTrue(pairing.seen.toString(), status(pairing.seen.get(pairing.seen.size() - 1), "dk_inactive_tracked"));
        assertEquals("OWNER", host.tsm.keys.get(ByteUtils.toHex(keyId)).getString("keyType"));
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
        endOfTransaction(endpoint.keyId);
        new File(host.app.getDataDir(), "keyList.json").setLastModified(0); // the car app lists the keys a while later
        Result list = new Result();
        car.listEvreZaIds(list);
        assertEquals(List.of(key.getEvreZaId()), list.bundle.getStringArrayList("extra_liststr"));
    }

    @Test
    public void ownerPairingOverBleBondsWithTheVehicleByItsOobData() throws Exception {
        IEvreZaFramework car = start(true);
        vehicle.advertise();
        car.createEvreZa(PASSWORD, "My car", pairing);
        assertTrue(vehicle.pairOverBle());
        byte[] keyId = Hex.decode(created().getEvreZaId());

        // the phone's Bluetooth stack answers its request for local OOB data (address with type, confirmation, randomizer)
        byte[] phoneAddress = Hex.decode("A0B1C2D3E4F5"), confirmation = DigitalKeyApplet.random(16);
        OobData oob = new OobData.LeBuilder(confirmation, ByteUtils.concat(phoneAddress, new byte[1]),
                OobData.LE_DEVICE_ROLE_BOTH_PREFER_CENTRAL).setRandomizerHash(DigitalKeyApplet.random(16)).build();
        vehicle.firstApproach(() -> new LocalOobCallback(ConnectionManager.instance).onOobData(BluetoothDevice.TRANSPORT_LE, oob));
        assertArrayEquals(phoneAddress, vehicle.phoneAddress);
        assertArrayEquals(confirmation, vehicle.phoneConfirmation);
        assertArrayEquals(vehicle.confirmation, ConnectionManager.vehicles.get(vehicle.device).oobData.getConfirmationHash());
        // the system bonds with the vehicle's OOB data and reports it
        shadowOf(vehicle.device).setBondState(BluetoothDevice.BOND_BONDED);
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, vehicle.device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertArrayEquals(new byte[]{1, 3}, vehicle.receive(3));
        EvreZaRecord record = (EvreZaRecord) DKStorageManager.loadRecord(host.app, ByteUtils.toHex(keyId));
        assertEquals(vehicle.device.getAddress(), record.getBTAddr());
        assertEquals(ConnectionManager.PAIRED_STATUS, record.getParingStatus());
        endOfTransaction(keyId);
    }

    @Test
    public void wrongPasswordIsRefusedAndNoKeyIsCreated() throws Exception {
        assertFalse(pairOverNfc(start(false), "000000"));
        vehicle.phoneRuns();
        assertEquals(21006, pairing.seen.get(pairing.seen.size() - 1));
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
