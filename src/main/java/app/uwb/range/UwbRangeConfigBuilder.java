/*
 * Collects ranging config values and turns them into a UwbRangeConfig. Fields start at the
 * UwbRangeConfig defaults. Each setter stores its value and records that field's tag in tags once,
 * so tags lists the explicitly set fields in the order first set. build() hands its own list and
 * arrays to the new config without copying them.
 */
package app.uwb.range;

import java.util.ArrayList;
import java.util.List;

public final class UwbRangeConfigBuilder {

    //Set by user
    public final ArrayList<Byte> tags = new ArrayList<>();
    /**
     * -1 until setNumberOfControlee is called; read unsigned this is 255.
     */
    public byte numberOfControlee = -1;
    /**
     * macAddressList and deviceMacAddress are assigned directly, and no tag is recorded for them.
     */
    public List<byte[]> macAddressList = new ArrayList<>();
    public byte[] deviceMacAddress = null;


    //Set by user or use default value
    public byte[] rangingRoundUsage = UwbRangeConfig.DEFAULT_RANGING_ROUND_USAGE;
    public byte[] stsConfig = UwbRangeConfig.DEFAULT_STS_CONFIG;
    public byte[] channelNumber = UwbRangeConfig.DEFAULT_CHANNEL_NUMBER;
    public byte[] slotDuration = UwbRangeConfig.DEFAULT_SLOT_DURATION;
    public byte[] macFcsType = UwbRangeConfig.DEFAULT_MAC_FCS_TYPE;
    public byte[] rframeConfig = UwbRangeConfig.DEFAULT_RFRAME_CONFIG;
    public byte[] preambleCodeIndex = UwbRangeConfig.DEFAULT_PREAMBLE_CODE_INDEX;
    public byte[] sfdId = UwbRangeConfig.DEFAULT_SFD_ID;
    public byte[] psduDataRate = UwbRangeConfig.DEFAULT_PSDU_DATA_RATE;
    public byte[] preambleDuration = UwbRangeConfig.DEFAULT_PREAMBLE_DURATION;
    public byte[] prfMode = UwbRangeConfig.DEFAULT_PRF_MODE;
    public byte[] keyRotation = UwbRangeConfig.DEFAULT_KEY_ROTATION;
    public byte[] numberOfStsSegments = UwbRangeConfig.DEFAULT_NUMBER_OF_STS_SEGMENTS;
    public byte[] bprfPhrDataRate = UwbRangeConfig.DEFAULT_BPRF_PHR_DATA_RATE;
    public byte[] stsLength = UwbRangeConfig.DEFAULT_STS_LENGTH;
    public byte[] secureRangingNefaLevel = UwbRangeConfig.DEFAULT_SECURE_RANGING_NEFA_LEVEL;
    public byte[] useDebugSessionKey = UwbRangeConfig.DEFAULT_USE_DEBUG_SESSION_KEY;

    // Each setter records the tag of the value it sets
    public final void setNumberOfControlee(byte other) {
        // The contains check keeps a tag from repeating: calling setChannelNumber twice and then
        // setStsConfig leaves tags as [4, 2] and keeps the second channel value. Boxed Byte
        // equality compares values, so the check works for negative bytes too.
        if (!this.tags.contains((byte) 5)) {
            this.tags.add((byte) 5);
        }
        this.numberOfControlee = other;
    }

    /**
     * The tag is recorded even when the value equals the default, so tags reflects setter calls,
     * not differences from the defaults.
     */
    public final void setRangingRoundUsage(byte[] other) {
        if (!this.tags.contains((byte) 1)) {
            this.tags.add((byte) 1);
        }
        this.rangingRoundUsage = other;
    }

    public final void setStsConfig(byte[] other) {
        if (!this.tags.contains((byte) 2)) {
            this.tags.add((byte) 2);
        }
        this.stsConfig = other;
    }

    public final void setChannelNumber(byte[] other) {
        if (!this.tags.contains((byte) 4)) {
            this.tags.add((byte) 4);
        }
        this.channelNumber = other;
    }

    public final void setSlotDuration(byte[] other) {
        if (!this.tags.contains((byte) 8)) {
            this.tags.add((byte) 8);
        }
        this.slotDuration = other;
    }

    public final void setMacFcsType(byte[] other) {
        if (!this.tags.contains((byte) 11)) {
            this.tags.add((byte) 11);
        }
        this.macFcsType = other;
    }

    public final void setRframeConfig(byte[] other) {
        if (!this.tags.contains((byte) 18)) {
            this.tags.add((byte) 18);
        }
        this.rframeConfig = other;
    }

    public final void setPreambleCodeIndex(byte[] other) {
        if (!this.tags.contains((byte) 20)) {
            this.tags.add((byte) 20);
        }
        this.preambleCodeIndex = other;
    }

    public final void setSfdId(byte[] other) {
        if (!this.tags.contains((byte) 21)) {
            this.tags.add((byte) 21);
        }
        this.sfdId = other;
    }

    public final void setPsduDataRate(byte[] other) {
        if (!this.tags.contains((byte) 22)) {
            this.tags.add((byte) 22);
        }
        this.psduDataRate = other;
    }

    public final void setPreambleDuration(byte[] other) {
        if (!this.tags.contains((byte) 23)) {
            this.tags.add((byte) 23);
        }
        this.preambleDuration = other;
    }

    public final void setPrfMode(byte[] other) {
        if (!this.tags.contains((byte) 31)) {
            this.tags.add((byte) 31);
        }
        this.prfMode = other;
    }

    public final void setKeyRotation(byte[] other) {
        if (!this.tags.contains((byte) 35)) {
            this.tags.add((byte) 35);
        }
        this.keyRotation = other;
    }

    public final void setNumberOfStsSegments(byte[] other) {
        if (!this.tags.contains((byte) 41)) {
            this.tags.add((byte) 41);
        }
        this.numberOfStsSegments = other;
    }

    public final void setBprfPhrDataRate(byte[] other) {
        if (!this.tags.contains((byte) 49)) {
            this.tags.add((byte) 49);
        }
        this.bprfPhrDataRate = other;
    }

    public final void setStsLength(byte[] other) {
        if (!this.tags.contains((byte) 53)) {
            this.tags.add((byte) 53);
        }
        this.stsLength = other;
    }

    public final void setSecureRangingNefaLevel(byte[] other) {
        if (!this.tags.contains((byte) 74)) {
            this.tags.add((byte) 74);
        }
        this.secureRangingNefaLevel = other;
    }

    public final void setUseDebugSessionKey(byte[] other) {
        // The byte cast matters: an uncast int literal in contains would box to Integer and never
        // equal a stored Byte.
        if (!this.tags.contains((byte) -28)) {
            this.tags.add((byte) -28);
        }
        this.useDebugSessionKey = other;
    }

    /**
     * The returned config shares this builder's tags list, so setters called afterwards still add
     * tags to it; reassigned field values do not reach it, because the config holds its own field
     * references.
     */
    public final UwbRangeConfig build() {
        return new UwbRangeConfig(tags, numberOfControlee, macAddressList, deviceMacAddress
                , rangingRoundUsage
                , stsConfig
                , channelNumber, slotDuration, macFcsType, rframeConfig
                , preambleCodeIndex
                , sfdId, psduDataRate, preambleDuration, prfMode, keyRotation
                , numberOfStsSegments
                , bprfPhrDataRate, stsLength
                , secureRangingNefaLevel,
                useDebugSessionKey);
    }
}
