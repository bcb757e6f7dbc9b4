package app.evreza.ipc;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.xiaomi.evreza.iccoa.IccoaEvreZaService;

import app.dk.service.DkServiceStub;
import app.task.CallbackRunnable;
import app.task.DispatchRunnable;
import app.util.KeyIdentity;
import evreza.task.ConfirmSharingRequest;
import evreza.task.CreateKeyRequest;
import evreza.task.DkInfoRequest;
import evreza.task.ShareKeyRequest;
import nearby.ble.BleDeviceInfo;
import store.DigitalKeyStore;
import util.ByteUtils;

/**
 * The binder IccoaEvreZaService hands out: each call goes to the manager or task that does the job. The managers are
 * read from the service at call time, since the binder is made before them.
 */
public final class IccoaDigitalKeyServiceBinder extends DkServiceStub {
    private static final String TAG = "ICCOA2_DKService";

    public final IccoaEvreZaService service;
    public final Context context;

    public IccoaDigitalKeyServiceBinder(IccoaEvreZaService service) {
        this.service = service;
        this.context = service.context;
    }

    // the calling app, under which listeners and status registrations are kept
    private String caller() {
        int uid = Binder.getCallingUid();
        String name = context.getPackageManager().getNameForUid(uid);
        return name != null ? name : String.valueOf(uid);
    }

    @Override
    public void getEvreZaInfo(byte[] keyId, byte[] vehicleOemId, boolean fromCache, IccoaCallback callback) {
        ByteUtils.logInfo(TAG, "getEvreZaInfo keyId=" + ByteUtils.bytesToHex(keyId) + ", fromCache=" + fromCache);
        DkInfoRequest request = new DkInfoRequest(fromCache, keyId, vehicleOemId);
        EvreZaManager manager = service.keyManager;
        manager.worker.submit(request, new GetEvreZaInfoCallback(manager, callback, request, keyId, vehicleOemId));
    }

    @Override
    public void createEvreZa(byte[] vehicleOemId, byte[] vehicleId, String sessionId, String friendlyName,
                             String vehicleBrandId, String wirelessCapabilities, IccoaCallback callback) {
        ByteUtils.logInfo(TAG, "createEvreZa vehicleOemId=" + ByteUtils.bytesToHex(vehicleOemId));
        EvreZaManager manager = service.keyManager;
        manager.worker.submit(new CreateKeyRequest(vehicleOemId, vehicleId, sessionId, friendlyName, vehicleBrandId,
                wirelessCapabilities), new EvreZaOperationCallback(manager, callback, 1));
    }

    @Override
    public void confirmEvreZaSharing(byte[] vehicleOemId, byte[] vehicleId, String sessionId, String friendlyName,
                                     String shareId, String vehicleBrandId, String wirelessCapabilities, Bundle extras,
                                     IccoaCallback callback) {
        ByteUtils.logInfo(TAG, "confirmEvreZaSharing vehicleOemId=" + ByteUtils.bytesToHex(vehicleOemId));
        EvreZaManager manager = service.keyManager;
        manager.worker.submit(new ConfirmSharingRequest(vehicleOemId, vehicleId, sessionId, friendlyName, shareId,
                vehicleBrandId, wirelessCapabilities, extras), new EvreZaOperationCallback(manager, callback, 0));
    }

    @Override
    public void shareEvreZa(byte[] keyId, String friendlyName, String keyValidTo, String keyPrivilege, int shareableKeys,
                            String sessionId, Bundle extras, IccoaCallback callback) {
        ByteUtils.logInfo(TAG, "shareEvreZa keyId=" + ByteUtils.bytesToHex(keyId));
        service.keyManager.worker.submit(new ShareKeyRequest(keyId, friendlyName, keyValidTo, keyPrivilege, shareableKeys,
                sessionId, extras), new ShareKeyCallback(callback));
    }

    @Override
    public void updateEvreZaStatus(byte[] keyId, int action, IccoaCallback callback) {
        String id = ByteUtils.bytesToHex(keyId);
        BleDeviceInfo info = DigitalKeyStore.getInstance().getBleDeviceInfo(id);
        service.bleManager.handleKeyEvent(action, id);
        if (!service.keyManager.updateEvreZaStatus(action, id)) {
            IccoaEvreZaService.postCommand(20100, callback, "keyId not found");
            return;
        }
        // a terminated key drops its BLE link and bond, a suspended one its link; a resumed one is scanned for again
        int what = action == 8193 ? 3 : action == 8194 ? 4 : action == 8195 ? 2 : 0;
        if (what != 0) {
            Message message = service.serviceHandler.obtainMessage(what);
            Bundle data = new Bundle();
            data.putString("keyId", id);
            if (what == 3 && info != null && !BleConstants.isSpecialKeyId(id)) {
                data.putString("scannedAddress", info.bondedAddress);
            }
            message.setData(data);
            message.sendToTarget();
        }
        IccoaEvreZaService.postCallback(callback, null);
    }

