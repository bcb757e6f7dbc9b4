package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import com.android.bluetooth.MiNearbyHost;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.endpoint.CccHost;
import com.xiaomi.evreza.endpoint.R3.BleMonitorService;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The keys' background scan configs at the MiNearby service of the system Bluetooth app, and the cars it finds. */
@RunWith(RobolectricTestRunner.class)
public class NearbyScanManagerTest {
    static final String KEY = "A1B2C3D4E5F60718", OLD_KEY = "0F0E0D0C0B0A0908", CAR = "4A:11:22:33:44:55";
    Application app;
    MiNearbyHost nearby;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.uwb", true);
        nearby = MiNearbyHost.install(app, app.getPackageName());
    }

    /** The key service starts as the app does; the scan manager's worker binds MiNearby and loads the saved configs. */
    CccHost startWithSavedConfigs(String... keyAndAddress) throws Exception {
        StringBuilder saved = new StringBuilder("[");
        for (int i = 0; i < keyAndAddress.length; i += 2) {
            saved.append(i == 0 ? "" : ",").append("{\"keyId\":\"CCC").append(keyAndAddress[i]).append("\",\"config\":\"").append(keyAndAddress[i + 1]).append("\"}");
        }
        DKStorageManager.saveNearbyScanConfig(app, saved.append("]").toString());
        CccHost ccc = new CccHost("BMW1");
        for (int i = 0; i < 300 && NearbyScanManager.instance.registeredKeys.size() < keyAndAddress.length / 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, NearbyScanManager.instance.nearbyState);
        return ccc;
    }

    @Test
    public void registeredKeyConfigLetsTheHostReportItsCarToTheKeyService() throws Exception {
        CccHost ccc = startWithSavedConfigs(KEY, CAR);
        ccc.service.onStartCommand(new Intent("refresh_scan_config"), 0, 1);
        MiNearbyHost.Config config = nearby.configs.get("CCC" + KEY);
        assertEquals(List.of(CAR, app.getPackageName(), "com.xiaomi.evreza.ccc.R3.BleBroadcastReceiver"),
                List.of(config.address, config.packageName, config.serviceAction));
        ServiceInfo monitor = app.getPackageManager().resolveService(new Intent(config.serviceAction).setPackage(config.packageName), 0).serviceInfo;
        assertEquals(List.of(BleMonitorService.class.getName(), true), List.of(monitor.name, monitor.exported)); // as the Bluetooth app finds it

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice car = adapter.getRemoteDevice(CAR);
        assertEquals(0, nearby.advertise(new ScanResult(adapter.getRemoteDevice("4A:00:00:00:00:01"), null, -70, 0)));
        assertEquals(1, nearby.advertise(new ScanResult(car, null, -60, 0)));
        Intent found = shadowOf(app).getNextStartedService();
        while (found.getComponent() == null || !BleMonitorService.class.getName().equals(found.getComponent().getClassName())) {
            found = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(BleMonitorService.class, found).create().startCommand(0, 1);
        ccc.deliverStartedServices();
        assertEquals(KEY, ConnectionManager.vehicles.get(car).keyId);

        // an ICCOA car's report goes to the ICCOA key service
        found.putExtra("setCarId", "FCD1_" + KEY);
        Robolectric.buildService(BleMonitorService.class, found).create().startCommand(0, 2);
        Intent pullAlive = shadowOf(app).getNextStartedService();
        assertEquals(List.of("com.xiaomi.evreza.iccoa.action.PULL_ALIVE", "FCD1_" + KEY),
                List.of(pullAlive.getAction(), pullAlive.getStringExtra("setCarId")));
    }

    @Test
    public void fullHostMakesRoomByDroppingUnlistedKeysAndAnAppOffItsWhitelistGetsNone() throws Exception {
        DKStorageManager.saveKeyList(app, "{\"keys\":[{\"keyId\":\"" + KEY + "\"}]}");
        nearby.capacity = 1;
        CccHost ccc = startWithSavedConfigs(OLD_KEY, "4A:11:22:33:44:66", KEY, CAR);
        ccc.service.onStartCommand(new Intent("refresh_scan_config"), 0, 1);
        assertEquals(Set.of("CCC" + KEY), nearby.configs.keySet());

        nearby.whitelist.clear();
        ccc.service.onStartCommand(new Intent("refresh_scan_config"), 0, 2);
        assertTrue(nearby.configs.isEmpty());
        assertTrue(NearbyScanManager.instance.registeredKeys.isEmpty());
    }
}
