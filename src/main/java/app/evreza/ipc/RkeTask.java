/*
 * Runs one remote command for a key in five steps. First it gets a vehicle random number, using
 * the cached one or asking over BLE and waiting for it. It then has the secure element sign the
 * command with that number and sends the signed auth response. Next it waits for the vehicle's
 * check, and for non-special keys also for the run result. Other threads wake the waits through
 * three Conditions on one lock and report through the volatile flags. Every exit reports through
 * VehicleManager's static helpers, and the finally block starts the next queued task.
 */
package app.evreza.ipc;

import android.util.Pair;

import apdu.ApduCommand;
import apdu.ApduResponse;
import tlv.TlvEntry;
import tlv.TlvTag;
import se.ApduChannel;
import util.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class RkeTask extends KeyedTask implements Runnable {
    private static final String TAG = "ICCOA2_VehicleManager";
    /**
     * Codes passed to postCommand: -1 for local failures, 20002 for wait timeouts and 20014 when
     * the vehicle reports an error status.
     */
    private static final int ERROR_UNKNOWN = -1;
    private static final int ERROR_OPERATION_TIMEOUT = 20002;
    private static final int ERROR_OPERATION_REJECT = 20014;

    public final String caller;
    public final int functionId;
    public final int actionId;
    public final IccoaCallback callback;
    /**
     * All three conditions belong to this lock. run holds it for the whole task except while
     * inside await, which releases it, so a signalling thread can take the lock only at those
     * points.
     */
    public final ReentrantLock lock = new ReentrantLock();
    public final Condition randomNumReqCondition = lock.newCondition();
    public final Condition rkeCmdCheckCondition = lock.newCondition();
    public final Condition rkeCmdResultCondition = lock.newCondition();
    /**
     * Written by other threads and read after a wakeup; volatile makes those writes visible to the
     * task thread.
     */
    public volatile boolean resultReceived = false;
    public volatile boolean bleDisconnected = false;
    public volatile boolean awaiting = false;
    public volatile boolean statusError = false;
    public volatile String statusMessage;
    public final VehicleManager manager;
    /**
     * Result bytes read in Step 5 and turned into an int by VehicleManager.toInt.
     */
    public byte[] resultStatus;
    public final byte[] sessionKey;

    public RkeTask(int functionId, int actionId, IccoaCallback callback, VehicleManager manager, String keyId, String caller, byte[] sessionKey) {
        super(keyId);
        this.manager = manager;
        this.functionId = functionId;
        this.actionId = actionId;
        this.caller = caller;
        this.callback = callback;
        this.sessionKey = sessionKey;
    }

    /**
     * Nests TLVs as follows: the function id and action id TLVs go inside a VEHICLE_CMD_7F70 TLV,
     * which goes inside tag 87. The session key comes before that wrapper, and the signature and
     * applet random come after it. All of this is wrapped in a VEHICLE_CMD_7F2D TLV. The session
     * key and command TLVs match those in the sign command, so the vehicle receives the same
     * command that was signed.
     */
    public final byte[] buildAuthResponse(byte[] signature, byte[] appletRandom) {
        TlvEntry sessionKeyTlv = new TlvEntry(new TlvTag((byte) -119), sessionKey);
        TlvEntry functionIdTlv = new TlvEntry(new TlvTag((byte) -128), VehicleManager.intToBytes(functionId));
        // Only the low 8 bits of actionId are kept, so 257 would be sent as 1.
        TlvEntry actionIdTlv = new TlvEntry(new TlvTag((byte) -127), new byte[]{(byte) actionId});
        byte[] commandTlvs = ByteUtils.concat(functionIdTlv.toBytes(), actionIdTlv.toBytes());
        TlvEntry commandTlv = new TlvEntry(new TlvTag(VehicleManager.VEHICLE_CMD_7F70), commandTlvs);
        TlvEntry commandWrapperTlv = new TlvEntry(new TlvTag((byte) 87), commandTlv.toBytes());
        byte[] authRspBody = ByteUtils.concatAll(sessionKeyTlv.toBytes(), commandWrapperTlv.toBytes(), new TlvEntry(new TlvTag((byte) -98), signature).toBytes(), new TlvEntry(new TlvTag((byte) -100), appletRandom).toBytes());
        return new TlvEntry(new TlvTag(VehicleManager.VEHICLE_CMD_7F2D), authRspBody).toBytes();
    }

    /**
     * Returns a pair of signature and applet random, or null after telling the vehicle over BLE
     * why signing stopped.
     */
    public final Pair exchangeSignApdu(byte[] randomNum) {
        VehicleManager ser = manager;
        int rst = VehicleManager.tryOpenChannel(ser);

        int channelOpenErrorTimes = 0;
        // Result 20001 triggers up to three more tries, sleeping 1 s, 2 s and then 3 s. That makes
        // at most four opens and about 6 s of waiting. An interrupted sleep is only logged, and
        // the loop goes on.
        while (rst == 20001 && channelOpenErrorTimes < 3) {
            channelOpenErrorTimes++;
            ByteUtils.logInfo(TAG, "RkeTask Step-3 sign open channel busy, retry sign later, retryTimes=" + channelOpenErrorTimes);
            try {
                long sleepTime = 1000L * channelOpenErrorTimes;
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                ByteUtils.logError(TAG, "RkeTask Step-3 retry open channel sleep wait error", e);
            }

            rst = VehicleManager.tryOpenChannel(ser);
        }
        String keyId = this.keyId;
        CallbackDispatcher helper = ser.bleConnection;
        // Any non-zero result left after the retries sends status 8195 with an empty body and
        // stops.
        if (rst != 0) {
            ByteUtils.logWarn(TAG, "RkeTask Step-3 : SecureHardware not opened");
            boolean sendSuccess = helper.sendDataType(keyId, 2, 8195, new byte[0]); // STATUS_DISALLOW_ACCESS_SE
            if (!sendSuccess) {
                ByteUtils.logWarn(TAG, "RkeTask Step-3 : STATUS_DISALLOW_ACCESS_SE msg send fail");
            }
            return null;
        }

        TlvEntry sessionKeyTlv = new TlvEntry(new TlvTag((byte) -119), sessionKey);
        TlvEntry functionIdTlv = new TlvEntry(new TlvTag((byte) -128), VehicleManager.intToBytes(functionId));
        TlvEntry actionIdTlv = new TlvEntry(new TlvTag((byte) -127), new byte[]{(byte) actionId});
        byte[] commandTlvs = ByteUtils.concat(functionIdTlv.toBytes(), actionIdTlv.toBytes());
        TlvEntry commandTlv = new TlvEntry(new TlvTag(VehicleManager.VEHICLE_CMD_7F70), commandTlvs);
        TlvEntry commandWrapperTlv = new TlvEntry(new TlvTag((byte) 87), commandTlv.toBytes());
        // The sign data adds the random number under tag -118 to the same session key and command
        // wrapper used in the auth response.
        byte[] signCmdData = ByteUtils.concatAll(sessionKeyTlv.toBytes(), commandWrapperTlv.toBytes(), new TlvEntry(new TlvTag((byte) -118), randomNum).toBytes());

        ApduCommand signCmd = new ApduCommand(-122, 0);
        signCmd.data = signCmdData;
        byte[] rkeSignCmdFullApdu = signCmd.build().toBytes();

        ByteUtils.logDebug(TAG, "RkeTask Step-3 : rkeSignCmdFullApdu = " + ByteUtils.toHex(rkeSignCmdFullApdu));
        ApduChannel seHelper = ser.channelClient;
        byte[] rkeSignRspFullApdu = seHelper.transmit(rkeSignCmdFullApdu);
        ByteUtils.logDebug(TAG, "RkeTask Step-3 : rkeSignRspFullApdu = " + ByteUtils.toHex(rkeSignRspFullApdu));
        // The channel is closed right after the one transmit, so each sign opens and closes its
        // own channel.
        seHelper.close();

        ApduResponse rkeSignRspApduObj = ApduResponse.parse(rkeSignRspFullApdu);
        // Only a parsed response with status word 0x9000 goes on; a null parse or any other status
        // sends 8195.
        if (rkeSignRspApduObj != null && rkeSignRspApduObj.statusWord == 0x9000) {

            byte[] rkeSignRspApduObjBytes = rkeSignRspApduObj.getData();
            ArrayList rkeSignRspTlvs = ByteUtils.parseTlvs(rkeSignRspApduObjBytes);

            byte[] randomNumRspSignTag = new byte[]{-98};
            int randomNumRspSignTagMatchTime = 0;
            byte[] signData = null;
            byte[] randomNumTag = new byte[]{-100};
            int randomNumTagMatchTime = 0;
            byte[] appletRandom = null;

            // The signature tag value must be 64 bytes and the random tag value 16 bytes. A wrong
            // length stops at once with 8196, and unknown tags are only logged.
            for (Object rkeSignRspTlvObj : rkeSignRspTlvs) {
                TlvEntry rkeSignRspTlv = (TlvEntry) rkeSignRspTlvObj;

                boolean randomNumRspSignTagCheck = Arrays.equals(rkeSignRspTlv.tag.bytes, randomNumRspSignTag);
                byte[] rkeSignRspTlvContent = rkeSignRspTlv.value;
                if (randomNumRspSignTagCheck) {
                    randomNumRspSignTagMatchTime = randomNumRspSignTagMatchTime + 1;

                    if (rkeSignRspTlvContent.length == 64) {
                        signData = rkeSignRspTlvContent;
                    } else {
                        ByteUtils.logWarn(TAG, "RkeTask Step-3 : rkeSignRspFullApdu data error : sign head not match");
                        // 开始发蓝牙信息直接终止通讯
                        // [2 8196] is error status, that's means STATUS_TLV_INVALID
                        boolean sendSuccess = helper.sendDataType(keyId, 2, 8196, new byte[0]);
                        if (!sendSuccess) {
                            ByteUtils.logWarn(TAG, "RkeTask Step-3 : STATUS_TLV_INVALID msg send fail");
                        }
                        return null;
                    }
                } else if (Arrays.equals(rkeSignRspTlv.tag.bytes, randomNumTag)) {
                    randomNumTagMatchTime = randomNumTagMatchTime + 1;
                    if (rkeSignRspTlvContent.length == 16) {
                        appletRandom = rkeSignRspTlvContent;
                    } else {
                        ByteUtils.logWarn(TAG, "RkeTask Step-3 : rkeSignRspFullApdu data error : applet random head not match");
                        // 开始发蓝牙信息直接终止通讯
                        boolean sendSuccess = helper.sendDataType(keyId, 2, 8196, new byte[0]);
                        if (!sendSuccess) {
                            ByteUtils.logWarn(TAG, "RkeTask Step-3 : STATUS_TLV_INVALID msg send fail");
                        }
                        return null;
                    }
                } else {
                    String tagValue = ByteUtils.toHex(rkeSignRspTlv.tag.bytes);
                    ByteUtils.logInfo(TAG, "RkeTask Step-3 : rkeSignRspFullApdu got unknown TAG = " + tagValue);
                }
            }

            // Each tag must appear exactly once. Two 64-byte signature TLVs give a count of 2 and
            // are rejected, and a missing random gives 0 and is rejected too.
            if (!(randomNumRspSignTagMatchTime == 1 && randomNumTagMatchTime == 1)) {
                ByteUtils.logWarn(TAG, "RkeTask Step-3 : rkeSignRspFullApdu apdu not full");
                // 开始发蓝牙信息直接终止通讯
                boolean sendSuccess = helper.sendDataType(keyId, 2, 8196, new byte[0]);
                if (!sendSuccess) {
                    ByteUtils.logWarn(TAG, "RkeTask Step-3 : STATUS_TLV_INVALID msg send fail");
                }
                return null;
            }

            return new Pair<byte[], byte[]>(signData, appletRandom);
        } else {
            ByteUtils.logWarn(TAG, "RkeTask Step-3 : rkeSignRspFullApdu not valid !!! STOP");
            // 开始发蓝牙信息直接终止通讯
            boolean sendSuccess = helper.sendDataType(keyId, 2, 8195, new byte[0]); // STATUS_DISALLOW_ACCESS_SE
            if (!sendSuccess) {
                ByteUtils.logWarn(TAG, "RkeTask Step-3 : STATUS_DISALLOW_ACCESS_SE msg send fail");
            }
            return null;
        }
    }

    @Override
    public final void run() {
        ByteUtils.logDebug(TAG, "RkeTask run begin keyId=" + keyId + ", functionId=" + functionId + ", actionId=" + actionId + ", caller=" + caller);
        byte[] randomNum = null;
        // The random-number map is shared with other threads, so it is read and changed only under
        // the status lock.
        synchronized (VehicleManager.getStatusLock(manager)) {
            randomNum = (byte[]) VehicleManager.getRandomNums(manager).get(this.keyId);
        }
        lock.lock();
        try {
            // The cached number is used only for non-special keys; special keys always ask the
            // vehicle for a fresh one.
            if (randomNum != null && !BleConstants.isSpecialKeyId(keyId)) {
                ByteUtils.logDebug(TAG, "RkeTask jump Step1&Step2 for known rkeRandomNum");
            } else {
                // Step 1: 请求随机数，最多重试 1 次
                int currentGetRandomNumTimes = 1;
                // At most two rounds. Each round sends a request of type 8192 with body {-117, 0}
                // and waits 3 s, so a silent vehicle ends the task after about 6 s with a timeout.
                while (currentGetRandomNumTimes <= 2) {
                    if (bleDisconnected) {
                        ByteUtils.logWarn(TAG, "RkeTask Step-1 : stop task for ble disconnected");
                        VehicleManager.postCommand(ERROR_UNKNOWN, callback, "ble disconnected");
                        return;
                    }
                    ByteUtils.logDebug(TAG, "RkeTask Step-1 : request random num");
                    boolean sendSuccess = VehicleManager.getBleConnection(manager).sendDataType(keyId, 2, 8192, new byte[]{-117, 0});
                    if (!sendSuccess) {
                        ByteUtils.logWarn(TAG, "RkeTask Step-1 : request random num BLE msg send fail");
                        VehicleManager.postCommand(ERROR_UNKNOWN, callback, "request random num BLE msg send fail");
                        return;
                    }
                    // Step 2: 根据 vehicle 返回的 auth 请求获取 random num
                    try {
                        ByteUtils.logDebug(TAG, "RkeTask Step-2 : waiting auth req from vehicle");
                        // await releases the lock while waiting and returns false once 3 s pass
                        // without a signal.
                        boolean await = randomNumReqCondition.await(3, TimeUnit.SECONDS);
                        if (await) {
                            synchronized (VehicleManager.getStatusLock(manager)) {
                                randomNum = (byte[]) VehicleManager.getRandomNums(manager).get(this.keyId);
                            }
                            ByteUtils.logDebug(TAG, "RkeTask Step-2 : got auth req from vehicle, rkeRandomNum=" + ByteUtils.toHex(randomNum));
                            break;
                        }
                        if (currentGetRandomNumTimes == 2) {
                            ByteUtils.logWarn(TAG, "RkeTask mRandomNumReqCondition await timeout, reach max try times, just stop");
                            // 遇到超时停止继续执行
                            VehicleManager.postCommand(ERROR_OPERATION_TIMEOUT, callback, "waiting auth req from vehicle timeout");
                            return;
                        }

                        ByteUtils.logWarn(TAG, "RkeTask mRandomNumReqCondition await timeout, retry for currentGetRandomNumTimes=" + currentGetRandomNumTimes);
                        currentGetRandomNumTimes++;
                    } catch (InterruptedException ie) {
                        ByteUtils.logWarn(TAG, "RkeTask Step-2 Interrupted");
                        VehicleManager.postCommand(ERROR_UNKNOWN, callback, "RkeTask Step-2 Interrupted");
                        return;
                    }
                }
            }
            // The number is removed before signing, so it is not there for the next task's
            // cached-number check.
            synchronized (VehicleManager.getStatusLock(manager)) {
                VehicleManager.getRandomNums(manager).remove(this.keyId);
            }

            // Step 3: 签名
            Pair<byte[], byte[]> signData = exchangeSignApdu(randomNum);
            if (signData == null) {
                VehicleManager.postCommand(ERROR_UNKNOWN, callback, "rke auth rsp sign fail");
                return;
            }

            byte[] authRspData = buildAuthResponse(signData.first, signData.second);
            ByteUtils.logDebug(TAG, "RkeTask Step-3 : send rke auth rsp = " + ByteUtils.toHex(authRspData));

            // The auth response goes out with the same type and code, 2 and 8192, used for the
            // random-number request.
            boolean sendSuccess = VehicleManager.getBleConnection(manager).sendDataType(keyId, 2, 8192, authRspData);
            if (!sendSuccess) {
                ByteUtils.logWarn(TAG, "RkeTask Step-3 : send rke auth rsp BLE msg send fail");
                VehicleManager.postCommand(ERROR_UNKNOWN, callback, "send rke auth rsp BLE msg send fail");
                return;
            }

            // Step 4: 等待 rke cmd check 后返回执行结果
            try {
                ByteUtils.logDebug(TAG, "RkeTask Step-4 : waiting rke cmd check result from vehicle");
                // awaiting is true only while this thread is inside a wait.
                awaiting = true;
                boolean await = rkeCmdCheckCondition.await(3, TimeUnit.SECONDS);
                if (!await) {
                    awaiting = false;
                    ByteUtils.logWarn(TAG, "RkeTask Step-4 : mRkeCmdCheckCondition await timeout");
                    // 清理缓存默认状态
                    synchronized (VehicleManager.getStatusLock(manager)) {
                        VehicleManager.getRandomNums(manager).remove(this.keyId);
                    }
                    // 执行失败回调
                    VehicleManager.postCommand(ERROR_OPERATION_TIMEOUT, callback, "waiting rke cmd check result from vehicle timeout");
                    return;
                }
                awaiting = false;
                // Checked only after a signal. A true value ends the task with code 20014 and
                // statusMessage as its text.
                if (statusError) {
                    ByteUtils.logWarn(TAG, "RkeTask Step-4 : waiting rke cmd check result from vehicle status error=" + statusMessage);
                    VehicleManager.postCommand(ERROR_OPERATION_REJECT, callback, statusMessage);
                    return;
                }
                ByteUtils.logDebug(TAG, "RkeTask Step-4 : got rke cmd check result from vehicle");
            } catch (InterruptedException ie) {
                ByteUtils.logWarn(TAG, "RkeTask Step-4 Interrupted");
                VehicleManager.postCommand(ERROR_UNKNOWN, callback, "RkeTask Step-4 Interrupted");
                return;
            }
            // Special keys skip Step 5 and report success right after the check; other keys also
            // wait for the run result.
            if (!BleConstants.isSpecialKeyId(keyId)) {
                // Step 5: 等待结果返回
                try {
                    ByteUtils.logDebug(TAG, "RkeTask Step-5 : waiting rke cmd run result from vehicle");
                    // A Condition does not remember a signal sent before await. When the result
                    // has already arrived, the task skips the wait instead of timing out.
                    if (resultReceived) {
                        ByteUtils.logInfo(TAG, "RkeTask Step-5 : rke cmd run result already got early");
                    } else {
                        if (bleDisconnected) {
                            ByteUtils.logWarn(TAG, "RkeTask Step-5 : stop task for ble disconnected");
                            VehicleManager.postCommand(ERROR_UNKNOWN, callback, "ble disconnected");
                            return;
                        }
                        awaiting = true;
                        int mNfcTimeOut = 3;
                        if (BleConstants.isSpecialKeyId(keyId)) {
                            mNfcTimeOut = 20;
                        }

                        boolean await = rkeCmdResultCondition.await(mNfcTimeOut, TimeUnit.SECONDS);
                        if (!await) {
                            awaiting = false;
                            ByteUtils.logWarn(TAG, "RkeTask Step-5 : mRkeCmdResultCondition await timeout");
                            VehicleManager.postCommand(ERROR_OPERATION_TIMEOUT, callback, "waiting rke cmd run result from vehicle timeout");
                            return;
                        }
                        // reset awaiting value
                        awaiting = false;
                        // A disconnect can also be the cause of the wakeup, so it is checked
                        // before the status.
                        if (bleDisconnected) {
                            ByteUtils.logWarn(TAG, "RkeTask Step-5 : interrupt task for ble disconnected");
                            VehicleManager.postCommand(ERROR_UNKNOWN, callback, "ble disconnected");
                            return;
                        }
                        if (statusError) {
                            ByteUtils.logWarn(TAG, "RkeTask Step-5 : waiting rke cmd run result from vehicle status error=" + statusMessage);
                            VehicleManager.postCommand(ERROR_OPERATION_REJECT, callback, statusMessage);
                            return;
                        }
                    }

                    ByteUtils.logDebug(TAG, "RkeTask Step-5 : got rke cmd run result from vehicle, mRkeResultStatus = " + ByteUtils.toHex(resultStatus));

                    // Success is posted first, then the execution status is sent with resultStatus
                    // turned into an int.
                    VehicleManager.postCallback(callback);
                    VehicleManager.dispatchExecutionStatus(manager, this.keyId, this.functionId, this.actionId, VehicleManager.toInt(resultStatus), this.caller);
                } catch (InterruptedException ie) {
                    ByteUtils.logWarn(TAG, "RkeTask Step-5 Interrupted");
                    VehicleManager.postCommand(ERROR_UNKNOWN, callback, "RkeTask Step-5 Interrupted");
                }
            } else {
                VehicleManager.postCallback(callback);
            }
        } finally {
            // The finally block runs on every return path, early failures included. It releases
            // the lock, then under the task lock clears the manager's task reference before any
            // queued task is started.
            lock.unlock();
            ByteUtils.logDebug(TAG, "RkeTask run finish");
            // 处于等待队列中的 RkeTask 取出来开始执行
            synchronized (VehicleManager.getTaskLock(manager)) {
                //  重置 manager 的 rkeTask 引用咯
                VehicleManager.clearRkeTask(manager);
                if (!VehicleManager.getRkeTaskQueue(manager).isEmpty()) {
                    ByteUtils.logDebug(TAG, "RkeTask run a waiting list task");
                    VehicleManager.tryNextRkeTask(manager);
                }
            }
        }
    }
}
