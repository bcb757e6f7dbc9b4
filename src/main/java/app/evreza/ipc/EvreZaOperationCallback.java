/*
 * Completion handler for two EvreZa operations chosen by mode: mode 0 finishes a sharing
 * confirmation and any other mode finishes a creation. A nonzero result code goes with its message
 * to the caller's IccoaCallback through IccoaEvreZaService.postCommand. Success hands the result
 * bundle to EvreZaManager.handleDkBundleData, tagged 2 for confirmation and 1 for creation.
 */
package app.evreza.ipc;

import android.os.Bundle;

import com.xiaomi.evreza.iccoa.IccoaEvreZaService;

import util.ByteUtils;

public final class EvreZaOperationCallback implements ResultCallback {
    public final int mode;
    public final EvreZaManager manager;
    public final IccoaCallback callback;

    public EvreZaOperationCallback(EvreZaManager evreZaManager, IccoaCallback iccoaCallback, int i) {
        this.mode = i;
        this.manager = evreZaManager;
        this.callback = iccoaCallback;
    }

    @Override
    public final void onResult(int commandResult, String resultMsg, Bundle resultBundle) {
        switch (this.mode) {
            case 0:
                this.manager.getClass();
                ByteUtils.logI("ICCOA2_EvreZaManager", "confirmEvreZaSharing onComplete resultCode= " + commandResult + ", resultMsg= " + resultMsg);
                if (commandResult != 0) {
                    IccoaEvreZaService.postCommand(commandResult, this.callback, resultMsg);
                    return;
                } else {
                    this.manager.handleDkBundleData(this.callback, resultBundle, 2);
                    return;
                }
            default:
                this.manager.getClass();
                ByteUtils.logI("ICCOA2_EvreZaManager", "createEvreZa onComplete resultCode= " + commandResult + ", resultMsg= " + resultMsg);
                if (commandResult != 0) {
                    IccoaEvreZaService.postCommand(commandResult, this.callback, resultMsg);
                    return;
                } else {
                    this.manager.handleDkBundleData(this.callback, resultBundle, 1);
                    return;
                }
        }
    }
}
