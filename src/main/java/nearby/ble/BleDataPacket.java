package nearby.ble;

/** One ICCOA frame the vehicle answered: its 16-bit status word and its payload. */
public final class BleDataPacket {
    public final short status;
    public final byte[] data;

    public BleDataPacket(short status, byte[] data) {
        this.status = status;
        this.data = data;
    }

    public final byte[] getData() {
        return this.data;
    }
}
