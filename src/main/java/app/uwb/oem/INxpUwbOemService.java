package app.uwb.oem;

import android.os.IInterface;

/** NXP's vendor UWB service "VendorUwbOemService". Transactions: 1 registerSessionCallback(int, IBinder),
 * 2 unregisterSessionCallback(int), 3 registerOemCallback(IBinder), 4 unregisterOemCallback(),
 * 5 sendVendorUciMessage(byte[], int gid, int oid), 6 isUwbEnabled(): boolean. */
public interface INxpUwbOemService extends IInterface {
    String DESCRIPTOR = "com.ralvelor.uwb.oemService.INxpUwbOemService";
    int REGISTER_SESSION_CALLBACK = 1;
    int UNREGISTER_SESSION_CALLBACK = 2;
    int REGISTER_OEM_CALLBACK = 3;
    int UNREGISTER_OEM_CALLBACK = 4;
    int SEND_VENDOR_UCI_MESSAGE = 5;
    int IS_UWB_ENABLED = 6;
}
