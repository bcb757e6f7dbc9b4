/*
 * Declares the seven remote calls of the "uwb" binder service. UwbAdapterProxy marshals each call,
 * and UwbAdapterStub numbers them with transaction codes 1 to 7 in declaration order. Every method
 * may throw RemoteException, which UwbAdapter catches.
 */
package app.task;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.ralvelor.uwb.UwbConfigParameterReturnStatus;

import java.util.List;

/** NXP's legacy UWB service "uwb" (com.ralvelor.uwb.IUwbAdapter), before AOSP's UwbManager. */
public interface UwbAdapterInterface extends IInterface {
    boolean enable(IBinder token) throws RemoteException;

    boolean disable(IBinder token) throws RemoteException;

    byte sessionInit(int sessionId, byte sessionType, String packageName) throws RemoteException;

    byte sessionDeInit(int sessionId) throws RemoteException;

    UwbConfigParameterReturnStatus setAppConfigurations(int sessionId, List appConfigs) throws RemoteException;

    byte startRanging(int sessionId) throws RemoteException;

    byte stopRanging(int sessionId) throws RemoteException;
}
