package tsm;

public final class TsmConstants {
    /** The transaction code of the TSM request services' one call. */
    public static final int stubId = 1;

    private TsmConstants() {
    }
}
