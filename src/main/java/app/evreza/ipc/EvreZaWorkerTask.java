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
    public final Object arg0;
    public final Object arg1;
    public final Object arg2;
    public final int kind;

    public EvreZaWorkerTask(Object target, Object value, Object extra, int kind) {
        this.kind = kind;
        this.arg0 = target;
        this.arg1 = value;
        this.arg2 = extra;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object extra = this.arg2;
        Object value = this.arg1;
        Object target = this.arg0;
        switch (kind) {
            case 0:
                EvreZaWorker worker = (EvreZaWorker) target;
                EvreZaTaskFactory factory = worker.taskFactory;
                EvreZaRequest request = (EvreZaRequest) value;
                EvreZaBaseTask task = factory.buildTask(request);
                Handler handler = worker.handler;
                if (task == null) {
                    String message = "Failed to create " + request.name + " task";
                    ByteUtils.logError("ICCOA2_EvreZaWorker", message);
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
                    Log.e("xcrash", "JavaCrashHandler handleException failed", e);
                }
                return;
        }
    }
}
