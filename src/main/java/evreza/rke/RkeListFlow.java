/*
 * Holds the state of one key's RKE list fetch, which RkeListManager moves forward. A flow starts
 * at 1, and isStateReady accepts only 2, logging the state's name otherwise.
 */
package evreza.rke;

import android.content.Context;
import android.util.Log;

import app.uwb.LogHelper;

import com.xiaomi.evreza.carconnect.utils.DkTimer;

public final class RkeListFlow {
    public final Context context;
    public String taskId;
    public int state = 1;
    public DkTimer session;

    public RkeListFlow(Context context) {
        this.context = context;
    }

    public final boolean isStateReady() {
        int state = this.state;
        if (state == 2) {
            return true;
        }
        Log.i("DKF-RkeListControlFlow:", "wrong state, return! ".concat(LogHelper.stateName(state)));
        return false;
    }
}
