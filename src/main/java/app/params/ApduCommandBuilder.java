package app.params;

import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.List;

import util.ByteUtils;

/** Builds the CCC open-ranging-session bundle. */
public final class ApduCommandBuilder {
    public final List<ApduParamSet> params = new ArrayList<>();
    public final List<ApduTlv> tlvs = new ArrayList<>();
    public int pulseShapeCombo;
    public int hopModeKeyInt;
    public int sessionId;
    public int channel;
    public int hoppingMode;
    public int hoppingSequence;
    public int chapsPerSlot;
    public int responders;
    public int slotsPerRound;
    public int syncCodeIndex;
    public int uwbConfigId;
    public int ranMultiplier;
    public int stsIndex;
    public int initiationTimeMs;

    public final void setSessionId(int sessionId) { this.sessionId = sessionId; }
    public final void setChannel(int channel) { this.channel = channel; }
    public final void setHoppingMode(int mode) { this.hoppingMode = mode; }
    public final void setHoppingSequence(int sequence) { this.hoppingSequence = sequence; }
    public final void setNumChapsPerSlot(int chaps) { this.chapsPerSlot = chaps; }
    public final void setNumResponders(int count) { this.responders = count; }
    public final void setSlotPerRound(int slots) { this.slotsPerRound = slots; }
    public final void setSyncCodeIndex(int index) { this.syncCodeIndex = index; }
    public final void setUwbConfigId(int id) { this.uwbConfigId = id; }

    /** RAN multiplier 3, STS index 1000, initiation time 0. */
    public final void applyDefaults() {
        this.ranMultiplier = 3;
        this.stsIndex = 1000;
        this.initiationTimeMs = 0;
    }

    public final ApduCommand build() {
        PersistableBundle b = new PersistableBundle();
        b.putString("protocol_name", "ccc");
        b.putInt("bundle_version", 1);
        b.putString("protocol_version", params.isEmpty() ? Defaults.params.toString() : params.get(params.size() - 1).toString());
        b.putInt("uwb_config", uwbConfigId);
        b.putInt("pulse_shape_combo", pulseShapeCombo);
        b.putInt("session_id", sessionId);
        b.putInt("ran_multiplier", ranMultiplier);
        b.putInt("channel", channel);
        b.putInt("num_chaps_per_slot", chapsPerSlot);
        b.putInt("num_responder_nodes", responders);
        b.putInt("num_slots_per_round", slotsPerRound);
        b.putInt("sync_code_index", syncCodeIndex);
        b.putInt("hopping_config_mode", hoppingMode);
        b.putInt("hopping_sequence", hoppingSequence);
        b.putInt("hop_mode_key", hopModeKeyInt);
        b.putInt("sts_index", stsIndex);
        b.putLong("initiation_time_ms", initiationTimeMs);
        for (int i = 0; i < tlvs.size(); i++) {
            b.putIntArray("option_" + i, ByteUtils.toUnsignedInts(tlvs.get(i).value));
        }
        return new ApduCommand(b);
    }
}
