/*
 * Runnable that asks the holder's manager task factory to run the task for one key id; both type
 * values take the same path.
 */
package app.evreza.ipc;

public final class NotifyTask implements Runnable {
    public final int type;
    public final IccoaHolder holder;
    public final String keyId;

    public NotifyTask(IccoaHolder holder, String keyId, int type) {
        this.type = type;
        this.holder = holder;
        this.keyId = keyId;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                this.holder.manager.taskFactory.runTask(this.keyId);
                return;
            default:
                this.holder.manager.taskFactory.runTask(this.keyId);
                return;
        }
    }
}
