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
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        if (i != 1598968902) {
            switch (i) {
                case 1: {
                    parcel.enforceInterface("com.android.bluetooth.ble.app.IMiuiNearbyScanCallbackV2");
                    DiscoveryCallback callback = (DiscoveryCallback) this;
                    Log.d("DiscoveryClient", "onScanStart ");
                    DiscoveryListener listener = callback.client.listener;
                    if (listener != null) {
                        listener.onScanStart();
                    }
                    return true;
                }
                case 2: {
                    parcel.enforceInterface("com.android.bluetooth.ble.app.IMiuiNearbyScanCallbackV2");
                    DiscoveryCallback callback = (DiscoveryCallback) this;
                    Log.d("DiscoveryClient", "onScanStop ");
                    DiscoveryListener listener = callback.client.listener;
                    if (listener != null) {
                        listener.onScanStop();
                    }
                    return true;
                }
                case 3: {
                    parcel.enforceInterface("com.android.bluetooth.ble.app.IMiuiNearbyScanCallbackV2");
                    int readInt = parcel.readInt();
                    MiuiNearbyScanInfoV2 info = null;
                    ScanResult result = readInt != 0 ? ScanResult.CREATOR.createFromParcel(parcel) : null;
                    if (parcel.readInt() != 0) {
                        info = (MiuiNearbyScanInfoV2) MiuiNearbyScanInfoV2.CREATOR.createFromParcel(parcel);
                    }
                    DiscoveryCallback callback = (DiscoveryCallback) this;
                    Log.d("DiscoveryClient", "onDeviceFound : " + info);
                    DiscoveryListener listener = callback.client.listener;
                    if (listener != null && info != null) {
                        listener.onDeviceFound(result, info);
                    }
                    return true;
                }
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        } else {
            parcel2.writeString("com.android.bluetooth.ble.app.IMiuiNearbyScanCallbackV2");
            return true;
        }
    }
}
