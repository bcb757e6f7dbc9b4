/*
 * Static helpers that build and emit log lines from byte arrays, integers and device addresses,
 * turn numeric codes for key-sharing states, RKE-list fetch steps and subscription results into
 * names, and do small arithmetic on long and EC field values. Most logging helpers append to a
 * StringBuilder that the caller passes in. The caller's prefix stays at the front, and the builder
 * is left changed after the call. Each short-named method at the end forwards its arguments to one
 * helper above, so its name does not always match what it does.
 */
package app.uwb;

import util.ByteUtils;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import org.bouncycastle.math.ec.ECFieldElement;

import tlv.TlvParser;

import java.util.Arrays;
import java.util.Objects;

public abstract class LogHelper {

    /**
     * Returns its argument unchanged. Zero is rejected with throw null, which raises a
     * NullPointerException, so the caller gets an unchecked failure instead of a zero.
     */
    public static final int checkNonZero(int value) {
        if (value == 0) {
            throw null;
        } else {
            return value;
        }
    }

    /**
     * Plain long arithmetic, first*second+third+fourth, that wraps on overflow without any check;
     * for 3, 4, 5, 6 it returns 12+5+6 = 23.
     */
    public static long multiplyAdd(long first, long second, long third, long fourth) {
        return first * second + third + fourth;
    }

    /**
     * Computes second + third - first in the elements' field; in a large prime field, inputs 2, 7
     * and 1 give -2+7+1 = 6.
     */
    public static ECFieldElement chainThree(ECFieldElement first, ECFieldElement second, ECFieldElement third) {
        return first.negate().add(second).add(third);
    }

    /**
     * Computes third*(first+second)+fourth+fifth; with 1, 2, 3, 4, 5 in a large prime field that
     * is 3*3+4+5 = 18.
     */
    public static ECFieldElement chainFive(ECFieldElement first, ECFieldElement second, ECFieldElement third, ECFieldElement fourth, ECFieldElement fifth) {
        return third.multiply(first.add(second)).add(fourth).add(fifth);
    }

    /**
     * Creates a parser for the tag and hands it the bytes with setData before returning it;
     * reading the bytes is left to TlvParser.
     */
    public static TlvParser fromBytes(int tag, byte[] data) {
        TlvParser parser = new TlvParser(tag);
        parser.setData(data);
        return parser;
    }

    /**
     * Appends the address to the caller's builder and returns the whole text, so a prefix already
     * in the builder stays in front of the address.
     */
    public static String appendDeviceAddress(BluetoothDevice device, StringBuilder builder) {
        builder.append(device.getAddress());
        return builder.toString();
    }

