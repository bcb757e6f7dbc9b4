package com.miui.tsmclient;

import static applet.DigitalKeyApplet.concat;
import static applet.DigitalKeyApplet.tlv;
import static applet.DigitalKeyApplet.tlvs;
import static util.ByteUtils.bytesToString;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Pair;

import applet.DigitalKeyApplet;
import com.xiaomi.evreza.ccc.api.IEvreZaFramework;
import keystore.AndroidKeyStoreProvider;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the TSM app com.miui.tsmclient: its DKF request service (IDKFRequestService, transaction 1: int command, TLV
 * request -> TLV answer + status word), bound with action com.miui.tsmclient.action.DKF_REQUEST_SERVICE. It speaks for the key
 * tracking server: keeps the vehicle products, the CA container, the tracked keys, the sharing mailboxes (SharingServer) and the reports it got,
 * and reaches the applet on the secure element to delete keys. Its NFC transaction service hands the digital-key applet's events
 * back to the key service (putData 8197).
 */
public final class TsmClientHost extends Binder {
    public static final String ACTION = "com.miui.tsmclient.action.DKF_REQUEST_SERVICE";
    public static final String DESCRIPTOR = "com.miui.tsmclient.dkf.IDKFRequestService";
    static final byte[] OK = {(byte) 0x90, 0}, NOT_FOUND = {0x6A, (byte) 0x88}, GONE = {0x6A, (byte) 0x84},
            OCCUPIED = {0x69, (byte) 0x85}, UNKNOWN = {0x6D, 0};

    public final DigitalKeyApplet applet;
    public final Map<String, JSONObject> products = new LinkedHashMap<>();
    public final Map<String, JSONObject> keys = new LinkedHashMap<>();
    /** The servers behind the TSM app for sharing (mailboxes, key tracking), shared by the TSM apps of all phones in a test. */
    public SharingServer server = new SharingServer();
    public final byte[] pushToken = DigitalKeyApplet.random(16);
    public final List<Pair<Integer, byte[]>> reports = new ArrayList<>();
    public final List<byte[]> remoteTerminations = new ArrayList<>();
    public final KeyPair deviceOemCa, vehicleOemCa, vehicleEncryption, vehicleSignature;
    public String shareBaseUrl = "https://share.tsm.test/";
    public String retryPolicy = "{\"kts\":{\"duration\":60,\"maxCount\":10},\"xps\":{\"duration\":60,\"maxCount\":10}}";

    public TsmClientHost(DigitalKeyApplet applet) throws Exception {
        this.applet = applet;
        deviceOemCa = AndroidKeyStoreProvider.ecKeyPair();
        vehicleOemCa = AndroidKeyStoreProvider.ecKeyPair();
        vehicleEncryption = AndroidKeyStoreProvider.ecKeyPair();
        vehicleSignature = AndroidKeyStoreProvider.ecKeyPair();
    }

