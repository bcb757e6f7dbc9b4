package com.xiaomi.evreza.ccc.keyshare;

/**
 * Exception occurs when query self occupied notification mailbox.
 */
public final class SelfOccupiedMailboxException  extends Exception {
    /**
     * Exception occurs when query self occupied notification mailbox.
     */
    public SelfOccupiedMailboxException() {
        super("query self occupied mailbox");
    }
}
