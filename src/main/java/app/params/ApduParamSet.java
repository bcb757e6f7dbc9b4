package app.params;

/** CCC protocol version of an open-session bundle ("major.minor"). */
public final class ApduParamSet {
    public final int major;
    public final int minor;

    public ApduParamSet(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public final String toString() {
        return major + "." + minor;
    }
}
