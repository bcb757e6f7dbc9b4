/*
 * Hands each request to a shared executor, where an EvreZaWorkerTask builds and runs it and posts
 * the result back through the handler.
 */
package app.evreza.ipc;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import util.ByteUtils;
import evreza.task.EvreZaTaskFactory;
import evreza.task.EvreZaRequest;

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

    /**
     * Returns at once; the lock serializes only the hand-off to the executor, not the tasks
     * themselves, which may run concurrently on the pool.
     */
    public final void submit(EvreZaRequest keyStatus, ResultCallback resultCallback) {
        ByteUtils.logInfo("ICCOA2_EvreZaWorker", "running " + keyStatus.name + " task");
        synchronized (this.lock) {
            this.executor.execute(new EvreZaWorkerTask(this, keyStatus, resultCallback, 0));
        }
    }
}
