/*
 * Immutable record of a binding event with six integer fields, printed in one of two layouts
 * chosen by eventType. The same three middle fields get different labels in each layout: event
 * type 0 prints them as binding counts, and any other type prints them as a remaining count and a
 * binding state.
 */
package app.task;

public final class NxpUwbBindingEvent {
    /**
     * Chooses the toString layout: 0 gives the state-event layout, and any other value gives the
     * status-event layout.
     */
    public final int eventType;
    public final int seBindingCount;
    public final int seErrorStatus;
    public final int seInstructionCode;
    public final int status;
    public final int uwbsBindingCount;

    /**
     * The argument order differs from the field order: status comes first and eventType is the
     * sixth and last argument.
     */
    public NxpUwbBindingEvent(int status, int seBindingCount, int uwbsBindingCount, int seInstructionCode, int seErrorStatus, int eventType) {
        this.eventType = eventType;
        this.status = status;
        this.seBindingCount = seBindingCount;
        this.uwbsBindingCount = uwbsBindingCount;
        this.seInstructionCode = seInstructionCode;
        this.seErrorStatus = seErrorStatus;
    }

    @Override
    public final String toString() {
        switch (this.eventType) {
            case 0:
                StringBuilder sb = new StringBuilder(" NxpUwbBindingStateEvent {  Status = ");
                sb.append(this.status);
                sb.append(", SeBindingCount = ");
                sb.append(this.seBindingCount);
                sb.append(", UwbsBindingCount = ");
                sb.append(this.uwbsBindingCount);
                sb.append(", seInstrctionCode=");
                sb.append(this.seInstructionCode);
                sb.append(", seErrorStatus=");
                sb.append(this.seErrorStatus);
                sb.append("}");
                return sb.toString();
            default:
                StringBuilder sb2 = new StringBuilder(" NxpUwbBindingStatusEvent {  SeStatus = ");
                sb2.append(this.status);
                // The values are the same as in the other layout; only the labels change, with
                // seBindingCount shown as BindingCountRemaining and uwbsBindingCount as
                // BindingState.
                sb2.append(", BindingCountRemaining = ");
                sb2.append(this.seBindingCount);
                sb2.append(", BindingState = ");
                sb2.append(this.uwbsBindingCount);
                sb2.append(", seInstrctionCode=");
                sb2.append(this.seInstructionCode);
                sb2.append(", seErrorStatus=");
                sb2.append(this.seErrorStatus);
                sb2.append("}");
                return sb2.toString();
        }
    }
}
