/*
 * Runs a one-shot delayed task for each timer instance on a single scheduler thread shared by
 * every DkTimer. start() cancels any earlier run that has not finished and schedules a new
 * DelayedTask after delayMillis. isRunning() reports whether the last scheduled run is still
 * pending or executing.
 */
package com.xiaomi.evreza.carconnect.utils;

import android.util.Log;

import com.xiaomi.evreza.endpoint.DelayedTask;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class DkTimer {
    /**
     * With only one thread, tasks from all timers run one after another, so a slow task delays the
     * rest.
     */
    public static final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);
    public long delayMillis = 0;
    public ScheduledFuture future;
    public TimeoutListener listener = null;

    public DkTimer(TimeoutListener listener, long delayMillis) {
        this.delayMillis = delayMillis;
        this.listener = listener;
    }

    public final void cancel() {
        if (future != null) {
            if (!future.isDone()) {
                if (!future.isCancelled()) {
                    Log.i("DKF-DKTimer:", "canlce DKTimer ");
                    // Passing false lets a task that has already begun run to completion instead
                    // of being interrupted.
                    future.cancel(false);
                } else {
                    Log.i("DKF-DKTimer:", "FATAL! Timer alredy cancled ");
                }
            } else {
                Log.i("DKF-DKTimer:", "FATAL! Timer is finished ");
            }
        }
    }

    public final boolean isRunning() {
        if (future == null) {
            return false;
        }
        return !future.isDone();
    }

    public final void start() {
        cancel();
        future =
                scheduler.schedule(
                        new DelayedTask(this, 3), delayMillis, TimeUnit.MILLISECONDS);
    }
}
