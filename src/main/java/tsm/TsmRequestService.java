package tsm;

import android.os.IInterface;
import android.os.RemoteException;

/** com.miui.tsmclient.dkf.IICCOA2DKFRequestService: the TSM app's request service for ICCOA keys. */
public interface TsmRequestService extends IInterface {
    String DESCRIPTOR = "com.miui.tsmclient.dkf.IICCOA2DKFRequestService";

    /** Transaction 1: a message type and its JSON data; the JSON response. */
    String request(int type, String data) throws RemoteException;
}
