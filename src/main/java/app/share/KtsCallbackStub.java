/*
 * Binder callback stub that only logs: errors with their code, and results without reading the
 * bundle.
 */
package app.share;

import android.os.Bundle;
import android.util.Log;

import app.uwb.LogHelper;

import com.xiaomi.evreza.ccc.api.IEvreZaCallback;

public final class KtsCallbackStub extends IEvreZaCallback.Stub {
  @Override
  public final void onError(int errorCode) {
    LogHelper.logMessage("onError, error code: ", errorCode, "");
  }

  @Override
  public final void onResult(Bundle bundle) {
    Log.e("", "onResult");
  }
}
