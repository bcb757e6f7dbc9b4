package com.xiaomi.evreza.ccc.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IEvreZaCallback interface: the result of an IEvreZaFramework call
 */
public interface IEvreZaCallback extends IInterface {
    /**
     * @param bundle "type" and the extra_* result fields
     */
    void onResult(Bundle bundle) throws RemoteException;

    /**
     * @param errorCode error code
     */
    void onError(int errorCode) throws RemoteException;

    abstract class Stub extends Binder implements IEvreZaCallback {
        private static final String DESCRIPTOR = "com.xiaomi.evreza.ccc.api.IEvreZaCallback";

        static final int TRANSACTION_onResult = 1;
        static final int TRANSACTION_onError = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IEvreZaCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iln = obj.queryLocalInterface(DESCRIPTOR);
            return (iln instanceof IEvreZaCallback) ? (IEvreZaCallback) iln : new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onResult:
                    data.enforceInterface(DESCRIPTOR);
                    this.onResult(data.readTypedObject(Bundle.CREATOR));
                    break;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    this.onError(data.readInt());
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            return true;
        }

        public static class Proxy implements IEvreZaCallback {
            private IBinder mRemote;

            public Proxy(IBinder mRemote) {
                this.mRemote = mRemote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    this.mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onResult(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeTypedObject(bundle, 0);
                call(TRANSACTION_onResult, data);
            }

            public void onError(int errorCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(errorCode);
                call(TRANSACTION_onError, data);
            }
        }
    }
}
