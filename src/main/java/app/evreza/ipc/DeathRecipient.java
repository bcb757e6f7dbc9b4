/*
 * Handles a remote binder's death in one of two ways chosen by kind: kind 0 treats the owner as a
 * TsmClient and drops its session, and any other kind treats the owner as a BleKeyContext and
 * unregisters that key and caller from its manager.
 */
package app.evreza.ipc;

import android.os.IBinder;

import app.task.DispatchRunnable;
import util.ByteUtils;
import app.util.KeyIdentity;

public final class DeathRecipient implements IBinder.DeathRecipient {
    public int kind;
    public final Object owner;

    public DeathRecipient(TsmClient tsmClient) {
        this(tsmClient, 0);
    }

    public DeathRecipient(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void binderDied() {
        switch (this.kind) {
            case 0:
                try {
                    ByteUtils.logInfo("ICCOA2_TSMServiceProxy", "IDKFRequest Service died ");
                    ((TsmClient) this.owner).session = null;
                    return;
                } catch (RuntimeException e) {
                    ByteUtils.logInfo("ICCOA2_TSMServiceProxy", "TsmDeathRecipient: " + e);
                    return;
                }
            default:
                ByteUtils.logDebug("ICCOA2_VehicleManager", "ListenerDeathRecipient binderDied for keyId=" + ((BleKeyContext) this.owner).keyId + ", caller=" + ((BleKeyContext) this.owner).caller);
                boolean isRemoved = false;
                // Both maps are changed under the manager's registerLock; the dispatch is posted
                // after the lock is released, and only when the key was still registered.
                synchronized (((BleKeyContext) this.owner).manager.registerLock) {
                    KeyIdentity identity = new KeyIdentity(((BleKeyContext) this.owner).keyId, ((BleKeyContext) this.owner).caller);
                    ((BleKeyContext) this.owner).manager.statusListeners.remove(identity);
                    isRemoved = ((BleKeyContext) this.owner).manager.registeredKeys.remove(identity);
                }
                if (isRemoved) {
                    ((BleKeyContext) this.owner).manager.callbackThread.post(new DispatchRunnable(this, 5));
                    return;
                }
                return;
        }
    }
}
