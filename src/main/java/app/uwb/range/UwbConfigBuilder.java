/*
 * Turns a UwbRangeConfig made of flag bytes into a UwbConfigData through UwbConfigDataBuilder.
 * Fixed items come first: zero short and default addresses, the session id, device and destination
 * addresses, the channel, the hop mode and several builder defaults. Each negotiated field is then
 * decoded from a one-hot byte into a builder index. An unrecognised value logs status=1 and an
 * empty array logs status=3. STS enablement is derived from the decoded stsConfig together with
 * keyRotation. The debug session key follows ApduConfig.
 */
package app.uwb.range;

import android.uwb.UwbAddress;

import app.evreza.ipc.ApduConfig;
import util.ByteUtils;
import uwbconfig.UwbConfigData;
import uwbconfig.UwbConfigDataBuilder;

import java.util.ArrayList;
import java.util.List;

public abstract class UwbConfigBuilder {
    // Each option arrives as a single-bit flag in the first byte; unknown or missing values fall back to a default.
    public static UwbConfigData buildConfig(int sessionId, UwbRangeConfig uwbRangeConfig, int channel, int hopMode) {
        UwbConfigDataBuilder uwbConfigDataBuilder = new UwbConfigDataBuilder();
        // This starting value of 2 survives only when the stsLength flag is 4, because that branch
        // assigns nothing.
        int stsLength = 2;
        uwbConfigDataBuilder.setShortAddress(new byte[]{0, 0});
        // This starting value of 6 survives only when the channel flag is 2, because that branch
        // assigns nothing.
        int channelNumber = 6;
        uwbConfigDataBuilder.setDefaultAddress(new byte[]{0, 0, 0, 0, 0, 0});
        uwbConfigDataBuilder.setSessionId(sessionId);
        uwbConfigDataBuilder.setDeviceAddress(UwbAddress.fromBytes(uwbRangeConfig.deviceMacAddress));
        List<byte[]> macAddressList = uwbRangeConfig.macAddressList;
        // Destination addresses keep the order of macAddressList, and the list is sized to match
        // it.
        List<UwbAddress> destinationAddresses = new ArrayList<>(macAddressList.size());
        for (byte[] bArr : macAddressList) {
            destinationAddresses.add(UwbAddress.fromBytes(bArr));
        }
        uwbConfigDataBuilder.setDestinationAddresses(destinationAddresses);
        // The channel argument and the channelNumber decoded below are set separately; one does
        // not replace the other.
        uwbConfigDataBuilder.setChannel(channel);
        uwbConfigDataBuilder.setHopMode(hopMode);
        uwbConfigDataBuilder.setDefaultStsFlags();
        uwbConfigDataBuilder.setDefaultRangingFlags();
        uwbConfigDataBuilder.setDefaultSecureFlags();
        uwbConfigDataBuilder.setDefaultMultiNode();
        uwbConfigDataBuilder.setDefaultTxPower();
        uwbConfigDataBuilder.setDefaultRxOptions();

        byte[] rangingRoundUsageBytes = uwbRangeConfig.rangingRoundUsage;
        // This starting value of 3 survives only when the STS segment flag is 4, because that
        // branch assigns nothing.
        int stsSegmentCount = 3;
        int rangingRoundUsage;
        // The mapping is 1→1, 2→2, 4→3 and 8→4. For example, byte 0x04 gives 3. Any other value,
        // or an empty array, gives 2.
        if (rangingRoundUsageBytes.length > 0) {
            // Masking with 255 turns the signed byte into 0..255, so high flags compare as
            // positive numbers.
            int value = rangingRoundUsageBytes[0] & 255;
            if (value == 1) {
                rangingRoundUsage = 1;
            } else if (value == 2) {
                rangingRoundUsage = 2;
            } else if (value == 4) {
                rangingRoundUsage = 3;
            } else if (value == 8) {
                rangingRoundUsage = 4;
            } else {
                ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "RangingRoundUsage use default values status=1");
                rangingRoundUsage = 2;
            }
        } else {
            ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "RangingRoundUsage use default values status=3");
            rangingRoundUsage = 2;
        }
        uwbConfigDataBuilder.setRangingRoundUsage(rangingRoundUsage);

        byte[] stsConfigBytes = uwbRangeConfig.stsConfig;
        int stsConfig;
        // The mapping is 0→0, 1→1, 2→2, 4→3, 8→4 and 16→0. Unlike most fields, 0 counts as a known
        // value here. Anything else gives 1. The result also feeds setStsEnabled below.
        if (stsConfigBytes.length > 0) {
            int value = stsConfigBytes[0] & 255;
            if (value == 0) {
                stsConfig = 0;
            } else if (value == 1) {
                stsConfig = 1;
            } else if (value == 2) {
                stsConfig = 2;
            } else if (value == 4) {
                stsConfig = 3;
            } else if (value == 8) {
                stsConfig = 4;
            } else if (value == 16) {
                stsConfig = 0;
            } else {
                ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "StsConfig use default values status=1");
                stsConfig = 1;
            }
        } else {
            ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "StsConfig use default values status=3");
            stsConfig = 1;
        }
        uwbConfigDataBuilder.setStsConfig(stsConfig);

        byte[] channelNumberBytes = uwbRangeConfig.channelNumber;
        int preambleCodeIndex = 12;
        // The mapping is 1→5, 2→6 (the starting value), 4→8, 8→9, 16→10, 32→12, 64→13 and 128→14.
        // Unknown or missing values give 9.
        if (channelNumberBytes.length > 0) {
            // The mask matters here: flag 0x80 is -128 as a signed byte and matches 128 only after
            // masking.
            int value = channelNumberBytes[0] & 255;
            if (value == 1) {
                channelNumber = 5;
            } else if (value != 2) {
                if (value == 4) {
                    channelNumber = 8;
                } else if (value == 8) {
                    channelNumber = 9;
                } else if (value == 16) {
                    channelNumber = 10;
                } else if (value == 32) {
                    channelNumber = 12;
                } else if (value == 64) {
                    channelNumber = 13;
                } else if (value == 128) {
                    channelNumber = 14;
                } else {
                    ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "ChannelNumber use default values status=1");
                    channelNumber = 9;
                }
            }
        } else {
            ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "ChannelNumber use default values status=3");
            channelNumber = 9;
        }
        uwbConfigDataBuilder.setChannelNumber(channelNumber);

        byte[] slotDurationBytes = uwbRangeConfig.slotDuration;
        int slotDuration;
        // The mapping is 1→600, 2→1200 and 4→2400. Every other value also gives 2400, but only a
        // value other than 4 logs a warning.
        if (slotDurationBytes.length > 0) {
            int value = slotDurationBytes[0] & 255;
            if (value == 1) {
                slotDuration = 600;
            } else if (value == 2) {
                slotDuration = 1200;
            } else {
                if (value != 4) {
                    ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "SlotDuration use default values status=1");
                }
                slotDuration = 2400;
            }
        } else {
            ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "SlotDuration use default values status=3");
            slotDuration = 2400;
        }
        uwbConfigDataBuilder.setSlotDuration(slotDuration);

        byte[] mcsTypeBytes = uwbRangeConfig.macFcsType;
        int mcsType;
        // The macFcsType byte drives setMcsType. 1 gives 0 and 2 gives 1; anything else, or an
        // empty array, gives 0.
        if (mcsTypeBytes.length > 0) {
            int value = mcsTypeBytes[0] & 255;
            if (value == 1) {
                mcsType = 0;
            } else if (value == 2) {
                mcsType = 1;
            } else {
                ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "McsType use default values status=1");
                mcsType = 0;
            }
        } else {
            ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "McsType use default values status=3");
            mcsType = 0;
        }
        uwbConfigDataBuilder.setMcsType(mcsType);

        byte[] rframeConfigBytes = uwbRangeConfig.rframeConfig;
        int rframeConfig;
        // The mapping is 1→0 and 2→1. Both 4 and 8 give 3: 4 logs status=4 while 8 logs nothing.
        // Other values log status=1 and give 3.
        if (rframeConfigBytes.length > 0) {
            int value = rframeConfigBytes[0] & 255;
            if (value == 1) {
                rframeConfig = 0;
            } else if (value == 2) {
                rframeConfig = 1;
            } else {
                if (value == 4) {
                    ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "RframeConfig use default values status=4");
                } else if (value != 8) {
                    ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "RframeConfig use default values status=1");
                }
                rframeConfig = 3;
            }
        } else {
            ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "RframeConfig use default values status=3");
            rframeConfig = 3;
        }
        uwbConfigDataBuilder.setRframeConfig(rframeConfig);

        // The preamble code index flag is carried in the second byte
        byte[] preambleCodeIndexBytes = uwbRangeConfig.preambleCodeIndex;
        // The array needs at least two bytes, so a one-byte array is treated as missing. The
        // mapping is 1→9, 2→10, 4→11 and 8→12 (the starting value). Any other value gives 10.
        if (1 < preambleCodeIndexBytes.length) {
            int value = preambleCodeIndexBytes[1] & 255;
            if (value == 1) {
                preambleCodeIndex = 9;
            } else if (value == 2) {
                preambleCodeIndex = 10;
            } else if (value == 4) {
                preambleCodeIndex = 11;
            } else if (value != 8) {
                ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "PreambleCodeIndex use default values status=1");
                preambleCodeIndex = 10;
            }
        } else {
            ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "PreambleCodeIndex use default values status=3");
            preambleCodeIndex = 10;
        }
        uwbConfigDataBuilder.setPreambleCodeIndex(preambleCodeIndex);

        byte[] sfdIdBytes = uwbRangeConfig.sfdId;
        int sfdId;
        // The mapping is 1→0, 2→1, 4→2, 8→3 and 16→4. Unknown or missing values give 2.
        if (sfdIdBytes.length > 0) {
            int value = sfdIdBytes[0] & 255;
            if (value == 1) {
                sfdId = 0;
            } else if (value == 2) {
                sfdId = 1;
            } else if (value == 4) {
                sfdId = 2;
            } else if (value == 8) {
                sfdId = 3;
            } else if (value == 16) {
                sfdId = 4;
            } else {
                ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "SfdId use default values status=1");
                sfdId = 2;
            }
        } else {
            ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "SfdId use default values status=3");
            sfdId = 2;
        }
        uwbConfigDataBuilder.setSfdId(sfdId);

        byte[] psduDataRateBytes = uwbRangeConfig.psduDataRate;
        int psduDataRate;
        // The mapping is 1→0, 2→1, 4→2, 8→3 and 16→4. Unknown or missing values give 0.
        if (psduDataRateBytes.length > 0) {
            int value = psduDataRateBytes[0] & 255;
            if (value == 1) {
                psduDataRate = 0;
            } else if (value == 2) {
                psduDataRate = 1;
            } else if (value == 4) {
                psduDataRate = 2;
            } else if (value == 8) {
                psduDataRate = 3;
            } else if (value == 16) {
                psduDataRate = 4;
            } else {
                ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "PsduDataRate use default values status=1");
                psduDataRate = 0;
            }
        } else {
            ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "PsduDataRate use default values status=3");
            psduDataRate = 0;
        }
        uwbConfigDataBuilder.setPsduDataRate(psduDataRate);

        byte[] preambleDurationBytes = uwbRangeConfig.preambleDuration;
        int preambleDuration;
        // Only 1 gives 0; every other value gives 1. The value 2 logs no warning.
        if (preambleDurationBytes.length > 0) {
            int value = preambleDurationBytes[0] & 255;
            if (value == 1) {
                preambleDuration = 0;
            } else {
                if (value != 2) {
                    ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "PreambleDuration use default values status=1");
                }
                preambleDuration = 1;
            }
        } else {
            ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "PreambleDuration use default values status=3");
            preambleDuration = 1;
        }
        uwbConfigDataBuilder.setPreambleDuration(preambleDuration);

        byte[] prfModeBytes = uwbRangeConfig.prfMode;
        int prfMode;
        // The mapping is 1→0, 2→1 and 4→2. Unknown or missing values give 0.
        if (prfModeBytes.length > 0) {
            int value = prfModeBytes[0] & 255;
            if (value == 1) {
                prfMode = 0;
            } else if (value == 2) {
                prfMode = 1;
            } else if (value == 4) {
                prfMode = 2;
            } else {
                ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "PrfMode use default values status=1");
                prfMode = 0;
            }
        } else {
            ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "PrfMode use default values status=3");
            prfMode = 0;
        }
        uwbConfigDataBuilder.setPrfMode(prfMode);
        // STS is enabled only when the decoded stsConfig is non-zero and keyRotation's first byte
        // is 1. For example, stsConfig flag 2 with keyRotation {1} enables it, while flag 0 or 16
        // disables it. keyRotation is indexed without a length check, so an empty array throws.
        uwbConfigDataBuilder.setStsEnabled(stsConfig != 0 && uwbRangeConfig.keyRotation[0] == 1);

        byte[] stsSegmentCountBytes = uwbRangeConfig.numberOfStsSegments;
        // The mapping is 1→1, 2→2, 4→3 (the starting value) and 8→4. Unknown or missing values
        // give 1.
        if (stsSegmentCountBytes.length > 0) {
            int value = stsSegmentCountBytes[0] & 255;
            if (value == 1) {
                stsSegmentCount = 1;
            } else if (value == 2) {
                stsSegmentCount = 2;
            } else if (value != 4) {
                if (value == 8) {
                    stsSegmentCount = 4;
                } else {
                    ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "StsSegmentCount use default values status=1");
                    stsSegmentCount = 1;
                }
            }
        } else {
            ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "StsSegmentCount use default values status=3");
            stsSegmentCount = 1;
        }
        uwbConfigDataBuilder.setNumberOfStsSegments(stsSegmentCount);

        byte[] bprfPhrDataRateBytes = uwbRangeConfig.bprfPhrDataRate;
        int bprfPhrDataRate;
        // The mapping is 1→0 and 2→1. Unknown or missing values give 0.
        if (bprfPhrDataRateBytes.length > 0) {
            int value = bprfPhrDataRateBytes[0] & 255;
            if (value == 1) {
                bprfPhrDataRate = 0;
            } else if (value == 2) {
                bprfPhrDataRate = 1;
            } else {
                ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "BprfPhrDataRate use default values status=1");
                bprfPhrDataRate = 0;
            }
        } else {
            ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "BprfPhrDataRate use default values status=3");
            bprfPhrDataRate = 0;
        }
        uwbConfigDataBuilder.setBprfPhrDataRate(bprfPhrDataRate);

        byte[] stsLengthBytes = uwbRangeConfig.stsLength;
        // The mapping is 1→0, 2→1 and 4→2 (the starting value). Unknown or missing values give 1.
        if (stsLengthBytes.length > 0) {
            int value = stsLengthBytes[0] & 255;
            if (value == 1) {
                stsLength = 0;
            } else if (value == 2) {
                stsLength = 1;
            } else if (value != 4) {
                ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "StsLength use default values status=1");
                stsLength = 1;
            }
        } else {
            ByteUtils.logWarn("ICCOA2_UwbConfigUtils", "StsLength use default values status=3");
            stsLength = 1;
        }
        uwbConfigDataBuilder.setStsLength(stsLength);
        uwbConfigDataBuilder.setDefaultSecureSlots();
        uwbConfigDataBuilder.setDefaultSessionPriority();
        uwbConfigDataBuilder.setDefaultBlockStriding();
        // The builder receives 1 when ApduConfig reports enabled, otherwise 0.
        uwbConfigDataBuilder.setUseDebugSessionKey(ApduConfig.isEnabled() ? 1 : 0);
        return uwbConfigDataBuilder.build();
    }
}
