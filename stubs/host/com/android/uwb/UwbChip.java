// Stand-in for the phone's UWB chip behind android.uwb (the UWB service and its firmware), plugged into Robolectric's
// UwbManager: keeps each open session, refuses what it cannot range (a channel it lacks, a session id already open),
// answers open/start/stop/close with their callbacks and counts the STS index by the session's ranging blocks; on NXP
// phones it reports the session status to the vendor service before onOpened, as NXP's stack does.
package com.android.uwb;

import android.content.Context;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.uwb.RangingSession;
import android.uwb.UwbManager;

import com.ralvelor.uwb.oemService.VendorUwbOemService;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowRangingSession;
import org.robolectric.shadows.ShadowUwbManager;

public final class UwbChip implements ShadowRangingSession.Adapter {
    /** CCC's ranging block unit; a session's block lasts its RAN multiplier times this. */
    public static final int BLOCK_MS = 96;
    public Set<Integer> channels = Set.of(5, 9);
    public final VendorUwbOemService vendor;
    /** Open sessions: open parameters, plus the running STS index and when ranging began (0 = not ranging). */
    public final Map<RangingSession, PersistableBundle> sessions = new ConcurrentHashMap<>();
    private int nextHandle = 0x100;

    private UwbChip(VendorUwbOemService vendor) {
        this.vendor = vendor;
    }

    /** Installs a chip under the context's UwbManager; vendor is the NXP vendor service, null on other chips. */
    public static UwbChip install(Context context, VendorUwbOemService vendor) {
        UwbChip chip = new UwbChip(vendor);
        ((ShadowUwbManager) Shadow.extract(context.getSystemService(UwbManager.class))).setUwbAdapter(chip);
        return chip;
    }

    private static PersistableBundle reply(PersistableBundle session, String key, int value) {
        PersistableBundle b = new PersistableBundle();
        b.putString("protocol_name", session.getString("protocol_name"));
        b.putInt(key, value);
        return b;
    }

    /** A session's ranging block: CCC's unit times its RAN multiplier, or FiRa's ranging interval times its block stride. */
    private static long blockMs(PersistableBundle session) {
        return "ccc".equals(session.getString("protocol_name")) ? (long) BLOCK_MS * session.getInt("ran_multiplier")
                : (long) session.getInt("ranging_interval_ms") * (session.getInt("block_stride_length") + 1);
    }

    public PersistableBundle find(int sessionId) {
        return sessions.values().stream().filter(s -> s.getInt("session_id") == sessionId).findFirst().orElse(null);
    }

    @Override
    public void onOpen(RangingSession session, RangingSession.Callback callback, PersistableBundle params) {
        int id = params.getInt("session_id");
        int channel = params.getInt("ccc".equals(params.getString("protocol_name")) ? "channel" : "channel_number");
        if (!channels.contains(channel) || find(id) != null) {
            callback.onOpenFailed(RangingSession.Callback.REASON_BAD_PARAMETERS, reply(params, "status_code", 0x04));
            return;
        }
        PersistableBundle state = new PersistableBundle(params);
        state.putInt("handle", nextHandle++);
        sessions.put(session, state);
        if (vendor != null) {
            try {
                vendor.notifySessionStatus(id, 3, state.getInt("handle"));
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
        callback.onOpened(session);
    }

    @Override
    public void onStart(RangingSession session, RangingSession.Callback callback, PersistableBundle params) {
        PersistableBundle state = sessions.get(session);
        if (state == null || state.getLong("started") != 0) {
            callback.onStartFailed(RangingSession.Callback.REASON_GENERIC_ERROR, params);
            return;
        }
        if (params.getInt("sts_index") != 0) {
            state.putInt("sts_index", params.getInt("sts_index"));
        }
        if (params.getInt("ran_multiplier") != 0) {
            state.putInt("ran_multiplier", params.getInt("ran_multiplier"));
        }
        state.putLong("started", SystemClock.elapsedRealtime());
        callback.onStarted(reply(state, "starting_sts_index", state.getInt("sts_index")));
    }

    @Override
    public void onReconfigure(RangingSession session, RangingSession.Callback callback, PersistableBundle params) {
        callback.onReconfigured(params);
    }

    @Override
    public void onStop(RangingSession session, RangingSession.Callback callback) {
        PersistableBundle state = sessions.get(session);
        if (state == null || state.getLong("started") == 0) {
            callback.onStopFailed(RangingSession.Callback.REASON_GENERIC_ERROR, new PersistableBundle());
            return;
        }
        int blocks = (int) ((SystemClock.elapsedRealtime() - state.getLong("started")) / blockMs(state));
        state.putInt("sts_index", state.getInt("sts_index") + blocks);
        state.putLong("started", 0);
        callback.onStopped(RangingSession.Callback.REASON_LOCAL_REQUEST, reply(state, "last_sts_index", state.getInt("sts_index")));
    }

    @Override
    public void onClose(RangingSession session, RangingSession.Callback callback) {
        PersistableBundle state = sessions.remove(session);
        callback.onClosed(RangingSession.Callback.REASON_LOCAL_REQUEST, state == null ? new PersistableBundle() : state);
    }
}
