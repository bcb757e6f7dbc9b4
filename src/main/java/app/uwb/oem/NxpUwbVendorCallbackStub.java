package app.uwb.oem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** OEM callback the vendor service calls: 1 vendor UCI response (gid, oid, payload), 2 device state (state, chip id). */
public abstract class NxpUwbVendorCallbackStub extends Binder implements IInterface {
    public static final String DESCRIPTOR = "com.ralvelor.uwb.oemService.INxpUwbOemCallback";
    public static final int ON_VENDOR_UCI_RESPONSE = 1;
    public static final int ON_DEVICE_STATE = 2;

    public NxpUwbVendorCallbackStub() {
        attachInterface(this, DESCRIPTOR);
    }

    public abstract void onVendorUciResponse(int gid, int oid, byte[] payload);

    public abstract void onDeviceStateChanged(int state, String chipId);

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != ON_VENDOR_UCI_RESPONSE && code != ON_DEVICE_STATE) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        if (code == ON_VENDOR_UCI_RESPONSE) {
            int gid = data.readInt();
            int oid = data.readInt();
            onVendorUciResponse(gid, oid, data.createByteArray());
        } else {
            int state = data.readInt();
            onDeviceStateChanged(state, data.readString());
        }
        if (reply != null) {
            reply.writeNoException();
        }
        return true;
    }
}
