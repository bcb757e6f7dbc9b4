/*
 * Immutable test-result event whose toString picks a layout from eventType: 0 prints a
 * connectivity-test layout, and any other value prints a loop-test layout. The same two fields
 * carry different meanings in each layout.
 */
package app.task;

public final class UwbTestStatusEvent {
    public final int errorStatus;
    public final int eventType;
    public final int instructionCode;
    public final int status;

    /**
     * eventType is the last argument but is assigned first; the other arguments come in the order
     * status, instructionCode, errorStatus.
     */
    public UwbTestStatusEvent(int status, int instructionCode, int errorStatus, int eventType) {
        this.eventType = eventType;
        this.status = status;
        this.instructionCode = instructionCode;
        this.errorStatus = errorStatus;
    }

    @Override
    public final String toString() {
        switch (this.eventType) {
            case 0:
                StringBuilder sb = new StringBuilder(" NxpUwbConnectivityTestStatusEvent {  Status=");
                sb.append(this.status);
                sb.append(", seInstructionCode=");
                sb.append(this.instructionCode);
                sb.append(", seErrorStatus=");
                sb.append(this.errorStatus);
                sb.append("}");
                return sb.toString();
            default:
                StringBuilder sb2 = new StringBuilder(" NxpUwbLoopTestStatusEvent {  Status = ");
                sb2.append(this.status);
                // In the loop layout, instructionCode is printed as LoopCount and errorStatus as
                // LoopPassCount.
                sb2.append(" LoopCount = ");
                sb2.append(this.instructionCode);
                sb2.append(",  LoopPassCount = ");
                sb2.append(this.errorStatus);
                sb2.append("}");
                return sb2.toString();
        }
    }
}
