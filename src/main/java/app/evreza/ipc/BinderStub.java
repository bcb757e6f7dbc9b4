/*
 * Abstract Binder base that also serves as a VehicleStatusCallback.
 */
package app.evreza.ipc;

import android.os.Binder;

public abstract class BinderStub extends Binder implements VehicleStatusCallback {
    public static final int interfaceCode = 0;

}
