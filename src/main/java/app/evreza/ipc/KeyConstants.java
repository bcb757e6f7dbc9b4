/*
 * Shared byte constants: a two-byte prefix and the encoding-key label bytes.
 */
package app.evreza.ipc;

public abstract class KeyConstants {
    public static final byte[] prefix = new byte[]{95, 49};
    public static final byte[] encKeyLabel = "Server2DkEnc".getBytes();
}
