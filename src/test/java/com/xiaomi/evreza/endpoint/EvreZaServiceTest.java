package com.xiaomi.evreza.endpoint;

import static applet.DigitalKeyApplet.tlv;
import static applet.DigitalKeyApplet.tlvs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import applet.DigitalKeyApplet;
import com.miui.tsmclient.TsmClientHost;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;
import com.xiaomi.evreza.ccc.api.EvreZaData;
import com.xiaomi.evreza.ccc.api.EvreZaSignatureResult;
import com.xiaomi.evreza.ccc.api.IEvreZaCallback;
import com.xiaomi.evreza.ccc.api.IEvreZaEventCallback;
import com.xiaomi.evreza.ccc.api.IEvreZaFramework;
import com.xiaomi.evreza.ccc.api.IEvreZaRkeCallback;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.EvreZaRecord;
import keystore.AndroidKeyStoreProvider;
import util.ByteUtils;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSecureElementService;

import java.math.BigInteger;
import java.io.File;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
/** The CCC key service as a car app and the TSM app reach it, over the stand-in applet, TSM app and key store. */
@RunWith(RobolectricTestRunner.class)
public class EvreZaServiceTest {
    static final String CAR = "com.bmw.carapp", TSM = "com.miui.tsmclient";
    static final int CAR_UID = 10100, TSM_UID = 10200;

    CccHost host;
    DigitalKeyApplet.Endpoint key;
    String keyId;

    public static final class Result extends IEvreZaCallback.Stub {
        /** Each result's "extra_dkdata" and each error code, in order. */
        public final List<Object> seen = new ArrayList<>();
        public Bundle bundle;
        public int error;

        @Override
        public void onResult(Bundle bundle) {
            this.bundle = bundle;
            seen.add(bundle.getParcelable("extra_dkdata"));
        }

        @Override
        public void onError(int errorCode) {
            this.error = errorCode;
            seen.add(errorCode);
        }
    }

    static final class Events extends IEvreZaEventCallback.Stub {
        final List<String> seen = new ArrayList<>();

        public void onStatusChanged(String status) { seen.add("status " + status); }
        public void onPropriteryDataChanged() { seen.add("proprietary data"); }
        public void onUserAuthenticationPolicyChanged(String policy) { seen.add("policy " + policy); }
        public void onVehicleNotificationReceieved(byte[] notification) { seen.add("notification"); }
        public void onVehicleConnectionStatusUpdated(boolean connected) { seen.add("connected " + connected); }
        public void onVehicleOemAppMessageReceived(byte[] message) { seen.add("oem message"); }
        public void onWccChanged(String wcc) { seen.add("wcc " + wcc); }
    }

    @Before
    public void start() throws Exception {
        host = new CccHost("BMW1", ready -> {
            ready.tsm.addProduct("0002", "BMW1", "BMW1", CAR, false);
            ready.tsm.addProduct("0004", "MINI", "BMW1", "com.mini.carapp", false);
            key = ready.applet.createEndpoint(Hex.decode("0102030405060708"), "DIGK.OWNR.AB12=My car", new Date(),
                    new Date(System.currentTimeMillis() + 365L * 86_400_000L), 64);
            ready.tsm.track(key, "0002", "OWNER", "My car");
        });
        keyId = ByteUtils.toHex(key.keyId);
    }

    IEvreZaFramework car() {
        return host.bind(CAR, CAR_UID);
    }

    IEvreZaFramework tsmApp() {
        return host.bind(TSM, TSM_UID);
    }

    /** The key's record as owner pairing leaves it, with the vehicle's wireless capabilities. */
    void saveRecord(String capabilities) {
        EvreZaRecord record = new EvreZaRecord(key.keyId);
        record.setVehicleOemId("BMW1");
        record.setEPConfig(new EPConfig());
        record.getEPConfig().setVehicleWirelessCapabilities(capabilities);
        DKStorageManager.saveDKRecord(host.app, record, key.keyId);
    }

