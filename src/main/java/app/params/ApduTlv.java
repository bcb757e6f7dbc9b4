package app.params;

/** One raw option of a CCC open-session bundle. */
public final class ApduTlv {
    public final byte[] value;

    public ApduTlv(byte[] value) {
        this.value = value;
    }

    public static ApduTlv of(byte[] value) {
        return new ApduTlv(value.clone());
    }
}
