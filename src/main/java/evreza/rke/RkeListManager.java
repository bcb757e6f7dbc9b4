/*
 * Tracks one RKE list fetch per key id in a static map and moves each flow through numbered
 * states. beginFetch creates a flow at 3 and replaces any earlier one. enterStandardFetch then
 * moves 3 to 4, and enterProprietaryFetch moves 4 to 5, or 6 to 7. For example, beginFetch("AB12")
 * stores state 3 under "ab12", enterStandardFetch("ab12") moves it to 4 and returns true, and
 * enterProprietaryFetch("AB12") moves it to 5 and returns true.
 */
package evreza.rke;

import android.content.Context;
import android.util.Log;

import app.uwb.LogHelper;

import java.util.concurrent.ConcurrentHashMap;

public final class RkeListManager {
    public static RkeListManager instance;
    // callers name a key by its id in upper case (endpoint hex) or lower case (API, vehicle connection): one flow per key
    public static final ConcurrentHashMap<String, RkeListFlow> tasks = new ConcurrentHashMap<String, RkeListFlow>() {
        // Only get, put and remove fold case; other map methods see the keys as stored, already in
        // lower case.
        public RkeListFlow get(Object key) { return super.get(((String) key).toLowerCase()); }
        public RkeListFlow put(String key, RkeListFlow flow) { return super.put(key.toLowerCase(), flow); }
        public RkeListFlow remove(Object key) { return super.remove(((String) key).toLowerCase()); }
    };
    public final Context context;

    public RkeListManager(Context context) {
        this.context = context;
    }

    public static boolean enterProprietaryFetch(String keyId) {
        RkeListFlow rkeListFlow = tasks.get(keyId);
        if (rkeListFlow == null) {
            return false;
        }
        Log.i("DKF-RkeListControlFlow:", "checkAndEnterFetchProprietaryRke:".concat(LogHelper.stateName(rkeListFlow.state)));
        int i = rkeListFlow.state;
        if (i == 4) {
            rkeListFlow.state = 5;
            return true;
        }
        // From 6 the flow moves to 7 but the caller is told not to fetch; any state other than 4
        // or 6 stays unchanged.
        if (i != 6) {
            return false;
        }
        rkeListFlow.state = 7;
        return false;
    }

    public static boolean enterStandardFetch(String keyId) {
        RkeListFlow rkeListFlow = tasks.get(keyId);
        if (rkeListFlow == null) {
            return false;
        }
        Log.i("DKF-RkeListControlFlow:", "checkAndFetchStandardRke:".concat(LogHelper.stateName(rkeListFlow.state)));
        boolean entered = false;
        if (rkeListFlow.state == 3) {
            rkeListFlow.state = 4;
            entered = true;
        }
        // Also returns true when the flow was already at 4, so a repeated call still reports the
        // standard fetch as entered.
        return entered ? entered : rkeListFlow.state == 4;
    }

    /**
     * Keeps only the first call's context and ignores later ones.
     */
    public static RkeListManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RkeListManager.class) {
                if (instance == null) {
                    instance = new RkeListManager(context);
                }
            }
        }
        return instance;
    }

    public final void beginFetch(String keyId) {
        RkeListFlow rkeListFlow = tasks.get(keyId);
        if (rkeListFlow != null) {
            Log.i("DKF-RkeListManager:", "unexpected, unfinished task exsit:".concat(LogHelper.stateName(rkeListFlow.state)));
        }
        RkeListFlow newFlow = new RkeListFlow(this.context);
        newFlow.taskId = keyId;
        // Starting at 2 makes the readiness check pass, so the stored flow always begins at 3.
        newFlow.state = 2;
        Log.i("DKF-RkeListControlFlow:", "beginFetchRkeList:");
        if (newFlow.isStateReady()) {
            newFlow.state = 3;
        }
        // put overwrites an unfinished flow for the same key, which was logged above.
        tasks.put(keyId, newFlow);
    }
}
