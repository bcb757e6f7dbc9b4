/*
 * Marker interface for the BLE service binder; it adds nothing to IInterface.
 */
package app.evreza.ipc;

import android.os.IInterface;

public interface IBleService extends IInterface {
}
