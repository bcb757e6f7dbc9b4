/*
 * Runs one step of vehicle status listener handling, chosen by mode. Mode 0 pushes connection
 * status and mode 1 pushes auth status to a given IBleService listener, through the manager. Any
 * other mode, such as the 2 set by the second constructor, unregisters the listener stored for
 * keyId and caller. It removes the entry under the register lock, unlinks its death recipient, and
 * reports success or error 20000 to the IccoaCallback.
 */
package app.evreza.ipc;

import android.os.IInterface;

import com.xiaomi.evreza.iccoa.IccoaEvreZaService;

import app.util.KeyIdentity;

import util.ByteUtils;

import java.util.NoSuchElementException;

public final class VehicleStatusTask implements Runnable {
    public final int mode;
    public final VehicleManager manager;
    public final String keyId;
    /**
     * Holds an IBleService or an IccoaCallback, depending on the constructor; run casts it to
     * match the mode.
     */
    public final IInterface callback;
    public final String caller;

    /**
     * RegisterStatusTask uses this constructor with modes 0 and 1.
     */
    public VehicleStatusTask(VehicleManager manager, String keyId,
                             IBleService callback, String caller, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.keyId = keyId;
        this.callback = callback;
        this.caller = caller;
    }

    /**
     * Fixes mode 2, so run takes the unregister branch.
     */
    public VehicleStatusTask(VehicleManager manager, String keyId, String caller,
                             IccoaCallback callback) {
        this.mode = 2;
        this.manager = manager;
        this.keyId = keyId;
        this.caller = caller;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                IBleService callbackBinder = (IBleService) this.callback;
                this.manager.notifyConnectionStatus(this.keyId, callbackBinder, this.caller);
                return;
            case 1:
                IBleService callbackBinder2 = (IBleService) this.callback;
                this.manager.notifyAuthStatus(this.keyId, callbackBinder2, this.caller);
                return;
            default:
                VehicleManager manager = this.manager;
                String keyId = this.keyId;
                String caller = this.caller;
                IccoaCallback iccoaCallback = (IccoaCallback) this.callback;
                BleKeyContext bleKeyContext;
                // Removal uses the same lock as RegisterStatusTask, so it cannot interleave with a
                // register for the same pair.
                synchronized (manager.registerLock) {
                    bleKeyContext = manager.statusListeners.remove(new KeyIdentity(keyId, caller));
                }
                // Null means nothing is stored for this keyId and caller, for example after an
                // earlier unregister.
                if (bleKeyContext == null) {
                    ByteUtils.logW("ICCOA2_VehicleManager", "[unregisterVehicleStatusListener] got not registered keyId : " + keyId + ", caller=" + caller);
                    IccoaEvreZaService.postCommand(20000, iccoaCallback, "not registered keyId");
                    return;
                }
                ByteUtils.logI("ICCOA2_VehicleManager", "[unregisterVehicleStatusListener] for keyId : " + keyId + ", caller=" + caller);
                // The unlink runs outside the lock. NoSuchElementException, thrown when the
                // recipient was not linked, is ignored.
                try {
                    ((VehicleStatusListenerProxy) bleKeyContext.listener).binder.unlinkToDeath(bleKeyContext.taskHandler, 0);
                } catch (NoSuchElementException ignored) {
                }
                IccoaEvreZaService.postCallback(iccoaCallback, null);
                return;
        }
    }
}
