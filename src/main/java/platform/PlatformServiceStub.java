package platform;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** The callback binder that the platform service holds for this package. */
public abstract class PlatformServiceStub extends Binder implements IInterface {
    @Override
    public final IBinder asBinder() {
        return this;
    }
}
