/*
 * Holds one ranging configuration as raw byte arrays and renders it as a single hex log line. The
 * constructor keeps the references it is given, so arrays and lists are shared with the caller, in
 * practice the builder. The tags list names the fields that were set explicitly. The static
 * DEFAULT arrays are the builder's starting values; each is one byte long except the four-byte
 * preamble code index.
 */
package app.uwb.range;

import app.uwb.LogHelper;
import util.ByteUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class UwbRangeConfig {

    /**
     * The DEFAULT arrays are shared by every builder and config that keeps a default, and a final
     * array field still has writable elements, so changing an element here changes all of them.
     */
    public static final byte[] DEFAULT_RANGING_ROUND_USAGE = new byte[]{2};
    public static final byte[] RANGING_ROUND_USAGE_MAX = new byte[]{15};
    public static final byte[] DEFAULT_STS_CONFIG = new byte[]{1};
    public static final byte[] STS_CONFIG_MAX = new byte[]{16};
    public static final byte[] STS_CONFIG_MASK = new byte[]{31};
    public static final byte[] DEFAULT_CHANNEL_NUMBER = new byte[]{8};
    /**
     * As a signed byte -1 is 0xFF, the largest one-byte value; the four -1 bytes further down
     * likewise read as 0xFFFFFFFF.
     */
    public static final byte[] CHANNEL_NUMBER_MAX = new byte[]{-1};
    public static final byte[] DEFAULT_SLOT_DURATION = new byte[]{4};
    public static final byte[] SLOT_DURATION_MAX = new byte[]{7};
    public static final byte[] DEFAULT_MAC_FCS_TYPE = new byte[]{1};
    public static final byte[] MAC_FCS_TYPE_MAX = new byte[]{3};
    public static final byte[] DEFAULT_RFRAME_CONFIG = new byte[]{8};
    public static final byte[] RFRAME_CONFIG_MAX = new byte[]{15};
    public static final byte[] DEFAULT_PREAMBLE_CODE_INDEX = new byte[]{0, 2, 0, 0};
    public static final byte[] PREAMBLE_CODE_INDEX_MAX = new byte[]{-1, -1, -1, -1};
    public static final byte[] DEFAULT_SFD_ID = new byte[]{4};
    public static final byte[] SFD_ID_MAX = new byte[]{31};
    public static final byte[] DEFAULT_PSDU_DATA_RATE = new byte[]{1};
    public static final byte[] PSDU_DATA_RATE_MAX = new byte[]{31};
    public static final byte[] DEFAULT_PREAMBLE_DURATION = new byte[]{2};
    public static final byte[] PREAMBLE_DURATION_MAX = new byte[]{3};
    public static final byte[] DEFAULT_PRF_MODE = new byte[]{1};
    public static final byte[] PRF_MODE_MAX = new byte[]{7};
    public static final byte[] DEFAULT_KEY_ROTATION = new byte[]{0};
    public static final byte[] DEFAULT_NUMBER_OF_STS_SEGMENTS = new byte[]{1};
    public static final byte[] NUMBER_OF_STS_SEGMENTS_MAX = new byte[]{15};
    public static final byte[] DEFAULT_BPRF_PHR_DATA_RATE = new byte[]{1};
    public static final byte[] BPRF_PHR_DATA_RATE_MAX = new byte[]{3};
    public static final byte[] DEFAULT_STS_LENGTH = new byte[]{2};
    public static final byte[] STS_LENGTH_MAX = new byte[]{7};
    public static final byte[] DEFAULT_SECURE_RANGING_NEFA_LEVEL = new byte[]{1};
    public static final byte[] SECURE_RANGING_NEFA_LEVEL_MAX = new byte[]{15};
    public static final byte[] DEFAULT_USE_DEBUG_SESSION_KEY = new byte[]{0};

    /**
     * Tags of the fields set through the builder's setters, in the order they were first set;
     * toString prints them under hasValueTags.
     */
    public final ArrayList<Byte> tags;
    /**
     * Stored as a signed byte and printed unsigned, so the builder's default of -1 appears as 255.
     */
    public final byte numberOfControlee;
    public final List<byte[]> macAddressList;
    /**
     * Null when the builder's field was never assigned.
     */
    public final byte[] deviceMacAddress;
    public final byte[] rangingRoundUsage;
    public final byte[] stsConfig;
    public final byte[] channelNumber;
    public final byte[] slotDuration;
    public final byte[] macFcsType;
    public final byte[] rframeConfig;
    public final byte[] preambleCodeIndex;
    public final byte[] sfdId;
    public final byte[] psduDataRate;
    public final byte[] preambleDuration;
    public final byte[] prfMode;
    public final byte[] keyRotation;
    public final byte[] numberOfStsSegments;
    public final byte[] bprfPhrDataRate;
    public final byte[] stsLength;
    public final byte[] secureRangingNefaLevel;
    public final byte[] useDebugSessionKey;

    /**
     * Stores every argument as given, without copying or checks; a null tags or macAddressList
     * makes toString throw NullPointerException.
     */
    public UwbRangeConfig(ArrayList<Byte> tags, byte numberOfControlee,
                          List<byte[]> macAddressList, byte[] deviceMacAddress
            , byte[] rangingRoundUsage, byte[] stsConfig
            , byte[] channelNumber, byte[] slotDuration, byte[] macFcsType, byte[] rframeConfig
            , byte[] preambleCodeIndex, byte[] sfdId, byte[] psduDataRate
            , byte[] preambleDuration, byte[] prfMode, byte[] keyRotation
            , byte[] numberOfStsSegments, byte[] bprfPhrDataRate, byte[] stsLength
            , byte[] secureRangingNefaLevel, byte[] useDebugSessionKey) {
        this.tags = tags;
        this.numberOfControlee = numberOfControlee;
        this.macAddressList = macAddressList;
        this.deviceMacAddress = deviceMacAddress;
        this.rangingRoundUsage = rangingRoundUsage;
        this.stsConfig = stsConfig;
        this.channelNumber = channelNumber;
        this.slotDuration = slotDuration;
        this.macFcsType = macFcsType;
        this.rframeConfig = rframeConfig;
        this.preambleCodeIndex = preambleCodeIndex;
        this.sfdId = sfdId;
        this.psduDataRate = psduDataRate;
        this.preambleDuration = preambleDuration;
        this.prfMode = prfMode;
        this.keyRotation = keyRotation;
        this.numberOfStsSegments = numberOfStsSegments;
        this.bprfPhrDataRate = bprfPhrDataRate;
        this.stsLength = stsLength;
        this.secureRangingNefaLevel = secureRangingNefaLevel;
        this.useDebugSessionKey = useDebugSessionKey;
    }


    @Override
    public final String toString() {
        String valueTagsStr;
        StringBuilder sb = new StringBuilder();
        sb.append("UwbRangeConfig:hasValueTags=");
        boolean firstValueTagFlag = true;
        StringBuilder valueTagStrBuilder = new StringBuilder();
        Iterator<Byte> it = this.tags.iterator();
        while (it.hasNext()) {
            Byte nextValueTag = it.next();
            if (firstValueTagFlag) {
                valueTagStrBuilder.append("0x");
                // Masking with 255 prints the byte unsigned, so the tag -28 prints as e4 rather
                // than a sign-extended value.
                valueTagStrBuilder.append(String.format("%02x", Integer.valueOf(nextValueTag.byteValue() & 255)));
                firstValueTagFlag = false;
            } else {
                valueTagStrBuilder.append("|0x");
                valueTagStrBuilder.append(String.format("%02x", Integer.valueOf(nextValueTag.byteValue() & 255)));
            }
        }
        valueTagsStr = valueTagStrBuilder.toString();
        sb.append(valueTagsStr);
        sb.append(", numberOfControlee=");
        sb.append(this.numberOfControlee & 255);
        sb.append(", macAddressList=");
        StringBuilder macAddressStrBuilder = new StringBuilder();
        // The first address is appended bare and each later one is preceded by "|", so no
        // separator leads or trails.
        Iterator<byte[]> it2 = this.macAddressList.iterator();
        boolean first = true;
        while (it2.hasNext()) {
            byte[] next = it2.next();
            if (first) {
                macAddressStrBuilder.append(ByteUtils.toHexString(next));
                first = false;
            } else {
                macAddressStrBuilder.append("|");
                macAddressStrBuilder.append(ByteUtils.toHexString(next));
            }
        }
        sb.append(macAddressStrBuilder.toString());
        sb.append(", deviceMacAddress=0x");
        // Each appendHex call receives the label of the following field, and the last field is
        // appended directly, so adding or reordering a field means editing two neighbouring calls.
        LogHelper.appendHex(this.deviceMacAddress, sb, ", rangingRoundUsage=0x");
        LogHelper.appendHex(this.rangingRoundUsage, sb, ", stsConfig=0x");
        LogHelper.appendHex(this.stsConfig, sb, ", channelNumber=0x");
        LogHelper.appendHex(this.channelNumber, sb, ", slotDuration=0x");
        LogHelper.appendHex(this.slotDuration, sb, ", macFcsType=0x");
        LogHelper.appendHex(this.macFcsType, sb, ", rframeConfig=0x");
        LogHelper.appendHex(this.rframeConfig, sb, ", preambleCodeIndex=0x");
        LogHelper.appendHex(this.preambleCodeIndex, sb, ", sfdId=0x");
        LogHelper.appendHex(this.sfdId, sb, ", psduDataRate=0x");
        LogHelper.appendHex(this.psduDataRate, sb, ", preambleDuration=0x");
        LogHelper.appendHex(this.preambleDuration, sb, ", prfMode=0x");
        LogHelper.appendHex(this.prfMode, sb, ", keyRotation=0x");
        LogHelper.appendHex(this.keyRotation, sb, ", numberOfStsSegments=0x");
        LogHelper.appendHex(this.numberOfStsSegments, sb, ", bprfPhrDataRate=0x");
        LogHelper.appendHex(this.bprfPhrDataRate, sb, ", stsLength=0x");
        LogHelper.appendHex(this.stsLength, sb, ", secureRangingNefaLevel=0x");
        LogHelper.appendHex(this.secureRangingNefaLevel, sb, ", useDebugSessionKey=0x");
        sb.append(ByteUtils.toHexString(this.useDebugSessionKey));
        return sb.toString();
    }
}