    /**
     * Appends the number and then one character, so a builder holding "slot=" with 3 and ']'
     * yields "slot=3]"; the builder itself also keeps the new text.
     */
    public static String appendIndexAndChar(StringBuilder builder, int index, char suffix) {
        builder.append(index);
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * Finishes the current line with the hex of the bytes and logs it at error level. It then
     * returns a separate builder seeded with nextPrefix for the caller's next line; the passed
     * builder keeps the text that was logged.
     */
    public static StringBuilder logHexAndReset(byte[] bytes, StringBuilder builder, String tag, String nextPrefix) {
        builder.append(ByteUtils.toHexString(bytes));
        Log.e(tag, builder.toString());
        return new StringBuilder(nextPrefix);
    }

    /**
     * Logs the builder text followed by exception.toString(), which gives the class name and
     * message but no stack trace.
     */
    public static void logException(Exception exception, StringBuilder builder, String tag) {
        builder.append(exception.toString());
        Log.e(tag, builder.toString());
    }

    /**
     * Returns normally only for null; any non-null value leads to a ClassCastException.
     */
    public static void requireNull(Object value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }

    /**
     * Logs the prefix followed by the decimal value at error level, so "count=" and 7 give
     * "count=7".
     */
    public static void logStringInt(String prefix, int value, String tag) {
        StringBuilder builder = new StringBuilder(prefix);
        builder.append(value);
        Log.e(tag, builder.toString());
    }

    /**
     * Arrays.toString prints signed decimal bytes in brackets, so {0x01, (byte) 0xFF} becomes "[1,
     * -1]" before the suffix is added; nothing is logged.
     */
    public static void appendBytesArray(byte[] bytes, StringBuilder builder, String suffix) {
        builder.append(Arrays.toString(bytes));
        builder.append(suffix);
    }

    /**
     * Same steps as logHexError except for the level: this one logs at info.
     */
    public static void logHexInfo(byte[] bytes, StringBuilder builder, String tag) {
        builder.append(ByteUtils.toHexString(bytes));
        Log.i(tag, builder.toString());
    }

    public static void logHexError(byte[] bytes, StringBuilder builder, String tag) {
        builder.append(ByteUtils.toHexString(bytes));
        Log.e(tag, builder.toString());
    }

    /**
     * Logs through ByteUtils.logDebug rather than android.util.Log, and uses the encoded form of
     * the bytes instead of hex.
     */
    public static void logEncodedBytes(byte[] bytes, StringBuilder builder, String tag) {
        builder.append(ByteUtils.toEncodedString(bytes));
        ByteUtils.logDebug(tag, builder.toString());
    }

    /**
     * Builder-only counterpart of logEncodedBytes: it appends the encoded bytes and the suffix
     * without logging.
     */
    public static void appendEncodedBytes(byte[] bytes, StringBuilder builder, String suffix) {
        builder.append(ByteUtils.toEncodedString(bytes));
        builder.append(suffix);
    }

    /**
     * Maps the key-sharing state codes 1 through 16 to names. Any other code throws a
     * NullPointerException through throw null, whereas describeStateNameOrNull returns "null" for
     * the same input.
     */
    public static String describeStateName(int state) {
        if (state == 1) {
            return "IDLE";
        } else if (state == 2) {
            return "SELECTED";
        } else if (state == 3) {
            return "SPAKE2_REQUESTED";
        } else if (state == 4) {
            return "SPAKE2_VERIFIED";
        } else if (state == 5) {
            return "VEHICLE_DATA_RECEIVED";
        } else if (state == 6) {
            return "KEY_GENERATION_IN_PROGRESS";
        } else if (state == 7) {
            return "KEY_GENERATED";
        } else if (state == 8) {
            return "RESELECTED";
        } else if (state == 9) {
            return "GET_DATA_RECEIVED";
        } else if (state == 10) {
            return "ATTESTATION_RECEIVED";
        } else if (state == 11) {
            return "ATTESTATION_COMPLETE";
        } else if (state == 12) {
            return "CONTINUE_RECEIVED";
        } else if (state == 13) {
            return "FIRST_STD";
        } else if (state == 14) {
            return "SECOND_STD";
        } else if (state == 15) {
            return "KEY_TRACKED";
        } else if (state == 16) {
            return "FETCH_RKE_LIST";
        } else {
            throw null;
        }
    }

    /**
     * Names steps 1 through 10 of fetching the RKE list. Any other step gives the four-letter
     * string "null", not a null reference, so the result can always be concatenated into a log
     * line.
     */
    public static String describeFetchRkeStep(int step) {
        if (step == 1) {
            return "DEFAULT";
        } else if (step == 2) {
            return "FETCH_RKE_LIST_READY";
        } else if (step == 3) {
            return "FETCH_RKE_LIST_START";
        } else if (step == 4) {
            return "FETCH_RKE_LIST_STANDARD_BEGIN";
        } else if (step == 5) {
            return "FETCH_RKE_LIST_STANDARD_DONE";
        } else if (step == 6) {
            return "FETCH_RKE_LIST_PROPRIETARY_BEGIN";
        } else if (step == 7) {
            return "FETCH_RKE_LIST_PROPRIETARY_DONE";
        } else if (step == 8) {
            return "FETCH_RKE_LIST_ALL_DONE";
        } else if (step == 9) {
            return "FETCH_RKE_LIST_TIMEOUT";
        } else {
            return step == 10 ? "FETCH_RKE_LIST_STANDARD_ONLY_DONE" : "null";
        }
    }

    // sharingDataType of a sharing message, the same number for owner and friend: 1 create request, 2 sign request,
    // 3 import request, 4 owner failure or cancel, 5 friend failure, 7 PIN re-entry
    public static int sharingDataType(int type) {
        return type;
    }

    /**
     * Returns the type unchanged by way of sharingDataType, so transfer messages use the same
     * numbering as other sharing messages.
     */
    public static int transferSharingDataType(int type) {
        return sharingDataType(type);
    }

    /**
     * Same table as describeStateName, but an unknown code such as 0 or 17 returns the string
     * "null" instead of throwing.
     */
    public static String describeStateNameOrNull(int state) {
        if (state == 1) {
            return "IDLE";
        } else if (state == 2) {
            return "SELECTED";
        } else if (state == 3) {
            return "SPAKE2_REQUESTED";
        } else if (state == 4) {
            return "SPAKE2_VERIFIED";
        } else if (state == 5) {
            return "VEHICLE_DATA_RECEIVED";
        } else if (state == 6) {
            return "KEY_GENERATION_IN_PROGRESS";
        } else if (state == 7) {
            return "KEY_GENERATED";
        } else if (state == 8) {
            return "RESELECTED";
        } else if (state == 9) {
            return "GET_DATA_RECEIVED";
        } else if (state == 10) {
            return "ATTESTATION_RECEIVED";
        } else if (state == 11) {
            return "ATTESTATION_COMPLETE";
        } else if (state == 12) {
            return "CONTINUE_RECEIVED";
        } else if (state == 13) {
            return "FIRST_STD";
        } else if (state == 14) {
            return "SECOND_STD";
        } else if (state == 15) {
            return "KEY_TRACKED";
        } else {
            return state == 16 ? "FETCH_RKE_LIST" : "null";
        }
    }

    /**
     * Names subscription results 1 through 10, where 2 and 10 are the variants that mention 7F72;
     * other values give the string "null".
     */
    public static String describeSubscribeResult(int result) {
        if (result == 1) {
            return "SUBSCRIBE_REQUIRED";
        } else if (result == 2) {
            return "SUBSCRIBE_REQUIRED_WITH_7F72";
        } else if (result == 3) {
            return "SUBSCRIBE_IMPOSSIBLE";
        } else if (result == 4) {
            return "SUBSCRIBE_SUCCESS_WITH_STANDARD_RKE_FUNCTION";
        } else if (result == 5) {
            return "SUBSCRIBE_SUCCESS_WITH_PROPRIETARY_RKE_FUNCTION";
        } else if (result == 6) {
            return "SUBSCRIBE_SUCCESS";
        } else if (result == 7) {
            return "UNSUBSCRIBE_SUCCESS";
        } else if (result == 8) {
            return "UNSUBSCRIBE_SUCCESS_WITH_STANDARD_RKE_FUNCTION";
        } else if (result == 9) {
            return "UNSUBSCRIBE_SUCCESS_WITH_PROPRIETARY_RKE_FUNCTION";
        } else {
            return result == 10 ? "SUBSCRIBE_IMPOSSIBLE_7F72_ONLY" : "null";
        }
    }

    // Names the callers use for the members above (R8 outlines of one function each).
    public static TlvParser parseTlv(int tag, byte[] data) { return fromBytes(tag, data); }
    /**
     * Each alias below only forwards its arguments, so the name can mislead. For example,
     * parseBlocks builds the same parser as parseTlv, and parseByte and parseBlockBytes only log.
     */
    public static TlvParser parseBlocks(int tag, byte[] data) { return fromBytes(tag, data); }
    public static String appendAddress(BluetoothDevice device, StringBuilder builder) { return appendDeviceAddress(device, builder); }
    public static String buildTag(BluetoothDevice device, StringBuilder builder) { return appendDeviceAddress(device, builder); }
    public static String finish(StringBuilder builder, int value, char suffix) { return appendIndexAndChar(builder, value, suffix); }
    public static String appendFieldAndClose(StringBuilder builder, int value, char suffix) { return appendIndexAndChar(builder, value, suffix); }
    public static String appendClosing(StringBuilder builder, int value, char suffix) { return appendIndexAndChar(builder, value, suffix); }
    /**
     * These five all log the hex at error level and return a new builder holding nextPrefix.
     */
    public static StringBuilder appendHex(byte[] bytes, StringBuilder builder, String tag, String nextPrefix) { return logHexAndReset(bytes, builder, tag, nextPrefix); }
    public static StringBuilder appendHexTo(byte[] bytes, StringBuilder builder, String tag, String nextPrefix) { return logHexAndReset(bytes, builder, tag, nextPrefix); }
    public static StringBuilder appendBytes(byte[] bytes, StringBuilder builder, String tag, String nextPrefix) { return logHexAndReset(bytes, builder, tag, nextPrefix); }
    public static StringBuilder logBytes(byte[] bytes, StringBuilder builder, String tag, String nextPrefix) { return logHexAndReset(bytes, builder, tag, nextPrefix); }
    public static StringBuilder logHexAndContinue(byte[] bytes, StringBuilder builder, String tag, String nextPrefix) { return logHexAndReset(bytes, builder, tag, nextPrefix); }
    /**
     * Despite their names, these two append the ByteUtils.toEncodedString form, not hex, while
     * appendBytesField uses Arrays.toString.
     */
    public static void appendHex(byte[] bytes, StringBuilder builder, String suffix) { appendEncodedBytes(bytes, builder, suffix); }
    public static void appendBytes(byte[] bytes, StringBuilder builder, String suffix) { appendEncodedBytes(bytes, builder, suffix); }
    public static void appendBytesField(byte[] bytes, StringBuilder builder, String suffix) { appendBytesArray(bytes, builder, suffix); }
    /**
     * All eight log the prefix plus the decimal value at error level, whatever the name suggests.
     */
    public static void logValue(String prefix, int value, String tag) { logStringInt(prefix, value, tag); }
    public static void logStatus(String prefix, int value, String tag) { logStringInt(prefix, value, tag); }
    public static void logInt(String prefix, int value, String tag) { logStringInt(prefix, value, tag); }
    public static void logWithValue(String prefix, int value, String tag) { logStringInt(prefix, value, tag); }
    public static void logWithInt(String prefix, int value, String tag) { logStringInt(prefix, value, tag); }
    public static void logMessage(String prefix, int value, String tag) { logStringInt(prefix, value, tag); }
    public static void logByte(String prefix, int value, String tag) { logStringInt(prefix, value, tag); }
    public static void parseByte(String prefix, int value, String tag) { logStringInt(prefix, value, tag); }
    /**
     * These log hex at error level. The three-argument logBytes below logs at info instead, while
     * the four-argument logBytes logs at error and returns a new builder.
     */
    public static void logHex(byte[] bytes, StringBuilder builder, String tag) { logHexError(bytes, builder, tag); }
    public static void logDataError(byte[] bytes, StringBuilder builder, String tag) { logHexError(bytes, builder, tag); }
    public static void logError(byte[] bytes, StringBuilder builder, String tag) { logHexError(bytes, builder, tag); }
    public static void parseBlockBytes(byte[] bytes, StringBuilder builder, String tag) { logHexError(bytes, builder, tag); }
    public static void traceHex(byte[] bytes, StringBuilder builder, String tag) { logHexError(bytes, builder, tag); }
    public static void logTagged(byte[] bytes, StringBuilder builder, String tag) { logHexError(bytes, builder, tag); }
    public static void logHexResult(byte[] bytes, StringBuilder builder, String tag) { logHexError(bytes, builder, tag); }
    public static void logBytes(byte[] bytes, StringBuilder builder, String tag) { logHexInfo(bytes, builder, tag); }
    public static void parseBlockBytesAppend(byte[] bytes, StringBuilder builder, String tag) { logHexInfo(bytes, builder, tag); }
    public static void log(byte[] bytes, StringBuilder builder, String tag) { logHexInfo(bytes, builder, tag); }
    public static void logText(byte[] bytes, StringBuilder builder, String tag) { logEncodedBytes(bytes, builder, tag); }
    /**
     * stateName and taskStateName name fetch-RKE-list steps, not the describeStateName codes;
     * statusName names subscription results.
     */
    public static String stateName(int step) { return describeFetchRkeStep(step); }
    public static String taskStateName(int step) { return describeFetchRkeStep(step); }
    public static String statusName(int result) { return describeSubscribeResult(result); }
    /**
     * Throws NullPointerException for null and returns otherwise; fail forwards here, so it fails
     * only on null.
     */
    public static void checkNotNull(Object value) { Objects.requireNonNull(value); }
    public static void fail(Object value) { checkNotNull(value); }
}
