/*
 * Sends three commands to another process over Android Binder: one passes two strings, one clears
 * them, and one takes no arguments. A caller's Proxy writes the interface token and any arguments
 * into a Parcel under a transaction code. The receiving Stub.onTransact checks the token, reads
 * the arguments in the same order and calls the implementation. Stub.asInterface gives in-process
 * callers the local object and wraps a remote binder in a Proxy. A fallback registered once
 * through Stub.setDefaultImpl receives calls the remote end does not handle, and Default does
 * nothing.
 */
package com.xiaomi.evreza.ccc.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IEvreZaSetScreenOffParam interface
 */
public interface IEvreZaSetScreenOffParam extends IInterface {
    /**
     * set screen off param
     * @param encryptData encrypted data
     * @param distValue distance value
     */
    void setScreenOffParam(String encryptData, String distValue) throws RemoteException;

    /**
     * clear screen off param
     */
    void clearScreenOffParam() throws RemoteException;

    /**
     * 增加免白名单接口
     */
    void addToTemporaryAllowList() throws RemoteException;

    /**
     * The receiving side extends this class and implements the three commands; the Binder
     * framework delivers each call to onTransact.
     */
    abstract class Stub extends Binder implements IEvreZaSetScreenOffParam {
        /**
         * Used as the interface token on both sides; enforceInterface rejects a call whose token
         * differs.
         */
        private static final String DESCRIPTOR = "com.xiaomi.evreza.ccc.api.IEvreZaSetScreenOffParam";

        /**
         * Proxy and onTransact must use matching numbers; if either side renumbers them, calls
         * land on the wrong method or go unhandled.
         */
        static final int TRANSACTION_setScreenOffParam = 1;
        static final int TRANSACTION_clearScreenOffParam = 2;
        static final int TRANSACTION_addToTemporaryAllowList = 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it is local and implements this
         * interface, and a new Proxy otherwise.
         */
        public static IEvreZaSetScreenOffParam asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iln = obj.queryLocalInterface(DESCRIPTOR);
                return (iln != null && iln instanceof IEvreZaSetScreenOffParam) ? (IEvreZaSetScreenOffParam)iln : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_setScreenOffParam: {
                    data.enforceInterface(DESCRIPTOR);
                    // The two strings are read in the order Proxy.setScreenOffParam writes them,
                    // encryptData first; swapping either side would exchange the values with no
                    // error.
                    String arg0 = data.readString();
                    String arg1 = data.readString();
                    this.setScreenOffParam(arg0, arg1);
                    break;
                }

                case TRANSACTION_clearScreenOffParam: {
                    // The only payload is the interface token, so the token check is the only
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    this.clearScreenOffParam();
                    break;
                }
                case TRANSACTION_addToTemporaryAllowList: {
                    data.enforceInterface(DESCRIPTOR);
                    this.addToTemporaryAllowList();
                    break;
                }
                default:
                    // Codes not handled here fall through to Binder, which returns false for them,
                    // and the caller's Proxy may then use its fallback.
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            return true;
        }

        public static class Proxy implements IEvreZaSetScreenOffParam {
            /**
             * This field is static, so it is shared by every Proxy of this interface in the
             * process.
             */
            public static IEvreZaSetScreenOffParam sDefaultImpl;
            private IBinder mRemote;

            public Proxy(IBinder mRemote) {
                this.mRemote = mRemote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void setScreenOffParam(String encryptData, String distValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(encryptData);
                    data.writeString(distValue);
                    // This is a blocking two-way call (flags 0). When transact succeeds, or no
                    // fallback is registered, readException surfaces any remote exception. When
                    // the remote end reports the code unhandled and a fallback exists, the same
                    // arguments go to the fallback instead.
                    if (this.mRemote.transact(TRANSACTION_setScreenOffParam, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().setScreenOffParam(encryptData, distValue);
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void clearScreenOffParam() throws RemoteException {
                // Parcels are recycled in finally whether the call returns, falls back or throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (this.mRemote.transact(TRANSACTION_clearScreenOffParam, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().clearScreenOffParam();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void addToTemporaryAllowList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (this.mRemote.transact(TRANSACTION_addToTemporaryAllowList, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().addToTemporaryAllowList();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static IEvreZaSetScreenOffParam getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * The first non-null registration wins. Any later call throws IllegalStateException, a
         * null argument returns false, and nothing resets the field.
         */
        public static boolean setDefaultImpl(IEvreZaSetScreenOffParam impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * All methods do nothing and asBinder returns null, so this object suits local use only, for
     * example as the setDefaultImpl fallback.
     */
    class Default implements IEvreZaSetScreenOffParam {
        @Override
        public void setScreenOffParam(String encryptData, String distValue) {
        }

        @Override
        public void clearScreenOffParam() {
        }

        @Override
        public void addToTemporaryAllowList() {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
