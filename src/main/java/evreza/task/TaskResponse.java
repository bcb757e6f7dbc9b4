package evreza.task;

import android.os.Bundle;

/**
 * Result of an EvreZaBaseTask: code, message and the data bundle the task fills
 */
public final class TaskResponse {
    public int code = -1;
    public String message;
    public final Bundle data = new Bundle();
}
