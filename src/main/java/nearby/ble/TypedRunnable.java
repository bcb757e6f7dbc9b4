/*
 * Deferred call that carries a BleGattCallback, a byte array and a type code. run casts the
 * callback's owner to BleConnectionInfo and passes it, with the array, to
 * BleConnectionInfo.handleCommand; both switch branches make that same call.
 */
package nearby.ble;

import app.ble.BleGattCallback;

public final class TypedRunnable implements Runnable {

    public final int runnableType;

    public final BleGattCallback cb;

    public final byte[] param;

    public TypedRunnable(BleGattCallback cb, byte[] param, int type) {
        this.runnableType = type;
        this.cb = cb;
        this.param = param;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int runnableType = this.runnableType;
        byte[] param = this.param;
        BleGattCallback cb = this.cb;
        switch (runnableType) {
            case 0:
                BleConnectionInfo.handleCommand((BleConnectionInfo) cb.owner, param);
                return;
            default:
                BleConnectionInfo.handleCommand((BleConnectionInfo) cb.owner, param);
                return;
        }
    }
}
