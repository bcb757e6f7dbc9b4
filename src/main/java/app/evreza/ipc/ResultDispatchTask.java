/*
 * Carries one result to a ResultCallback when posted on a handler, so the callback runs on that
 * handler's thread.
 */
package app.evreza.ipc;

import android.os.Bundle;

public final class ResultDispatchTask implements Runnable {
    public final ResultCallback callback;
    public final String message;
    public final Bundle resultData;
    public final int resultCode;

    /**
     * Arguments come in code, data, callback, message order, unlike onResult's code, message,
     * bundle.
     */
    public ResultDispatchTask(int resultCode, Bundle resultData, ResultCallback callback, String message) {
        this.callback = callback;
        this.resultCode = resultCode;
        this.message = message;
        this.resultData = resultData;
    }

    @Override
    public final void run() {
        ResultCallback local = this.callback;
        // With no callback, the result is dropped.
        if (local != null) {
            local.onResult(this.resultCode, this.message, this.resultData);
        }
    }
}
