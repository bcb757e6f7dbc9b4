/*
 * Server-side binder for scan callbacks. Incoming transactions are decoded and forwarded to the
 * listener of the client held by the DiscoveryCallback subclass. The constructor attaches the
 * interface descriptor. onTransact checks that descriptor on each call, maps codes 1, 2 and 3 to
 * scan start, scan stop and device found, answers interface queries with the descriptor, and
 * passes any other code to Binder.
 */
package nearby;

import android.bluetooth.le.ScanResult;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.android.bluetooth.ble.app.MiuiNearbyScanInfoV2;

import app.nearby.DiscoveryCallback;
import app.nearby.DiscoveryListener;

public abstract class ScanCallbackStub extends Binder implements IInterface {

    public ScanCallbackStub() {
        attachInterface(this, "com.android.bluetooth.ble.app.IMiuiNearbyScanCallbackV2");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // An INTERFACE_TRANSACTION is answered in the else branch by writing the descriptor
        // string.
        if (code != IBinder.INTERFACE_TRANSACTION) {
            switch (code) {
                case 1: {
                    data.enforceInterface("com.android.bluetooth.ble.app.IMiuiNearbyScanCallbackV2");
                    // The cast works only when this object is a DiscoveryCallback; any other
                    // subclass throws ClassCastException here. When no listener is set, the event
                    // is dropped but the call still returns true.
                    DiscoveryCallback callback = (DiscoveryCallback) this;
                    Log.d("DiscoveryClient", "onScanStart ");
                    DiscoveryListener listener = callback.client.listener;
                    if (listener != null) {
                        listener.onScanStart();
                    }
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.android.bluetooth.ble.app.IMiuiNearbyScanCallbackV2");
                    DiscoveryCallback callback = (DiscoveryCallback) this;
                    Log.d("DiscoveryClient", "onScanStop ");
                    DiscoveryListener listener = callback.client.listener;
                    if (listener != null) {
                        listener.onScanStop();
                    }
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.android.bluetooth.ble.app.IMiuiNearbyScanCallbackV2");
                    // Each object in the payload is preceded by an int flag, where nonzero means
                    // the object follows. Both flags must be read in order, even when the first
                    // object is absent.
                    int hasScanResult = data.readInt();
                    MiuiNearbyScanInfoV2 info = null;
                    ScanResult result = hasScanResult != 0 ? ScanResult.CREATOR.createFromParcel(data) : null;
                    if (data.readInt() != 0) {
                        info = MiuiNearbyScanInfoV2.CREATOR.createFromParcel(data);
                    }
                    DiscoveryCallback callback = (DiscoveryCallback) this;
                    Log.d("DiscoveryClient", "onDeviceFound : " + info);
                    DiscoveryListener listener = callback.client.listener;
                    // A device is reported only when the scan info is present. The ScanResult may
                    // still be null.
                    if (listener != null && info != null) {
                        listener.onDeviceFound(result, info);
                    }
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        } else {
            reply.writeString("com.android.bluetooth.ble.app.IMiuiNearbyScanCallbackV2");
            return true;
        }
    }
}
