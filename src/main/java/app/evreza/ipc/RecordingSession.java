package app.evreza.ipc;

import java.util.ArrayList;

/** Start time and collected events for a key's connection. */
public final class RecordingSession {
    /**
     * This is compared against SystemClock.elapsedRealtime, so it must be set from that clock.
     */
    public long startTime;
    public final ArrayList events = new ArrayList<>();
}
