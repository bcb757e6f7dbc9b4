package app.task;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class UwbAdapterStub extends Binder implements UwbAdapterInterface {
    public static final int VERSION = 0;

    public static UwbAdapterInterface asInterface(IBinder iBinder) {
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.ralvelor.uwb.IUwbAdapter");
        if (queryLocalInterface != null && (queryLocalInterface instanceof UwbAdapterInterface)) {
            return (UwbAdapterInterface) queryLocalInterface;
        }
        return new UwbAdapterProxy(iBinder);
    }
}
