/*
 * Executor that runs each task immediately on the calling thread; both mode values behave the
 * same.
 */
package app.task;

import java.util.concurrent.Executor;

import applet.AppletConstants;

public final class InlineExecutor implements Executor {
    public int mode;
    public final Object owner;

    public InlineExecutor(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        switch (this.mode) {
            case 0:
                runnable.run();
                return;
            default:
                runnable.run();
                return;
        }
    }

    /**
     * Constructor for an AppletConstants owner, which selects mode 1.
     */
    public InlineExecutor(AppletConstants appletConstants) {
        this(appletConstants, 1);
    }
}
