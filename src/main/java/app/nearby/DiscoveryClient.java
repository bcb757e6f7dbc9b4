package app.nearby;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.Log;

import nearby.IMiuiNearbyApi;
import platform.IPlatformService;

/**
 * Client of the MiNearby background scan service of the system Bluetooth app: registers scan configs
 * (one per car id) that make the host report the car while this app sleeps.
 * createSession returns 0 ok, -2 full, -3 not on the whitelist; -10 here when the service is not bound.
 */
public final class DiscoveryClient {
    public static final String HOST_PACKAGE = "com.android.bluetooth";
    public static final String NO_UUID = "00000000-0000-0000-0000-000000000000";
    public final Object lock = new Object();
    public final Context context;
    public IMiuiNearbyApi apiService;
    public DiscoveryCallback apiCallbackAdapter;
    public DiscoveryListener listener;
    public IPlatformService connectionCallback;
    public PlatformCallback statusListener;
    public DiscoveryServiceConnection apiConnection;
    public DiscoveryServiceConnection platformConnection;

    public DiscoveryClient(Context context) {
        this.context = context;
    }

    public final boolean connect(DiscoveryListener listener) {
        synchronized (this.lock) {
            this.listener = listener;
            this.apiCallbackAdapter = new DiscoveryCallback(this);
            this.statusListener = new PlatformCallback(this);
            this.apiConnection = new DiscoveryServiceConnection(this, 0);
            this.platformConnection = new DiscoveryServiceConnection(this, 1);
        }
        Intent apiIntent = new Intent("com.android.bluetooth.ble.app.IMiuiNearbyApiServiceV2").setPackage(HOST_PACKAGE);
        Intent platformIntent = new Intent("com.xiaomi.bluetooth.nearby.IPlatformService").setPackage(HOST_PACKAGE);
        boolean bound = this.context.bindService(apiIntent, this.apiConnection, Context.BIND_AUTO_CREATE);
        if (bound) {
            this.context.bindService(platformIntent, this.platformConnection, Context.BIND_AUTO_CREATE);
        }
        Log.d("DiscoveryClient", "connect bound: " + bound);
        return bound;
    }

    public final void unbindService() {
        IPlatformService platformService;
        synchronized (this.lock) {
            platformService = this.statusListener != null ? this.connectionCallback : null;
            this.apiService = null;
            this.connectionCallback = null;
        }
        try {
            if (platformService != null) {
                platformService.unregister(getOpPackageName());
            }
            if (this.apiConnection != null) {
                this.context.unbindService(this.apiConnection);
                this.context.unbindService(this.platformConnection);
            }
        } catch (RemoteException | IllegalArgumentException e) {
            Log.e("DiscoveryClient", "unbindService: " + e);
        }
    }

    public final String getOpPackageName() {
        return this.context.getOpPackageName();
    }

    public final int setNearbyScanConfig(ParcelUuid serviceUuid, String carId) {
        return createSession(null, serviceUuid.toString(), carId);
    }

    public final int setNearbyScanConfigForCar(String address, ParcelUuid serviceUuid, String carId) {
        return createSession(address, serviceUuid.toString(), carId);
    }

    public final int setNearbyScanConfigDefaultUuid(String address, String carId) {
        return createSession(address, NO_UUID, carId);
    }

    public final int createSession(String address, String serviceUuid, String carId) {
        IMiuiNearbyApi api;
        DiscoveryCallback callback;
        synchronized (this.lock) {
            api = this.apiService;
            callback = this.apiCallbackAdapter;
        }
        if (api == null) {
            return -10;
        }
        try {
            return api.createSession(callback, address, serviceUuid, null, null, getOpPackageName(), carId, null, null);
        } catch (RemoteException e) {
            Log.e("DiscoveryClient", "createSession: " + e);
            return -10;
        }
    }

    // The host has no own transactions for these: they travel as options (key = the call, value = its argument).
    public final boolean setOption(String key, String value) {
        IMiuiNearbyApi api;
        synchronized (this.lock) {
            api = this.apiService;
        }
        try {
            return api != null && api.setOption(key, value);
        } catch (RemoteException e) {
            Log.e("DiscoveryClient", "setOption " + key + ": " + e);
            return false;
        }
    }

    public final boolean clearNearbyScanConfigForCar(String carId) {
        return setOption("clearNearbyScanConfigForCar", carId);
    }

    public final boolean clearNearbyScanConfig() {
        return setOption("clearNearbyScanConfig", getOpPackageName());
    }

    public final boolean clearAllNearbyScanConfig() {
        return clearNearbyScanConfig();
    }

    public final boolean notifyConnectionStatus(int status, String carId) {
        return setOption("notifyConnectionStatus", carId + ":" + status);
    }
}
