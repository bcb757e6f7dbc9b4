/*
 * Tracks owner pairing as a numbered stage and manages its timers: an overall timer (35000L) whose
 * kind-1 listener tears the pairing down, the shared static dkaTimer, and a second polling timer.
 * setStage applies timer side effects that depend on the transition. reset discards this singleton
 * along with the PairingController, CryptoState and EndpointManager singletons, so the next
 * pairing starts with fresh objects.
 */
package com.xiaomi.evreza.endpoint;

import android.content.Context;
import android.util.Log;

import com.xiaomi.evreza.carconnect.utils.DkTimer;

import app.uwb.LogHelper;

public final class OwnerPairingFlow {
    public byte[] keyIdentifier;
    public static OwnerPairingFlow instance;
    public static DkTimer dkaTimer;
    public final Context context;
    /**
     * Starts at 1, which stageName reports as IDLE.
     */
    public int stage = 1;
    public int pendingStage;
    public DkTimer overallTimer;
    public DkTimer secondPollingTimer;
    public DkTimer pollingTimer;


    public OwnerPairingFlow(Context context) {
        this.context = context;
        Log.e("DKF-OwnerParingFlow:", "new OPFlow");
        this.overallTimer = new DkTimer(new OwnerPairingTimeoutListener(this, 1), 35000L);
    }

    /**
     * The context is captured only when the instance is first created; later calls return the
     * existing flow and ignore their argument.
     */
    public static OwnerPairingFlow getInstance(Context context) {
        if (instance == null) {
            synchronized (OwnerPairingFlow.class) {
                if (instance == null) {
                    instance = new OwnerPairingFlow(context);
                }
            }
        }
        return instance;
    }

    // stages are numbered from 1; 0 is not a valid stage
    public static String stageName(int i) {
        // throw null raises NullPointerException, so passing 0 fails instead of returning a name.
        if (i == 0) {
            throw null;
        }
        switch (i) {
            case 1:
                return "IDLE";
            case 2:
                return "SELECTED";
            case 3:
                return "SPAKE2_REQUESTED";
            case 4:
                return "SPAKE2_VERIFIED";
            case 5:
                return "VEHICLE_DATA_RECEIVED";
            case 6:
                return "KEY_GENERATION_IN_PROGRESS";
            case 7:
                return "KEY_GENERATED";
            case 9:
                return "GET_DATA_RECEIVED";
            case 12:
                return "CONTINUE_RECEIVED";
            case 13:
                return "FIRST_STD";
            case 14:
                return "SECOND_STD";
            // Numbers without a case, such as 8, 10 and 11, yield a "Wrong stage" string instead
            // of failing.
            default:
                return "Wrong stage: ".concat(LogHelper.describeStateName(i));
        }
    }

    public static void reset() {
        Log.e("DKF-OwnerParingFlow:", "reset OPFlow");
        if (instance != null) {
            // The overall timer is cancelled before the instance is dropped, so a pending timeout
            // does not act on a discarded flow.
            DkTimer dkTimer = instance.overallTimer;
            if (dkTimer != null) {
                dkTimer.cancel();
            }
            instance = null;
        }
        synchronized (PairingController.class) {
            PairingController.instance = null;
            CryptoState.instance = null;
        }
        EndpointManager.instance = null;
    }

    public final void cancelOverallTimer() {
        Log.e("DKF-OwnerParingFlow:", "cancelOverallTimer");
        DkTimer dkTimer = this.overallTimer;
        if (dkTimer != null) {
            Log.e("DKF-OwnerParingFlow:", "overall timer cancled");
            dkTimer.cancel();
        }
    }

    public final void setStage(int newStage) {
        // Re-selection after stage 5 or 7 moves straight to stage 8 and returns, skipping the
        // timer logic and the log below.
        if (newStage == 2 && (this.stage == 5 || this.stage == 7)) {
            this.stage = 8;
            return;
        }
        // Going back to stage 1 from any other stage stops the overall timer; the stage is still
        // set to 1 below.
        if (newStage == 1 && this.stage != 1) {
            DkTimer dkTimer = this.overallTimer;
            if (dkTimer != null) {
                dkTimer.cancel();
                Log.e("DKF-OwnerParingFlow:", "overall timer cancled because of err");
            }
        } else {
            int currentStage = this.stage;
            if (currentStage == 7 && newStage == 2) {
                if (this.secondPollingTimer != null) {
                    Log.e("DKF-OwnerParingFlow:", "cancle second polling timer");
                    this.secondPollingTimer.cancel();
                }
            } else if (currentStage == 1 && newStage == 2) {
                Log.e("DKF-OwnerParingFlow:", "startOverallTimer");
                Log.e("DKF-OwnerParingFlow:", "Cancle DKA timer ");
                DkTimer dkTimer2 = dkaTimer;
                if (dkTimer2 != null) {
                    dkTimer2.cancel();
                    dkaTimer = null;
                }
                this.overallTimer.start();
            } else if (currentStage == 2 && newStage == 2) {
                renewOverallTimer();
            }
        }
        // The log runs before the assignment, so the second name is the previous stage.
        Log.e("DKF-OwnerParingFlow:", "enter OP stage: " + stageName(newStage) + " from: " + stageName(this.stage));
        this.stage = newStage;
    }

    public final void renewOverallTimer() {
        Log.e("DKF-OwnerParingFlow:", "renewOverallTimer");
        DkTimer dkTimer = this.overallTimer;
        if (dkTimer != null) {
            Log.e("DKF-OwnerParingFlow:", "cancel timer");
            dkTimer.cancel();
            Log.e("DKF-OwnerParingFlow:", "restart timer");
            // After the cancel, a timer that still reports running is restarted in place;
            // otherwise it is replaced by a new one with the same duration and listener kind.
            if (this.overallTimer.isRunning()) {
                Log.e("DKF-OwnerParingFlow:", "rescheduled timer");
                this.overallTimer.start();
            } else {
                Log.e("DKF-OwnerParingFlow:", "renew timer");
                DkTimer dkTimer2 = new DkTimer(new OwnerPairingTimeoutListener(this, 1), 35000L);
                this.overallTimer = dkTimer2;
                dkTimer2.start();
            }
        }
    }
}
