/*
 * Lazily creates one shared background HandlerThread and a Handler on its looper, returned to
 * every caller of getHandler.
 */
package app.evreza.ipc;

import android.os.Handler;
import android.os.HandlerThread;

public final class IccoaHandlerThread extends HandlerThread {
    public static IccoaHandlerThread sHandlerThread;
    public static Handler sHandler;

    public IccoaHandlerThread() {
        // Priority 10 is android.os.Process.THREAD_PRIORITY_BACKGROUND.
        super("IccoaHandlerThread", 10);
    }

    public static Handler getHandler() {
        synchronized (IccoaHandlerThread.class) {
            if (sHandlerThread == null) {
                IccoaHandlerThread iccoaHandlerThread = new IccoaHandlerThread();
                sHandlerThread = iccoaHandlerThread;
                // The thread must be started before getLooper, which waits until the looper is
                // ready.
                iccoaHandlerThread.start();
                sHandler = new Handler(sHandlerThread.getLooper());
            }
        }
        return sHandler;
    }
}
