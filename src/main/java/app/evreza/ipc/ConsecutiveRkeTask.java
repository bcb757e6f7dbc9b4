/*
 * Sends one consecutive RKE command over BLE and blocks the running thread for up to 3 seconds
 * waiting for the vehicle's reply. run holds lock from before the send until the wait ends, so the
 * wait can only end when condition is signalled under that same lock. Failures are reported
 * through IccoaEvreZaService.postCommand with codes -1, 20002 or 20014, and a reply without error
 * goes to postCallback and notifyConsecutiveRkeConfirmation. On every exit it clears
 * manager.consecutiveRkeTask under taskLock and starts the next queued RKE task if there is one.
 */
package app.evreza.ipc;

import util.ByteUtils;
import app.uwb.LogHelper;
import com.xiaomi.evreza.iccoa.IccoaEvreZaService;
import tlv.TlvEntry;
import tlv.TlvTag;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 连续 RKE 命令任务。
 * 使用独立的锁和条件变量等待车辆回传结果。
 */
public final class ConsecutiveRkeTask extends KeyedTask implements Runnable {
    public final VehicleManager manager;
    public final int functionId;
    public final int actionId;
    public final String caller;
    public final ReentrantLock lock;
    public final Condition condition;
    /**
     * True only between a successful send and the end of the wait, marking when a reply signal is
     * expected.
     */
    public volatile boolean waitingForRsp = false;
    public volatile boolean statusError = false;
    public volatile String statusMessage;
    public final IccoaCallback callback;
    /**
     * Compared with expectedData after a reply. A mismatch is only logged and still counts as
     * success.
     */
    public byte[] returnData;
    public final byte[] expectedData;
    public byte[] rkeResultData;

    public ConsecutiveRkeTask(int functionId, int actionId, IccoaCallback callback,
                              VehicleManager manager, String keyId, String caller, byte[] expectedData) {
        super(keyId);
        this.manager = manager;
        this.functionId = functionId;
        this.actionId = actionId;
        this.expectedData = expectedData;
        this.caller = caller;
        this.callback = callback;
        this.lock = new ReentrantLock();
        this.condition = this.lock.newCondition();
    }

    /**
     * Builds three TLVs: tag 0x80 holds the function id bytes from intToBytes, tag 0x81 holds one
     * action byte, and tag 0x88 holds expectedData. They are joined and wrapped in a
     * VEHICLE_CMD_7F76 TLV. Only the low 8 bits of actionId survive, so 257 is sent as 1.
     */
    public final byte[] buildRkeCommand() {
        TlvEntry tlvFunction = new TlvEntry(
                new TlvTag((byte) -128),
                VehicleManager.intToBytes(functionId));
        TlvEntry tlvAction = new TlvEntry(
                new TlvTag((byte) -127),
                new byte[]{(byte) actionId});
        TlvEntry tlvData = new TlvEntry(
                new TlvTag((byte) -120),
                expectedData);
        byte[] inner = ByteUtils.concat(tlvFunction.toBytes(), tlvAction.toBytes(), tlvData.toBytes());
        return new TlvEntry(new TlvTag(VehicleManager.VEHICLE_CMD_7F76), inner).toBytes();
    }

    @Override
    public final void run() {
        String TAG = "ICCOA2_VehicleManager";
        StringBuilder builder = new StringBuilder("ConsecutiveRkeTask run begin, keyId=");
        builder.append(keyId);
        builder.append(", functionId=");
        builder.append(functionId);
        builder.append(", actionId=");
        builder.append(actionId);
        builder.append(", data=");
        LogHelper.appendBytes(expectedData, builder, ", caller=");
        ByteUtils.logInfo(TAG, builder.append(caller).toString());
        // The lock is taken before sending, so a signaller that also takes lock cannot signal
        // before await has released it.
        lock.lock();
        SUCCESS:
        {
            boolean sent = false;
            try {
                byte[] cmd = buildRkeCommand();
                // Sent with type 2 and status 8192. A false result means the key had no ready
                // connection.
                sent = manager.bleConnection.sendDataType(keyId, 2, 8192, cmd);
                if (!sent) {
                    ByteUtils.logError(TAG, "ConsecutiveRkeTask Step-6 : consecutiveRkeCmd send fail");
                    if (callback != null) IccoaEvreZaService.postCommand(-1, this.callback, "consecutiveRkeCmd BLE msg send fail");
                    break SUCCESS;
                }

                // timeout 3s, status code 20002
                ByteUtils.logInfo(TAG, "ConsecutiveRkeTask Step-8 : waiting consecutiveRkeCmd rsp from vehicle");
                waitingForRsp = true;
                // await returns false once the 3 seconds run out without a signal, giving status
                // 20002.
                if (!condition.await(3, TimeUnit.SECONDS)) {
                    waitingForRsp = false;
                    ByteUtils.logError(TAG, "ConsecutiveRkeTask mConsecutiveRkeCmdCondition await timeout");
                    if (callback != null) IccoaEvreZaService.postCommand(20002, callback, "waiting consecutiveRkeCmd rsp from vehicle timeout");
                    break SUCCESS;
                }
                waitingForRsp = false;
                // Error is checked before the result data, so an error reply never reaches the
                // confirmation path.
                if (statusError) {
                    ByteUtils.logError(TAG, "ConsecutiveRkeTask Step-8 : waiting consecutiveRkeCmd rsp from vehicle status error=" + statusMessage);
                    if (callback != null) IccoaEvreZaService.postCommand(20014, callback, statusMessage);
                } else {
                    ByteUtils.logInfo(TAG, "ConsecutiveRkeTask Step-8 : got consecutiveRkeCmd rsp from vehicle, mRkeResultStatus = "
                            + ByteUtils.toHex(rkeResultData));
                    if (!Arrays.equals(expectedData, returnData)) {
                        ByteUtils.logWarn(TAG, "ConsecutiveRkeTask Step-8 ExpectedData not match, mExpectedDataOfConsecutiveRkeTask = "
                                + ByteUtils.toHex(expectedData) + " mReturnDataOfConsecutiveRkeTask = " + ByteUtils.toHex(returnData));
                    }
                    if (callback != null) IccoaEvreZaService.postCallback(this.callback, null);
                    // The result status is reduced to an int with toInt before being passed on
                    // with the returned data.
                    VehicleManager.notifyConsecutiveRkeConfirmation(
                            manager, keyId, functionId, actionId,
                            VehicleManager.toInt(rkeResultData), returnData, caller);
                }
            } catch (InterruptedException e) {
                ByteUtils.logError(TAG, "ConsecutiveRkeTask Step-8 Interrupted");
                if (callback != null) IccoaEvreZaService.postCommand(-1, this.callback, "RkeTask Step-5 Interrupted");
            } finally {
                // Runs on every path, including the early breaks and interruption. Clearing
                // consecutiveRkeTask before tryNextRkeTask lets the next queued task take its
                // place.
                lock.unlock();
                ByteUtils.logInfo(TAG, "ConsecutiveRkeTask run finish");
                synchronized (manager.taskLock) {
                    manager.consecutiveRkeTask = null;
                    if (!manager.rkeTaskQueue.isEmpty()) {
                        ByteUtils.logInfo(TAG, "ConsecutiveRkeTask run a waiting list task");
                        VehicleManager.tryNextRkeTask(manager);
                    }
                }
            }
        }
    }
}
