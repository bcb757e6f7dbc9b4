/*
 * Receives the lifecycle callbacks of one UWB ranging session and mirrors them into the owning
 * QcomRangingService's maps, keyed by an id derived from the STS key. Each open, start, stop and
 * close callback, whether it succeeds or fails, ends by completing service.opQueue with TRUE or
 * FALSE. After bindStepDetect, starting the session calls stopRanging on the slot's vehicle, and
 * stopping it calls startRanging.
 */
package app.uwb;

import util.ByteUtils;
import android.os.PersistableBundle;
import android.util.Log;
import android.uwb.RangingReport;
import android.uwb.RangingSession;

import app.params.StartStatus;

import app.ble.ConnectionManager;
import app.ble.VehicleConnection;

public final class ResponseRecord implements RangingSession.Callback {
    public int slot;
    /**
     * Non-null only after bindStepDetect. The callbacks only test it for null and reach the
     * vehicle through the static lookup by slot.
     */
    public ConnectionManager stepDetectCallback;
    public final QcomRangingService manager;
    public final byte[] stsKey;
    public final int sessionId;

    public ResponseRecord(QcomRangingService manager, byte[] key) {
        this.manager = manager;
        this.stsKey = key;
        // The id is the key's hex text read as an unsigned 32-bit number. Text too large for 32
        // bits makes parseUnsignedInt throw NumberFormatException, and "80000001" is stored as
        // -2147483647.
        this.sessionId = Integer.parseUnsignedInt(ByteUtils.toHexString(key), 16);
    }

    @Override // android.uwb.RangingSession.Callback
    public final void onOpened(RangingSession session) {
        Log.i("DKF-QcomRangingService:", "ranging session onOpened");
        final QcomRangingService service = this.manager;

        // 将当前 sessionId 添加到活跃会话集合
        RangingManager.activeSessions.add(sessionId);

        // 更新各种状态映射
        service.sessions.put(sessionId, session);
        service.states2.put(sessionId, RangingState.IDLE);

        // Completed after the session is stored and marked IDLE.
        service.opQueue.setResult(Boolean.TRUE);
    }

    @Override
    public final void onOpenFailed(int reason, PersistableBundle parameters) {
        Log.i("DKF-QcomRangingService:", "ranging session onOpenFailed, errorCode: " + reason);
        final QcomRangingService service = this.manager;
        // A failed open stores nothing, so the service keeps no entry for this id.
        service.opQueue.setResult(Boolean.FALSE);
    }

    @Override
    public final void onClosed(int reason, PersistableBundle parameters) {
        final QcomRangingService service = this.manager;

        // 移除 session 的所有相关数据
        RangingManager.activeSessions.remove(sessionId);
        service.sessions.remove(sessionId);
        service.states2.remove(sessionId);
        service.timeouts.remove(sessionId);
        service.callbacks.remove(sessionId);

        // 处理步骤检测回调
        if (this.stepDetectCallback != null) {
            Log.i("DKF-QcomRangingService:", "unregister step detect callback");
            int slot = this.slot;

            VehicleConnection vehicle = ConnectionManager.findVehicleById(slot);
            // The vehicle may already be gone when the session closes, so a missing one is
            // skipped.
            if (vehicle != null) {
                vehicle.stopRanging();
            }
        }

        service.opQueue.setResult(Boolean.TRUE);
    }

    @Override
    public final void onReportReceived(RangingReport report) {
    }

    @Override
    public final void onStarted(PersistableBundle parameters) {
        Log.i("DKF-QcomRangingService:", "ranging session onStarted");
        final QcomRangingService service = this.manager;

        // The timeouts map receives the STS index reported at start; onStopped later overwrites it
        // with the last STS index.
        service.states2.put(this.sessionId, RangingState.RANGING);
        StartStatus info = StartStatus.parse(parameters);
        service.timeouts.put(this.sessionId, info.stsIndex);
        service.callbacks.put(this.sessionId, this);

        if (this.stepDetectCallback != null) {
            Log.i("DKF-QcomRangingService:", "unregister step detect callback");
            int slot = this.slot;

            VehicleConnection vehicle = ConnectionManager.findVehicleById(slot);
            if (vehicle != null) {
                vehicle.stopRanging();
                // Only this start path records the STS key on the vehicle as its UWB session id.
                vehicle.uwbSessionId = stsKey;
            }
        }

        int index = info.stsIndex;
        Log.i("DKF-QcomRangingService:", "ranging start, sts index: " + index);
        service.opQueue.setResult(Boolean.TRUE);
    }

    @Override
    public final void onStartFailed(int reason, PersistableBundle parameters) {
        Log.i("DKF-QcomRangingService:", "ranging session onStartFailed, errorCode: " + reason);
        final QcomRangingService service = this.manager;
        service.opQueue.setResult(Boolean.FALSE);
    }

    @Override
    public final void onStopped(int reason, PersistableBundle parameters) {
        final QcomRangingService service = this.manager;

        // 更新状态
        service.states2.put(sessionId, RangingState.IDLE);

        // getInt yields 0 when the bundle has no last_sts_index entry, so 0 is stored then.
        int lastStsIndex = parameters.getInt("last_sts_index");
        service.timeouts.put(sessionId, lastStsIndex);

        if (this.stepDetectCallback != null) {
            Log.i("DKF-QcomRangingService:", "register step detect callback");
            int slot = this.slot;
            VehicleConnection vehicle = ConnectionManager.findVehicleById(slot);
            if (vehicle != null) {
                vehicle.startRanging();
            }
        }

        Log.i("DKF-QcomRangingService:", "onStopped, last sts: " + lastStsIndex);
        // 结束操作
        service.opQueue.setResult(Boolean.TRUE);
    }

    @Override
    public final void onStopFailed(int reason, PersistableBundle parameters) {
        final QcomRangingService service = this.manager;
        // Logs nothing and leaves the state as it was.
        service.opQueue.setResult(Boolean.FALSE);
    }

    /**
     * Links the session to a vehicle slot; the vehicle is touched only if this ran before the
     * callback and ConnectionManager.instance is non-null.
     */
    public final void bindStepDetect(int slot) {
        this.slot = slot;
        this.stepDetectCallback = ConnectionManager.instance;
    }

    @Override
    public final void onReconfigured(PersistableBundle parameters) {
    }

    @Override
    public final void onReconfigureFailed(int reason, PersistableBundle parameters) {
    }
}
