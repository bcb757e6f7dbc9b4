/*
 * Groups a request's bytes with a DkTimer and an IEvreZaCallback in final fields that the
 * constructor assigns once; the array reference is kept as passed.
 */
package com.xiaomi.evreza.endpoint;

import com.xiaomi.evreza.ccc.api.IEvreZaCallback;
import com.xiaomi.evreza.carconnect.utils.DkTimer;

public final class CallbackRequest {
    public final byte[] data;
    public final DkTimer timer;
    public final IEvreZaCallback callback;

    public CallbackRequest(byte[] data, DkTimer dkTimer, IEvreZaCallback iEvreZaCallback) {
        this.data = data;
        this.timer = dkTimer;
        this.callback = iEvreZaCallback;
    }
}
