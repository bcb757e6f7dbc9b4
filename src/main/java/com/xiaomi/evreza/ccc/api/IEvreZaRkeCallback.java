/*
 * Carries four callback notifications from one process to another over Android Binder. A caller in
 * another process holds a Proxy, which writes the arguments into a Parcel under a transaction code
 * and sends it. The receiving side's Stub.onTransact reads the arguments back in the same order
 * and calls its own implementation of the method. Stub.asInterface picks between the local object
 * and a Proxy, so callers use the same interface in either case. A process-wide fallback,
 * registered once through Stub.setDefaultImpl, is used by Proxy only when the remote end does not
 * handle a transaction code, and Default does nothing.
 */
package com.xiaomi.evreza.ccc.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IEvreZaRkeCallback interface
 */
public interface IEvreZaRkeCallback extends IInterface {
    /**
     * Called when executing the RKE function
     * @param requestId request Id
     * @param channelId channel Id
     * @param func action code
     * @param status status code
     */
    void onExecutionStatus(String requestId, int channelId, int func, int status) throws RemoteException;

    /**
     * Called when getting status of RKE functon
     * @param requestId request Id
     * @param channelId channel Id
     * @param func action code
     * @param status function status
     */
    void onFunctionStatus(String requestId, int channelId, int func, byte[] status) throws RemoteException;

    /**
     * Called for an enduring confirmation
     * @param requestId request Id
     * @param channelId channel Id
     * @param func action code
     * @param ConfirmationCode confirm code
     */
    void onEnduringConfirmation(String requestId, int channelId, int func, byte[] ConfirmationCode) throws RemoteException;

    /**
     * Subscription status
     * @param requestId request Id
     * @param status subscription status
     */
    void onSubscriptionStatus(String requestId, int status) throws RemoteException;

    /**
     * Receiving-side base class: a concrete callback extends it and implements the four methods,
     * and the Binder framework routes each incoming call through onTransact.
     */
    abstract class Stub extends Binder implements IEvreZaRkeCallback {
        /**
         * Every Proxy call writes this string as the interface token, and enforceInterface checks
         * it on receipt, so both processes must use the identical string or the calls fail.
         */
        private static final String DESCRIPTOR = "com.xiaomi.evreza.ccc.api.IEvreZaRkeCallback";

        /**
         * These codes identify the method on the wire, so Proxy and onTransact must agree on them;
         * renumbering breaks a peer built with the old values.
         */
        static final int TRANSACTION_onExecutionStatus = 1;
        static final int TRANSACTION_onFunctionStatus = 2;
        static final int TRANSACTION_onEnduringConfirmation = 3;
        static final int TRANSACTION_onSubscriptionStatus = 4;

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface return it
            // directly, so in-process callers skip marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the binder is in this process and implements the
         * interface, it is returned as is; otherwise it is wrapped in a new Proxy.
         */
        public static IEvreZaRkeCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iln = obj.queryLocalInterface(DESCRIPTOR);
                return (iln != null && iln instanceof IEvreZaRkeCallback) ? (IEvreZaRkeCallback)iln : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                // A descriptor query is answered with the descriptor alone and returns early,
                // without the exception header the other cases write.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onExecutionStatus: {
                    // Reads must follow the write order in Proxy.onExecutionStatus (a string, then
                    // three ints); a different order would hand values to the wrong parameters
                    // without any error.
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    int arg1 = data.readInt();
                    int arg2 = data.readInt();
                    int arg3 = data.readInt();
                    this.onExecutionStatus(arg0, arg1, arg2, arg3);
                    break;
                }

                case TRANSACTION_onFunctionStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    int arg1 = data.readInt();
                    int arg2 = data.readInt();
                    // Parcel returns null here when the sender wrote a null array, so
                    // implementations of onFunctionStatus must accept a null status.
                    byte[] arg3 = data.createByteArray();
                    this.onFunctionStatus(arg0, arg1, arg2, arg3);
                    break;
                }

                case TRANSACTION_onEnduringConfirmation: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    int arg1 = data.readInt();
                    int arg2 = data.readInt();
                    byte[] arg3 = data.createByteArray();
                    this.onEnduringConfirmation(arg0, arg1, arg2, arg3);
                    break;
                }

                case TRANSACTION_onSubscriptionStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    int arg1 = data.readInt();
                    this.onSubscriptionStatus(arg0, arg1);
                    break;
                }
                // Unrecognised codes go to Binder's own handling, which returns false for them;
                // the calling Proxy then sees transact fail and may redirect the call to its
                // fallback.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            return true;
        }

        /**
         * Sending-side implementation: each method marshals its arguments into a Parcel and makes
         * a blocking call on the wrapped binder.
         */
        public static class Proxy implements IEvreZaRkeCallback {
            /**
             * This field is static, so one fallback is shared by every Proxy of this interface in
             * the process; it is set only through Stub.setDefaultImpl.
             */
            public static IEvreZaRkeCallback sDefaultImpl;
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

            public void onExecutionStatus(String requestId, int channelId, int func, int status) throws RemoteException {
                // Both parcels come from Parcel's pool and are recycled in the finally block on
                // every path, including when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(requestId);
                    data.writeInt(channelId);
                    data.writeInt(func);
                    data.writeInt(status);
                    // Flags 0 makes this a two-way call that waits for the reply. If the remote
                    // end handled the code, or no fallback is registered, readException rethrows
                    // any exception the remote end wrote. Only when transact returns false and a
                    // fallback exists is the call handed to the fallback in this process.
                    if (this.mRemote.transact(TRANSACTION_onExecutionStatus, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onExecutionStatus(requestId, channelId, func, status);
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onFunctionStatus(String requestId, int channelId, int func, byte[] status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(requestId);
                    data.writeInt(channelId);
                    data.writeInt(func);
                    // A null array is written as a null marker and is read back as null by
                    // createByteArray on the other side.
                    data.writeByteArray(status);
                    if (this.mRemote.transact(TRANSACTION_onFunctionStatus, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onFunctionStatus(requestId, channelId, func, status);
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onEnduringConfirmation(String requestId, int channelId, int func, byte[] CconfirmationCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(requestId);
                    data.writeInt(channelId);
                    data.writeInt(func);
                    data.writeByteArray(CconfirmationCode);
                    if (this.mRemote.transact(TRANSACTION_onEnduringConfirmation, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onEnduringConfirmation(requestId, channelId, func, CconfirmationCode);
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onSubscriptionStatus(String requestId, int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(requestId);
                    data.writeInt(status);
                    if (this.mRemote.transact(TRANSACTION_onSubscriptionStatus, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onSubscriptionStatus(requestId, status);
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static IEvreZaRkeCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Registration happens at most once per process: any call after a successful one throws,
         * even a call with null. A null argument returns false and leaves the fallback unset, and
         * once a fallback is set nothing here clears it.
         */
        public static boolean setDefaultImpl(IEvreZaRkeCallback impl) {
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
     * Every method is a no-op and asBinder returns null, so this object is never sent through
     * Binder; it suits local use such as the fallback for setDefaultImpl.
     */
    class Default implements IEvreZaRkeCallback {
        @Override
        public void onExecutionStatus(String requestId, int channelId, int func, int status) {
        }

        @Override
        public void onFunctionStatus(String requestId, int channelId, int func, byte[] status) {
        }

        @Override
        public void onEnduringConfirmation(String requestId, int channelId, int func, byte[] CconfirmationCode) {
        }

        @Override
        public void onSubscriptionStatus(String requestId, int status) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
