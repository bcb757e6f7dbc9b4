/*
 * Immutable snapshot of one session's scheduler statistics: its id, status, counts of successful
 * and unsuccessful scheduling, and priority. UwbResponse holds an array of these and prints each
 * one through toString.
 */
package app.task;

public final class SchedulerSessionData {
    public final long sessionId;
    public final int schedulerStatus;
    public final int successfulScheduling;
    public final int unsuccessfulScheduling;
    public final int priority;

    public SchedulerSessionData(long sessionId, int schedulerStatus, int successfulScheduling, int unsuccessfulScheduling, int priority) {
        this.sessionId = sessionId;
        this.schedulerStatus = schedulerStatus;
        this.successfulScheduling = successfulScheduling;
        this.unsuccessfulScheduling = unsuccessfulScheduling;
        this.priority = priority;
    }

    @Override
    public final String toString() {
        // The printed labels differ from the field names, using noOfSuccessfulScheduling and
        // noOfUnSuccessfulScheduling, so searching logs needs those strings.
        StringBuilder sb = new StringBuilder("SchedulerSessionData {");
        sb.append("sessionId = " + this.sessionId);
        sb.append(", schedulerStatus = " + this.schedulerStatus);
        sb.append(", noOfSuccessfulScheduling = " + this.successfulScheduling);
        sb.append(", noOfUnSuccessfulScheduling = " + this.unsuccessfulScheduling);
        sb.append(", priority = " + this.priority);
        sb.append("}");
        return sb.toString();
    }
}
