package trace;

public final class LibraryPrefix {
    /** Stack frames from here outwards belong to the logging facade, not to the caller. */
    public static final String PREFIX = "util.ByteUtils";
}
