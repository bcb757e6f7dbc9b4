package app.evreza.ipc;

/**
 * Base class for keyed tasks in the Iccoa stack.
 */
public abstract class KeyedTask {
    public final String keyId;

    /**
     * keyId is fixed for the task's lifetime and shared by every subclass.
     */
    public KeyedTask(String keyId) {
        this.keyId = keyId;
    }
}
