package com.xiaomi.evreza.ccc.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IEvreZaEventCallback interface: key and vehicle events of one key
 */
public interface IEvreZaEventCallback extends IInterface {
    void onStatusChanged(String status) throws RemoteException;

    void onPropriteryDataChanged() throws RemoteException;

    void onUserAuthenticationPolicyChanged(String policy) throws RemoteException;

    void onVehicleNotificationReceieved(byte[] notification) throws RemoteException;

    void onVehicleConnectionStatusUpdated(boolean connected) throws RemoteException;

    void onVehicleOemAppMessageReceived(byte[] message) throws RemoteException;

    void onWccChanged(String wcc) throws RemoteException;

    abstract class Stub extends Binder implements IEvreZaEventCallback {
        private static final String DESCRIPTOR = "com.xiaomi.evreza.ccc.api.IEvreZaEventCallback";

        static final int TRANSACTION_onStatusChanged = 1;
        static final int TRANSACTION_onPropriteryDataChanged = 2;
        static final int TRANSACTION_onUserAuthenticationPolicyChanged = 3;
        static final int TRANSACTION_onVehicleNotificationReceieved = 4;
        static final int TRANSACTION_onVehicleConnectionStatusUpdated = 5;
        static final int TRANSACTION_onVehicleOemAppMessageReceived = 6;
        static final int TRANSACTION_onWccChanged = 7;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IEvreZaEventCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iln = obj.queryLocalInterface(DESCRIPTOR);
            return (iln instanceof IEvreZaEventCallback) ? (IEvreZaEventCallback) iln : new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_onStatusChanged || code > TRANSACTION_onWccChanged) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onStatusChanged:
                    this.onStatusChanged(data.readString());
                    break;
                case TRANSACTION_onPropriteryDataChanged:
                    this.onPropriteryDataChanged();
                    break;
                case TRANSACTION_onUserAuthenticationPolicyChanged:
                    this.onUserAuthenticationPolicyChanged(data.readString());
                    break;
                case TRANSACTION_onVehicleNotificationReceieved:
                    this.onVehicleNotificationReceieved(data.createByteArray());
                    break;
                case TRANSACTION_onVehicleConnectionStatusUpdated:
                    this.onVehicleConnectionStatusUpdated(data.readInt() != 0);
                    break;
                case TRANSACTION_onVehicleOemAppMessageReceived:
                    this.onVehicleOemAppMessageReceived(data.createByteArray());
                    break;
                default:
                    this.onWccChanged(data.readString());
                    break;
            }
            reply.writeNoException();
            return true;
        }

        public static class Proxy implements IEvreZaEventCallback {
            private IBinder mRemote;

            public Proxy(IBinder mRemote) {
                this.mRemote = mRemote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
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

            public void onStatusChanged(String status) throws RemoteException {
                Parcel data = obtain();
                data.writeString(status);
                call(TRANSACTION_onStatusChanged, data);
            }

            public void onPropriteryDataChanged() throws RemoteException {
                call(TRANSACTION_onPropriteryDataChanged, obtain());
            }

            public void onUserAuthenticationPolicyChanged(String policy) throws RemoteException {
                Parcel data = obtain();
                data.writeString(policy);
                call(TRANSACTION_onUserAuthenticationPolicyChanged, data);
            }

            public void onVehicleNotificationReceieved(byte[] notification) throws RemoteException {
                Parcel data = obtain();
                data.writeByteArray(notification);
                call(TRANSACTION_onVehicleNotificationReceieved, data);
            }

            public void onVehicleConnectionStatusUpdated(boolean connected) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(connected ? 1 : 0);
                call(TRANSACTION_onVehicleConnectionStatusUpdated, data);
            }

            public void onVehicleOemAppMessageReceived(byte[] message) throws RemoteException {
                Parcel data = obtain();
                data.writeByteArray(message);
                call(TRANSACTION_onVehicleOemAppMessageReceived, data);
            }

            public void onWccChanged(String wcc) throws RemoteException {
                Parcel data = obtain();
                data.writeString(wcc);
                call(TRANSACTION_onWccChanged, data);
            }
        }
    }
}
