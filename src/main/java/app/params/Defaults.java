package app.params;

public final class Defaults {
    /** CCC protocol version 1.0. */
    public static final ApduParamSet params = new ApduParamSet(1, 0);
}
