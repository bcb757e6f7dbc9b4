/*
 * Unchecked codec failure carrying only a message; callers need not declare or catch it.
 */
package app.codec;

public class CodecRuntimeException extends RuntimeException {

    public CodecRuntimeException(final String msg) {
        super(msg);
    }
}
