package com.xiaomi.evreza.ccc.api;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IEvreZaFramework interface: the CCC digital-key service's API (EvreZaService's binder)
 */
public interface IEvreZaFramework extends IInterface {
    void activate(String str, IEvreZaCallback callback) throws RemoteException;
    void cancelEvreZaSharing(String keyId, String sharedKeyId, String mailboxId, int sharingStatus, IEvreZaCallback callback) throws RemoteException;
    void cancelSharingSession(String str, IEvreZaCallback callback) throws RemoteException;
    void changeRkeStatusSubscription(String keyId, int[] iArr, int[] functionIds, boolean z2, IEvreZaCallback callback) throws RemoteException;
    void confirmEvreZaSharing(String str, IEvreZaCallback callback) throws RemoteException;
    void continueRkeAction(String keyId, int functionCode, int actionCode, byte[] extraData, IEvreZaCallback callback) throws RemoteException;
    void createEvreZa(String pairingKey, String friendlyName, IEvreZaCallback callback) throws RemoteException;
    void createEvreZaWirelessType(String pairingKey, String friendlyName, String wirelessType, IEvreZaCallback callback) throws RemoteException;
    void deactivate(String str, IEvreZaCallback callback) throws RemoteException;
    void getConnectedDeviceCount(IEvreZaCallback callback) throws RemoteException;
    void getEvreZa(String str, IEvreZaCallback callback) throws RemoteException;
    void getEvreZaWithPkgName(String packageName, String keyId, IEvreZaCallback callback) throws RemoteException;
    void getInviteEvreZaInfo(Uri uri, IEvreZaCallback callback) throws RemoteException;
    void getPassiveEntry(String str, IEvreZaCallback callback) throws RemoteException;
    void getSharingSession(String str, IEvreZaCallback callback) throws RemoteException;
    void getSignature(String keyIdHex, byte[] arbitraryData, IEvreZaCallback callback) throws RemoteException;
    void getSignatureWithPkgName(String packageName, String keyIdHex, byte[] arbitraryData, IEvreZaCallback callback) throws RemoteException;
    void getUASetting(String str, IEvreZaCallback callback) throws RemoteException;
    void getVehicleConnectionStatus(String str, IEvreZaCallback callback) throws RemoteException;
    void getVehicleProprietaryData(String str, IEvreZaCallback callback) throws RemoteException;
    void getWirelessCapabilities(IEvreZaCallback callback) throws RemoteException;
    void listEvreZaIds(IEvreZaCallback callback) throws RemoteException;
    void listEvreZaIdsWithPkgName(String str, IEvreZaCallback callback) throws RemoteException;
    void listSharingSessionIds(IEvreZaCallback callback) throws RemoteException;
    void prepare(String oemId, String brandId, IEvreZaCallback callback) throws RemoteException;
    byte[] putData(int dataType, byte[] payload) throws RemoteException;
    void redeemSharingSession(Uri uri, IEvreZaCallback callback) throws RemoteException;
    void registerEvreZaEventCallback(String str, IEvreZaEventCallback callback) throws RemoteException;
    void registerEvreZaEventCallbackWithPkgName(String str, String str2, IEvreZaEventCallback callback) throws RemoteException;
    void registerRkeCallback(String str, IEvreZaRkeCallback callback) throws RemoteException;
    void registerRkeCallbackWithPkgName(String str, String str2, IEvreZaRkeCallback callback) throws RemoteException;
    void registerSharingEventCallback(String str, ISharingEventCallback callback) throws RemoteException;
    void requestEvreZaSharing(String str, KeyConfigurationData keyConfigurationData, IEvreZaCallback callback) throws RemoteException;
    void requestFullRkeStatus(String str, int[] iArr, IEvreZaCallback callback) throws RemoteException;
    void requestNewEvreZaSharing(String str, KeyConfigurationData keyConfigurationData, String str2, IEvreZaCallback callback) throws RemoteException;
    void requestRkeAction(String keyId, int functionCode, int actionCode, IEvreZaCallback callback) throws RemoteException;
    void requestRkeStatus(String str, int[] iArr, IEvreZaCallback callback) throws RemoteException;
    void sendVehicleOemAppMessage(String str, byte[] bArr, IEvreZaCallback callback) throws RemoteException;
    void setPassiveEntry(String str, boolean z2, IEvreZaCallback callback) throws RemoteException;
    void setUserAuthenticationPolicy(String str, String str2, IEvreZaCallback callback) throws RemoteException;
    void startRedeemSharing(Uri uri, IEvreZaCallback callback) throws RemoteException;
    void startRedeemSharingWithFPin(Uri uri, byte[] bArr, IEvreZaCallback callback) throws RemoteException;
    void startSharingReEntryFPin(Uri uri, byte[] bArr, IEvreZaCallback callback) throws RemoteException;
    void stopRkeAction(String keyId, int functionCode, int actionCode, IEvreZaCallback callback) throws RemoteException;
    void terminateEvreZa(String str, IEvreZaCallback callback) throws RemoteException;
    void terminateRemoteEvreZa(String str, String[] strArr, IEvreZaCallback callback) throws RemoteException;
    void unregisterEvreZaEventCallback(String str) throws RemoteException;
    void unregisterEvreZaEventCallbackWithPkgName(String str, String str2) throws RemoteException;
    void unregisterRkeCallback(String str) throws RemoteException;
    void unregisterRkeCallbackWithPkgName(String str, String str2) throws RemoteException;
    void unregisterSharingEventCallback(String str) throws RemoteException;

