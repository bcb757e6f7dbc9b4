/*
 * Receives bind and unbind notices for two services and stores their interfaces on a shared
 * DiscoveryClient. The mode chosen at construction picks the path: 0 handles the nearby API
 * service, and any other value handles the platform service. Each write to the client's service
 * fields happens under client.lock. The client's listener hears onSdkState(0) when the nearby API
 * connects, and onSdkState(1) after either service disconnects or when platform registration
 * fails. On platform connect, two binder calls are made in order: code 2 with the package name and
 * statusListener, then code 1 with a config service name and the same callback.
 */
package app.nearby;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.util.Log;

import nearby.IMiuiNearbyApi;
import nearby.NearbyApiProxy;
import nearby.NearbyApiStub;
import platform.IPlatformService;
import platform.PlatformServiceProxy;

public final class DiscoveryServiceConnection implements ServiceConnection {
    public final DiscoveryClient client;
    /**
     * Fixed per instance; 0 selects the nearby API path and every other value the platform path,
     * in both callbacks.
     */
    public final int mode;

    public DiscoveryServiceConnection(DiscoveryClient client, int mode) {
        this.mode = mode;
        this.client = client;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        IMiuiNearbyApi nearbyApi;
        IPlatformService platformService;
        int mode = this.mode;
        DiscoveryClient discoveryClient = this.client;
        switch (mode) {
            case 0:
                Log.d("DiscoveryClient", "onServiceConnected");
                // Held so the apiService write is serialized with the disconnect path, which takes
                // the same lock.
                synchronized (discoveryClient.lock) {
                    DiscoveryClient client = this.client;
                    int status = NearbyApiStub.status;
                    if (iBinder == null) {
                        nearbyApi = null;
                    } else {
                        // Standard Binder pattern: a binder living in this process returns its
                        // local object, which is used directly. A remote binder, or one whose
                        // local object is not an IMiuiNearbyApi, is wrapped in NearbyApiProxy. A
                        // null binder leaves apiService null.
                        IInterface localInterface = iBinder.queryLocalInterface("com.android.bluetooth.ble.app.IMiuiNearbyApiServiceV2");
                        nearbyApi = (localInterface == null || !(localInterface instanceof IMiuiNearbyApi)) ? new NearbyApiProxy(iBinder) : (IMiuiNearbyApi) localInterface;
                    }
                    client.apiService = nearbyApi;
                    // The listener is told state 0 even when iBinder was null and apiService ended
                    // up null.
                    DiscoveryListener listener = this.client.listener;
                    if (listener != null) {
                        listener.onSdkState(0);
                    }
                }
                return;
            default:
                Log.d("DiscoveryClient", "onServiceConnected platform service");
                synchronized (discoveryClient.lock) {
                    DiscoveryClient client = this.client;
                    if (iBinder == null) {
                        platformService = null;
                    } else {
                        // Same local-or-proxy choice as the nearby path, keyed on the platform
                        // service descriptor.
                        IInterface localInterface = iBinder.queryLocalInterface("com.xiaomi.bluetooth.nearby.IPlatformService");
                        platformService = (localInterface == null || !(localInterface instanceof IPlatformService)) ? new PlatformServiceProxy(iBinder) : (IPlatformService) localInterface;
                    }
                    client.connectionCallback = platformService;
                    // Registration runs only when a service was obtained; a null binder leaves
                    // connectionCallback null and no listener call is made.
                    if (this.client.connectionCallback != null) {
                        try {
                            Log.d("DiscoveryClient", "get package name: " + this.client.getOpPackageName());
                            DiscoveryClient sourceClient = this.client;
                            IPlatformService service = sourceClient.connectionCallback;
                            String opPackageName = sourceClient.getOpPackageName();
                            DiscoveryClient listenerClient = this.client;
                            // Both transactions are written by hand against the proxy's remote
                            // binder, so the descriptor string, the argument order and the
                            // transaction codes here must match what the service side reads.
                            PlatformServiceProxy proxy = (PlatformServiceProxy) service;
                            proxy.getClass();
                            Parcel data = Parcel.obtain();
                            Parcel reply = Parcel.obtain();
                            // Transaction code 2 sends the package name followed by the
                            // statusListener binder; readException rethrows any error the service
                            // reported, which lands in the outer catch.
                            try {
                                data.writeInterfaceToken("com.xiaomi.bluetooth.nearby.IPlatformService");
                                data.writeString(opPackageName);
                                data.writeStrongBinder(listenerClient.statusListener);
                                proxy.remote.transact(2, data, reply, 0);
                                reply.readException();
                            } finally {
                                reply.recycle();
                                data.recycle();
                            }
                            Log.d("DiscoveryClient", "onServiceConnected register");
                            DiscoveryClient configClient = this.client;
                            IPlatformService registerService = configClient.connectionCallback;
                            PlatformCallback platformCallback = configClient.statusListener;
                            PlatformServiceProxy registerProxy = (PlatformServiceProxy) registerService;
                            registerProxy.getClass();
                            Parcel configData = Parcel.obtain();
                            Parcel configReply = Parcel.obtain();
                            // Transaction code 1 runs only after code 2 succeeded, passing the
                            // config service class name and the statusListener; the int carried in
                            // the reply is then read.
                            try {
                                configData.writeInterfaceToken("com.xiaomi.bluetooth.nearby.IPlatformService");
                                configData.writeString("com.android.bluetooth.ble.app.minearby.MiuiBluetoothParamsConfigService");
                                configData.writeStrongBinder(platformCallback != null ? platformCallback : null);
                                registerProxy.remote.transact(1, configData, configReply, 0);
                                configReply.readException();
                                configReply.readInt();
                            } finally {
                                configReply.recycle();
                                configData.recycle();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            DiscoveryListener listener = this.client.listener;
                            if (listener != null) {
                                listener.onSdkState(1);
                            }
                        }
                    }
                }
                return;
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        DiscoveryClient discoveryClient;
        switch (this.mode) {
            case 0:
                Log.d("DiscoveryClient", "onServiceDisconnected");
                // apiService and apiCallbackAdapter are cleared together, and only if apiService
                // was set.
                synchronized (this.client.lock) {
                    discoveryClient = this.client;
                    if (discoveryClient.apiService != null) {
                        discoveryClient.apiService = null;
                        discoveryClient.apiCallbackAdapter = null;
                    }
                }
                // The listener is read after the lock is released and is told state 1 whether or
                // not anything was cleared.
                DiscoveryListener listener = discoveryClient.listener;
                if (listener != null) {
                    listener.onSdkState(1);
                    return;
                }
                return;
            default:
                Log.d("DiscoveryClient", "onServiceDisconnected");
                synchronized (this.client.lock) {
                    try {
                        DiscoveryClient client = this.client;
                        IPlatformService platformService = client.connectionCallback;
                        // The package is unregistered first, and only when a statusListener
                        // exists; then both statusListener and connectionCallback are cleared. If
                        // unregister throws, the catch skips the clearing, so both fields keep
                        // their values.
                        if (platformService != null) {
                            if (client.statusListener != null) {
                                String opPackageName = client.getOpPackageName();
                                ((PlatformServiceProxy) platformService).unregister(opPackageName);
                            }
                            DiscoveryClient clearedClient = this.client;
                            clearedClient.statusListener = null;
                            clearedClient.connectionCallback = null;
                        }
                    } catch (Exception e) {
                        Log.e("DiscoveryClient", "Exception: " + e.toString());
                    }
                }
                // The listener is told state 1 even when unregister failed.
                DiscoveryListener platformListener = this.client.listener;
                if (platformListener != null) {
                    platformListener.onSdkState(1);
                    return;
                }
                return;
        }
    }
}
