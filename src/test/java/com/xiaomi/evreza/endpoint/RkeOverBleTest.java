package com.xiaomi.evreza.endpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;

import app.ble.ConnectionManager;
import app.ble.DkmParser;
import applet.DigitalKeyApplet;
import com.android.bluetooth.OobStack;
import com.xiaomi.evreza.ccc.api.EvreZaData;
import com.xiaomi.evreza.ccc.api.IEvreZaCallback;
import com.xiaomi.evreza.ccc.api.IEvreZaEventCallback;
import com.xiaomi.evreza.ccc.api.IEvreZaFramework;
import com.xiaomi.evreza.ccc.api.IEvreZaRkeCallback;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.EvreZaRecord;
import evreza.rke.RkeListManager;
import util.ByteUtils;
import vehicle.CccVehicle;
import vehicle.RkeVehicle;

import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** RKE and vehicle messages of a paired key over BLE, with the vehicle stand-in's RKE functions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OobStack.Adapter.class, OobStack.Device.class})
public class RkeOverBleTest {
    static final String CAR = "com.bmw.carapp", PASSWORD = "5E7A21";
    static final int LOCKS = 0x0001, TRUNK = 0x0002, WINDOWS = 0x0010, HORN = 0x0601;
    CccHost host;
    CccVehicle vehicle;
    RkeVehicle rke;
    IEvreZaFramework car;
    String key;
    final Seen seen = new Seen();

    /** What the car app hears: its calls' results and errors, RKE and key events, each as a line. */
    static final class Seen extends IEvreZaCallback.Stub {
        final List<String> lines = new ArrayList<>();
        final IEvreZaRkeCallback rke = new IEvreZaRkeCallback.Stub() {
            public void onExecutionStatus(String key, int function, int action, int status) { add("executed " + function + " " + action + " " + status); }
            public void onFunctionStatus(String key, int function, int status, byte[] extra) { add("function " + function + " " + status); }
            public void onEnduringConfirmation(String key, int function, int action, byte[] code) { add("enduring " + function + " " + action + " " + Hex.toHexString(code)); }
            public void onSubscriptionStatus(String key, int status) { add("subscription " + status); }
        };
        final IEvreZaEventCallback events = new IEvreZaEventCallback.Stub() {
            public void onStatusChanged(String status) { }
            public void onPropriteryDataChanged() { }
            public void onUserAuthenticationPolicyChanged(String policy) { }
            public void onVehicleNotificationReceieved(byte[] notification) { }
            public void onVehicleConnectionStatusUpdated(boolean connected) { add("connected " + connected); }
            public void onVehicleOemAppMessageReceived(byte[] message) { add("oem " + Hex.toHexString(message)); }
            public void onWccChanged(String wcc) { }
        };

        synchronized void add(String line) {
            lines.add(line);
        }

        synchronized boolean has(String line) {
            return lines.contains(line);
        }

        @Override
        public void onResult(Bundle bundle) {
            byte[] data = bundle.getByteArray("extra_bytearry");
            EvreZaData created = bundle.getParcelable("extra_dkdata");
            add("result " + bundle.getInt("type") + (data == null ? "" : " " + Hex.toHexString(data)) + (created == null ? "" : " " + created.getStatus()));
        }

        @Override
        public void onError(int errorCode) {
            add("error " + errorCode);
        }
    }

    /** The owner's key, paired with the vehicle over NFC; the vehicle's RKE functions (the windows move while the phone holds on). */
    @Before
    public void pairedKey() throws Exception {
        host = new CccHost("BMW1", ready -> ready.tsm.addProduct("0002", "BMW1", "BMW1", CAR, false));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("A0:B1:C2:D3:E4:F5");
        vehicle = new CccVehicle(host, host.tsm.vehicleOemCa, "BMW1", "0002", Hex.decode("1122334455667788"), "C0:11:22:33:44:55", PASSWORD);
        rke = new RkeVehicle(vehicle);
        rke.functions.putAll(Map.of(LOCKS, 1, TRUNK, 0, WINDOWS, 0, HORN, 0));
        rke.enduring.add(WINDOWS);
        car = host.bind(CAR, 10100);
        car.prepare("BMW1", "0002", seen);
        car.createEvreZaWirelessType(PASSWORD, "My car", "NFC", seen);
        OnHostService hce = Robolectric.buildService(OnHostService.class).create().get();
        assertTrue(vehicle.pair(apdu -> hce.processCommandApdu(apdu, null)));
        key = ByteUtils.toHex(host.applet.endpoints.values().iterator().next().keyId);
        car.registerEvreZaEventCallback(key, seen.events);
        seen.lines.clear();
    }

    @After
    public void leave() throws Exception {
        vehicle.leave();
        OwnerPairingFlow.getInstance(host.app).overallTimer.cancel(); // no key tracking here: its timer stays out of later tests
    }

