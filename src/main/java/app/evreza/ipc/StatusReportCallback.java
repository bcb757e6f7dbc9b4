/*
 * Completion handler for status reports that only logs the result code and message. Type 0 labels
 * the log as the local status report and any other type as the general one; the result bundle is
 * ignored.
 */
package app.evreza.ipc;

import android.os.Bundle;

import util.ByteUtils;

public final class StatusReportCallback implements ResultCallback {

    public final int type;

    public StatusReportCallback(int i) {
        this.type = i;
    }

    @Override
    public final void onResult(int commandResult, String resultMsg, Bundle resultBundle) {
        switch (this.type) {
            case 0:
                ByteUtils.logI("ICCOA2_EvreZaManager", "reportMiLocalEvreZaStatus onComplete resultCode= " + commandResult + ", resultMsg= " + resultMsg);
                return;
            default:
                ByteUtils.logI("ICCOA2_EvreZaManager", "reportEvreZaStatus onComplete resultCode= " + commandResult + ", resultMsg= " + resultMsg);
                return;
        }
    }
}
