/*
 * Completes a get-EvreZa-info request. On result 0 or 90001 it reads the EvreZaData list from the
 * bundle, stores each entry in the manager's keyStore when the request's enabled flag is off, and
 * posts the list to the caller. Result 90002 posts an empty list, and any other code posts an
 * error through postCommand. The two byte arrays passed to the constructor are not kept.
 */
package app.evreza.ipc;

import android.os.Build;
import android.os.Bundle;

import com.xiaomi.evreza.iccoa.EvreZaData;
import com.xiaomi.evreza.iccoa.IccoaEvreZaService;

import evreza.task.DkInfoRequest;

import java.util.ArrayList;

import util.ByteUtils;

public final class GetEvreZaInfoCallback implements ResultCallback {
    public final EvreZaManager manager;
    public final IccoaCallback callback;
    public final DkInfoRequest bleService;

    public GetEvreZaInfoCallback(EvreZaManager manager, IccoaCallback iccoaCallback, DkInfoRequest bleService, byte[] ignoredFirst, byte[] ignoredSecond) {
        this.manager = manager;
        this.callback = iccoaCallback;
        this.bleService = bleService;
    }

    @Override
    public final void onResult(int commandResult, String resultMsg, Bundle resultBundle) {
        ArrayList evreZaDataList;
        this.manager.getClass();
        ByteUtils.logD("ICCOA2_EvreZaManager", "getEvreZaInfo onComplete resultCode= " + commandResult + ", resultMsg= " + resultMsg);
        if (commandResult == 0 || commandResult == 90001 || commandResult == 90002) {
            if (commandResult == 0 || commandResult == 90001) {
                // The class loader must be set before reading so the Parcelable EvreZaData entries
                // can be unmarshalled.
                resultBundle.setClassLoader(EvreZaData.class.getClassLoader());
                // From API 33 the list is read through EvreZaUtils instead of the untyped
                // getParcelableArrayList used below that level.
                if (Build.VERSION.SDK_INT < 33) {
                    evreZaDataList = resultBundle.getParcelableArrayList("data");
                } else {
                    evreZaDataList = EvreZaUtils.getEvreZaDataList(resultBundle);
                }
                // Storing is skipped when enabled is set; the list is still posted.
                if (!this.bleService.enabled) {
                    if (evreZaDataList == null) {
                        ByteUtils.logE("ICCOA2_EvreZaManager", "storeEvreZaData dataList is null");
                    } else {
                        for (int i = 0; i < evreZaDataList.size(); i++) {
                            EvreZaData evreZaData = (EvreZaData) evreZaDataList.get(i);
                            byte[] b = evreZaData.keyId;
                            // Entries with a null or empty keyId cannot be keyed and are skipped;
                            // others are stored under the hex string of their keyId bytes.
                            if (b == null) {
                                continue;
                            } else if (b.length == 0) {
                                continue;
                            } else {
                                String hex = ByteUtils.toHex(b);
                                ByteUtils.logD("ICCOA2_EvreZaManager", "storeEvreZaData : " + evreZaData);
                                this.manager.keyStore.putEvreZaData(hex, evreZaData);
                            }
                        }
                    }
                }
            } else {
                evreZaDataList = new ArrayList<>();
            }
            // May post null when the bundle has no data list, since the null check above guards
            // only storing.
            IccoaEvreZaService.postCallback(this.callback, evreZaDataList);
            return;
        }
        IccoaEvreZaService.postCommand(commandResult, this.callback, resultMsg);
    }
}
