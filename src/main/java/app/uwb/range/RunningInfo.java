/*
 * Mutable per-session record of a status, a session id and data bytes, read and written through
 * static accessors that take the record as their first argument. StopAndCloseTask sets the status
 * to 4 when it suspends a session.
 */
package app.uwb.range;

public final class RunningInfo {
    public int status;
    public int sessionId;
    public byte[] data;

    public static int getSessionId(RunningInfo info) { return info.sessionId; }
    public static void setSessionId(RunningInfo info, int sessionId) { info.sessionId = sessionId; }

    public static int getStatus(RunningInfo info) { return info.status; }
    public static void setStatus(RunningInfo info, int status) { info.status = status; }

    public static byte[] getData(RunningInfo info) { return info.data; }
    public static void setData(RunningInfo info, byte[] data) { info.data = data; }
}
