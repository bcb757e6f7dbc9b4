/*
 * Receiver for a UWB session's ranging data, closure and status changes.
 */
package app.task;

import android.util.Pair;

public interface UwbSessionCallback {
    void onRangingData(RangingDataEvent rangingDataEvent);

    void onSessionClosed();

    void onSessionStatus(Pair pair, byte sessionState);
}
