package uwbconfig;

import android.os.PersistableBundle;
import android.uwb.UwbAddress;

import java.util.List;

import util.ByteUtils;

/** Builds the FiRa open-session bundle; the setDefaultXxx values are the FiRa defaults for a controlee/responder. */
public final class UwbConfigDataBuilder {
    public final PersistableBundle bundle = new PersistableBundle();

    public UwbConfigDataBuilder() {
        bundle.putString("protocol_name", "fira");
        bundle.putInt("bundle_version", 1);
    }

    public final void setShortAddress(byte[] vendorId) { bundle.putIntArray("vendor_id", ByteUtils.toUnsignedInts(vendorId)); }
    public final void setDefaultAddress(byte[] staticStsIv) { bundle.putIntArray("static_sts_iv", ByteUtils.toUnsignedInts(staticStsIv)); }
    public final void setSessionId(int sessionId) { bundle.putInt("session_id", sessionId); }
    public final void setDeviceAddress(UwbAddress address) { bundle.putIntArray("device_address", ByteUtils.toUnsignedInts(address.toBytes())); }

    public final void setDestinationAddresses(List<UwbAddress> addresses) {
        bundle.putInt("dest_address_count", addresses.size());
        for (int i = 0; i < addresses.size(); i++) {
            bundle.putIntArray("dest_address_" + i, ByteUtils.toUnsignedInts(addresses.get(i).toBytes()));
        }
    }

    public final void setChannel(int rangingIntervalMs) { bundle.putInt("ranging_interval_ms", rangingIntervalMs); }
    public final void setHopMode(int slotsPerRangingRound) { bundle.putInt("slots_per_ranging_round", slotsPerRangingRound); }
    public final void setDefaultStsFlags() { bundle.putInt("sub_session_id", 0); }
    public final void setDefaultRangingFlags() { bundle.putInt("device_type", 0); bundle.putInt("device_role", 0); }
    public final void setDefaultSecureFlags() { bundle.putInt("ranging_round_control", 3); }
    public final void setDefaultMultiNode() { bundle.putInt("multi_node_mode", 1); }
    public final void setDefaultTxPower() { bundle.putInt("tx_adaptive_payload_power", 0); }
    public final void setDefaultRxOptions() { bundle.putInt("aoa_result_request", 1); }
    public final void setRangingRoundUsage(int value) { bundle.putInt("ranging_round_usage", value); }
    public final void setStsConfig(int value) { bundle.putInt("sts_config", value); }
    public final void setChannelNumber(int value) { bundle.putInt("channel_number", value); }
    public final void setSlotDuration(int rstu) { bundle.putInt("slot_duration_rstu", rstu); }
    public final void setMcsType(int fcsType) { bundle.putInt("fcs_type", fcsType); }
    public final void setRframeConfig(int value) { bundle.putInt("rframe_config", value); }
    public final void setPreambleCodeIndex(int value) { bundle.putInt("preamble_code_index", value); }
    public final void setSfdId(int value) { bundle.putInt("sfd_id", value); }
    public final void setPsduDataRate(int value) { bundle.putInt("psdu_data_rate", value); }
    public final void setPreambleDuration(int value) { bundle.putInt("preamble_duration", value); }
    public final void setPrfMode(int value) { bundle.putInt("prf_mode", value); }
    public final void setStsEnabled(boolean keyRotation) { bundle.putBoolean("key_rotation", keyRotation); }
    public final void setNumberOfStsSegments(int value) { bundle.putInt("sts_segment_count", value); }
    public final void setBprfPhrDataRate(int value) { bundle.putInt("bprf_phr_data_rate", value); }
    public final void setStsLength(int value) { bundle.putInt("sts_length", value); }
    public final void setDefaultSecureSlots() { bundle.putInt("max_number_of_measurements", 0); }
    public final void setDefaultSessionPriority() { bundle.putInt("session_priority", 50); }
    public final void setDefaultBlockStriding() { bundle.putInt("block_stride_length", 0); }
    public final void setUseDebugSessionKey(int rangeDataNtfConfig) { bundle.putInt("range_data_ntf_config", rangeDataNtfConfig); }

    public final UwbConfigData build() {
        return new UwbConfigData(new PersistableBundle(bundle));
    }
}
