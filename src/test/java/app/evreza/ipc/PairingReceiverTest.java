package app.evreza.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import com.android.bluetooth.MiNearbyHost;
import com.xiaomi.evreza.Wait;
import com.xiaomi.evreza.iccoa.EvreZaData;
import com.xiaomi.evreza.iccoa.IccoaEvreZaService;

import java.nio.ByteBuffer;
import java.time.LocalDateTime;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import nearby.ble.BleDeviceInfo;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import store.DigitalKeyStore;

/**
 * An ICCOA key whose car is not bonded yet: MiNearby reports the car, its advertisement carries the pairing passkey
 * (encrypted with the key's BLE key) and the PairingReceiver answers the system's pairing request with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PairingReceiverTest.BondingDevice.class)
public class PairingReceiverTest {
    static final String KEY = "11223344556677889900AABBCCDDEEFF", BLE_KEY = "000102030405060708090A0B0C0D0E0F", CAR = "AA:BB:CC:DD:EE:02";
    Application app;
    BleLocalService ble;
    BluetoothDevice car;

    /** The system's Bluetooth takes each bond request (the device the app holds came out of MiNearby's parcel). */
    @Implements(BluetoothDevice.class)
    public static class BondingDevice extends ShadowBluetoothDevice {
        @Implementation
        protected boolean createBond(int transport) {
            return true;
        }
    }

    static void waitUntil(Wait.Condition condition) throws Exception {
        assertTrue(Wait.until(3000, condition, () -> shadowOf(Looper.getMainLooper()).idle()));
    }

    @Before
    public void carAdvertisesItsPasskey() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        MiNearbyHost nearby = MiNearbyHost.install(app, app.getPackageName());
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        IccoaEvreZaService service = Robolectric.buildService(IccoaEvreZaService.class).create().get();
        ble = service.bleManager;
        DigitalKeyStore store = DigitalKeyStore.getInstance();
        store.putEvreZaData(KEY, new EvreZaData(Hex.decode("002F4C4D5A"), Hex.decode(KEY), "My car",
                LocalDateTime.now().minusDays(1), LocalDateTime.now().plusYears(1), "2.0", 0, 3));
        store.putBleDeviceInfo(KEY, new BleDeviceInfo(KEY, BLE_KEY, null, CAR, null, true, "My car", false, 0, 0, false, 0, 1L));
        store.save();
        service.onStartCommand(new Intent("com.xiaomi.evreza.iccoa.action.PULL_ALIVE_REFRESH"), 0, 1);
        waitUntil(() -> nearby.configs.containsKey("FCD1_" + KEY));

        car = adapter.getRemoteDevice(CAR);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decode(BLE_KEY), "AES"));
        byte[] passkey = aes.doFinal(ByteBuffer.allocate(16).putInt(123456).array());
        byte[] record = Hex.decode("0201060303D1FC11FF" + Hex.toHexString(passkey));
        nearby.advertise(new ScanResult(car, ScanRecord.parseFromBytes(record), -60, 0));
        waitUntil(() -> ble.pairingReceiver != null);
    }

    private void pairingRequest(int passkey) {
        app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, car)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, passkey), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void advertisedPasskeyIsConfirmedAndTheBondedCarIsKeptAndConnected() throws Exception {
        pairingRequest(123456);
        assertEquals(Boolean.TRUE, shadowOf(car).getPairingConfirmation());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, car)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CAR, DigitalKeyStore.getInstance().getBleDeviceInfo(KEY).bondedAddress);
        assertNull(ble.pairingReceiver);
        assertNotNull(ble.gattProviders.get(KEY));
    }

    @Test
    public void otherPasskeyEndsThePairing() throws Exception {
        pairingRequest(654321);
        assertNull(shadowOf(car).getPairingConfirmation());
        assertNull(ble.pairingReceiver);
    }
}
