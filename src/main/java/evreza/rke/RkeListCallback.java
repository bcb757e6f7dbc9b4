/*
 * Receives the results of an RKE list request and only logs them: the error code on failure, and a
 * fixed line on success, with the bundle unread.
 */
package evreza.rke;

import android.os.Bundle;
import android.util.Log;

import app.uwb.LogHelper;

import com.xiaomi.evreza.ccc.api.IEvreZaCallback;

public final class RkeListCallback extends IEvreZaCallback.Stub {
    @Override // com.xiaomi.evreza.ccc.api.IEvreZaCallback
    public final void onError(int errorCode) {
        LogHelper.logInt("onError, error code: ", errorCode, "DKF-RkeListManager:");
    }

    @Override // com.xiaomi.evreza.ccc.api.IEvreZaCallback
    public final void onResult(Bundle bundle) {
        Log.e("DKF-RkeListManager:", "onResult");
    }
}
