/*
 * Cleans up after a remote listener's process dies: binderDied removes the manager's pendingMap
 * entry for the keyId and caller pair, locking on the map itself.
 */
package app.evreza.ipc;

import android.os.IBinder;

import app.util.KeyIdentity;

import util.ByteUtils;

public final class ListenerDeathRecipient implements IBinder.DeathRecipient {
    public final EvreZaManager manager;
    public final String keyId;
    public final String caller;
    public final VehicleStatusCallback listener;

    public ListenerDeathRecipient(EvreZaManager manager, String keyId, String caller, VehicleStatusCallback listener) {
        this.manager = manager;
        this.keyId = keyId;
        this.caller = caller;
        this.listener = listener;
    }

    @Override
    public final void binderDied() {
        ByteUtils.logI("ICCOA2_EvreZaManager", "ListenerRecipient binderDied for keyId = " + this.keyId + ", caller=" + this.caller);
        synchronized (this.manager.pendingMap) {
            this.manager.pendingMap.remove(new KeyIdentity(this.keyId, this.caller));
        }
    }

    /**
     * Equality and hash use keyId only, so recipients for the same key but different callers or
     * listeners compare equal; e.g. a set keeps only one of them.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ListenerDeathRecipient) {
            String keyId = ((ListenerDeathRecipient) obj).keyId;
            return this.keyId.equals(keyId);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.keyId.hashCode();
    }
}
