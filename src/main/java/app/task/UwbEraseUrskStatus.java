/*
 * Result of an erase request: an overall status, a session count and a map of per-session
 * statuses, with a toString for logs.
 */
package app.task;

import java.util.HashMap;

public final class UwbEraseUrskStatus {
    public final byte sessionCount;
    /**
     * The constructor replaces this initial map with the argument, so the field holds the caller's
     * own map, which may be null.
     */
    public HashMap sessionIdsStatus = new HashMap<>();
    public final byte status;

    public UwbEraseUrskStatus(byte status, byte sessionCount, HashMap sessionIdsStatus) {
        this.status = status;
        this.sessionCount = sessionCount;
        this.sessionIdsStatus = sessionIdsStatus;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("NxpUwbEraseURSKStatus {, mStatus = ");
        sb.append(this.status);
        sb.append(", mNumberOfSessionId = ");
        sb.append(this.sessionCount);
        sb.append(", mSessionIdsStatus = ");
        sb.append(this.sessionIdsStatus);
        sb.append('}');
        return sb.toString();
    }
}
