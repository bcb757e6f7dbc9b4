/*
 * Runnable wrapping one RangingSession lifecycle call chosen by opCode. Opcodes 0 and 1 stop, and
 * 2 and 3 close, through RangingService's static helpers. Opcodes 4 to 6 go to QcomRangingService
 * helpers, and any other value falls through to QcomRangingService.closeSession. RangingService
 * submits these to its commandQueue.
 */
package app.uwb;

import android.uwb.RangingSession;

public final class SessionCommand implements Runnable {
    public final int opCode;
    public final RangingSession session;

    public SessionCommand(RangingSession session, int opCode) {
        this.opCode = opCode;
        this.session = session;
    }

    @Override
    public final void run() {
        int opcode = this.opCode;
        RangingSession session_local = this.session;
        switch (opcode) {
            case 0 -> RangingService.stopSession(session_local);
            case 1 -> RangingService.stopResumedSession(session_local);
            case 2 -> RangingService.closeSession(session_local);
            case 3 -> RangingService.closeResumedSession(session_local);
            case 4 -> QcomRangingService.stopSession(session_local);
            case 5 -> QcomRangingService.closeRanging(session_local);
            case 6 -> QcomRangingService.stopRanging(session_local);
            default -> QcomRangingService.closeSession(session_local);
        }
    }
}
