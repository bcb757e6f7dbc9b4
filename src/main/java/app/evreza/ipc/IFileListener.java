/*
 * Marker interface for file listener binders; it adds nothing to IInterface.
 */
package app.evreza.ipc;

import android.os.IInterface;

public interface IFileListener extends IInterface {}
