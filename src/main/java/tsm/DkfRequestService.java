package tsm;

import android.os.IInterface;
import android.os.RemoteException;

/** com.miui.tsmclient.dkf.IDKFRequestService: the TSM app's request service for CCC keys. */
public interface DkfRequestService extends IInterface {
    String DESCRIPTOR = "com.miui.tsmclient.dkf.IDKFRequestService";

    /** Transaction 1: a command id and its TLV payload; the TLV response with its status word. */
    byte[] request(int command, byte[] payload) throws RemoteException;
}
