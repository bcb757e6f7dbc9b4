package app.uwb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import app.ble.ConnectionManager;
import app.ble.DkmParser;
import app.ble.VehicleConnection;
import app.task.NxpUwbManager;
import app.task.UwbAdapter;
import com.android.bluetooth.MiNearbyHost;
import com.android.bluetooth.ShadowGattRssi;
import com.android.uwb.UwbChip;
import com.ralvelor.uwb.UwbAdapterService;
import com.ralvelor.uwb.IUwbAdapter;
import com.ralvelor.uwb.oemService.INxpUwbOemService;
import com.ralvelor.uwb.oemService.VendorUwbOemService;
import com.xiaomi.evreza.Wait;
import com.xiaomi.evreza.carconnect.utils.DeviceFeatureUtils;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.EvreZaRecord;
import com.xiaomi.evreza.endpoint.CccHost;
import com.xiaomi.evreza.endpoint.R3.BleMonitorService;
import com.xiaomi.evreza.endpoint.R3.RangingIntent.ShadowSmdJni;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;

import ranging.MotionDetector;
import ranging.SmdMotionDetector;
import util.ByteUtils;
import vehicle.CccVehicle;

/** CCC ranging driven by the vehicle's UWB messages over the L2CAP link, on each device family. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSmdJni.class, ShadowGattRssi.class})
public class CccRangingTest {
    static final String KEY = "0102030405060708090a0b0c0d0e0f1011121314", CAR = "11:22:33:44:55:66";
    static final byte[] SID = {0x12, 0x34, 0x56, 0x78};
    final Application app = RuntimeEnvironment.getApplication();
    final SensorManager sensors = app.getSystemService(SensorManager.class);
    VehicleConnection vehicle;
    Thread reader;
    OutputStream toPhone;
    InputStream fromPhone;

    @Before
    public void reset() {
        RangingManager.instance = null;
        RangingManager.activeSessions.clear();
        NxpUwbManager.instance = null;
        NxpUwbManager.sessionList.clear();
        NxpRangingService.enabled = false;
        UwbAdapter.initialized = false;
        MotionDetector.instance = null;
        MotionDetector.callbacks.clear();
        SmdMotionDetector.moveCount = 0;
        DeviceFeatureUtils.nxpUwbSupported = DeviceFeatureUtils.qcomUwbSupported = DeviceFeatureUtils.stepDetectorUwbSupported = null;
    }

    @After
    public void hangUp() throws Exception {
        if (toPhone != null) {
            toPhone.close();
        }
        if (reader != null) {
            reader.join(5000); // its end of the link (the key's disconnection) runs in this test, not into the next one
            ((ExecutorService) ConnectionManager.instance.executor).submit(() -> { }).get(); // and its watch for the vehicle
        }
    }

    /**
     * The phone of the given family starts the CCC service with a key paired to a bonded vehicle of a UWB brand; the app has
     * MiNearby watch for the vehicle, and joins it as MiNearby reports it: GATT, then L2CAP on the PSM read there.
     */
    private void start(String device) throws Exception {
        ShadowBuild.setDevice(device);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.uwb", true);
        Sensor step = ShadowSensor.newInstance(33171047);
        shadowOf(step).setWakeUpFlag(true);
        shadowOf(sensors).addSensor(step);
        MiNearbyHost nearby = MiNearbyHost.install(app, app.getPackageName());
        CccHost host = new CccHost("XM01");
        VehicleSupportUtils.parseUwbCloudConfig("[{\"vehicleBrandId\":\"XM\",\"UWB\":true}]");
        EvreZaRecord record = new EvreZaRecord(ByteUtils.hexToBytes(KEY));
        record.setBrandName("XM");
        record.setBTAddress(CAR);
        record.setParingStatus(ConnectionManager.PAIRED_STATUS);
        DKStorageManager.saveRecord(app, record, KEY);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CccVehicle car = new CccVehicle(host, host.tsm.vehicleOemCa, "XM01", "0002", ByteUtils.hexToBytes("1122334455667788"), CAR, "000000");
        ConnectionManager.instance.startOpTask(KEY);
        await(() -> !nearby.configs.isEmpty());
        assertEquals(1, nearby.advertise(new ScanResult(car.device, null, -50, 0)));
        Intent found = shadowOf(app).getNextStartedService(); // the system starts the service MiNearby's callback asked for
        while (!new ComponentName(app, BleMonitorService.class).equals(found.getComponent())) {
            found = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(BleMonitorService.class, found).create().startCommand(0, 1);
        host.deliverStartedServices();
        // the app's device came through MiNearby's parcel: Robolectric keeps bond and GATT peer per BluetoothDevice object
        vehicle = ConnectionManager.vehicles.get(car.device);
        shadowOf(vehicle.device).setBondState(BluetoothDevice.BOND_BONDED);
        car.serve(vehicle.device);
        car.link();
        reader = vehicle.connectedThread;
        toPhone = shadowOf(vehicle.connectedThread.socket).getInputStreamFeeder();
        fromPhone = shadowOf(vehicle.connectedThread.socket).getOutputStreamSink();
        assertArrayEquals(msg(3, 0x11, new byte[]{2, 4}), receive());
        assertArrayEquals(msg(3, 0x11, new byte[]{5, 2}), receive());
    }

    static void await(Wait.Condition condition) throws Exception {
        assertTrue(Wait.until(5000, condition));
    }

    /** The next DK message the phone writes to the vehicle: type, id, then its payload. */
    private byte[] receive() throws Exception {
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return fromPhone.available() >= 4;
        });
        byte[] head = fromPhone.readNBytes(4);
        int length = (head[2] & 0xFF) << 8 | head[3] & 0xFF;
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return fromPhone.available() >= length;
        });
        byte[] body = fromPhone.readNBytes(length);
        return ByteUtils.concat(new byte[]{head[0], head[1]}, body);
    }

    private byte[] exchange(int id, byte... payload) throws Exception {
        toPhone.write(DkmParser.buildFrame((byte) 2, (byte) id, payload));
        toPhone.flush();
        return receive();
    }

    private static byte[] msg(int type, int id, byte[]... parts) {
        return ByteUtils.concat(new byte[]{(byte) type, (byte) id}, ByteUtils.concat(parts));
    }

    /**
     * Capability, session (the vehicle offers channel 5 alone: the phone tells it channel 5) and setup requests: the setup
     * reply carries STS_Index0, UWB time, hop key and sync code.
     */
    private byte[] openAndStart() throws Exception {
        assertArrayEquals(msg(2, 2, new byte[]{1, 0, 0, 1, 0}), exchange(1, (byte) 2, (byte) 1, (byte) 0, (byte) 2, (byte) 0, (byte) 1, (byte) 1, (byte) 0));
        assertArrayEquals(msg(2, 4, new byte[]{3, 0x75, 0, 0, 15, 0, 1, (byte) 0xD0}),
                exchange(3, ByteUtils.concat(new byte[]{1, 0, 0, 1}, SID, new byte[]{0, 1, 0, 0})));
        return exchange(5, ByteUtils.concat(new byte[]{3, 3, 1, 6}, new byte[]{0, 0, 2, 0}, new byte[]{(byte) 0x80}));
    }

    /** Open+start, suspend (the step detector then runs), a step (ranging intent), resume, configurable resume, stop. */
    private void ranging(UwbChip chip, Runnable walk) throws Exception {
        byte[] setup = openAndStart();
        assertEquals(17 + 2, setup.length);
        assertArrayEquals(msg(2, 6, ByteUtils.intToBytes(1000)), Arrays.copyOf(setup, 6));
        assertEquals(10, setup[18]);
        assertTrue(RangingManager.isAllowedId(SID));
        assertEquals(1000, chip.find(0x12345678).getInt("sts_index"));
        assertEquals(5, chip.find(0x12345678).getInt("channel"));

        ShadowSystemClock.advanceBy(Duration.ofMillis(10 * 3 * UwbChip.BLOCK_MS)); // ten blocks of the session's RAN multiplier 3
        assertArrayEquals(msg(2, 8, new byte[]{0}), exchange(7, SID));
        assertEquals(0, chip.find(0x12345678).getLong("started"));
        walk.run();
        assertArrayEquals(msg(3, 0x11, new byte[]{5, 2}), receive());

        assertArrayEquals(msg(2, 10, ByteUtils.intToBytes(1011)), exchange(9, SID));
        assertTrue(chip.find(0x12345678).getLong("started") != 0);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        exchange(7, SID);
        assertArrayEquals(msg(2, 19, new byte[]{1}, ByteUtils.intToBytes(1012)), exchange(0x12, ByteUtils.concat(SID, new byte[]{1})));

        toPhone.close();
        await(chip.sessions::isEmpty);
        assertFalse(RangingManager.isAllowedId(SID));
        toPhone = null;
    }

    @Test
    public void nxpPhoneRangesThroughTheVendorService() throws Exception {
        VendorUwbOemService vendor = new VendorUwbOemService();
        ShadowServiceManager.addBinderService("VendorUwbOemService", INxpUwbOemService.class, vendor);
        UwbChip chip = UwbChip.install(app, vendor);
        start("dijun");
        Sensor step = sensors.getDefaultSensor(33171047, true);
        ranging(chip, () -> shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(step).setValues(new float[]{1}).setTimestamp(1).build()));
        assertTrue(RangingManager.instance instanceof RangingService);
        // the antennas the vendor extension set on the session's handle, before ranging began
        assertArrayEquals(new byte[]{0, 3, 1, 2, 3}, vendor.extConfigs.get(0x100).get(3));
        await(vendor.sessionCallbacks::isEmpty);
    }

    /** The session callback's post, after the given delay, on another thread. */
    private static void postLater(UwbCommandQueue queue, long millis, boolean success) {
        new Thread(() -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                return;
            }
            queue.post(success);
        }).start();
    }

    /** An open that times out and whose onOpened comes only once the start went out: the start gets its own onStartFailed. */
    @Test
    public void lateAnswerOfATimedOutCommandIsNotTheNextCommandsAnswer() throws Exception {
        UwbCommandQueue queue = new UwbCommandQueue();
        assertFalse(queue.submit(() -> { }, "open ranging session"));
        postLater(queue, 200, true);
        assertTrue(queue.submit(() -> postLater(queue, 1000, false), "start ranging"));
        assertEquals(Boolean.FALSE, queue.getResult());
    }

    /** The NXP range data's vendor part, in the config mode that carries a distance: a distance 2 cm short of zero stays -2. */
    @Test
    public void negativeVendorDistanceOfTheRangeDataStaysNegative() {
        app.task.RangingDataEvent[] event = new app.task.RangingDataEvent[1];
        app.task.UwbSession session = new app.task.UwbSession();
        session.executor = Runnable::run;
        session.callback = new app.task.UwbSessionCallback() {
            @Override
            public void onRangingData(app.task.RangingDataEvent data) {
                event[0] = data;
            }

            @Override
            public void onSessionClosed() {
            }

            @Override
            public void onSessionStatus(android.util.Pair pair, byte sessionState) {
            }
        };
        session.postEvent(ByteUtils.hexToBytes("01000000" + "78563412" + "00" + "C8000000" + "01" + "00" + "00" + "0000000000000000" + "01"
                + "0100" + "00" + "00" + "6400" + "000000" + "000000" + "000000" + "000000" + "00" + "00" + "0000000000000000000000"
                + "0700" + "00" + "00" + "03" + "00" + "00" + "00" + "FEFF"));
        assertEquals(100, event[0].twoWayMeasures[0].distance);
        assertArrayEquals(new int[]{-2}, event[0].twoWayVendorData.distances);
    }

    /** Qcom phone, with the libsmd motion detector that phones below Android 14 run (MotionDetector.getInstance). */
    @Test
    public void qcomPhoneRangesWithTheFrameworkAlone() throws Exception {
        UwbChip chip = UwbChip.install(app, null);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accel);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        start("nezha");
        MotionDetector.instance = new SmdMotionDetector(app);
        ranging(chip, () -> {
            for (int i = 0; i < 48; i++) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                        .setValues(new float[]{0, 0, i % 2 == 0 ? 7.8f : 11.8f}).setTimestamp(1 + i * 20_000_000L).build(), accel);
            }
        });
        assertTrue(RangingManager.instance instanceof QcomRangingService);
    }

    /** A ranging-key command (80 71) that the secure element gives no answer to (no channel open): the vehicle hears 03 11. */
    @Test
    public void rangingKeyCommandTheSecureElementDoesNotAnswerIsRefused() throws Exception {
        UwbChip.install(app, null);
        start("nezha");
        toPhone.write(DkmParser.buildFrame((byte) 1, (byte) 0x0B, new byte[]{(byte) 0x80, 0x71, 0, 0, 0}));
        toPhone.flush();
        assertArrayEquals(msg(3, 0x11), receive());
    }

    /** The "odin" phone opens, starts, suspends, resumes and stops through NXP's legacy "uwb" service. */
    @Test
    public void odinPhoneRangesThroughTheLegacyService() throws Exception {
        UwbAdapterService legacy = new UwbAdapterService();
        ShadowServiceManager.addBinderService("uwb", IUwbAdapter.class, legacy);
        start("odin");
        assertTrue(RangingManager.instance instanceof NxpRangingService);
        byte[] setup = openAndStart();
        assertArrayEquals(msg(2, 6, ByteUtils.intToBytes(1000)), Arrays.copyOf(setup, 6));
        assertEquals(Set.of(0x12345678), legacy.ranging);
        assertArrayEquals(new byte[]{5}, legacy.sessions.get(0x12345678).get("CHANNEL_NUMBER").value);
        assertArrayEquals(new byte[]{0x02}, legacy.sessions.get(0x12345678).get("SFD_ID").value);
        assertArrayEquals(msg(2, 8, new byte[]{0}), exchange(7, SID));
        assertTrue(legacy.ranging.isEmpty());
        assertArrayEquals(msg(2, 10, ByteUtils.intToBytes(1000)), exchange(9, SID));
        assertEquals(Set.of(0x12345678), legacy.ranging);
        // the legacy service has no resume option: a configurable resume ends the session and the phone asks for a new one
        assertArrayEquals(msg(3, 0x11, new byte[]{2, 6}), exchange(0x12, ByteUtils.concat(SID, new byte[]{1})));
        assertArrayEquals(msg(3, 0x11, new byte[]{2, 4}), receive());
        assertArrayEquals(msg(3, 0x11, new byte[]{5, 2}), receive());
        assertTrue(legacy.sessions.isEmpty());
        openAndStart();
        assertEquals(Set.of(0x12345678), legacy.ranging);
        // a resume of a session the phone doesn't know ends the key's session
        assertArrayEquals(msg(3, 0x11, new byte[]{2, 6}), exchange(9, new byte[]{1, 1, 1, 1}));
        assertArrayEquals(msg(3, 0x11, new byte[]{2, 4}), receive());
        await(legacy.sessions::isEmpty);
        assertFalse(RangingManager.isAllowedId(SID));
        // a session of that id left on the chip: SESSION_INIT fails (duplicate), so the phone neither ranges nor resumes it
        legacy.sessionInit(0x12345678, (byte) 0xA0, "com.xiaomi.evreza");
        openAndStart();
        assertTrue(legacy.ranging.isEmpty());
        assertArrayEquals(msg(3, 0x11, new byte[]{2, 6}), exchange(9, SID));
    }

    @Test
    public void openTheChipRefusesLeavesNoSession() throws Exception {
        UwbChip chip = UwbChip.install(app, null);
        chip.channels = Set.of(9);
        start("nezha");
        assertNotNull(openAndStart());
        assertFalse(RangingManager.isAllowedId(SID));
        assertTrue(chip.sessions.isEmpty());
    }
}
