package app.uwb.oem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.uwb.RangingReport;

/** Session callback the vendor service calls: 1 session status (PersistableBundle), 2 ranging report. */
public abstract class NxpUwbOemServiceStub extends Binder implements IInterface {
    public static final String DESCRIPTOR = "com.ralvelor.uwb.oemService.INxpUwbSessionCallback";
    public static final int ON_SESSION_STATUS = 1;
    public static final int ON_RANGING_REPORT = 2;

    public NxpUwbOemServiceStub() {
        attachInterface(this, DESCRIPTOR);
    }

    public abstract void onSessionStatusNotification(PersistableBundle bundle);

    public abstract void onRangingReport(RangingReport report);

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != ON_SESSION_STATUS && code != ON_RANGING_REPORT) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        if (code == ON_SESSION_STATUS) {
            onSessionStatusNotification(data.readTypedObject(PersistableBundle.CREATOR));
        } else {
            onRangingReport(data.readTypedObject(RangingReport.CREATOR));
        }
        if (reply != null) {
            reply.writeNoException();
        }
        return true;
    }
}
