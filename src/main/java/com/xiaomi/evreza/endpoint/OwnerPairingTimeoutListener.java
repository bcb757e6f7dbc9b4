/*
 * Timeout callback for OwnerPairingFlow timers, where kind picks the reaction: 0 for the DKA
 * timer, 1 for the overall pairing timer, and any other value only logs. Kind 1 ends by resetting
 * every pairing singleton, so the flow must be re-created through OwnerPairingFlow.getInstance
 * afterwards.
 */
package com.xiaomi.evreza.endpoint;

import android.util.Log;

import com.xiaomi.evreza.carconnect.utils.TimeoutListener;

import util.ByteUtils;
import app.share.KtsClient;

public final class OwnerPairingTimeoutListener implements TimeoutListener {
    public final int kind;
    public final OwnerPairingFlow owner;

    public OwnerPairingTimeoutListener(OwnerPairingFlow ownerPairingFlow, int i) {
        this.kind = i;
        this.owner = ownerPairingFlow;
    }

    @Override
    public final void onTimeout() {
        int kind = this.kind;
        OwnerPairingFlow owner = this.owner;
        switch (kind) {
            case 0:
                Log.e("DKF-OwnerParingFlow:", "DKA time out, restore!");
                EndpointManager.getInstance().verifyCrs(true);
                // Clears the shared field so setStage does not later cancel a timer that has
                // already fired.
                OwnerPairingFlow.dkaTimer = null;
                return;
            case 1:
                Log.e("DKF-OwnerParingFlow:", "Overall time out!");
                // The key is kept when no key identifier is known yet or when a kts stage is
                // already stored for it; only a key that never reached kts is terminated.
                if (owner.keyIdentifier == null || KtsClient.loadKeyStage(owner.context, owner.keyIdentifier) != null) {
                    Log.e("DKF-OwnerParingFlow:", "kts already started, to be retry later!");
                } else {
                    Log.e("DKF-OwnerParingFlow:", "Overall time out, delete key which not tirgger kts!");
                    EndpointManager instance = EndpointManager.getInstance();
                    // The long-term configuration is removed only if termination reports success.
                    if (instance.terminateKey(ByteUtils.toHexString(owner.keyIdentifier))) {
                        instance.getConfig().removeLongTermConf(owner.context, owner.keyIdentifier);
                    }
                }
                Log.i("DKF-OwnerParingFlow:", "enable dka in case err!");
                EndpointManager.getInstance().verifyCrs(true);
                EvreZaService.notifyParingStatus(owner.context, 7, null);
                // The pause blocks the timer's callback thread before the reset; if interrupted,
                // it restores the flag and resets early.
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                OwnerPairingFlow.reset();
                return;
            case 2:
                Log.e("DKF-OwnerParingFlow:", "endpoint verification time out!");
                return;
            default:
                Log.e("DKF-OwnerParingFlow:", "wait second polling time out!");
                return;
        }
    }
}
