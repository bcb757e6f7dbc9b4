/*
 * Defers a connect call: it captures the key id, device, address and mode, and when run calls
 * service.host.connect with them, plus false and 3.
 */
package app.evreza.ipc;

import android.bluetooth.BluetoothDevice;

public final class ConnectTask implements Runnable {
    public final ServiceController service;
    public final String keyId;
    public final BluetoothDevice device;
    public final String address;
    public final int mode;

    public ConnectTask(ServiceController service, String keyId, BluetoothDevice device, String address, int i) {
        this.service = service;
        this.keyId = keyId;
        this.device = device;
        this.address = address;
        this.mode = i;
    }

    @Override
    public final void run() {
        String keyId = this.keyId;
        BluetoothDevice device = this.device;
        String address = this.address;
        int mode = this.mode;
        service.host.connect(keyId, device, address, mode, false, 3);
    }
}
