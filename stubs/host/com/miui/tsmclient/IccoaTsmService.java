package com.miui.tsmclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

import applet.IccoaApplet;
import util.ByteUtils;
import vehicle.IccoaVehicle;

/**
 * Stand-in for the TSM app's ICCOA2 DKF request service (com.miui.tsmclient, IICCOA2DKFRequestService, transaction 1
 * (int type, String json) -> String json): it personalises the applet with new keys and enrols them in the vehicle whose
 * id the app sends, keeps share invitations, and takes key status reports.
 */
public final class IccoaTsmService extends Binder {
    public static final String DESCRIPTOR = "com.miui.tsmclient.dkf.IICCOA2DKFRequestService";
    private final IccoaApplet applet;
    /** The vehicles it enrols keys in, each by its vehicle id. */
    public final List<IccoaVehicle> vehicles = new CopyOnWriteArrayList<>();
    /** Open share invitations: share id to the shared key's id. */
    public final Map<String, String> shares = new ConcurrentHashMap<>();
    /** Status reports received (type, key id, event or attestation). */
    public final List<String> reports = new ArrayList<>();

    public IccoaTsmService(IccoaApplet applet, IccoaVehicle... vehicles) {
        this.applet = applet;
        this.vehicles.addAll(List.of(vehicles));
    }

    /** Serves the bindService the app makes for the TSM. */
    public void install(Context context) {
        Intent intent = new Intent("com.miui.tsmclient.action.ICCOA2_DKF_REQUEST_SERVICE").setPackage("com.miui.tsmclient");
        Shadows.shadowOf((android.app.Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.miui.tsmclient", "com.miui.tsmclient.dkf.ICCOA2DKFRequestService"), this);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        int type = data.readInt();
        String json = data.readString();
        String answer;
        try {
            answer = handle(type, new JSONObject(json));
        } catch (JSONException e) {
            answer = result(20000, e.getMessage(), null);
        }
        reply.writeNoException();
        reply.writeString(answer);
        return true;
    }

    private synchronized String handle(int type, JSONObject request) throws JSONException {
        String keyId = request.getString("keyId");
        IccoaApplet.Key key = applet.keys.get(keyId);
        switch (type) {
            case 4097: // owner key: personalise the applet and enrol the key in the vehicle
            case 4102: { // accepted share: a friend key for the vehicle of the shared key
                String shared = type == 4102 ? shares.remove(request.optString("shareId")) : null;
                if (type == 4102 && shared == null) {
                    return result(20100, "share not found", null);
                }
                byte[] vehicleId = ByteUtils.hexToBytes(request.getString("vehicleId"));
                IccoaVehicle vehicle = vehicles.stream().filter(v -> Arrays.equals(v.vehicleId, vehicleId)).findFirst().orElse(null);
                if (vehicle == null) {
                    return result(20100, "vehicle not found", null);
                }
                IccoaApplet.Key installed = applet.install(ByteUtils.hexToBytes(keyId), vehicleId, request.getString("friendlyName"), type == 4097 ? 1 : 2);
                vehicle.keys.put(keyId, installed.publicKey());
                // the vehicle's BLE info goes to the app sealed for the new key; only its applet opens it
                return result(0, "success", new JSONObject().put("bleBroadcastKey", seal(installed, ByteUtils.hexToBytes(vehicle.bleKey)))
                        .put("bleIrk", seal(installed, ByteUtils.hexToBytes(vehicle.irk)))
                        .put("bleAddress", seal(installed, vehicle.address.getBytes(StandardCharsets.UTF_8))).toString());
            }
            case 4101: { // share invitation
                if (key == null) {
                    return result(20100, "keyId not found", null);
                }
                String shareId = ByteUtils.toHex(ByteUtils.randomBytes(8));
                shares.put(shareId, keyId);
                return result(0, "success", new JSONObject().put("shareId", shareId).put("friendlyName", request.getString("friendlyName")).toString());
            }
            case 4100: // key status attestation, signed by the key's applet: body || 9E 40 signature
            case 4107: // local key event (BLE on/off, unavailable)
                if (key == null) {
                    return result(20100, "keyId not found", null);
                }
                byte[] attestation = ByteUtils.hexToBytes(request.optString("dkAttestation", "00"));
                int body = attestation.length - 66;
                if (type == 4100 && (body < 0 || !IccoaApplet.verify(key.publicKey(), Arrays.copyOf(attestation, body), new byte[0],
                        Arrays.copyOfRange(attestation, body + 2, attestation.length)))) {
                    return result(20000, "attestation not verified", null);
                }
                reports.add(type + " " + keyId + " " + request.optString("eventType", request.optString("dkAttestation")));
                return result(0, "success", null);
            default:
                return result(-1, "unknown request " + type, null);
        }
    }

    private static String seal(IccoaApplet.Key key, byte[] value) {
        return ByteUtils.toHex(key.crypt(Cipher.ENCRYPT_MODE, value));
    }

    private static String result(int code, String message, String data) {
        try {
            return new JSONObject().put("resultCode", code).put("resultMsg", message).putOpt("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
