/*
 * Registers a vehicle status listener for one keyId and caller pair. Under the manager's register
 * lock it unlinks the death recipient of any listener already stored for that pair. It then links
 * the new listener's binder to a fresh BleKeyContext and stores that context. On success it
 * reports a null result to the client. It then queues two VehicleStatusTask runs on the callback
 * thread, which push the current connection status (mode 0) and auth status (mode 1) to the new
 * listener.
 */
package app.evreza.ipc;

import android.os.RemoteException;

import com.xiaomi.evreza.iccoa.IccoaEvreZaService;

import app.util.KeyIdentity;

import util.ByteUtils;

import java.util.NoSuchElementException;

public final class RegisterStatusTask implements Runnable {
    public final VehicleManager manager;
    public final String keyId;
    public final String caller;
    public final IBleService binder;
    public final IccoaCallback callback;

    public RegisterStatusTask(VehicleManager manager, String keyId, String caller, IBleService binder,
                              IccoaCallback callback) {
        this.manager = manager;
        this.keyId = keyId;
        this.caller = caller;
        this.binder = binder;
        this.callback = callback;
    }

    @Override
    public void run() {
        VehicleManager manager = this.manager;
        String keyId = this.keyId;
        String caller = this.caller;
        IBleService binder = this.binder;
        IccoaCallback callback = this.callback;
        KeyIdentity keyIdentity = new KeyIdentity(keyId, caller);
        synchronized (manager.registerLock) {
            // Entries are keyed by keyId and caller together, so the same keyId registered by two
            // callers gets two separate entries.
            BleKeyContext bleKeyContext = manager.statusListeners.get(keyIdentity);
            if (bleKeyContext != null) {
                ByteUtils.logW("ICCOA2_VehicleManager", "registerVehicleStatusListener got existed keyId, just replace it");
                // Unlinking stops the replaced listener's death from firing its old handler.
                // NoSuchElementException means that recipient was not linked, and it is ignored.
                try {
                    ((VehicleStatusListenerProxy) bleKeyContext.listener).binder.unlinkToDeath(bleKeyContext.taskHandler, 0);
                } catch (NoSuchElementException ignored) {
                    // Ignore
                }
            }
            ByteUtils.logI("ICCOA2_VehicleManager", "[registerVehicleStatusListener] for keyId : " + keyId + ", caller=" + caller);
            BleKeyContext newContext = new BleKeyContext(manager, keyId, binder, caller);
            try {
                ((VehicleStatusListenerProxy) binder).binder.linkToDeath(newContext.taskHandler, 0);
                // The put runs only after linkToDeath succeeds, and it overwrites the replaced
                // context for this key.
                manager.statusListeners.put(keyIdentity, newContext);
            } catch (RemoteException ignored) {
                ByteUtils.logE("ICCOA2_VehicleManager", "registerVehicleStatusListener linkToDeath fail");
                // On link failure the client gets code -1, and the return skips both the success
                // callback and the status pushes.
                IccoaEvreZaService.postCommand(-1, callback, "callback linkToDeath error");
                return;
            }
        }
        // Success is posted before the status tasks are queued, so the client hears about
        // registration before the first status arrives.
        IccoaEvreZaService.postCallback(callback, null);
        manager.callbackThread.post(new VehicleStatusTask(manager, keyId, binder, caller, 0));
        manager.callbackThread.post(new VehicleStatusTask(manager, keyId, binder, caller, 1));
    }
}
