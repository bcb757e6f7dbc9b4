package applet;

/**
 * The ICCOA digital-key applet on the secure element.
 */
public final class AppletConstants {
    /**
     * Its 14-byte AID. The app's value was blanked and is not recoverable; this one ("ICCOA2DK") is the AID the
     * applet stand-in answers to, and the AID a vehicle's SELECT over BLE must carry.
     */
    public static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x04, 'I', 'C', 'C', 'O', 'A', '2', 'D', 'K', 0x01};

    private AppletConstants() {
    }
}