    void connect(boolean fetchList) throws Exception {
        connect(vehicle, rke, key, fetchList);
    }

    /** startConnect: the app's RKE callback sends the phone looking for the vehicle by its IRK; the first approach bonds them. */
    void connect(CccVehicle vehicle, RkeVehicle rke, String key, boolean fetchList) throws Exception {
        long connected = count("connected true");
        rke.advertisePrivately();
        if (fetchList) {
            car.requestFullRkeStatus(key, new int[0], seen);
        }
        car.registerRkeCallback(key, seen.rke);
        vehicle.link(rke.at);
        vehicle.firstApproach();
        assertArrayEquals(Hex.decode("A0B1C2D3E4F5"), vehicle.phoneAddress);
        rke.runUntil(() -> count("connected true") > connected);
        assertEquals(ConnectionManager.PAIRED_STATUS, ((EvreZaRecord) DKStorageManager.loadRecord(host.app, key)).getParingStatus());
    }

    long count(String prefix) {
        return seen.lines.stream().filter(line -> line.startsWith(prefix)).count();
    }

    @Test
    public void startConnectFindsTheVehicleAndFetchesItsRkeList() throws Exception {
        connect(true);
        rke.runUntil(() -> count("result 6 bf73" + key.toLowerCase()) == 2);
        assertEquals(List.of("subscription 3", "function 1 1", "function 2 0", "function 16 0", "subscription 1", "function 1537 0"),
                seen.lines.stream().filter(line -> line.startsWith("subscription") || line.startsWith("function")).collect(Collectors.toList()));
        assertEquals(7, RkeListManager.tasks.get(key).state);
        assertTrue(EvreZaService.mRkeMenuListCallback.isEmpty());
        assertEquals(Set.of(LOCKS, TRUNK, WINDOWS, HORN), rke.subscribed);
    }

    @Test
    public void theVehiclesOfTwoKeysBothConnect() throws Exception {
        connect(false); // the first key's vehicle, by the first key's own BLE keys; its first transaction tracks the key
        CccHost.joinThreadsStartedBy(() -> assertTrue(vehicle.transactOverBle()), 10000);
        vehicle.phoneRuns();
        assertTrue(seen.has("result 1 dk_inactive_tracked"));
        CccVehicle second = new CccVehicle(host, host.tsm.vehicleOemCa, "BMW1", "0002", Hex.decode("8877665544332211"), "C0:11:22:33:44:66", "93C1D0");
        seen.lines.clear();
        car.createEvreZaWirelessType("93C1D0", "Second car", "NFC", seen);
        OnHostService hce = Robolectric.buildService(OnHostService.class).create().get();
        assertTrue(second.pair(apdu -> hce.processCommandApdu(apdu, null)));
        second.phoneRuns();
        assertEquals(List.of("result 1 dk_before_create", "result 1 dk_untracked"), seen.lines); // the call's answers
        String secondKey = ByteUtils.toHex(DigitalKeyApplet.keyId(ByteUtils.parseCertificate(second.phoneData.get(0x7F72)).getPublicKey()));
        car.registerEvreZaEventCallback(secondKey, seen.events);
        connect(second, new RkeVehicle(second), secondKey, false);
        assertTrue(ConnectionManager.isConnected(key) && ConnectionManager.isConnected(secondKey));
        CccHost.joinThreadsStartedBy(() -> assertTrue(second.transactOverBle()), 10000); // the first one's ended: the SE is free
        second.leave();
    }

    @Test
    public void rkeActionsAreSignedByTheKeyAndRunOnTheVehicle() throws Exception {
        connect(false);
        car.requestRkeAction(key, 0x0700, 1, seen); // a function the vehicle doesn't have
        rke.runUntil(() -> seen.has("executed 1792 1 128"));
        assertFalse(rke.functions.containsKey(0x0700));
        car.requestRkeAction(key, LOCKS, 0, seen);
        rke.runUntil(() -> seen.has("executed 1 0 0"));
        assertEquals(0, (int) rke.functions.get(LOCKS));
        car.requestRkeAction(key, WINDOWS, 1, seen);
        rke.runUntil(() -> seen.has("executed 16 1 1"));
        byte[] first = rke.confirmation;
        assertTrue(seen.has("enduring 16 1 " + Hex.toHexString(first)));
        car.continueRkeAction(key, WINDOWS, 1, first, seen);
        rke.runUntil(() -> rke.confirmation != first && seen.has("enduring 16 1 " + Hex.toHexString(rke.confirmation)));
        car.stopRkeAction(key, WINDOWS, 1, seen);
        rke.runUntil(() -> seen.has("function 16 1"));
        assertTrue(seen.has("executed 16 1 0"));
        car.continueRkeAction(key, WINDOWS, 1, first, seen);
        rke.runUntil(() -> seen.has("executed 16 1 128"));
        assertEquals(6, count("result 4"));
    }

