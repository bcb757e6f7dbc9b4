/*
 * Abstract Binder base that also implements IBleService, with CODE_DEFAULT fixed at 0.
 */
package app.evreza.ipc;

import android.os.Binder;

public abstract class BleServiceStub extends Binder implements IBleService {
    public static final int CODE_DEFAULT = 0;
}