    abstract class Stub extends Binder implements IEvreZaFramework {
        private static final String DESCRIPTOR = "com.xiaomi.evreza.ccc.api.IEvreZaFramework";

        static final int TRANSACTION_activate = 1;
        static final int TRANSACTION_cancelEvreZaSharing = 2;
        static final int TRANSACTION_cancelSharingSession = 3;
        static final int TRANSACTION_changeRkeStatusSubscription = 4;
        static final int TRANSACTION_confirmEvreZaSharing = 5;
        static final int TRANSACTION_continueRkeAction = 6;
        static final int TRANSACTION_createEvreZa = 7;
        static final int TRANSACTION_createEvreZaWirelessType = 8;
        static final int TRANSACTION_deactivate = 9;
        static final int TRANSACTION_getConnectedDeviceCount = 10;
        static final int TRANSACTION_getEvreZa = 11;
        static final int TRANSACTION_getEvreZaWithPkgName = 12;
        static final int TRANSACTION_getInviteEvreZaInfo = 13;
        static final int TRANSACTION_getPassiveEntry = 14;
        static final int TRANSACTION_getSharingSession = 15;
        static final int TRANSACTION_getSignature = 16;
        static final int TRANSACTION_getSignatureWithPkgName = 17;
        static final int TRANSACTION_getUASetting = 18;
        static final int TRANSACTION_getVehicleConnectionStatus = 19;
        static final int TRANSACTION_getVehicleProprietaryData = 20;
        static final int TRANSACTION_getWirelessCapabilities = 21;
        static final int TRANSACTION_listEvreZaIds = 22;
        static final int TRANSACTION_listEvreZaIdsWithPkgName = 23;
        static final int TRANSACTION_listSharingSessionIds = 24;
        static final int TRANSACTION_prepare = 25;
        static final int TRANSACTION_putData = 26;
        static final int TRANSACTION_redeemSharingSession = 27;
        static final int TRANSACTION_registerEvreZaEventCallback = 28;
        static final int TRANSACTION_registerEvreZaEventCallbackWithPkgName = 29;
        static final int TRANSACTION_registerRkeCallback = 30;
        static final int TRANSACTION_registerRkeCallbackWithPkgName = 31;
        static final int TRANSACTION_registerSharingEventCallback = 32;
        static final int TRANSACTION_requestEvreZaSharing = 33;
        static final int TRANSACTION_requestFullRkeStatus = 34;
        static final int TRANSACTION_requestNewEvreZaSharing = 35;
        static final int TRANSACTION_requestRkeAction = 36;
        static final int TRANSACTION_requestRkeStatus = 37;
        static final int TRANSACTION_sendVehicleOemAppMessage = 38;
        static final int TRANSACTION_setPassiveEntry = 39;
        static final int TRANSACTION_setUserAuthenticationPolicy = 40;
        static final int TRANSACTION_startRedeemSharing = 41;
        static final int TRANSACTION_startRedeemSharingWithFPin = 42;
        static final int TRANSACTION_startSharingReEntryFPin = 43;
        static final int TRANSACTION_stopRkeAction = 44;
        static final int TRANSACTION_terminateEvreZa = 45;
        static final int TRANSACTION_terminateRemoteEvreZa = 46;
        static final int TRANSACTION_unregisterEvreZaEventCallback = 47;
        static final int TRANSACTION_unregisterEvreZaEventCallbackWithPkgName = 48;
        static final int TRANSACTION_unregisterRkeCallback = 49;
        static final int TRANSACTION_unregisterRkeCallbackWithPkgName = 50;
        static final int TRANSACTION_unregisterSharingEventCallback = 51;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IEvreZaFramework asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iln = obj.queryLocalInterface(DESCRIPTOR);
            return (iln instanceof IEvreZaFramework) ? (IEvreZaFramework) iln : new Proxy(obj);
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
            if (code < TRANSACTION_activate || code > TRANSACTION_unregisterSharingEventCallback) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_activate:
                    activate(data.readString(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_cancelEvreZaSharing:
                    cancelEvreZaSharing(data.readString(), data.readString(), data.readString(), data.readInt(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_cancelSharingSession:
                    cancelSharingSession(data.readString(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_changeRkeStatusSubscription:
                    changeRkeStatusSubscription(data.readString(), data.createIntArray(), data.createIntArray(), data.readInt() != 0, IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_confirmEvreZaSharing:
                    confirmEvreZaSharing(data.readString(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_continueRkeAction:
                    continueRkeAction(data.readString(), data.readInt(), data.readInt(), data.createByteArray(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_createEvreZa:
                    createEvreZa(data.readString(), data.readString(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_createEvreZaWirelessType:
                    createEvreZaWirelessType(data.readString(), data.readString(), data.readString(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_deactivate:
                    deactivate(data.readString(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getConnectedDeviceCount:
                    getConnectedDeviceCount(IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getEvreZa:
                    getEvreZa(data.readString(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getEvreZaWithPkgName:
                    getEvreZaWithPkgName(data.readString(), data.readString(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getInviteEvreZaInfo:
                    getInviteEvreZaInfo(data.readTypedObject(Uri.CREATOR), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getPassiveEntry:
                    getPassiveEntry(data.readString(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getSharingSession:
                    getSharingSession(data.readString(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getSignature:
                    getSignature(data.readString(), data.createByteArray(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getSignatureWithPkgName:
                    getSignatureWithPkgName(data.readString(), data.readString(), data.createByteArray(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getUASetting:
                    getUASetting(data.readString(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getVehicleConnectionStatus:
                    getVehicleConnectionStatus(data.readString(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getVehicleProprietaryData:
                    getVehicleProprietaryData(data.readString(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getWirelessCapabilities:
                    getWirelessCapabilities(IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_listEvreZaIds:
                    listEvreZaIds(IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_listEvreZaIdsWithPkgName:
                    listEvreZaIdsWithPkgName(data.readString(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_listSharingSessionIds:
                    listSharingSessionIds(IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_prepare:
                    prepare(data.readString(), data.readString(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_putData: {
                    byte[] result = putData(data.readInt(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    return true;
                }
                case TRANSACTION_redeemSharingSession:
                    redeemSharingSession(data.readTypedObject(Uri.CREATOR), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_registerEvreZaEventCallback:
                    registerEvreZaEventCallback(data.readString(), IEvreZaEventCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_registerEvreZaEventCallbackWithPkgName:
                    registerEvreZaEventCallbackWithPkgName(data.readString(), data.readString(), IEvreZaEventCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_registerRkeCallback:
                    registerRkeCallback(data.readString(), IEvreZaRkeCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_registerRkeCallbackWithPkgName:
                    registerRkeCallbackWithPkgName(data.readString(), data.readString(), IEvreZaRkeCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_registerSharingEventCallback:
                    registerSharingEventCallback(data.readString(), ISharingEventCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_requestEvreZaSharing:
                    requestEvreZaSharing(data.readString(), data.readTypedObject(KeyConfigurationData.CREATOR), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_requestFullRkeStatus:
                    requestFullRkeStatus(data.readString(), data.createIntArray(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_requestNewEvreZaSharing:
                    requestNewEvreZaSharing(data.readString(), data.readTypedObject(KeyConfigurationData.CREATOR), data.readString(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_requestRkeAction:
                    requestRkeAction(data.readString(), data.readInt(), data.readInt(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_requestRkeStatus:
                    requestRkeStatus(data.readString(), data.createIntArray(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_sendVehicleOemAppMessage:
                    sendVehicleOemAppMessage(data.readString(), data.createByteArray(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_setPassiveEntry:
                    setPassiveEntry(data.readString(), data.readInt() != 0, IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_setUserAuthenticationPolicy:
                    setUserAuthenticationPolicy(data.readString(), data.readString(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_startRedeemSharing:
                    startRedeemSharing(data.readTypedObject(Uri.CREATOR), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_startRedeemSharingWithFPin:
                    startRedeemSharingWithFPin(data.readTypedObject(Uri.CREATOR), data.createByteArray(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_startSharingReEntryFPin:
                    startSharingReEntryFPin(data.readTypedObject(Uri.CREATOR), data.createByteArray(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_stopRkeAction:
                    stopRkeAction(data.readString(), data.readInt(), data.readInt(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_terminateEvreZa:
                    terminateEvreZa(data.readString(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_terminateRemoteEvreZa:
                    terminateRemoteEvreZa(data.readString(), data.createStringArray(), IEvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterEvreZaEventCallback:
                    unregisterEvreZaEventCallback(data.readString());
                    break;
                case TRANSACTION_unregisterEvreZaEventCallbackWithPkgName:
                    unregisterEvreZaEventCallbackWithPkgName(data.readString(), data.readString());
                    break;
                case TRANSACTION_unregisterRkeCallback:
                    unregisterRkeCallback(data.readString());
                    break;
                case TRANSACTION_unregisterRkeCallbackWithPkgName:
                    unregisterRkeCallbackWithPkgName(data.readString(), data.readString());
                    break;
                case TRANSACTION_unregisterSharingEventCallback:
                    unregisterSharingEventCallback(data.readString());
                    break;
            }
            reply.writeNoException();
            return true;
        }

        public static class Proxy implements IEvreZaFramework {
            private IBinder mRemote;

            public Proxy(IBinder mRemote) {
                this.mRemote = mRemote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            private static IBinder binder(IInterface callback) {
                return callback == null ? null : callback.asBinder();
            }

            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    this.mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void activate(String str, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_activate, data).recycle();
            }

            @Override
            public void cancelEvreZaSharing(String keyId, String sharedKeyId, String mailboxId, int sharingStatus, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(keyId);
                data.writeString(sharedKeyId);
                data.writeString(mailboxId);
                data.writeInt(sharingStatus);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_cancelEvreZaSharing, data).recycle();
            }

            @Override
            public void cancelSharingSession(String str, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_cancelSharingSession, data).recycle();
            }

            @Override
            public void changeRkeStatusSubscription(String keyId, int[] iArr, int[] functionIds, boolean z2, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(keyId);
                data.writeIntArray(iArr);
                data.writeIntArray(functionIds);
                data.writeInt(z2 ? 1 : 0);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_changeRkeStatusSubscription, data).recycle();
            }

            @Override
            public void confirmEvreZaSharing(String str, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_confirmEvreZaSharing, data).recycle();
            }

            @Override
            public void continueRkeAction(String keyId, int functionCode, int actionCode, byte[] extraData, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(keyId);
                data.writeInt(functionCode);
                data.writeInt(actionCode);
                data.writeByteArray(extraData);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_continueRkeAction, data).recycle();
            }

            @Override
            public void createEvreZa(String pairingKey, String friendlyName, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(pairingKey);
                data.writeString(friendlyName);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_createEvreZa, data).recycle();
            }

            @Override
            public void createEvreZaWirelessType(String pairingKey, String friendlyName, String wirelessType, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(pairingKey);
                data.writeString(friendlyName);
                data.writeString(wirelessType);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_createEvreZaWirelessType, data).recycle();
            }

            @Override
            public void deactivate(String str, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_deactivate, data).recycle();
            }

            @Override
            public void getConnectedDeviceCount(IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_getConnectedDeviceCount, data).recycle();
            }

            @Override
            public void getEvreZa(String str, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_getEvreZa, data).recycle();
            }

            @Override
            public void getEvreZaWithPkgName(String packageName, String keyId, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(packageName);
                data.writeString(keyId);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_getEvreZaWithPkgName, data).recycle();
            }

            @Override
            public void getInviteEvreZaInfo(Uri uri, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeTypedObject(uri, 0);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_getInviteEvreZaInfo, data).recycle();
            }

            @Override
            public void getPassiveEntry(String str, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_getPassiveEntry, data).recycle();
            }

            @Override
            public void getSharingSession(String str, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_getSharingSession, data).recycle();
            }

            @Override
            public void getSignature(String keyIdHex, byte[] arbitraryData, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(keyIdHex);
                data.writeByteArray(arbitraryData);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_getSignature, data).recycle();
            }

            @Override
            public void getSignatureWithPkgName(String packageName, String keyIdHex, byte[] arbitraryData, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(packageName);
                data.writeString(keyIdHex);
                data.writeByteArray(arbitraryData);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_getSignatureWithPkgName, data).recycle();
            }

            @Override
            public void getUASetting(String str, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_getUASetting, data).recycle();
            }

            @Override
            public void getVehicleConnectionStatus(String str, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_getVehicleConnectionStatus, data).recycle();
            }

            @Override
            public void getVehicleProprietaryData(String str, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_getVehicleProprietaryData, data).recycle();
            }

            @Override
            public void getWirelessCapabilities(IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_getWirelessCapabilities, data).recycle();
            }

            @Override
            public void listEvreZaIds(IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_listEvreZaIds, data).recycle();
            }

            @Override
            public void listEvreZaIdsWithPkgName(String str, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_listEvreZaIdsWithPkgName, data).recycle();
            }

            @Override
            public void listSharingSessionIds(IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_listSharingSessionIds, data).recycle();
            }

            @Override
            public void prepare(String oemId, String brandId, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(oemId);
                data.writeString(brandId);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_prepare, data).recycle();
            }

            @Override
            public byte[] putData(int dataType, byte[] payload) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(dataType);
                data.writeByteArray(payload);
                Parcel reply = call(TRANSACTION_putData, data);
                byte[] result = reply.createByteArray();
                reply.recycle();
                return result;
            }

            @Override
            public void redeemSharingSession(Uri uri, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeTypedObject(uri, 0);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_redeemSharingSession, data).recycle();
            }

            @Override
            public void registerEvreZaEventCallback(String str, IEvreZaEventCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_registerEvreZaEventCallback, data).recycle();
            }

            @Override
            public void registerEvreZaEventCallbackWithPkgName(String str, String str2, IEvreZaEventCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeString(str2);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_registerEvreZaEventCallbackWithPkgName, data).recycle();
            }

            @Override
            public void registerRkeCallback(String str, IEvreZaRkeCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_registerRkeCallback, data).recycle();
            }

            @Override
            public void registerRkeCallbackWithPkgName(String str, String str2, IEvreZaRkeCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeString(str2);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_registerRkeCallbackWithPkgName, data).recycle();
            }

            @Override
            public void registerSharingEventCallback(String str, ISharingEventCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_registerSharingEventCallback, data).recycle();
            }

            @Override
            public void requestEvreZaSharing(String str, KeyConfigurationData keyConfigurationData, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeTypedObject(keyConfigurationData, 0);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_requestEvreZaSharing, data).recycle();
            }

            @Override
            public void requestFullRkeStatus(String str, int[] iArr, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeIntArray(iArr);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_requestFullRkeStatus, data).recycle();
            }

            @Override
            public void requestNewEvreZaSharing(String str, KeyConfigurationData keyConfigurationData, String str2, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeTypedObject(keyConfigurationData, 0);
                data.writeString(str2);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_requestNewEvreZaSharing, data).recycle();
            }

            @Override
            public void requestRkeAction(String keyId, int functionCode, int actionCode, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(keyId);
                data.writeInt(functionCode);
                data.writeInt(actionCode);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_requestRkeAction, data).recycle();
            }

            @Override
            public void requestRkeStatus(String str, int[] iArr, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeIntArray(iArr);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_requestRkeStatus, data).recycle();
            }

            @Override
            public void sendVehicleOemAppMessage(String str, byte[] bArr, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeByteArray(bArr);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_sendVehicleOemAppMessage, data).recycle();
            }

            @Override
            public void setPassiveEntry(String str, boolean z2, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeInt(z2 ? 1 : 0);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_setPassiveEntry, data).recycle();
            }

            @Override
            public void setUserAuthenticationPolicy(String str, String str2, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeString(str2);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_setUserAuthenticationPolicy, data).recycle();
            }

            @Override
            public void startRedeemSharing(Uri uri, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeTypedObject(uri, 0);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_startRedeemSharing, data).recycle();
            }

            @Override
            public void startRedeemSharingWithFPin(Uri uri, byte[] bArr, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeTypedObject(uri, 0);
                data.writeByteArray(bArr);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_startRedeemSharingWithFPin, data).recycle();
            }

            @Override
            public void startSharingReEntryFPin(Uri uri, byte[] bArr, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeTypedObject(uri, 0);
                data.writeByteArray(bArr);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_startSharingReEntryFPin, data).recycle();
            }

            @Override
            public void stopRkeAction(String keyId, int functionCode, int actionCode, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(keyId);
                data.writeInt(functionCode);
                data.writeInt(actionCode);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_stopRkeAction, data).recycle();
            }

            @Override
            public void terminateEvreZa(String str, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_terminateEvreZa, data).recycle();
            }

            @Override
            public void terminateRemoteEvreZa(String str, String[] strArr, IEvreZaCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeStringArray(strArr);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_terminateRemoteEvreZa, data).recycle();
            }

            @Override
            public void unregisterEvreZaEventCallback(String str) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                call(TRANSACTION_unregisterEvreZaEventCallback, data).recycle();
            }

            @Override
            public void unregisterEvreZaEventCallbackWithPkgName(String str, String str2) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeString(str2);
                call(TRANSACTION_unregisterEvreZaEventCallbackWithPkgName, data).recycle();
            }

            @Override
            public void unregisterRkeCallback(String str) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                call(TRANSACTION_unregisterRkeCallback, data).recycle();
            }

            @Override
            public void unregisterRkeCallbackWithPkgName(String str, String str2) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                data.writeString(str2);
                call(TRANSACTION_unregisterRkeCallbackWithPkgName, data).recycle();
            }

            @Override
            public void unregisterSharingEventCallback(String str) throws RemoteException {
                Parcel data = obtain();
                data.writeString(str);
                call(TRANSACTION_unregisterSharingEventCallback, data).recycle();
            }
        }
    }
}
