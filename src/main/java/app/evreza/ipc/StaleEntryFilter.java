/*
 * Stale-entry test with three modes. Kinds 0 and 1 treat Map.Entry values as millisecond
 * timestamps and call an entry stale at 10 s old or more. Any other kind treats a RecentDevice as
 * stale when lastSeen is more than 2 s old. Example: with nowMillis 15000, a value of 5000 is
 * stale (exactly 10000), while a lastSeen of 13000 is not (2000 is not greater than 2000).
 */
package app.evreza.ipc;

import java.util.Map;
import java.util.function.Predicate;

import nearby.ble.RecentDevice;

// Matches entries whose timestamp is older than a threshold relative to nowMillis.
public final class StaleEntryFilter implements Predicate {
    public final int kind;
    public final long nowMillis;

    public StaleEntryFilter(int kind, long nowMillis) {
        this.kind = kind;
        this.nowMillis = nowMillis;
    }

    @Override
    public final boolean test(Object entry) {
        switch (kind) {
            case 0: {
                // The cast is unchecked, so an object of another type throws ClassCastException
                // and a null value throws on unboxing.
                Map.Entry<String, Long> entry2 = (Map.Entry<String, Long>) entry;
                return nowMillis - entry2.getValue() >= 10000L;
            }
            case 1: {
                Map.Entry<String, Long> entry3 = (Map.Entry<String, Long>) entry;
                return nowMillis - entry3.getValue() >= 10000L;
            }
            default: {
                RecentDevice recentDevice = (RecentDevice) entry;
                return nowMillis - recentDevice.lastSeen > 2000L;
            }
        }
    }
}
