/*
 * Takes the result of a local out-of-band data request and passes it to a ConnectionManager. On
 * success it stores the three OOB values on the manager and posts message 11 to the manager's
 * handler. On failure it logs and reports the error code.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.OobData;
import android.util.Log;

import util.ByteUtils;

public final class LocalOobCallback implements BluetoothAdapter.OobDataCallback {
    public final ConnectionManager manager;

    public LocalOobCallback(ConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onOobData(int i, OobData oobData) {
        // The values are stored before the message is posted because the message carries only the
        // getOobChannel value, not the OOB bytes.
        ConnectionManager.setKeyMaterial3(this.manager, oobData.getDeviceAddressWithType());
        ConnectionManager.setKeyMaterial2(this.manager, oobData.getRandomizerHash());
        ConnectionManager.setKeyMaterial1(this.manager, oobData.getConfirmationHash());
        Log.e("DKF-ConnectionManager:", "generate local oob addr: " + ByteUtils.bytesToHex(ConnectionManager.getKeyMaterial3(this.manager)));
        ConnectionManager.getHandler(this.manager).obtainMessage(11, 0, ConnectionManager.getOobChannel(this.manager)).sendToTarget();
    }

    @Override
    public final void onError(int errorCode) {
        Log.e("DKF-ConnectionManager:", "generate local oob err!: " + errorCode);
        // The report is tagged with the error code; for example, code 5 becomes
        // "generate_local_oob_err_5".
        ByteUtils.reportFailure(this.manager.context, "oob", "generate_local_oob_err_" + errorCode, -1, (String) null, (String) null);
    }
}
