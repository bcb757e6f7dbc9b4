/*
 * Runnable that passes a key id and the p1 and p2 fields of an ApduHeader to the handler's
 * bleBridge.onControlFlow.
 */
package app.evreza.ipc;

import apdu.ApduHeader;

public final class ChannelSendTask implements Runnable {
    public final int mode;
    public final BleLocalService2 handler;
    public final String keyId;
    public final ApduHeader payload;

    public ChannelSendTask(BleLocalService2 handler, String keyId, ApduHeader payload, int mode) {
        this.mode = mode;
        this.handler = handler;
        this.keyId = keyId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        String keyId = this.keyId;
        ApduHeader payload = this.payload;
        // Mode 0 and every other mode make the same call, so the mode value does not change what
        // runs.
        switch (this.mode) {
            case 0:
                handler.bleBridge.onControlFlow(keyId, payload.p1, payload.p2);
                return;
            default:
                handler.bleBridge.onControlFlow(keyId, payload.p1, payload.p2);
                return;
        }
    }
}
