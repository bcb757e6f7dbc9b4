/*
 * Server-side Binder dispatcher for DkService. onTransact unpacks each incoming Parcel and calls
 * the matching abstract method, which a subclass implements. Codes 1 to 17 follow the interface's
 * methods in declaration order, and code 17 reaches the default branch for refreshPullAliveConfig.
 * Arguments are read in exactly the order the caller wrote them. The reply only signals success;
 * results travel back through the callback or listener binders passed in.
 */
package app.dk.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.evreza.ipc.BinderWrapper;
import app.evreza.ipc.EvreZaCallbackStub;
import app.evreza.ipc.FileListenerProxy;
import app.evreza.ipc.IccoaCallback;
import app.evreza.ipc.VehicleStatusListenerProxy;

public abstract class DkServiceStub extends Binder implements DkService {
    public static final int transactionCode;
    public static final String DESCRIPTOR = "com.xiaomi.evreza.iccoa.IIccoaDigitalKeyService";

    static {
        transactionCode = 0;
    }

    /**
     * Registering the descriptor lets queryLocalInterface return this object to callers in the
     * same process, so they skip Parcel marshalling.
     */
    public DkServiceStub() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * Reads the next strong binder and wraps it as an IccoaCallback. Most codes read it as their
     * final argument, so it must stay last in the read order.
     */
    private static IccoaCallback callback(Parcel data) {
        return EvreZaCallbackStub.asInterface(data.readStrongBinder());
    }

    /**
     * A bundle is preceded by an int presence flag: 0 means null and no bundle bytes follow, while
     * any other value means a Bundle is parcelled next.
     */
    private static Bundle bundle(Parcel data) {
        return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Answers the standard interface-descriptor query before the range check, because
        // INTERFACE_TRANSACTION lies outside 1 to 17.
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        // Codes outside 1 to 17 are passed to Binder's own handling instead of being dispatched
        // here.
        if (code < 1 || code > 17) {
            return super.onTransact(code, data, reply, flags);
        }
        // Checks the interface token the caller wrote first. A mismatch throws before any argument
        // is read.
        data.enforceInterface(DESCRIPTOR);
        // Every case consumes arguments in parameter order. Reordering a read here, or a write in
        // the caller, shifts every later value.
        switch (code) {
            case 1 -> getEvreZaInfo(data.createByteArray(), data.createByteArray(), data.readInt() != 0, callback(data));
            case 2 -> createEvreZa(data.createByteArray(), data.createByteArray(), data.readString(), data.readString(),
                    data.readString(), data.readString(), callback(data));
            case 3 -> confirmEvreZaSharing(data.createByteArray(), data.createByteArray(), data.readString(), data.readString(),
                    data.readString(), data.readString(), data.readString(), bundle(data), callback(data));
            case 4 -> shareEvreZa(data.createByteArray(), data.readString(), data.readString(), data.readString(), data.readInt(),
                    data.readString(), bundle(data), callback(data));
            case 5 -> updateEvreZaStatus(data.createByteArray(), data.readInt(), callback(data));
            case 6 -> registerKeyStatusChangeListener(data.createByteArray(), new BinderWrapper(data.readStrongBinder()), callback(data));
            case 7 -> unregisterKeyStatusChangeListener(data.createByteArray(), callback(data));
            // Code 8 reads only a listener binder, with no key id and no callback.
            case 8 -> getFile(new FileListenerProxy(data.readStrongBinder()));
            case 9 -> sendRke(data.createByteArray(), data.readInt(), data.readInt(), callback(data));
            case 10 -> sendConsecutiveRke(data.createByteArray(), data.readInt(), data.readInt(), data.createByteArray(), callback(data));
            // Code 11 reads an int array, then an int used as a boolean, then a plain int, in that
            // order.
            case 11 -> requestVehicleStatus(data.createByteArray(), data.createIntArray(), data.readInt() != 0, data.readInt(), callback(data));
            case 12 -> registerVehicleStatusListener(data.createByteArray(), new VehicleStatusListenerProxy(data.readStrongBinder()), callback(data));
            case 13 -> unregisterVehicleStatusListener(data.createByteArray(), callback(data));
            case 14 -> requestVehicleProprietaryData(data.createByteArray(), data.createByteArray(), data.readInt() != 0, callback(data));
            case 15 -> readMailbox(data.createByteArray(), data.readInt(), data.readInt(), callback(data));
            case 16 -> writeMailbox(data.createByteArray(), data.readInt(), data.createByteArray(), callback(data));
            // Only code 17 gets here, because the range check has already filtered out every other
            // value. It reads nothing beyond the interface token.
            default -> refreshPullAliveConfig();
        }
        // The reply carries only the no-exception header, since no method returns a value.
        reply.writeNoException();
        return true;
    }
}
