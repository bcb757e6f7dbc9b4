package app.uwb.range;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PersistableBundle;

import app.dk.service.DkService;
import app.dk.service.DkServiceStub;
import app.evreza.ipc.IccoaHandlerThread;
import app.task.NxpUwbManager;
import applet.IccoaApplet;
import com.android.uwb.UwbChip;
import com.miui.tsmclient.IccoaTsmService;
import com.ralvelor.uwb.oemService.INxpUwbOemService;
import com.ralvelor.uwb.oemService.VendorUwbOemService;
import com.xiaomi.evreza.Wait;
import com.xiaomi.evreza.carconnect.utils.DeviceFeatureUtils;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;
import com.xiaomi.evreza.iccoa.ConfigProvider;
import com.xiaomi.evreza.iccoa.EvreZaData;
import com.xiaomi.evreza.iccoa.IccoaEvreZaService;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSecureElementService;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;

import util.ByteUtils;
import vehicle.IccoaVehicle;

/** ICCOA ranging: the vehicle's UWB config and ranging requests over BLE run a FiRa session on an NXP phone. */
@RunWith(RobolectricTestRunner.class)
public class IccoaRangingTest {
    static final byte[] VEHICLE_ID = ByteUtils.hexToBytes("002F4C4D5A3230323430303030313233");
    static final byte[] SID_LE = {0x78, 0x56, 0x34, 0x12};
    final Application app = RuntimeEnvironment.getApplication();
    IccoaVehicle vehicle;
    ServiceController<IccoaEvreZaService> controller;

    @After
    public void stop() {
        controller.destroy();
        vehicle.close();
        shadowOf(IccoaHandlerThread.sHandlerThread.getLooper()).idle(); // the disconnection's tasks end here, not in the next test
    }

    /** The phone's next UWB answer to the vehicle: its BLE type, then the payload. */
    private byte[] answer() throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            byte[] a = vehicle.uwb.poll(10, TimeUnit.MILLISECONDS);
            if (a != null) {
                return a;
            }
        }
        throw new AssertionError("no answer");
    }

    private static byte[] rangeRequest(int action, byte[] params) {
        return ByteUtils.concat(new byte[]{0x50, 1, 2, 0x51, 1, (byte) action, 0x53, (byte) params.length}, params);
    }

    @Test
    public void vehicleConfiguresStartsSuspendsResumesAndStops() throws Exception {
        NxpUwbManager.instance = null;
        NxpUwbManager.sessionList.clear();
        VehicleSupportUtils.sIsUwbDevice = null;
        DeviceFeatureUtils.nxpUwbSupported = DeviceFeatureUtils.qcomUwbSupported = DeviceFeatureUtils.stepDetectorUwbSupported = null;
        ShadowBuild.setDevice("dijun");
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.uwb", true);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.nfc", true);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.nfc.ese", true);
        VendorUwbOemService vendor = new VendorUwbOemService();
        ShadowServiceManager.addBinderService("VendorUwbOemService", INxpUwbOemService.class, vendor);
        UwbChip chip = UwbChip.install(app, vendor);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor step = ShadowSensor.newInstance(33171047);
        shadowOf(sensors).addSensor(step);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        adapter.enable();
        ShadowSecureElementService.reset();
        IccoaApplet applet = new IccoaApplet();
        ShadowSecureElementService.addMockApplet(applet);
        vehicle = new IccoaVehicle(adapter, "AA:BB:CC:DD:EE:01", VEHICLE_ID);
        new IccoaTsmService(applet, vehicle).install(app);
        Intent bind = new Intent("com.xiaomi.evreza.iccoa.action.service");
        ConfigProvider.authorized = false;
        controller = Robolectric.buildService(IccoaEvreZaService.class, bind).create();
        DkService dk = (DkService) controller.get().onBind(bind).queryLocalInterface(DkServiceStub.DESCRIPTOR);
        EvreZaData[] key = new EvreZaData[1];
        dk.createEvreZa(new byte[]{0x00, 0x2F}, VEHICLE_ID, "session-1", "My car", "acme", "ble", new app.evreza.ipc.IccoaCallback() {
            @Override
            public void onResult(android.os.Bundle bundle) {
                bundle.setClassLoader(EvreZaData.class.getClassLoader());
                key[0] = (EvreZaData) bundle.get("data");
            }

            @Override
            public void onError(String json) {
            }

            @Override
            public android.os.IBinder asBinder() {
                return null;
            }
        });
        Wait.until(5000, () -> vehicle.authedKey != null, () -> shadowOf(Looper.getMainLooper()).idle());
        assertNotNull(vehicle.authedKey);

        // config: one controlee, the vehicle supports every option; the phone answers with its choices
        vehicle.notify(9, 0x2000, ByteUtils.hexToBytes("050101" + "0702ABCD" + "01010F" + "02011F" + "0401FF" + "080107" + "0B0103"
                + "12010F" + "1404FFFFFFFF" + "15011F" + "16011F" + "170103" + "1F0107" + "230100" + "29010F" + "310103" + "350107" + "4A010F"));
        byte[] config = answer();
        assertEquals(9, config[0]);
        assertTrue(ByteUtils.toHex(config).contains("040108"));
        assertTrue(ByteUtils.toHex(config).contains("1F0101230100")); // 1F is a one-byte tag: PRF mode, then key rotation

        // START: the chip opens and starts a FiRa session with the negotiated values; success carries id and timeout
        vehicle.notify(1, 0x2000, rangeRequest(1, ByteUtils.hexToBytes("0004" + "78563412" + "02021E00" + "090460000000" + "1B0106")));
        byte[] started = answer();
        assertEquals(1, started[0]);
        assertEquals(1, started[6]);
        PersistableBundle session = chip.find(0x12345678);
        assertEquals(9, session.getInt("channel_number"));
        assertEquals(2400, session.getInt("slot_duration_rstu"));
        assertEquals(10, session.getInt("preamble_code_index"));
        assertEquals(2, session.getInt("sfd_id"));
        assertEquals("fira", session.getString("protocol_name"));
        assertTrue(session.getLong("started") != 0);

        // no resume from the vehicle before the timeout: the phone suspends ranging and watches for steps
        AlarmManager alarms = controller.get().transactionManager.mailboxStore.alarmManager;
        for (int i = 0; i < 500 && shadowOf(alarms).peekNextScheduledAlarm() == null; i++) { // set just after the answer
            Thread.sleep(10);
        }
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        byte[] suspended = answer();
        assertEquals(4, suspended[6]);
        assertEquals(0, chip.find(0x12345678).getLong("started"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(step).setValues(new float[]{1}).setTimestamp(1).build());
        assertArrayEquals(ByteUtils.hexToBytes("01500102510103550102"), answer());

        // RESUME restarts the session; STOP stops and closes it
        vehicle.notify(1, 0x2000, rangeRequest(3, ByteUtils.hexToBytes("0004" + "78563412" + "02021E00")));
        assertEquals(1, answer()[6]);
        assertTrue(chip.find(0x12345678).getLong("started") != 0);
        vehicle.notify(1, 0x2000, rangeRequest(2, ByteUtils.hexToBytes("0004" + "78563412")));
        assertEquals(2, answer()[6]);
        assertTrue(chip.sessions.isEmpty());
        assertTrue(vendor.sessionCallbacks.isEmpty());
    }
}
