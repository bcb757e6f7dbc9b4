package app.evreza.ipc;

public final class NotifyTask implements Runnable {
    public final int type;
    public final IccoaHolder holder;
    public final String keyId;

    public NotifyTask(IccoaHolder iccoaHolder, String str, int i) {
        this.type = i;
        this.holder = iccoaHolder;
        this.keyId = str;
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
