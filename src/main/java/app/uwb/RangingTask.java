package app.uwb;

import android.uwb.RangingSession;

import app.params.RangingSessionHandler;

public final class RangingTask implements Runnable {

    public final RangingSessionHandler callback;
    public final int kind;
    public final RangingSession session;

    public RangingTask(RangingSession session, RangingSessionHandler callback, int kind) {
        this.kind = kind;
        this.session = session;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                RangingService.startRangingSession(this.session, this.callback);
                break;
            case 1:
                RangingService.resumeSessionTask(this.session, this.callback);
                break;
            case 2:
                RangingService.startSessionTask(this.session, this.callback);
                break;
            case 3:
                QcomRangingService.startSession(this.session, this.callback);
                break;
            case 4:
                QcomRangingService.startRanging(this.session, this.callback);
                break;
            default:
                QcomRangingService.restartSession(this.session, this.callback);
                break;
        }
    }
}
