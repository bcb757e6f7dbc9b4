package com.xiaomi.evreza.ccc.keyshare;

/**
 * Exception occurs when query occupied notification mailbox.
 */
public final class OccupiedMailboxException  extends Exception {
    /**
     * Exception occurs when query occupied notification mailbox.
     */
    public OccupiedMailboxException() {
        super("query occupied mailbox");
    }
}
