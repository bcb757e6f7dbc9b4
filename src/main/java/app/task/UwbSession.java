/*
 * Mutable state for one UWB session: id, handle, state, reason code, the event callback and the
 * executor that delivers events. postEvent hands raw event bytes to that executor, and
 * DispatchRunnable kind 1 reads the callback, id, handle and state.
 */
package app.task;

import android.util.Log;

import java.util.concurrent.Executor;

import app.uwb.LogHelper;

public final class UwbSession {
    public UwbSessionCallback callback;
    public final InlineExecutor callbackExecutor;
    public Executor executor;
    public byte reasonCode;
    /**
     * Both start at -1, which toString prints as 0xffffffff until real values are assigned.
     */
    public int sessionHandle;
    public int sessionId;
    public byte sessionState;

    public UwbSession() {
        this.sessionHandle = -1;
        this.sessionId = -1;
        this.callback = null;
        // Runs tasks inline on the calling thread.
        this.callbackExecutor = new InlineExecutor(this, 0);
    }

    public final void postEvent(byte[] data) {
        CallbackRunnable callbackRunnable = new CallbackRunnable(this, data, 7);
        try {
            // executor is not set by the constructor and must be assigned before postEvent;
            // otherwise the NullPointerException, like any exception from execute, is caught and
            // logged, and the event is dropped.
            this.executor.execute(callbackRunnable);
        } catch (Exception e) {
            Log.e("NxpUwbSession", "Exception while executing callback " + e);
        }
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("NxpUwbSession {, mSessionId = 0x");
        builder.append(Integer.toHexString(this.sessionId));
        builder.append(", mSessionHandle = 0x");
        builder.append(Integer.toHexString(this.sessionHandle));
        builder.append(", mSessionState = ");
        builder.append((int) this.sessionState);
        builder.append(", mReasonCode = ");
        return LogHelper.finish(builder, this.reasonCode, '}');
    }
}
