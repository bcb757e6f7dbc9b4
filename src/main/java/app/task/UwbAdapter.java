/*
 * Wraps the binder service registered as "uwb" behind per-Context instances that share one static
 * interface. getInstance must run first: it looks up the service once and throws if the service is
 * absent. Each call forwards to the shared interface. On RemoteException it re-fetches the service
 * through recoverService and returns a failure value (false, 1, or a status of 1 with an empty
 * list) instead of throwing, so callers must check return values.
 */
package app.task;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.ralvelor.uwb.UwbConfigParameterReturnStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class UwbAdapter {
    private static final String TAG = "UWB_UwbAdapter";
    /**
     * Shared by all instances and replaced in place by recoverService, so every instance sees the
     * reconnected service.
     */
    public static UwbAdapterInterface adapter;
    /**
     * Set only after the first lookup succeeds, so later getInstance calls skip the lookup.
     */
    public static boolean initialized;
    /**
     * One adapter per Context key, created the first time that Context asks for one.
     */
    public static final HashMap instances = new HashMap<>();

    /**
     * If the lookup fails, the old adapter is kept, so the next call may throw RemoteException
     * again and start another recovery attempt.
     */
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

    public final boolean enable(IBinder token) {
        try {
            // The service's answer is returned as is; false is also the result when the binder
            // call fails, so the two cases look the same to callers.
            return adapter.enable(token);
        } catch (RemoteException e) {
            recoverService(e);
            return false;
        }
    }

    public final boolean disable(IBinder token) {
        try {
            return adapter.disable(token);
        } catch (RemoteException e) {
            recoverService(e);
            return false;
        }
    }

    /** UCI SESSION_INIT; 0 on success, else the UCI status (1 = rejected). */
    public final byte sessionInit(int sessionId, byte sessionType, String packageName) {
        try {
            return adapter.sessionInit(sessionId, sessionType, packageName);
        } catch (RemoteException e) {
            recoverService(e);
            // Returning 1 matches the rejected status, so a caller cannot tell a dead service from
            // a rejection by the value alone.
            return 1;
        }
    }

    public final byte sessionDeInit(int sessionId) {
        try {
            return adapter.sessionDeInit(sessionId);
        } catch (RemoteException e) {
            recoverService(e);
            return 1;
        }
    }

    public final UwbConfigParameterReturnStatus setAppConfigurations(int sessionId, List appConfigs) {
        try {
            return adapter.setAppConfigurations(sessionId, appConfigs);
        } catch (RemoteException e) {
            recoverService(e);
            // A failure is reported as status 1 with an empty parameter list. The proxy, by
            // contrast, returns null when the service sends no status object.
            return new UwbConfigParameterReturnStatus(1, new ArrayList());
        }
    }

    /** Starts ranging without waiting: the result arrives as a session status notification. */
    public final void asyncStartRangingSession(int sessionId) {
        try {
            // The byte status returned by the service is not passed back; a failure here shows
            // only as the later notification or the recovery log.
            adapter.startRanging(sessionId);
        } catch (RemoteException e) {
            recoverService(e);
        }
    }

    public final byte stopRanging(int sessionId) {
        try {
            return adapter.stopRanging(sessionId);
        } catch (RemoteException e) {
            recoverService(e);
            return 1;
        }
    }

    /**
     * The static synchronized modifier and the inner block both lock UwbAdapter.class, so the
     * lookup and the map updates run under one monitor.
     */
    public static synchronized UwbAdapter getInstance(Context context) {
        synchronized (UwbAdapter.class) {
            if (!initialized) {
                IBinder iBinder = ServiceManager.getService("uwb");
                adapter = iBinder == null ? null : UwbAdapterStub.asInterface(iBinder);
                if (adapter == null) {
                    Log.e(TAG, "could not retrieve UWB service");
                    // Thrown before initialized is set, so a later call tries the lookup again.
                    throw new UnsupportedOperationException();
                }
                initialized = true;
            }
            // A null context still triggers the service lookup and its possible exception, but no
            // adapter is returned.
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
