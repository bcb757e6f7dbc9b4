/*
 * Marker binder interface that adds nothing beyond IInterface's asBinder.
 */
package binder;

import android.os.IInterface;

public interface DkCallback extends IInterface {
}
