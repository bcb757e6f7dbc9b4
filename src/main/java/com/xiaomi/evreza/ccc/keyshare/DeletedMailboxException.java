package com.xiaomi.evreza.ccc.keyshare;

/**
 * Exception occurs when query deleted notification mailbox.
 */
public final class DeletedMailboxException  extends Exception {
    /**
     * Exception occurs when query deleted notification mailbox.
     */
    public DeletedMailboxException() {
        // The message is fixed, so only the exception type identifies this failure.
        super("query deleted mailbox");
    }
}
