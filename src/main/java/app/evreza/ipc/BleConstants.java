/*
 * Holds GATT UUIDs built from 16-bit short ids, turns status codes into text, and tests key ids by
 * the four characters at index 4.
 */
package app.evreza.ipc;

import java.util.UUID;

/**
 * Static BLE UUID constants and helpers.
 */
public abstract class BleConstants {
    /**
     * %4s pads to width four with leading spaces, so the id must be exactly four hex digits for
     * the UUID to parse. With "FCD1" the result is 0000FCD1-0000-1000-8000-00805F9B34FB.
     */
    public static final UUID serviceUuid = UUID.fromString(String.format("0000%4s-0000-1000-8000-00805F9B34FB", "FCD1"));
    public static final UUID writeUuid = UUID.fromString(String.format("0000%4s-0000-1000-8000-00805F9B34FB", "FFF1"));
    public static final UUID notifyUuid = UUID.fromString(String.format("0000%4s-0000-1000-8000-00805F9B34FB", "FFF2"));
    public static final UUID clientConfigUuid = UUID.fromString(String.format("0000%4s-0000-1000-8000-00805F9B34FB", "2902"));

    /**
     * Codes without their own text fall back to the decimal number, so 20001 becomes "20001".
     */
    public static String errorMessage(int code) {
        switch (code) {
            case 0: {
                return "success";
            }
            case -1: {
                return "unknown error";
            }
            case 20000: {
                return "invalid params";
            }
            case 20020: {
                return "does not grant permission";
            }
        }
        return Integer.toString(code);
    }

    public static boolean isSpecialKeyId(String keyId) {
        // Checks characters 4 to 7 only. A null id, or one too short to hold them, gives false.
        boolean matches = keyId != null && (keyId.startsWith("002F", 4) || keyId.startsWith("FFFE", 4));
        return matches;
    }
}
