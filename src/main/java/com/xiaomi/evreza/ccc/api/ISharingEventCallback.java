/*
 * Delivers one string-carrying callback from one process to another over Android Binder. A
 * caller's Proxy writes the interface token and the string into a Parcel and makes a blocking
 * call. The receiving Stub.onTransact checks the token, reads the string and calls
 * onStatusChanged. Stub.asInterface returns the local object in-process or a Proxy otherwise, and
 * a fallback registered once through setDefaultImpl receives calls the remote end does not handle.
 */
package com.xiaomi.evreza.ccc.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 共享相关回调
 */
public interface ISharingEventCallback extends IInterface {
    /**
     * 状态变化回调方法
     */
    void onStatusChanged(String code) throws RemoteException;

    abstract class Stub extends Binder implements ISharingEventCallback {
        /**
         * The sender writes this token and the receiver checks it, so both sides must carry the
         * same string.
         */
        private static final String DESCRIPTOR = "com.xiaomi.evreza.ccc.api.ISharingEventCallback";

        /**
         * Both sides must agree on this code; a mismatch sends the call to Binder's unknown-code
         * path.
         */
        static final int TRANSACTION_onStatusChanged = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a local binder that implements this interface is returned
         * directly; any other binder is wrapped in a Proxy.
         */
        public static ISharingEventCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iln = obj.queryLocalInterface(DESCRIPTOR);
                return (iln != null && iln instanceof ISharingEventCallback) ? (ISharingEventCallback)iln : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Unlike the other callback interfaces, this case writes the success header inside the
            // case itself before breaking out to return true. A descriptor query returns only the
            // descriptor.
            switch(code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onStatusChanged:
                    data.enforceInterface(DESCRIPTOR);
                    // The string is read as the single argument, matching the single writeString
                    // in Proxy.onStatusChanged.
                    String arg0 = data.readString();
                    this.onStatusChanged(arg0);
                    reply.writeNoException();
                    break;
                default:
                    // Binder returns false for codes it does not know, which lets the caller's
                    // Proxy fall back to its default implementation.
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        public static class Proxy implements ISharingEventCallback {
            /**
             * This field is static and shared by every Proxy of this interface in the process.
             */
            public static ISharingEventCallback sDefaultImpl;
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

            public void onStatusChanged(String requestId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(requestId);
                    // This is a blocking two-way call. If it is handled, or no fallback is set,
                    // readException rethrows any remote exception; if it is unhandled and a
                    // fallback is set, the fallback receives the same string. Both parcels are
                    // recycled in finally.
                    if (this.mRemote.transact(TRANSACTION_onStatusChanged, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onStatusChanged(requestId);
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static ISharingEventCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Only one registration is allowed: once a fallback is set, any further call throws. A
         * null argument returns false without setting anything.
         */
        public static boolean setDefaultImpl(ISharingEventCallback impl) {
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
     * A no-op callback whose asBinder is null, so it is meant for local use such as the
     * setDefaultImpl fallback.
     */
    class Default implements ISharingEventCallback {
        @Override
        public void onStatusChanged(String requestId) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
