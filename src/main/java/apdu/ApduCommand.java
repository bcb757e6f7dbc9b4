package apdu;

/** A command to the digital-key applet: proprietary class 0x80, INS, P1, P2 = 0, optional data. */
public final class ApduCommand {
    public static final byte CLA = (byte) 0x80;
    public final byte ins;
    public final byte p1;
    public byte[] data;

    public ApduCommand(int ins, int p1) {
        this.ins = (byte) ins;
        this.p1 = (byte) p1;
    }

    public ApduRequest build() {
        return new ApduRequest(CLA, ins, p1, (byte) 0, data);
    }

    public ApduRequest toTlv() {
        return build();
    }
}
