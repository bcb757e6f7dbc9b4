package app.task;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.HashMap;

public final class UwbAdapter {
    private static final String TAG = "UWB_UwbAdapter";
    public static UwbAdapterInterface adapter;
    public static boolean initialized;
    public static final HashMap instances = new HashMap<>();

    public static void recoverService(RemoteException remoteException) {
        Log.e(TAG, "UWB service dead - attempting to recover", remoteException);
        IBinder binder = ServiceManager.getService("uwb");
        UwbAdapterInterface iface = null;
        if (binder != null) {
            iface = UwbAdapterStub.asInterface(binder);
        }
        if (iface == null) {
            Log.e(TAG, "could not retrieve UWB service during service recovery");
        } else {
            adapter = iface;
        }
    }

    public static synchronized UwbAdapter getInstance(Context context) {
        synchronized (UwbAdapter.class) {
            if (!initialized) {
                IBinder iBinder = ServiceManager.getService("uwb");
                adapter = iBinder == null ? null : UwbAdapterStub.asInterface(iBinder);
                if (adapter == null) {
                    Log.e(TAG, "could not retrieve UWB service");
                    throw new UnsupportedOperationException();
                }
                initialized = true;
            }
            if (context == null) {
                return null;
            }
            UwbAdapter instance = (UwbAdapter) instances.get(context);
            if (instance == null) {
                instance = new UwbAdapter();
                instances.put(context, instance);
            }
            return instance;
        }
    }
}