    @Test
    public void statusRequestsAndSubscriptionChangesReachTheVehicle() throws Exception {
        connect(false);
        car.requestRkeStatus(key, new int[]{TRUNK, HORN}, seen);
        rke.runUntil(() -> seen.has("function 1537 0"));
        assertTrue(seen.has("subscription 1") && seen.has("function 2 0"));
        car.changeRkeStatusSubscription(key, null, new int[]{HORN, 0xFFFF}, false, seen);
        rke.runUntil(() -> seen.has("subscription 2"));
        assertEquals(Set.of(TRUNK), rke.subscribed);
        car.changeRkeStatusSubscription(key, null, new int[]{LOCKS, TRUNK}, true, seen);
        rke.runUntil(() -> seen.has("function 1 1"));
        assertEquals(Set.of(LOCKS, TRUNK), rke.subscribed);
        car.requestRkeStatus(key, new int[0], seen);
        rke.runUntil(() -> count("result 6") == 2);
        assertEquals(4, count("result 4"));
    }

    @Test
    public void oemAppMessagesGoBothWaysAndPassiveEntryAsksForRanging() throws Exception {
        car.sendVehicleOemAppMessage(key, DkmParser.buildFrame((byte) 4, (byte) 1, "roof".getBytes()), seen); // waits for the link
        CallbackRequest first = EvreZaService.mFetchCallbackList.get(key.toLowerCase());
        car.sendVehicleOemAppMessage(key, DkmParser.buildFrame((byte) 4, (byte) 1, "sunroof".getBytes()), seen); // waits its own time
        first.timer.cancel();
        first.timer.listener.onTimeout(); // the first one's time is up before the vehicle comes
        assertEquals(List.of("error 21025"), seen.lines);
        connect(false);
        rke.runUntil(() -> seen.has("oem 01" + Hex.toHexString("sunroof".getBytes())));
        assertArrayEquals("sunroof".getBytes(), rke.oemMessages.get(0));
        assertFalse(EvreZaService.mFetchCallbackList.containsKey(key.toLowerCase()));
        car.sendVehicleOemAppMessage(key, DkmParser.buildFrame((byte) 4, (byte) 2, "trunk".getBytes()), seen);
        rke.runUntil(() -> seen.has("oem 02" + Hex.toHexString("trunk".getBytes())));
        car.setPassiveEntry(key, true, seen);
        rke.runUntil(() -> vehicle.events.stream().anyMatch(event -> Arrays.equals(Hex.decode("031100020502"), event)));
        assertEquals(3, count("result 4"));
    }

    @Test
    public void withoutTheVehicleCallsFailAndAnOemMessageWaitsTenSecondsForIt() throws Exception {
        car.requestRkeAction(key, LOCKS, 0, seen);
        car.continueRkeAction(key, WINDOWS, 1, null, seen);
        car.stopRkeAction(key, WINDOWS, 1, seen);
        car.requestRkeStatus(key, new int[]{LOCKS}, seen);
        car.changeRkeStatusSubscription(key, null, new int[]{LOCKS, TRUNK}, true, seen);
        assertEquals(Collections.nCopies(5, "error 21130"), seen.lines);
        car.sendVehicleOemAppMessage(key, DkmParser.buildFrame((byte) 4, (byte) 1, "sunroof".getBytes()), seen);
        assertEquals(key.toLowerCase(), ConnectionManager.instance.irkScanKeyId);
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
        CallbackRequest waiting = EvreZaService.mFetchCallbackList.get(key.toLowerCase());
        assertEquals(10000L, waiting.timer.delayMillis);
        waiting.timer.cancel();
        waiting.timer.listener.onTimeout();
        assertEquals("error 21025", seen.lines.get(5));
        assertFalse(EvreZaService.mFetchCallbackList.containsKey(key.toLowerCase()));
        car.setPassiveEntry(key, false, seen);
        assertFalse(((EvreZaRecord) DKStorageManager.loadRecord(host.app, key)).getIsUwbSwitchOn());
    }

    @Test
    public void vehicleThatDropsTheLinkMidActionIsGoneForTheNextCall() throws Exception {
        connect(false);
        car.requestRkeAction(key, TRUNK, 1, seen);
        rke.runUntil(() -> rke.challenge != null);
        vehicle.leave();
        assertTrue(seen.has("connected false"));
        assertFalse(ConnectionManager.isConnected(key));
        car.requestRkeAction(key, TRUNK, 1, seen);
        assertEquals("error 21130", seen.lines.get(seen.lines.size() - 1));
        assertEquals(0, (int) rke.functions.get(TRUNK));
        assertEquals(0, count("executed"));
        connect(false); // the key finds the vehicle again
        car.requestRkeAction(key, TRUNK, 1, seen);
        rke.runUntil(() -> seen.has("executed 2 1 0"));
    }
}
