/*
 * Has two forms, chosen by constructor. The no-argument form (type 0) is a configuration status
 * that defaults to 1 with no payload. The second form (type 1) carries an array of
 * SchedulerSessionData. toString casts payload according to type.
 */
package app.task;

import java.util.Arrays;
import java.util.List;

public final class UwbResponse {
    public int status;
    public Object payload;
    public final int type;

    public UwbResponse() {
        type = 0;
        status = 1;
    }

    public UwbResponse(int status, SchedulerSessionData[] sessionData) {
        type = 1;
        this.status = status;
        this.payload = sessionData;
    }

    public final int getStatus() {
        return status;
    }

    @Override
    public final String toString() {
        switch (type) {
            case 0:
                String s = "";
                s += status;
                // For the default form payload is null, and casting null succeeds, so this prints
                // paramList=null.
                return "NxpUwbConfigParameterReturnStatus { status=" + s + ", paramList=" + List.class.cast(payload) + '}';
            default:
                // In this form status is printed as the session count.
                return "SchedulerStatusData {, sessionCount = " + status + ", sessionData = " + Arrays.toString(SchedulerSessionData[].class.cast(payload)) + '}';
        }
    }
}
