package com.xiaomi.evreza;

/**
 * Waiting in tests for what the app does on its own threads: the condition is checked every 10 ms, for up to the
 * caller's time; the caller asserts what it finally finds.
 */
public final class Wait {
    static final long ROUND_MS = 10;

    /** What the test waits for; checking it may also let the phone run (e.g. idle its main looper first). */
    public interface Condition {
        boolean holds() throws Exception;
    }

    private Wait() {
    }

    /** Waits until the condition holds or the time is up; whether it holds, checked once more at the end. */
    public static boolean until(long timeoutMs, Condition condition) throws Exception {
        return until(timeoutMs, condition, () -> { });
    }

    /** The same, running eachRound (e.g. idling the main looper) before each sleep while the condition doesn't hold yet. */
    public static boolean until(long timeoutMs, Condition condition, Runnable eachRound) throws Exception {
        for (long i = 0; i < timeoutMs / ROUND_MS && !condition.holds(); i++) {
            eachRound.run();
            Thread.sleep(ROUND_MS);
        }
        return condition.holds();
    }
}
