package apdu;

import java.io.ByteArrayOutputStream;

/** A command APDU as sent: CLA INS P1 P2 [Lc data]. */
public final class ApduRequest {
    public final byte cla;
    public final byte ins;
    public final byte p1;
    public final byte p2;
    public final byte[] data;

    public ApduRequest(byte cla, byte ins, byte p1, byte p2, byte[] data) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.data = data;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{cla, ins, p1, p2});
        if (data != null && data.length > 0) {
            int n = data.length;
            out.writeBytes(n < 0x100 ? new byte[]{(byte) n} : new byte[]{0, (byte) (n >> 8), (byte) n});
            out.writeBytes(data);
        }
        return out.toByteArray();
    }

    public byte[] bytes() {
        return toBytes();
    }

    public byte[] encode() {
        return toBytes();
    }
}
