/*
 * Rebuilds the key-share handler stored for keyId. When that handler is an owner or a friend
 * handler, it applies the fetched state and activates it; any other result, including null, is
 * ignored. Owner and friend are treated identically apart from the log line.
 */
package com.xiaomi.evreza.endpoint;

import android.util.Log;

import com.xiaomi.evreza.ccc.keyshare.KeyShareFriend;
import com.xiaomi.evreza.ccc.keyshare.KeyShareHandler;
import com.xiaomi.evreza.ccc.keyshare.KeyShareOwner;

public final class FetchKeyShareTask implements Runnable {
    public final EvreZaService service;
    public final String keyId;
    public final int fetchCode;
    public final int fetchLength;
    public final int fetchFlags;

    public FetchKeyShareTask(EvreZaService service, String keyId, int fetchCode, int fetchLength, int fetchFlags) {
        this.service = service;
        this.keyId = keyId;
        this.fetchCode = fetchCode;
        this.fetchLength = fetchLength;
        this.fetchFlags = fetchFlags;
    }
    @Override
    public final void run() {
        KeyShareHandler createFromRecord = KeyShareHandler.createFromRecord(this.service.getApplicationContext(),keyId);
        if (createFromRecord instanceof KeyShareOwner) {
            Log.e("DKF-EvreZaService", "XPS fetch for owner");
            // setState receives code, flags, length, which differs from the constructor's code,
            // length, flags order.
            createFromRecord.setState(fetchCode, fetchFlags, fetchLength);
            createFromRecord.onActiveChanged(true);
            return;
        }
        if (createFromRecord instanceof KeyShareFriend) {
            Log.e("DKF-EvreZaService", "XPS fetch for friend");
            createFromRecord.setState(fetchCode, fetchFlags, fetchLength);
            createFromRecord.onActiveChanged(true);
        }
    }
}
