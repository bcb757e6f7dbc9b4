package tsm;

import android.os.IInterface;

/** com.miui.tsmclient.dkf.IDKFRequestService: the TSM app's request service for CCC keys. */
public interface DkfRequestService extends IInterface {
}
