/*
 * Immutable list of session ids with a status byte and a count, printed as one line for logs.
 * sessionCount is stored as given and is not checked against the array length.
 */
package app.task;

import java.util.Arrays;

public final class UwbSessionIdList {
    public final Long[] sessionIds;
    public final int sessionCount;
    public final byte status;

    public UwbSessionIdList(byte status, int sessionCount, Long[] sessionIds) {
        this.status = status;
        this.sessionCount = sessionCount;
        this.sessionIds = sessionIds;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("NxpUwbEseSessionIdList { mStatus = ");
        sb.append(this.status);
        sb.append(", mNumberOfSessions = ");
        sb.append(this.sessionCount);
        sb.append(", sessionIdList = ");
        // Arrays.toString prints "null" for a null array and for null elements.
        sb.append(Arrays.toString(this.sessionIds));
        sb.append('}');
        return sb.toString();
    }
}
