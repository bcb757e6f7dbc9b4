package com.xiaomi.evreza.ccc.keyshare;

/**
 * Exception for a failed duplicate delete.
 */
public final class DuplicateDeleteException extends Exception {
    /**
     * Exception for a failed duplicate delete.
     */
    public DuplicateDeleteException() {
        // The message is fixed, so only the exception type identifies this failure.
        super("dulicate delete fail");
    }
}
