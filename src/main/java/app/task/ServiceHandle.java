/*
 * Receives vendor callbacks and forwards them into NxpUwbManager. A UCI response is stored in
 * shared static state and waiting threads are woken, while device-state changes are passed to a
 * static handler together with the owning manager.
 */
package app.task;

import app.uwb.oem.NxpUwbVendorCallbackStub;

public final class ServiceHandle extends NxpUwbVendorCallbackStub {
    public final NxpUwbManager owner;

    public ServiceHandle(NxpUwbManager m) {
        this.owner = m;
    }

    @Override
    public final void onVendorUciResponse(int gid, int oid, byte[] payload) {
        // The payload, the flag and notifyAll are all handled under responseLock, so a thread
        // waiting on that lock sees both values once it wakes.
        synchronized (NxpUwbManager.responseLock) {
            NxpUwbManager.lastResponse = payload;
            this.owner.responseReceived = true;
            NxpUwbManager.responseLock.notifyAll();
        }
    }

    @Override
    public final void onDeviceStateChanged(int state, String chipId) {
        NxpUwbManager.handleDeviceState(this.owner, state, chipId);
    }
}
