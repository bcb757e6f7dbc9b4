package apdu;

import java.util.Arrays;

/** A response APDU: data followed by the two status-word bytes. */
public final class ApduResponse {
    public final int statusWord;
    public final int sw;
    private final byte[] body;

    private ApduResponse(byte[] body, int statusWord) {
        this.body = body;
        this.statusWord = statusWord;
        this.sw = statusWord;
    }

    /** Null when rsp is null or shorter than a status word. */
    public static ApduResponse parse(byte[] rsp) {
        if (rsp == null || rsp.length < 2) {
            return null;
        }
        int n = rsp.length;
        return new ApduResponse(Arrays.copyOf(rsp, n - 2), (rsp[n - 2] & 0xFF) << 8 | (rsp[n - 1] & 0xFF));
    }

    public byte[] data() {
        return body;
    }

    public byte[] getData() {
        return body;
    }
}
