package evreza.task;

/**
 * EvreZa base task
 */
public abstract class EvreZaBaseTask {
    /**
     * result data
     */
    public final TaskResponse result = new TaskResponse();

    /**
     * run task
     */
    public abstract void run();
}
