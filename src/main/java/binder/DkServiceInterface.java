/*
 * Marker binder interface that declares nothing beyond IInterface's asBinder.
 */
package binder;

import android.os.IInterface;

public interface DkServiceInterface extends IInterface {
}