    @Override
    public void registerKeyStatusChangeListener(byte[] keyId, VehicleStatusCallback listener, IccoaCallback callback) {
        EvreZaManager manager = service.keyManager;
        String id = ByteUtils.bytesToHex(keyId);
        String caller = caller();
        ByteUtils.logInfo(TAG, "registerKeyStatusChangeListener keyId=" + id + ", caller=" + caller);
        ListenerDeathRecipient recipient = new ListenerDeathRecipient(manager, id, caller, listener);
        try {
            listener.asBinder().linkToDeath(recipient, 0);
        } catch (RemoteException e) {
            IccoaEvreZaService.postCommand(-1, callback, "callback linkToDeath error");
            return;
        }
        ListenerDeathRecipient old;
        synchronized (manager.pendingMap) {
            old = (ListenerDeathRecipient) manager.pendingMap.put(new KeyIdentity(id, caller), recipient);
        }
        if (old != null) {
            old.listener.asBinder().unlinkToDeath(old, 0);
        }
        IccoaEvreZaService.postCallback(callback, null);
    }

    @Override
    public void unregisterKeyStatusChangeListener(byte[] keyId, IccoaCallback callback) {
        EvreZaManager manager = service.keyManager;
        ListenerDeathRecipient old;
        synchronized (manager.pendingMap) {
            old = (ListenerDeathRecipient) manager.pendingMap.remove(new KeyIdentity(ByteUtils.bytesToHex(keyId), caller()));
        }
        if (old == null) {
            IccoaEvreZaService.postCommand(20000, callback, "not registered keyId");
            return;
        }
        old.listener.asBinder().unlinkToDeath(old, 0);
        IccoaEvreZaService.postCallback(callback, null);
    }

    @Override
    public void getFile(IFileListener listener) {
        IccoaEvreZaService.mainHandler.post(new CallbackRunnable(this, listener, 13));
    }

    @Override
    public void sendRke(byte[] keyId, int functionId, int actionId, IccoaCallback callback) {
        service.transactionManager.sendRke(ByteUtils.bytesToHex(keyId), keyId, functionId, actionId, caller(), callback);
    }

    @Override
    public void sendConsecutiveRke(byte[] keyId, int functionId, int actionId, byte[] data, IccoaCallback callback) {
        service.transactionManager.sendConsecutiveRke(ByteUtils.bytesToHex(keyId), data, functionId, actionId, caller(), callback);
    }

    @Override
    public void requestVehicleStatus(byte[] keyId, int[] functionIds, boolean requestAll, int registerAction,
                                     IccoaCallback callback) {
        service.transactionManager.requestVehicleStatus(ByteUtils.bytesToHex(keyId), keyId, functionIds, requestAll,
                registerAction, caller(), callback);
    }

    @Override
    public void registerVehicleStatusListener(byte[] keyId, IBleService listener, IccoaCallback callback) {
        service.transactionManager.registerVehicleStatusListener(ByteUtils.bytesToHex(keyId), caller(), listener, callback);
    }

    @Override
    public void unregisterVehicleStatusListener(byte[] keyId, IccoaCallback callback) {
        service.transactionManager.unregisterVehicleStatusListener(ByteUtils.bytesToHex(keyId), caller(), callback);
    }

    @Override
    public void requestVehicleProprietaryData(byte[] keyId, byte[] data, boolean isImmediate, IccoaCallback callback) {
        service.transactionManager.requestProprietaryData(callback, ByteUtils.bytesToHex(keyId), isImmediate, data);
    }

    @Override
    public void readMailbox(byte[] keyId, int offset, int length, IccoaCallback callback) {
        VehicleManager.readMailbox(ByteUtils.bytesToHex(keyId), offset, length, callback);
    }

    @Override
    public void writeMailbox(byte[] keyId, int offset, byte[] data, IccoaCallback callback) {
        VehicleManager.writeMailbox(offset, callback, ByteUtils.bytesToHex(keyId), data);
    }

    @Override
    public void refreshPullAliveConfig() {
        service.serviceHandler.post(new DispatchRunnable(this, 4));
    }
}
