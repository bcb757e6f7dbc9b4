/*
 * Checked codec failure built from a message; getCause always returns null, so any chained cause
 * stays hidden.
 */
package app.codec;

public final class CodecException extends Exception {

    public CodecException(final String msg) {
        super(msg);
    }
    	
    @Override
    public final Throwable getCause() {
    	return null;
    }
}
