/*
 * Declares the Binder calls of the digital key service. Every method returns void, so results
 * arrive asynchronously. All calls except getFile and refreshPullAliveConfig take an IccoaCallback
 * as their last argument. Keys are addressed by a raw byte[] keyId. DkServiceStub reads each
 * call's arguments in the order declared here and maps the calls, in declaration order, to
 * transaction codes 1 to 17.
 */
package app.dk.service;

import android.os.Bundle;
import android.os.IInterface;

import app.evreza.ipc.IBleService;
import app.evreza.ipc.IFileListener;
import app.evreza.ipc.IccoaCallback;
import app.evreza.ipc.VehicleStatusCallback;

/**
 * The ICCOA digital key service's calls (IIccoaDigitalKeyService): key info, owner key, sharing, key status, logs,
 * RKE, vehicle status and proprietary data, mailbox, pull-alive refresh. Results come back through IccoaCallback.
 */
public interface DkService extends IInterface {
    /**
     * Transaction code 1. The stub reads fromCache as an int that counts as true when it is
     * non-zero.
     */
    void getEvreZaInfo(byte[] keyId, byte[] vehicleOemId, boolean fromCache, IccoaCallback callback);

    void createEvreZa(byte[] vehicleOemId, byte[] vehicleId, String sessionId, String friendlyName, String vehicleBrandId,
                      String wirelessCapabilities, IccoaCallback callback);

    void confirmEvreZaSharing(byte[] vehicleOemId, byte[] vehicleId, String sessionId, String friendlyName, String shareId,
                              String vehicleBrandId, String wirelessCapabilities, Bundle extras, IccoaCallback callback);

    void shareEvreZa(byte[] keyId, String friendlyName, String keyValidTo, String keyPrivilege, int shareableKeys,
                     String sessionId, Bundle extras, IccoaCallback callback);

    void updateEvreZaStatus(byte[] keyId, int action, IccoaCallback callback);

    /**
     * Transaction code 6. The stub wraps the incoming binder in a BinderWrapper and passes it as
     * the VehicleStatusCallback.
     */
    void registerKeyStatusChangeListener(byte[] keyId, VehicleStatusCallback listener, IccoaCallback callback);

    void unregisterKeyStatusChangeListener(byte[] keyId, IccoaCallback callback);

    /**
     * Transaction code 8. This is the only call that answers through an IFileListener rather than
     * an IccoaCallback.
     */
    void getFile(IFileListener listener);

    void sendRke(byte[] keyId, int functionId, int actionId, IccoaCallback callback);

    void sendConsecutiveRke(byte[] keyId, int functionId, int actionId, byte[] data, IccoaCallback callback);

    /**
     * Transaction code 11. requestAll is sent as an int flag, followed by registerAction.
     */
    void requestVehicleStatus(byte[] keyId, int[] functionIds, boolean requestAll, int registerAction, IccoaCallback callback);

    void registerVehicleStatusListener(byte[] keyId, IBleService listener, IccoaCallback callback);

    void unregisterVehicleStatusListener(byte[] keyId, IccoaCallback callback);

    void requestVehicleProprietaryData(byte[] keyId, byte[] data, boolean isImmediate, IccoaCallback callback);

    void readMailbox(byte[] keyId, int offset, int length, IccoaCallback callback);

    void writeMailbox(byte[] keyId, int offset, byte[] data, IccoaCallback callback);

    /**
     * Transaction code 17. It takes no arguments and no callback.
     */
    void refreshPullAliveConfig();
}
