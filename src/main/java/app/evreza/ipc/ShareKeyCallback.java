/*
 * Routes a key-sharing result to an IccoaCallback. A non-zero code is forwarded as an error with
 * its message. Code zero forwards the bundle's "data" string as the result.
 */
package app.evreza.ipc;

import android.os.Bundle;

import com.xiaomi.evreza.iccoa.IccoaEvreZaService;

import util.ByteUtils;

public final class ShareKeyCallback implements ResultCallback {
    public final Object callback;

    public ShareKeyCallback(Object callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(int resultCode, String resultMsg, Bundle bundle) {
        // The stored Object is cast each time a result arrives, so it must be an IccoaCallback.
        IccoaCallback iccoaCallback = (IccoaCallback) this.callback;
        if (resultCode != 0) {
            ByteUtils.logI("ICCOA2_EvreZaManager", "shareEvreZa onComplete resultCode= " + resultCode + ", resultMsg= " + resultMsg);
            IccoaEvreZaService.postCommand(resultCode, iccoaCallback, resultMsg);
            return;
        }
        // On success the bundle must not be null. If "data" is missing, getString gives null and
        // that null is posted as the result.
        String respData = bundle.getString("data");
        ByteUtils.logI("ICCOA2_EvreZaManager", "shareEvreZa onComplete resultCode=" + resultCode + ", resultMsg=" + resultMsg + ", respData=" + respData);
        IccoaEvreZaService.postCallback(iccoaCallback, respData);
    }
}
