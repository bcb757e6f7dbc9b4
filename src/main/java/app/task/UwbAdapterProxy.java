/*
 * Client-side binder proxy that turns each UwbAdapterInterface call into a transaction on the
 * remote object. args starts each request with the interface token, call sends it and rethrows any
 * exception the service wrote, and the typed helpers read the single reply value. call always
 * recycles the request and recycles the reply only on failure, leaving a successful reply for the
 * caller to read and recycle.
 */
package app.task;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.ralvelor.uwb.UwbConfigParameterReturnStatus;

import java.util.List;

public final class UwbAdapterProxy implements UwbAdapterInterface {

    public final IBinder mRemote;

    public UwbAdapterProxy(IBinder iBinder) {
        mRemote = iBinder;
    }

    @Override
    public final IBinder asBinder() {
        return mRemote;
    }

    /**
     * The token must come first, because the receiving side checks it before reading any
     * arguments.
     */
    private static Parcel args() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(UwbAdapterStub.DESCRIPTOR);
        return data;
    }

    /** Sends the call; the caller reads and recycles the reply. */
    private Parcel call(int code, Parcel data) throws RemoteException {
        // Flags of 0 make this a two-way call: transact blocks until the reply is filled.
        Parcel reply = Parcel.obtain();
        try {
            mRemote.transact(code, data, reply, 0);
            // readException rethrows an exception the service wrote into the reply, so a normal
            // return means the reply holds the result.
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    /**
     * Used by enable and disable, which both send one binder token and read one boolean.
     */
    private boolean callBoolean(int code, IBinder token) throws RemoteException {
        Parcel data = args();
        data.writeStrongBinder(token);
        Parcel reply = call(code, data);
        boolean result = reply.readBoolean();
        reply.recycle();
        return result;
    }

    /**
     * Shared by the three calls that send only a session id and read one status byte.
     */
    private byte callByte(int code, int sessionId) throws RemoteException {
        Parcel data = args();
        data.writeInt(sessionId);
        Parcel reply = call(code, data);
        byte result = reply.readByte();
        reply.recycle();
        return result;
    }

    @Override
    public final boolean enable(IBinder token) throws RemoteException {
        return callBoolean(UwbAdapterStub.ENABLE, token);
    }

    @Override
    public final boolean disable(IBinder token) throws RemoteException {
        return callBoolean(UwbAdapterStub.DISABLE, token);
    }

    @Override
    public final byte sessionInit(int sessionId, byte sessionType, String packageName) throws RemoteException {
        Parcel data = args();
        data.writeInt(sessionId);
        // The write order (int, then byte, then string) must match the order in which the service
        // reads the arguments.
        data.writeByte(sessionType);
        data.writeString(packageName);
        Parcel reply = call(UwbAdapterStub.SESSION_INIT, data);
        byte result = reply.readByte();
        reply.recycle();
        return result;
    }

    @Override
    public final byte sessionDeInit(int sessionId) throws RemoteException {
        return callByte(UwbAdapterStub.SESSION_DEINIT, sessionId);
    }

    @Override
    public final UwbConfigParameterReturnStatus setAppConfigurations(int sessionId, List appConfigs) throws RemoteException {
        Parcel data = args();
        data.writeInt(sessionId);
        data.writeList(appConfigs);
        Parcel reply = call(UwbAdapterStub.SET_APP_CONFIGURATIONS, data);
        // A leading int of 0 means the service sent no object, so the result is null; any other
        // value means a parcelable follows and CREATOR builds it.
        UwbConfigParameterReturnStatus result = reply.readInt() == 0 ? null : UwbConfigParameterReturnStatus.CREATOR.createFromParcel(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final byte startRanging(int sessionId) throws RemoteException {
        return callByte(UwbAdapterStub.START_RANGING, sessionId);
    }

    @Override
    public final byte stopRanging(int sessionId) throws RemoteException {
        return callByte(UwbAdapterStub.STOP_RANGING, sessionId);
    }
}
