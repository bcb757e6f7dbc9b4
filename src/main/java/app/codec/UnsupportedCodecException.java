/*
 * Final subclass of CodecRuntimeException taking only a message, so handlers for the parent also
 * catch it.
 */
package app.codec;

public final class UnsupportedCodecException extends CodecRuntimeException {
    public UnsupportedCodecException(final String msg) {
        super(msg);
    }
}
