package com.xiaomi.evreza.ccc.keyshare;

/**
 * Exception occurs when an IO error happens while querying a mailbox.
 */
public final class MailboxQueryIoException  extends Exception {
    /**
     * Exception occurs when an IO error happens while querying a mailbox.
     */
    public MailboxQueryIoException() {
        super("query mailbox occurs IO error");
    }
}