    @Test
    public void keyInformationOfTheAppletsKeyForTheCallersBrand() throws Exception {
        Result list = new Result(), otherBrand = new Result(), info = new Result(), infoFor = new Result(), caps = new Result(), count = new Result();
        Result bluetoothOff = new Result(), link = new Result();
        new File(host.app.getDataDir(), "vehcielOmes.json").delete(); // the car app calls before the vehicle configuration is stored
        VehicleSupportUtils.vehicleProducts.clear();
        car().listEvreZaIds(list);
        car().listEvreZaIdsWithPkgName("com.mini.carapp", otherBrand);
        car().getEvreZa(keyId, info);
        car().getEvreZaWithPkgName(CAR, keyId, infoFor);
        car().getWirelessCapabilities(caps);
        car().getConnectedDeviceCount(count);
        car().getVehicleConnectionStatus(keyId, bluetoothOff);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        car().getVehicleConnectionStatus(keyId, link);
        Result background = new Result(); // the MINI app calls from the background, the BMW app's activity on top
        IEvreZaFramework framework = car();
        shadowOf(host.app.getPackageManager()).setPackagesForUid(10101, "com.mini.carapp");
        ShadowBinder.setCallingUid(10101);
        framework.listEvreZaIds(background);
        ShadowBinder.setCallingUid(CAR_UID);
        assertEquals(List.of(keyId), list.bundle.getStringArrayList("extra_liststr"));
        assertEquals(List.of(), otherBrand.bundle.getStringArrayList("extra_liststr"));
        EvreZaData data = info.bundle.getParcelable("extra_dkdata");
        assertEquals(Arrays.asList("My car", "0102030405060708", "dk_active"), Arrays.asList(data.getFriendlyName(), data.getVehicleId(), data.getStatus()));
        assertEquals(keyId, ((EvreZaData) infoFor.bundle.getParcelable("extra_dkdata")).getEvreZaId());
        assertEquals(List.of(0, 1), caps.bundle.getIntegerArrayList("extra_listint"));
        assertEquals(0, count.bundle.getInt("ConnetDevice"));
        assertEquals(21010, bluetoothOff.error);
        assertFalse(link.bundle.getBoolean("extra_boolean"));
        assertEquals(List.of(), background.bundle.getStringArrayList("extra_liststr"));
    }

    @Test
    public void prepareFetchesTheCertificatesWithTheAppletOffThenActivationSwitchesTheKey() throws Exception {
        Result prepared = new Result(), off = new Result(), info = new Result(), on = new Result();
        car().prepare(null, "0002", prepared); // the brand id alone names the vehicle OEM
        assertEquals(4, prepared.bundle.getInt("type"));
        assertFalse(host.applet.contactless);
        assertArrayEquals(host.applet.instanceCa.getEncoded(), DeviceKeyManager.getInstance().instanceCert);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertNotNull(keyStore.getCertificate("certBMW1Vehicle_ENC"));
        assertArrayEquals(new byte[]{0}, tsmApp().putData(8453, null));
        assertTrue(host.applet.contactless);

        car().deactivate(keyId, off);
        assertEquals(4, off.bundle.getInt("type"));
        tsmApp().putData(8455, tlv(0x7F20, ("{\"keyId\":\"" + keyId + "\",\"status\":101}").getBytes()));
        car().getEvreZa(keyId, info);
        assertEquals("dk_suspend", ((EvreZaData) info.bundle.getParcelable("extra_dkdata")).getStatus());
        car().activate(keyId, on);
        assertEquals("1", host.tsm.keys.get(keyId).getString("status"));
    }

