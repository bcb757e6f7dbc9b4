package com.android.bluetooth;

import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Shadows;

/**
 * Stand-in for the MiNearby background scan service of Xiaomi's system Bluetooth app (com.android.bluetooth):
 * IMiuiNearbyApiServiceV2 (1 createSession, 3 setOption) and IPlatformService, reached through bindService.
 */
public final class MiNearbyHost extends Binder {
    public static final String API = "com.android.bluetooth.ble.app.IMiuiNearbyApiServiceV2";
    public static final String PLATFORM = "com.xiaomi.bluetooth.nearby.IPlatformService";
    public static final String NO_UUID = "00000000-0000-0000-0000-000000000000";

    /** One registered background scan config, as createSession received it. */
    public static final class Config {
        public IBinder callback;
        public String address, serviceUuid, serviceAction, packageName, carId;
    }

    public final Set<String> whitelist = new HashSet<>();
    public int capacity = 8;
    public final Map<String, Config> configs = new LinkedHashMap<>();
    public final Set<String> connectedCars = new HashSet<>();
    public final Binder platform = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(PLATFORM); // a client's name, and its binder when it registers: nothing here needs them
            reply.writeNoException();
            if (code == 1) {
                reply.writeInt(0);
            }
            return true;
        }
    };

    /** Serves the two interfaces to the app's bindService calls, for the given whitelisted packages. */
    public static MiNearbyHost install(Context app, String... whitelist) {
        MiNearbyHost host = new MiNearbyHost();
        host.whitelist.addAll(Set.of(whitelist));
        for (String action : new String[]{API, PLATFORM}) {
            Shadows.shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action).setPackage("com.android.bluetooth"),
                    new ComponentName("com.android.bluetooth", action), action.equals(API) ? host : host.platform);
        }
        return host;
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 3) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(API);
        reply.writeNoException();
        if (code == 3) {
            reply.writeInt(setOption(data.readString(), data.readString()) ? 1 : 0);
            return true;
        }
        Config c = new Config();
        c.callback = data.readStrongBinder();
        c.address = data.readString();
        c.serviceUuid = data.readString();
        data.readInt();
        data.createByteArray();
        data.createByteArray();
        c.serviceAction = data.readString();
        c.packageName = data.readString();
        c.carId = data.readString();
        int answer = !whitelist.contains(c.packageName) ? -3
                : !configs.containsKey(c.carId) && configs.size() >= capacity ? -2 : 0;
        if (answer == 0) {
            configs.put(c.carId, c);
        }
        reply.writeInt(answer);
        return true;
    }

    // The options the app sends: clear one car's config (or all "<prefix>_" ones), clear a package's, a car's link state.
    private boolean setOption(String key, String value) {
        String car = value.substring(0, Math.max(0, value.lastIndexOf(':')));
        switch (key) {
            case "clearNearbyScanConfigForCar":
                configs.keySet().removeIf(id -> id.equals(value) || id.startsWith(value + "_"));
                return true;
            case "clearNearbyScanConfig":
                configs.values().removeIf(c -> value.equals(c.packageName));
                return true;
            case "notifyConnectionStatus":
                return value.endsWith(":1") ? connectedCars.add(car) || true : connectedCars.remove(car) || true;
            default:
                return false;
        }
    }

    /** The vehicle's advertisement reached the host's scanner: each matching config's app hears onDeviceFound. */
    public int advertise(ScanResult result) throws RemoteException {
        int found = 0;
        List<Config> live;
        synchronized (this) { // the app is called back outside the host's lock, as over a oneway binder call
            live = new ArrayList<>(configs.values());
            live.removeIf(c -> connectedCars.contains(c.carId));
        }
        for (Config c : live) {
            boolean addressOk = c.address == null || c.address.equalsIgnoreCase(result.getDevice().getAddress());
            boolean uuidOk = c.serviceUuid == null || c.serviceUuid.equals(NO_UUID) || result.getScanRecord() != null
                    && result.getScanRecord().getServiceUuids() != null
                    && result.getScanRecord().getServiceUuids().contains(ParcelUuid.fromString(c.serviceUuid));
            if (!addressOk || !uuidOk) {
                continue;
            }
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken("com.android.bluetooth.ble.app.IMiuiNearbyScanCallbackV2");
            data.writeInt(1);
            result.writeToParcel(data, 0);
            data.writeInt(1);
            String[] info = {"setCarId", c.carId, "deviceAddress", c.address, "serviceUuid", null, "serviceDataUuid", null,
                    "serviceData", null, "serviceDataMask", null, "manufacturerId", null, "manufacturerData", null,
                    "manufacturerDataMask", null, "packageName", c.packageName, "serviceAction", c.serviceAction};
            for (int i = 0; i < info.length; i += 2) {
                boolean set = info[i + 1] != null;
                data.writeString(set ? info[i] : "null");
                if (set) {
                    data.writeString(info[i + 1]);
                }
            }
            c.callback.transact(3, data, null, IBinder.FLAG_ONEWAY);
            data.recycle();
            found++;
        }
        return found;
    }
}
