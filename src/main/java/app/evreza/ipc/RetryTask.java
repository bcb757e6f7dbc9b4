/*
 * Asks the manager to re-send auth status for one key. Every mode value (0, 1, 2 or any other)
 * makes the same call, notifyAuthStatus(keyId, null, null).
 */
package app.evreza.ipc;

public final class RetryTask implements Runnable {
    public final int mode;
    public final VehicleManager manager;
    public final String keyId;

    public RetryTask(VehicleManager manager, String keyId, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.keyId = keyId;
    }

    @Override
    public void run() {
        int mode = this.mode;
        String keyId = this.keyId;
        VehicleManager manager = this.manager;
        // Each branch passes null for both the listener and the caller.
        switch (mode) {
            case 0:
                manager.notifyAuthStatus(keyId, null, null);
                return;
            case 1:
                manager.notifyAuthStatus(keyId, null, null);
                return;
            case 2:
                manager.notifyAuthStatus(keyId, null, null);
                return;
            default:
                manager.notifyAuthStatus(keyId, null, null);
                return;
        }
    }
}
