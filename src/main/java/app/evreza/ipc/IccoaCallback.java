/*
 * Binder callback that gives a client either a result bundle or an error message.
 */
package app.evreza.ipc;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IccoaCallback extends IInterface{
    void onResult(Bundle bundle) throws RemoteException;
    void onError(String s) throws RemoteException;
}
