/*
 * One Runnable does two jobs, picked by kind: kind 0 runs a worker request, and any other kind
 * forwards a thread and throwable to an UncaughtExceptionHandler. Kind 0 runs on the executor
 * thread, and only the finished result crosses to the handler thread.
 */
package app.evreza.ipc;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import util.ByteUtils;
import evreza.task.EvreZaBaseTask;
import evreza.task.EvreZaRequest;
import evreza.task.EvreZaTaskFactory;
import evreza.task.TaskResponse;

public final class EvreZaWorkerTask implements Runnable {
    public final Object target;
    public final Object value;
    public final Object extra;
    public final int kind;

    public EvreZaWorkerTask(Object target, Object value, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        switch (kind) {
            case 0:
                EvreZaWorker worker = (EvreZaWorker) target;
                EvreZaTaskFactory factory = worker.taskFactory;
                EvreZaRequest request = (EvreZaRequest) value;
                // Building and running the task both happen on this pool thread; task.run blocks
                // until it finishes and leaves its outcome in task.result.
                EvreZaBaseTask task = factory.buildTask(request);
                Handler handler = worker.handler;
                if (task == null) {
                    String message = "Failed to create " + request.name + " task";
                    ByteUtils.logError("ICCOA2_EvreZaWorker", message);
                    // A factory that cannot build the request yields code -1 with no data, so the
                    // callback is still called once.
                    handler.post(new ResultDispatchTask(-1, null, (ResultCallback) extra, message));
                    return;
                }
                task.run();
                TaskResponse response = task.result;
                handler.post(new ResultDispatchTask(response.code, response.data, (ResultCallback) extra, response.message));
                return;
            default:
                try {
                    ((Thread.UncaughtExceptionHandler) target).uncaughtException((Thread) value, (Throwable) extra);
                } catch (Exception e) {
                    // A failing handler is logged rather than rethrown.
                    Log.e("xcrash", "JavaCrashHandler handleException failed", e);
                }
                return;
        }
    }
}
