/*
 * Marker binder interface that adds no methods to IInterface.
 */
package app.evreza.ipc;

import android.os.IInterface;

public interface VehicleStatusCallback extends IInterface {
}
