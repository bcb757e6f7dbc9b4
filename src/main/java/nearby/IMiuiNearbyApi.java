package nearby;

import android.os.IInterface;
import android.os.RemoteException;

import app.nearby.DiscoveryCallback;

/** Client side of the system Bluetooth app's com.android.bluetooth.ble.app.IMiuiNearbyApiServiceV2. */
public interface IMiuiNearbyApi extends IInterface {
    int createSession(DiscoveryCallback callback, String address, String serviceUuid, byte[] manufacturerData, byte[] manufacturerDataMask, String packageName, String carId, byte[] serviceData, byte[] serviceDataMask) throws RemoteException;

    boolean setOption(String key, String value) throws RemoteException;
}