    /** Serves the app's bindService for the DKF request service. */
    public static TsmClientHost install(Application app, DigitalKeyApplet applet) throws Exception {
        TsmClientHost tsm = new TsmClientHost(applet);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setPackage("com.miui.tsmclient"),
                new ComponentName("com.miui.tsmclient", "com.miui.tsmclient.dkf.DKFRequestService"), tsm);
        return tsm;
    }

    /** A vehicle product of the server's vehicle configuration. */
    public JSONObject addProduct(String brandId, String brandName, String oemId, String appPackage, boolean uwb) throws JSONException {
        JSONObject product = new JSONObject().put("vehicleBrandId", brandId).put("vehicleBrandName", brandName).put("vehicleOEMId", oemId)
                .put("appPkgName", appPackage).put("cardArt", shareBaseUrl + "art/" + brandId).put("getVehicleSupportedRke", "true")
                .put("appConfig", new JSONObject().put("appPairingLink", appPackage + "://pair").toString())
                .put("pairingChannel", new JSONObject().put("UWB", uwb).toString());
        products.put(brandId, product);
        return product;
    }

    /** The server's record of a key that the applet holds, as key tracking leaves it. */
    public JSONObject track(DigitalKeyApplet.Endpoint endpoint, String brandId, String keyType, String friendlyName) throws JSONException {
        JSONObject product = products.get(brandId);
        JSONObject key = new JSONObject().put("keyId", Hex.toHexString(endpoint.keyId).toUpperCase()).put("vehicleBrandId", brandId)
                .put("vehicleOEMId", product.getString("vehicleOEMId")).put("keyType", keyType).put("friendlyName", friendlyName)
                .put("status", "1").put("userAuthenticationPolicy", "dk_user_auth_policy_off")
                .put("entitlement", new JSONObject().put("value", 0).toString())
                .put("product", new JSONObject().put("cardArt", product.getString("cardArt")).toString());
        keys.put(key.getString("keyId"), key);
        return key;
    }

    /** An NFC transaction intent (com.miui.nfc.action.TRANSACTION) that the TSM app gets: the digital-key applet's event goes to the key service. */
    public void transaction(Intent intent, IEvreZaFramework keyService) throws RemoteException {
        if ("com.miui.nfc.action.TRANSACTION".equals(intent.getAction())
                && Arrays.equals(DigitalKeyApplet.AID, intent.getByteArrayExtra("com.miui.nfc.extras.AID"))) {
            keyService.putData(8197, intent.getByteArrayExtra("com.miui.nfc.extras.DATA"));
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        byte[] answer = request(data.readInt(), data.createByteArray());
        reply.writeNoException();
        reply.writeByteArray(answer);
        return true;
    }

    public synchronized byte[] request(int command, byte[] payload) {
        Map<Integer, byte[]> request = tlvs(tlvs(payload).get(0xBF10));
        try {
            switch (command) {
                case 4097: // CA container for the OEM: device OEM CA, instance CA, vehicle OEM CA, its encryption and signature CAs
                    return answer(tlv(0xBF11, tlv(0xBF3B, ca("Device OEM CA", deviceOemCa)), tlv(0xBF3D, applet.instanceCa.getEncoded()),
                            tlv(0xBF40, ca("Vehicle OEM CA", vehicleOemCa)), tlv(0xBF18, ca("Vehicle OEM encryption", vehicleEncryption)),
                            tlv(0xBF19, ca("Vehicle OEM signature", vehicleSignature))));
                case 4099: { // delete the key from the secure element and the server
                    String keyId = Hex.toHexString(request.get(0xBF3A));
                    synchronized (applet) {
                        keys.remove(keyId.toUpperCase());
                        return applet.endpoints.remove(keyId) != null ? OK : NOT_FOUND;
                    }
                }
                case 4102: // the tracked keys that the applet holds
                    return answer(tlv(0xBF11, keyList().getBytes(StandardCharsets.UTF_8)));
                case 4103:
                case 4104: { // activate / suspend a key
                    JSONObject key = keys.get(new String(request.get(0xBF3A), StandardCharsets.UTF_8).toUpperCase());
                    if (key == null) {
                        return NOT_FOUND;
                    }
                    key.put("status", command == 4103 ? "1" : "101");
                    return OK;
                }
                case 4098: // key tracking registration (SharingServer)
                case 4107: // sharing mailboxes: cancel by link, create, query, update, delete, the push token, relinquish
                case 4109:
                case 4110:
                case 4111:
                case 4112:
                case 4114:
                case 4125:
                    return server.request(this, command, payload);
                case 4115: // vehicle configuration
                    return answer(tlv(0xBF11, new JSONObject().put("products", new JSONArray(products.values())).toString().getBytes()));
                case 4118: // retry policy of the applet's background tasks
                    return answer(tlv(0xBF11, new JSONObject().put("retryPolicy", retryPolicy).toString().getBytes()));
                case 4116: { // remote termination for the vehicle OEM server, sealed for its encryption key
                    Map<Integer, byte[]> sealed = tlvs(payload);
                    remoteTerminations.add(ecies(Cipher.DECRYPT_MODE, vehicleEncryption.getPrivate(), publicKey(sealed.get(0xBF45)),
                            sealed.get(0xBF45), point(vehicleEncryption.getPublic()), Base64.getDecoder().decode(bytesToString(sealed.get(0xBF14)))));
                    reports.add(Pair.create(command, payload));
                    return OK;
                }
                case 4113: // app activation for a brand
                case 4117: // key tracking status
                case 4119: // RKE status
                case 4122: // sharing password of a finished share
                case 4123: // sharing data type
                case 4124: // share deletion
                    reports.add(Pair.create(command, payload));
                    return OK;
                default:
                    return UNKNOWN;
            }
        } catch (Exception e) {
            return NOT_FOUND;
        }
    }

    /** What the server sends the device: data sealed (ECIES_v1) for the device's encryption key, as putData 8450 and 8458 carry it. */
    public static JSONObject sealFor(PublicKey device, byte[] data) throws Exception {
        KeyPair ephemeral = AndroidKeyStoreProvider.ecKeyPair();
        byte[] sealed = ecies(Cipher.ENCRYPT_MODE, ephemeral.getPrivate(), device, point(ephemeral.getPublic()), point(device), data);
        return new JSONObject().put("ephemeralPublicKey", Hex.toHexString(point(ephemeral.getPublic())))
                .put("data", Base64.getEncoder().encodeToString(sealed));
    }

    /** ECIES_v1: ECDH, SHA-256 over secret | 00000001 | ephemeral point | recipient point, AES-CBC with IV and key from it. */
    public static byte[] ecies(int mode, PrivateKey own, PublicKey other, byte[] ephemeral, byte[] recipient, byte[] data) throws Exception {
        KeyAgreement ecdh = KeyAgreement.getInstance("ECDH");
        ecdh.init(own);
        ecdh.doPhase(other, true);
        byte[] kdf = MessageDigest.getInstance("SHA-256").digest(concat(ecdh.generateSecret(), new byte[]{0, 0, 0, 1}, ephemeral, recipient));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(mode, new SecretKeySpec(kdf, 16, 16, "AES"), new IvParameterSpec(kdf, 0, 16));
        return aes.doFinal(data);
    }

    public static byte[] point(PublicKey key) {
        byte[] encoded = key.getEncoded();
        return Arrays.copyOfRange(encoded, encoded.length - 65, encoded.length);
    }

    public static PublicKey publicKey(byte[] point) throws Exception {
        byte[] p256 = Hex.decode("3059301306072a8648ce3d020106082a8648ce3d030107034200");
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(concat(p256, point)));
    }

    private String keyList() throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm");
        JSONArray list = new JSONArray();
        synchronized (applet) {
            for (DigitalKeyApplet.Endpoint endpoint : applet.endpoints.values()) {
                JSONObject key = keys.get(Hex.toHexString(endpoint.keyId).toUpperCase());
                if (key != null) {
                    list.put(new JSONObject(key.toString()).put("vehicleId", Hex.toHexString(endpoint.vehicleId).toUpperCase())
                            .put("validFrom", format.format(endpoint.certificate.getNotBefore()))
                            .put("validTo", format.format(endpoint.certificate.getNotAfter()))
                            .put("status", endpoint.status == 1 ? key.getString("status") : "105"));
                }
            }
        }
        return new JSONObject().put("keys", list).toString();
    }

    private byte[] ca(String name, KeyPair key) throws Exception {
        X509Certificate cert = AndroidKeyStoreProvider.issue(new X500Name("CN=" + name + ",O=" + applet.oemId), key.getPublic(), null,
                key.getPrivate(), BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 3650L * 86_400_000L));
        return cert.getEncoded();
    }

    private static byte[] answer(byte[] data) {
        return concat(data, OK);
    }
}
