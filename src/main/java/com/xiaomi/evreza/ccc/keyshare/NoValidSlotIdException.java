package com.xiaomi.evreza.ccc.keyshare;

/**
 * No valid slot id is available.
 */
public final class NoValidSlotIdException extends Exception {
    /**
     * No valid slot id is available.
     */
    public NoValidSlotIdException() {
        super("no valid slotid");
    }
}
