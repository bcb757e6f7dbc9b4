package app.evreza.ipc;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import util.ByteUtils;
import evreza.task.EvreZaTaskFactory;
import evreza.task.ReportStatusRequest;

public final class EvreZaWorker {
    public final Handler handler;
    public final EvreZaTaskFactory taskFactory;
    public final Executor executor;
    public final Object lock;

    public EvreZaWorker(ServiceMessageHandler serviceMessageHandler, ExecutorService executorService, EvreZaTaskFactory evreZaTaskFactory) {
        this.handler = serviceMessageHandler;
        this.executor = executorService;
        this.taskFactory = evreZaTaskFactory;
        this.lock = new Object();
    }

    public final void reportEvreZaStatus(ReportStatusRequest keyStatus, StatusReportCallback resultCallback) {
        ByteUtils.logInfo("ICCOA2_EvreZaWorker", "running reportEvreZaStatus task");
        synchronized (this.lock) {
            this.executor.execute(new EvreZaWorkerTask(this, keyStatus, resultCallback, 0));
        }
    }
}
