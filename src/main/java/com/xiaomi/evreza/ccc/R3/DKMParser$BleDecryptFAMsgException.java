/*
 * Checked exception that pairs a detail message with the DKMParser instance passed to its
 * constructor.
 */
package com.xiaomi.evreza.ccc.R3;

public class DKMParser$BleDecryptFAMsgException extends Exception {
    /**
     * Final and package-private; it is not checked and may hold null.
     */
    final DKMParser dkmParser;

    public DKMParser$BleDecryptFAMsgException(DKMParser dkmParser, String message) {
        super(message);
        this.dkmParser = dkmParser;
    }
}