    @Test
    public void vehicleEncryptionCertificateIsTheOneOfTheOemAskedFor() throws Exception {
        car().prepare(null, "0002", new Result());
        X509Certificate bmw = DeviceKeyManager.getInstance().getVehicleCertificate("BMW1");
        KeyPair vwag = AndroidKeyStoreProvider.ecKeyPair(); // another vehicle OEM's encryption CA, as its keys' tracking left it
        X509Certificate other = AndroidKeyStoreProvider.issue(new X500Name("CN=Vehicle OEM encryption,O=VWAG"), vwag.getPublic(), null,
                vwag.getPrivate(), BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 365L * 86_400_000L));
        DeviceKeyManager.saveCertificate("VWAG", "Vehicle_ENC", other.getEncoded());
        assertEquals(other, DeviceKeyManager.getInstance().getVehicleCertificate("VWAG"));
        assertEquals(bmw, DeviceKeyManager.getInstance().getVehicleCertificate("BMW1"));
    }

    @Test
    public void signatureVerifiesAgainstTheEndpointsKey() throws Exception {
        Result signed = new Result(), signedFor = new Result();
        car().getSignature(keyId, "open the trunk".getBytes(), signed);
        car().getSignatureWithPkgName(CAR, keyId, "open the trunk".getBytes(), signedFor);
        for (Result result : List.of(signed, signedFor)) {
            EvreZaSignatureResult signature = result.bundle.getParcelable("extra_dkdata");
            Map<Integer, byte[]> response = tlvs(signature.getSignatureResponse());
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key.certificate.getPublicKey());
            verifier.update(response.get(0x97));
            assertTrue(verifier.verify(response.get(0x9E)));
            byte[] appDataHash = MessageDigest.getInstance("SHA-256").digest(signature.getOEMAppData());
            assertArrayEquals(appDataHash, Arrays.copyOfRange(response.get(0x97), 20, 52));
        }
        Result noApplet = new Result();
        ShadowSecureElementService.reset(); // the secure element no longer answers
        car().getSignature(keyId, "open the trunk".getBytes(), noApplet);
        assertEquals(21012, noApplet.error);
    }

    @Test
    public void userAuthenticationPolicyIsKeptByTheApplet() throws Exception {
        Result set = new Result(), got = new Result(), wrong = new Result();
        car().setUserAuthenticationPolicy(keyId, "dk_user_auth_policy_engine", set);
        car().getUASetting(keyId, got);
        car().setUserAuthenticationPolicy(keyId, "dk_user_auth_policy_sometimes", wrong);
        assertEquals(4, set.bundle.getInt("type"));
        assertEquals("dk_user_auth_policy_engine", got.bundle.getString("extra_str"));
        assertEquals(21128, wrong.error);
    }

    @Test
    public void vehicleProprietaryDataIsReadFromTheKeysPrivateMailbox() throws Exception {
        EvreZaRecord record = new EvreZaRecord(key.keyId);
        record.setEPConfig(new EPConfig());
        record.getEPConfig().setVehiclePropDatOffset(new byte[]{0, 0x10});
        record.getEPConfig().setKeyAttOffset(new byte[]{0, 0x18});
        DKStorageManager.saveDKRecord(host.app, record, key.keyId);
        System.arraycopy("BMW data".getBytes(), 0, key.privateMailbox, 0x10, 8);
        Result data = new Result();
        car().getVehicleProprietaryData(keyId, data);
        assertEquals(6, data.bundle.getInt("type"));
        assertEquals("BMW data", new String(data.bundle.getByteArray("extra_bytearry")));
    }

    @Test
    public void passiveEntryIsKeptInTheKeysRecordForAUwbVehicle() throws Exception {
        Result noRecord = new Result(), noUwb = new Result(), set = new Result(), got = new Result();
        car().setPassiveEntry(keyId, true, noRecord);
        saveRecord("WCC2");
        car().getPassiveEntry(keyId, noUwb);
        saveRecord("WCC3");
        car().setPassiveEntry(keyId, true, set);
        car().getPassiveEntry(keyId, got);
        assertEquals(22003, noRecord.error);
        assertEquals(20004, noUwb.error);
        assertEquals(4, set.bundle.getInt("type"));
        assertTrue(got.bundle.getBoolean("extra_boolean"));
    }

    @Test
    public void terminatedKeyIsGoneFromTheAppletAndTheList() throws Exception {
        Result done = new Result(), list = new Result(), again = new Result();
        car().terminateEvreZa(keyId, done);
        car().listEvreZaIds(list);
        car().terminateEvreZa(keyId, again);
        assertEquals(4, done.bundle.getInt("type"));
        assertTrue(host.applet.endpoints.isEmpty());
        assertEquals(List.of(), list.bundle.getStringArrayList("extra_liststr"));
        assertEquals(21129, again.error);
    }

    @Test
    public void remoteTerminationReachesTheVehicleOemSignedByTheKey() throws Exception {
        car().prepare("BMW1", "0002", new Result());
        saveRecord("WCC2");
        Result done = new Result(), notHeld = new Result();
        String friend = "11".repeat(20);
        car().terminateRemoteEvreZa("00".repeat(20), new String[]{friend}, notHeld); // a key that the applet doesn't hold
        assertEquals(21129, notHeld.error);
        car().terminateRemoteEvreZa(keyId, new String[]{friend}, done);
        assertEquals(4, done.bundle.getInt("type"));
        Map<Integer, byte[]> request = tlvs(host.tsm.reports.stream().filter(report -> report.first == 4116).findFirst().get().second);
        assertEquals("[\"" + friend + "\"]", new String(request.get(0xBF6F)));
        Map<Integer, byte[]> authorization = tlvs(tlvs(host.tsm.remoteTerminations.get(0)).get(0x7F25));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key.certificate.getPublicKey());
        verifier.update(authorization.get(0x97));
        assertTrue(verifier.verify(authorization.get(0x9E)));
    }

    @Test
    public void keyEventsFromTheTsmAndNfcReachTheRegisteredCallbacks() throws Exception {
        Events events = new Events();
        car().registerEvreZaEventCallback(keyId, events);
        car().setUserAuthenticationPolicy(keyId, "dk_user_auth_policy_access", new Result());
        byte[] uaNotPerformed = Hex.decode("7F601B" + "810103" + "A016" + "5014" + keyId);
        tsmApp().putData(8197, uaNotPerformed);
        host.deliverStartedServices();
        Robolectric.buildService(HCIHandler.class, new Intent("com.miui.nfc.action.TRANSACTION")
                .putExtra("com.miui.nfc.extras.AID", DigitalKeyApplet.AID).putExtra("com.miui.nfc.extras.DATA", uaNotPerformed)).create().startCommand(0, 1);
        host.deliverStartedServices();
        Robolectric.buildService(HCIHandler.class).create().get().onStartCommand(null, 0, 2); // sticky restart after the process died
        car().unregisterEvreZaEventCallback(keyId);
        tsmApp().putData(8197, uaNotPerformed);
        host.deliverStartedServices();
        assertEquals(List.of("status ble_disconnected", "connected false", "policy dk_user_auth_policy_access", "policy dk_user_auth_policy_access"), events.seen);

        List<String> rke = new ArrayList<>();
        car().registerRkeCallback(keyId, new IEvreZaRkeCallback.Stub() {
            public void onExecutionStatus(String id, int function, int action, int status) { rke.add("execution"); }
            public void onFunctionStatus(String id, int function, int status, byte[] data) { rke.add("function"); }
            public void onEnduringConfirmation(String id, int function, int action, byte[] code) { rke.add("confirmation"); }
            public void onSubscriptionStatus(String id, int status) { rke.add(id + " subscription " + status); }
        });
        host.app.startService(new Intent(host.app, EvreZaService.class).setAction("DKF_RKE_STATUS_ACTION")
                .putExtra("EXTRA_CCC_KEY_ID_STR", keyId).putExtra("EXTRA_DK_DATA", Hex.decode("7F760102")));
        host.deliverStartedServices();
        assertEquals(List.of(keyId + " subscription 2"), rke);
    }

    @Test
    public void tsmPushesConfigurationAndHasTheDeviceOpenSealedData() throws Exception {
        host.tsm.addProduct("0002", "BMW1", "BMW1", CAR, true);
        tsmApp().putData(8454, tlv(0x7F20, "{\"vehicleBrandId\":\"0002\",\"UWB\":true}".getBytes()));
        byte[] version = tsmApp().putData(8457, null);
        PublicKey device = DeviceKeyManager.getInstance().getEncPublicKey();
        byte[] opened = tsmApp().putData(8450, tlv(0xBF14, TsmClientHost.sealFor(device, "from the server".getBytes()).toString().getBytes()));
        saveRecord("WCC2");
        String config = "{\"deviceConfiguration\":\"BF22044B020040\",\"sharingConfiguration\":\"BF3403DA0103\"}";
        tsmApp().putData(8458, tlv(0x7F20, TsmClientHost.sealFor(device, config.getBytes()).put("keyId", keyId).toString().getBytes()));
        EPConfig saved = ((EvreZaRecord) DKStorageManager.loadRecord(host.app, keyId)).getEPConfig();
        assertTrue(VehicleSupportUtils.uwbBrandSupport.get("BMW1"));
        assertEquals(host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionCode, ByteBuffer.wrap(version).getInt());
        assertEquals("from the server", new String(tlvs(opened).get(0xBF37)));
        assertEquals(3, saved.get_immo_token_keyslot_source(host.app, key.keyId));
        assertArrayEquals(new byte[]{0, 0x40}, saved.getAuth1PrivateMB());
    }

    @Test
    public void harmlessMistakesAreAnsweredWithTheirErrorCodes() throws Exception {
        Result unknownKey = new Result(), stranger = new Result();
        car().getEvreZa("00".repeat(20), unknownKey);
        IEvreZaFramework framework = car();
        ShadowBinder.setCallingUid(10999);
        framework.listEvreZaIds(stranger);
        Result otherApp = new Result(), passiveEntry = new Result();
        IEvreZaFramework other = host.bind("com.other.app", 10998); // an app of no vehicle brand
        other.listEvreZaIds(otherApp);
        other.registerEvreZaEventCallbackWithPkgName(CAR, keyId, new Events());
        saveRecord("WCC3");
        other.setPassiveEntry(keyId, true, passiveEntry);
        assertEquals(20001, unknownKey.error);
        assertEquals(21127, stranger.error);
        assertEquals(21127, otherApp.error);
        assertTrue(EvreZaService.mKeyEventList.isEmpty());
        assertEquals(21127, passiveEntry.error);
    }

    @Test
    public void configProviderAnswersTheAuthorizationStatus() {
        Bundle status = host.app.getContentResolver().call(Uri.parse("content://com.xiaomi.evreza.iccoa.authority"), "get_auth_status", null, null);
        assertFalse(status.getBoolean("result_value", true));
    }
}
