/*
 * Clears the shared TsmProxy service handle when the bound TSM client process dies, so the next
 * TsmProxy.sendRequest sees null and rebinds.
 */
package com.xiaomi.evreza.endpoint;

import android.os.IBinder;
import android.util.Log;

public final class TsmDeathRecipient implements IBinder.DeathRecipient {
    public TsmDeathRecipient() {
    }

    @Override
    public void binderDied() {
        Log.e("DKF-TSMProxy:", "TSMCLient was killed!");
        TsmProxy.service = null;
    }
}
