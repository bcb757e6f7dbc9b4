/*
 * Abstract Binder base for file listeners that holds a fallback code set to zero.
 */
package app.evreza.ipc;

import android.os.Binder;

public abstract class FileListenerStub extends Binder implements IFileListener {
    public static final int FALLBACK_CODE;

    static {
        FALLBACK_CODE = 0;
    }
}
