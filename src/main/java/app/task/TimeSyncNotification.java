/*
 * Immutable time-sync notification carrying a status byte, a UWB time in microseconds and an
 * accuracy byte, formatted for logs.
 */
package app.task;

import app.uwb.LogHelper;

public final class TimeSyncNotification {
    public final byte accuracy;
    public final byte status;
    public final long uwbTimeInMicroSecs;

    public TimeSyncNotification(byte status, long uwbTimeInMicroSecs, byte accuracy) {
        this.status = status;
        this.uwbTimeInMicroSecs = uwbTimeInMicroSecs;
        this.accuracy = accuracy;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("NxpUwbTimeSyncNtf { status = ");
        // The status prints as a signed number, so a byte of 0xFF shows as -1.
        builder.append((int) this.status);
        builder.append(" uwbTimeInMicroSecs = ");
        builder.append(this.uwbTimeInMicroSecs);
        builder.append(" Accuracy = ");
        return LogHelper.finish(builder, this.accuracy, '}');
    }
}
