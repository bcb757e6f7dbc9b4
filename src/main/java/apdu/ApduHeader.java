package apdu;

/** The four header bytes of a command APDU received from the vehicle. */
public final class ApduHeader {
    public final byte cla;
    public final byte ins;
    public final byte p1;
    public final byte p2;

    public ApduHeader(byte cla, byte ins, byte p1, byte p2) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
    }
}
