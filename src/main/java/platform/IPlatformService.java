package platform;

import android.os.IInterface;
import android.os.RemoteException;

/** Client side of the system Bluetooth app's com.xiaomi.bluetooth.nearby.IPlatformService. */
public interface IPlatformService extends IInterface {
    void unregister(String packageName) throws RemoteException;
}
