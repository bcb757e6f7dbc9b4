/*
 * Runs one of several deferred actions on a target object, with the action chosen by kind at
 * construction. The target must be of the type that kind expects, since run casts it; a mismatch
 * throws ClassCastException. Kinds 1 to 5 cover session status delivery, UWB enable, two
 * pull-alive config refreshes and a listener death handler; any kind outside 0 to 5 processes a
 * BLE connection.
 */
package app.task;

import android.util.Pair;

import com.xiaomi.evreza.iccoa.IccoaEvreZaService;

import util.ByteUtils;
import app.ble.BleGattCallback;
import app.evreza.ipc.BleKeyContext;
import app.evreza.ipc.DeathRecipient;
import app.evreza.ipc.EvreZaCallbackStub;
import app.evreza.ipc.IccoaDigitalKeyServiceBinder;
import app.uwb.LogHelper;
import app.uwb.QcomRangingService;
import nearby.ble.BleConnectionInfo;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                LogHelper.fail(this.target);
                throw null;
            case 1:
                UwbSession uwbSession = (UwbSession) this.target;
                // Delivers the session's handle and id as a Pair plus its state byte, all read
                // when run executes, not when the runnable was built.
                uwbSession.callback.onSessionStatus(new Pair(Integer.valueOf(uwbSession.sessionHandle), Integer.valueOf(uwbSession.sessionId)), (byte) uwbSession.sessionState);
                return;
            case 2:
                QcomRangingService qcomRangingService = (QcomRangingService) this.target;
                qcomRangingService.enableUwb();
                return;
            case 3:
                ((IccoaEvreZaService) this.target).bleManager.handleRefreshPullAliveConfig();
                return;
            case 4:
                IccoaDigitalKeyServiceBinder iccoaHolder = (IccoaDigitalKeyServiceBinder) this.target;
                iccoaHolder.service.bleManager.handleRefreshPullAliveConfig();
                return;
            case 5:
                DeathRecipient deathRecipient = (DeathRecipient) this.target;
                // Taken on the manager's registerLock so the re-registration does not interleave
                // with other holders of that lock. Action 2 is sent with a fresh callback stub,
                // the keyId string, and keyId decoded from hex into bytes.
                synchronized (((BleKeyContext) deathRecipient.owner).manager.registerLock) {
                    ByteUtils.log("ICCOA2_VehicleManager", "ListenerDeathRecipient binderDied trigger updateVehicleStatusRegisterAction");
                    Object owner = deathRecipient.owner;
                    ((BleKeyContext) owner).manager.updateVehicleStatusRegisterAction(2, new EvreZaCallbackStub(), ((BleKeyContext) owner).keyId, ByteUtils.hexToBytes(((BleKeyContext) owner).keyId));
                }
                return;
            default:
                BleGattCallback bleGattCallback = (BleGattCallback) this.target;
                ((BleConnectionInfo) bleGattCallback.owner).process();
                return;
        }
    }
}
