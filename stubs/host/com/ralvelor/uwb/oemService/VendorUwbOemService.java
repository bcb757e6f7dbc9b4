// Stand-in for NXP's vendor UWB service "VendorUwbOemService" and the chip behind it. It speaks the transactions of
// app.uwb.oem.INxpUwbOemService, answers each vendor UCI command at once on the OEM callback, keeps the extended app
// configurations per session handle, checks its configuration against the digest stored with it, and reports session
// status to the registered session callbacks.
// Register it with ShadowServiceManager.addBinderService("VendorUwbOemService", INxpUwbOemService.class, service).
package com.ralvelor.uwb.oemService;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.os.RemoteException;

import app.uwb.oem.NxpUwbOemServiceStub;
import app.uwb.oem.NxpUwbVendorCallbackStub;
import util.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VendorUwbOemService extends Binder implements INxpUwbOemService {
    public final Map<Integer, IBinder> sessionCallbacks = new ConcurrentHashMap<>();
    public final Map<Integer, Map<Integer, byte[]>> extConfigs = new ConcurrentHashMap<>();
    public volatile IBinder oemCallback;
    public volatile boolean enabled = true;
    public String deviceName = "SR150T";
    public byte[] firmwareVersion = {0x04, 0x21, 0x00};
    /** The chip's configuration (its calibration and settings blocks) and the digest stored with it when it was written. */
    public byte[] configuration = "SR150T calibration and settings".getBytes(StandardCharsets.US_ASCII);
    public byte[] configDigest = ByteUtils.sha256(configuration);

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < REGISTER_SESSION_CALLBACK || code > IS_UWB_ENABLED) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        byte[] response = null;
        int gid = 0;
        int oid = 0;
        switch (code) {
            case REGISTER_SESSION_CALLBACK -> {
                int sessionId = data.readInt();
                sessionCallbacks.put(sessionId, data.readStrongBinder());
            }
            case UNREGISTER_SESSION_CALLBACK -> sessionCallbacks.remove(data.readInt());
            case REGISTER_OEM_CALLBACK -> oemCallback = data.readStrongBinder();
            case UNREGISTER_OEM_CALLBACK -> oemCallback = null;
            case SEND_VENDOR_UCI_MESSAGE -> {
                byte[] payload = data.createByteArray();
                gid = data.readInt();
                oid = data.readInt();
                response = answer(gid, oid, payload);
            }
            default -> {
            }
        }
        reply.writeNoException();
        if (code == IS_UWB_ENABLED) {
            reply.writeBoolean(enabled);
        }
        if (response != null && oemCallback != null) {
            Parcel out = Parcel.obtain();
            out.writeInterfaceToken(NxpUwbVendorCallbackStub.DESCRIPTOR);
            out.writeInt(gid);
            out.writeInt(oid);
            out.writeByteArray(response);
            try {
                oemCallback.transact(NxpUwbVendorCallbackStub.ON_VENDOR_UCI_RESPONSE, out, null, FLAG_ONEWAY);
            } finally {
                out.recycle();
            }
        }
        return true;
    }

    /** The chip's UCI response payload (status first) to a vendor command. */
    public byte[] answer(int gid, int oid, byte[] payload) {
        if (!enabled) {
            return new byte[]{0x01};
        }
        if (gid == 0 && oid == 2) {
            // CORE_GET_DEVICE_INFO: status, UCI/MAC/PHY/test versions, vendor info length, then vendor TLVs
            byte[] name = deviceName.getBytes(StandardCharsets.US_ASCII);
            byte[] info = new byte[10 + 2 + name.length + 2 + firmwareVersion.length];
            info[1] = 0x02;
            info[3] = 0x02;
            info[5] = 0x02;
            info[7] = 0x02;
            info[9] = (byte) (info.length - 10);
            info[10] = 0x00;
            info[11] = (byte) name.length;
            System.arraycopy(name, 0, info, 12, name.length);
            info[12 + name.length] = 0x01;
            info[13 + name.length] = (byte) firmwareVersion.length;
            System.arraycopy(firmwareVersion, 0, info, 14 + name.length, firmwareVersion.length);
            return info;
        }
        if (gid == 0 && oid == 5) {
            // CORE_GET_CONFIG of the config digest state {1, E4 07}: status, count, the param id, then 1 when the stored
            // digest is the configuration's, else 0; any other param: INVALID_PARAM
            if (payload.length != 3 || payload[0] != 1 || payload[1] != (byte) 0xE4 || payload[2] != 0x07) {
                return new byte[]{0x04};
            }
            return new byte[]{0x00, 0x01, payload[1], payload[2], 0x01, (byte) (MessageDigest.isEqual(ByteUtils.sha256(configuration), configDigest) ? 1 : 0)};
        }
        if (gid == 15 && oid == 0) {
            return setExtConfigs(payload);
        }
        return new byte[]{0x00};
    }

    /** Session handle (4 bytes LE), parameter count, then {[0xE3] id, length, value}. */
    private byte[] setExtConfigs(byte[] payload) {
        if (payload.length < 5) {
            return new byte[]{0x01};
        }
        int handle = (payload[0] & 0xFF) | (payload[1] & 0xFF) << 8 | (payload[2] & 0xFF) << 16 | (payload[3] & 0xFF) << 24;
        Map<Integer, byte[]> params = new HashMap<>();
        int i = 5;
        for (int n = 0; n < (payload[4] & 0xFF); n++) {
            int id = payload[i] & 0xFF;
            if (id == 0xE3) {
                id = 0xE300 | (payload[++i] & 0xFF);
            }
            int length = payload[i + 1] & 0xFF;
            if (i + 2 + length > payload.length) {
                return new byte[]{0x01};
            }
            params.put(id, Arrays.copyOfRange(payload, i + 2, i + 2 + length));
            i += 2 + length;
        }
        extConfigs.computeIfAbsent(handle, k -> new ConcurrentHashMap<>()).putAll(params);
        return new byte[]{0x00, 0x00};
    }

    /** Reports a session state to the session's callback, as the chip's SESSION_STATUS_NTF does. */
    public void notifySessionStatus(int sessionId, int state, int sessionHandle) throws RemoteException {
        IBinder callback = sessionCallbacks.get(sessionId);
        if (callback == null) {
            return;
        }
        PersistableBundle bundle = new PersistableBundle();
        bundle.putInt("bundle_version", 1);
        bundle.putLong("session_id", sessionId);
        bundle.putInt("state", state);
        bundle.putInt("reason_code", 0);
        bundle.putInt("session_token", sessionHandle);
        Parcel out = Parcel.obtain();
        out.writeInterfaceToken(NxpUwbOemServiceStub.DESCRIPTOR);
        out.writeTypedObject(bundle, 0);
        try {
            callback.transact(NxpUwbOemServiceStub.ON_SESSION_STATUS, out, null, FLAG_ONEWAY);
        } finally {
            out.recycle();
        }
    }
}
