/*
 * Routes one BLE notification from the vehicle for a given key to the VehicleManager tasks waiting
 * on it. Task type 0 feeds a pending proprietary-data request. Any other type is RKE data, offered
 * in turn to the current RkeTask, the ConsecutiveRkeTask, the RequestStatusTask, the entry-status
 * handler and, for special key ids, the execution-status notifier. Task references are read under
 * the manager's taskLock. Results are then written into the task object, and its Condition is
 * signalled under the task's own lock to wake any thread waiting on it. RKE payloads are a
 * two-byte tag, one skipped byte, then elements of one-byte tag, one-byte length and value.
 */
package app.evreza.ipc;

import com.xiaomi.evreza.iccoa.IccoaEvreZaService;

import nearby.ble.BleDataPacket;
import app.uwb.LogHelper;
import tlv.TlvEntry;
import util.ByteUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class BleNotifyTask implements Runnable {
    /**
     * Selects the path in run: 0 handles proprietary data, and every other value is treated as RKE
     * data.
     */
    public final int taskType;
    /**
     * Only its owner is used, and that owner must be a VehicleManager or run throws
     * ClassCastException at the cast.
     */
    public final VehicleAuthCallback authCallback;
    public final String keyId;
    /**
     * Supplies the two-byte status and the payload bytes that run parses.
     */
    public final BleDataPacket packet;

    public BleNotifyTask(VehicleAuthCallback authCallback, String keyId, BleDataPacket packet, int taskType) {
        this.taskType = taskType;
        this.authCallback = authCallback;
        this.keyId = keyId;
        this.packet = packet;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0:
                // Proprietary data notification
                String keyId = this.keyId;
                BleDataPacket dataPacket = this.packet;
                VehicleManager vehicleManager = (VehicleManager) this.authCallback.owner;
                short statusValue = dataPacket.status;
                byte[] data = dataPacket.getData();
                ByteUtils.logInfo("ICCOA2_VehicleManager", "handleNotifyVehicleProprietaryBleData keyId=" + keyId + ", status = " + ((int) statusValue) + ", data=" + ByteUtils.toHex(data));
                RequestProprietaryDataTask requestProprietaryDataTask;
                // The task is read under taskLock and then used as a local snapshot, so a task
                // installed after this point does not receive this notification.
                synchronized (vehicleManager.taskLock) {
                    requestProprietaryDataTask = vehicleManager.proprietaryTask;
                }
                // With no pending request, or one for a different key, the notification is dropped
                // without logging or signalling.
                if (requestProprietaryDataTask != null && requestProprietaryDataTask.keyId.equals(keyId)) {
                    IccoaCallback callback = requestProprietaryDataTask.callback;
                    Condition condition = requestProprietaryDataTask.responseCondition;
                    ReentrantLock reentrantLock = requestProprietaryDataTask.lock;
                    // Only status 8192 (0x2000) leads to parsing; any other status is reported to
                    // the callback as error 20014.
                    if (statusValue == 8192) {
                        // The payload needs at least two bytes and must start with 0x81 (the
                        // signed byte -127). For example, 81 02 AB CD passes, while 82 ... or a
                        // lone 81 is rejected with code -1.
                        if (data.length < 2 || data[0] != -127) {
                            ByteUtils.logError("ICCOA2_VehicleManager", "RequestProprietaryDataTask notifyBleCustomData rsp format error : " + ByteUtils.toHex(data));
                            IccoaEvreZaService.postCommand(-1, callback, "rsp format error");
                        } else {
                            StringBuilder sb = null;
                            TlvEntry entry = null;
                            try {
                                // Only the first parsed TLV entry is kept. An empty parse result
                                // raises IndexOutOfBoundsException, which leaves entry null and
                                // leads to the parse-fail error below.
                                entry = ByteUtils.parseTlv(data).get(0);
                            } catch (IndexOutOfBoundsException ignored) {
                            }
                            if (entry != null) {
                                // On success no callback is posted here; the response value is
                                // left on the task for the woken thread to pick up.
                                requestProprietaryDataTask.response = entry.value;
                            } else {
                                sb = new StringBuilder();
                                sb.append("RequestProprietaryDataTask notifyBleCustomData rsp format error(parse fail) : ");
                                sb.append(ByteUtils.toHex(data));
                                ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                IccoaEvreZaService.postCommand(-1, callback, "rsp format error");
                            }
                        }
                    } else {
                        ByteUtils.logError("ICCOA2_VehicleManager", "RequestProprietaryDataTask notifyBleCustomData status=" + ((int) statusValue));
                        // The status goes out as four lowercase hex digits. Formatter maps a
                        // negative short to its unsigned value, so status 0x6A82 gives "6a82" and
                        // -32768 gives "8000".
                        IccoaEvreZaService.postCommand(20014, callback, String.format("%04x", Short.valueOf(statusValue)));
                    }
                    // Reached for every matching key, whether a response was stored or an error
                    // posted, so the requesting thread is released in each outcome.
                    reentrantLock.lock();
                    condition.signal();
                    reentrantLock.unlock();
                    return;
                } else {
                    return;
                }
            default:
                // RKE data notification
                String rkeKeyId = this.keyId;
                BleDataPacket rkePacket = this.packet;
                VehicleManager rkeManager = (VehicleManager) this.authCallback.owner;
                short rkeStatus = rkePacket.status;
                byte[] rkeData = rkePacket.getData();
                // Here the status is logged as upper-case hex with a 0x prefix, e.g. 0x2000 for
                // 8192.
                ByteUtils.logInfo("ICCOA2_VehicleManager", "handleNotifyRkeBleData keyId=" + rkeKeyId + ", status = 0x" + String.format("%04x", Short.valueOf(rkeStatus)).toUpperCase() + ", data=" + ByteUtils.toHex(rkeData));
                RkeTask rkeTask;
                ConsecutiveRkeTask consecutiveTask;
                RequestStatusTask statusTask;
                // All three task references are read in one taskLock section so they form one
                // consistent snapshot. Each non-null one is then handled independently, so one
                // packet can reach several tasks.
                synchronized (rkeManager.taskLock) {
                    rkeTask = rkeManager.rkeTask;
                    consecutiveTask = rkeManager.consecutiveRkeTask;
                    statusTask = rkeManager.requestStatusTask;
                }
                if (rkeTask != null) {
                    // A key mismatch is only logged; processing continues with the consecutive
                    // task, the status task and the later handlers.
                    if (!rkeTask.keyId.equals(rkeKeyId)) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "RkeTask notifyBleRkeData key not match, mKeyIdStr=" + rkeTask.keyId);
                    } else if (!rkeTask.awaiting || rkeStatus == 8192) {
                        // Payloads shorter than three bytes are ignored here, with no log and no
                        // signal.
                        if (rkeData.length >= 3) {
                            ByteBuffer buffer = ByteBuffer.wrap(rkeData);
                            // Two-byte tag followed by one byte that is skipped
                            int rkeTag = ((buffer.get() & 255) << 8) | (buffer.get() & 255);
                            buffer.get();
                            // 32555 is tag 0x7F2B, whose elements carry a 16-byte random number.
                            if (rkeTag == 32555) {
                                try {
                                    // Each element is read as tag, length, value. Only tag 0x8A
                                    // (-118) with length 16 is accepted; any other tag or length
                                    // is logged and ends the loop, keeping whatever was stored
                                    // before.
                                    while (buffer.hasRemaining()) {
                                        byte subTag = buffer.get();
                                        byte length = buffer.get();
                                        if (subTag != -118) {
                                            StringBuilder sb = new StringBuilder();
                                            sb.append("handleVehicleMsgAuthReqOfRkeTask unknown subTag=0x");
                                            sb.append(String.format("%02x", Byte.valueOf(subTag)).toUpperCase());
                                            ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                            break;
                                        } else if (length != 16) {
                                            StringBuilder sb = new StringBuilder();
                                            sb.append("handleVehicleMsgAuthReqOfRkeTask 7F2B-8A length error, got=");
                                            sb.append(length);
                                            ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                            break;
                                        } else {
                                            byte[] randomNum = new byte[16];
                                            buffer.get(randomNum, 0, 16);
                                            // The random number is stored per key in the manager's
                                            // randomNums under statusLock before the waiting
                                            // thread is woken, so the waiter finds it when it
                                            // resumes. A second 0x8A element overwrites the first
                                            // and signals again.
                                            synchronized (rkeTask.manager.statusLock) {
                                                rkeTask.manager.randomNums.put(rkeTask.keyId, randomNum);
                                            }
                                            rkeTask.lock.lock();
                                            rkeTask.randomNumReqCondition.signal();
                                            rkeTask.lock.unlock();
                                        }
                                    }
                                } catch (BufferUnderflowException e) {
                                    LogHelper.logHex(rkeData, new StringBuilder("handleVehicleMsgAuthReqOfRkeTask data format error:"), "ICCOA2_VehicleManager");
                                }
                            } else if (rkeTag == 32556) {
                                try {
                                    while (buffer.hasRemaining()) {
                                        byte subTag = buffer.get();
                                        byte length = buffer.get();
                                        if (subTag != -118) {
                                            StringBuilder sb = new StringBuilder();
                                            sb.append("handleVehicleMsgCheckRsp unknown subTag=");
                                            sb.append(subTag);
                                            ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                            break;
                                        } else if (length != 16) {
                                            StringBuilder sb = new StringBuilder();
                                            sb.append("handleVehicleMsgCheckRsp 7F2C-8A length error, got=");
                                            sb.append(length);
                                            ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                            break;
                                        } else {
                                            byte[] randomNum = new byte[16];
                                            buffer.get(randomNum, 0, 16);
                                            synchronized (rkeTask.manager.statusLock) {
                                                rkeTask.manager.randomNums.put(rkeTask.keyId, randomNum);
                                            }
                                            // Only this path logs the stored random number in hex.
                                            StringBuilder sb = new StringBuilder("handleVehicleMsgCheckRsp update vehicleRkeRandomNum for key=");
                                            sb.append(rkeTask.keyId);
                                            sb.append(", RandomNum=");
                                            sb.append(ByteUtils.toHex(randomNum));
                                            ByteUtils.logInfo("ICCOA2_VehicleManager", sb.toString());
                                            rkeTask.lock.lock();
                                            rkeTask.rkeCmdCheckCondition.signal();
                                            rkeTask.lock.unlock();
                                        }
                                    }
                                } catch (BufferUnderflowException e) {
                                    LogHelper.logHex(rkeData, new StringBuilder("handleVehicleMsgCheckRsp data format error:"), "ICCOA2_VehicleManager");
                                }
                            } else if (rkeTag == 32626) {
                                // Tag 0x7F72 (32626) carries a command run result and is parsed
                                // here only for keys that are not special.
                                if (!BleConstants.isSpecialKeyId(rkeTask.keyId)) {
                                    try {
                                        // Counters record how often each required element appears,
                                        // so missing or repeated elements can be detected after
                                        // the loop.
                                        int actionCount = 0;
                                        int funIdCount = 0;
                                        int resultCount = 0;
                                        while (buffer.hasRemaining()) {
                                            byte subTag = buffer.get();
                                            // The length byte is sign-extended, so lengths from
                                            // 0x80 upward read as negative and fail the checks
                                            // below.
                                            int length = buffer.get();
                                            if (subTag != -128) {
                                                if (subTag != -127) {
                                                    if (subTag != -119) {
                                                        StringBuilder sb = new StringBuilder();
                                                        sb.append("handleRkeCmdRunResult unknown subTag=");
                                                        sb.append(subTag);
                                                        ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                                        break;
                                                    } else if (BleConstants.isSpecialKeyId(rkeTask.keyId)) {
                                                        if (length < 1 || length > 4) {
                                                            StringBuilder sb = new StringBuilder();
                                                            sb.append("handleRkeCmdRunResult 7F72-89 length error, got=");
                                                            sb.append(length);
                                                            ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                                            break;
                                                        } else {
                                                            rkeTask.resultStatus = new byte[length];
                                                            buffer.get(rkeTask.resultStatus, 0, length);
                                                            resultCount++;
                                                        }
                                                    } else if (length == 1) {
                                                        rkeTask.resultStatus = new byte[length];
                                                        buffer.get(rkeTask.resultStatus, 0, length);
                                                        resultCount++;
                                                    } else {
                                                        StringBuilder sb = new StringBuilder();
                                                        sb.append("handleRkeCmdRunResult 7F72-89 length error, got=");
                                                        sb.append(length);
                                                        ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                                        break;
                                                    }
                                                } else if (length != 1) {
                                                    StringBuilder sb = new StringBuilder();
                                                    sb.append("handleRkeCmdRunResult 7F72-81 length error, got=");
                                                    sb.append(length);
                                                    ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                                    break;
                                                } else {
                                                    byte actionId = buffer.get();
                                                    // Element 0x81 carries the action id, which must
                                                    // equal the task's actionId byte. A mismatch stops
                                                    // parsing before actionCount is raised, so no signal
                                                    // follows.
                                                    if (actionId != rkeTask.actionId) {
                                                        StringBuilder sb = new StringBuilder();
                                                        sb.append("handleRkeCmdRunResult actionId not match got=");
                                                        sb.append(actionId);
                                                        ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                                        break;
                                                    }
                                                    actionCount++;
                                                }
                                            } else if (length != 2) {
                                                StringBuilder sb = new StringBuilder();
                                                sb.append("handleRkeCmdRunResult 7F72-80 length error, got=");
                                                sb.append(length);
                                                ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                                break;
                                            } else {
                                                byte[] funId = new byte[2];
                                                buffer.get(funId, 0, 2);
                                                // Element 0x80 holds a two-byte function id that
                                                // must equal intToBytes(functionId) exactly.
                                                // Arrays.equals compares length as well as content.
                                                if (!Arrays.equals(funId, VehicleManager.intToBytes(rkeTask.functionId))) {
                                                    StringBuilder sb = new StringBuilder();
                                                    sb.append("handleRkeCmdRunResult funId not match got=");
                                                    sb.append(ByteUtils.toHex(funId));
                                                    sb.append(", expected=");
                                                    sb.append(rkeTask.functionId);
                                                    ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                                    break;
                                                }
                                                funIdCount++;
                                            }
                                        }
                                        // The task is woken only if the function id, action id and
                                        // result each appeared exactly once. A break after all
                                        // three were read still allows the signal, while a
                                        // repeated element raises its count to 2 and prevents it.
                                        if (funIdCount == 1 && actionCount == 1 && resultCount == 1) {
                                            rkeTask.lock.lock();
                                            rkeTask.rkeCmdResultCondition.signal();
                                            rkeTask.lock.unlock();
                                            // resultReceived is set only on this path, after all
                                            // three elements matched.
                                            rkeTask.resultReceived = true;
                                            ByteUtils.logInfo("ICCOA2_VehicleManager", "handleRkeCmdRunResult run result got");
                                        }
                                    } catch (BufferUnderflowException e) {
                                        LogHelper.logHex(rkeData, new StringBuilder("handleRkeCmdRunResult data format error:"), "ICCOA2_VehicleManager");
                                    }
                                } else {
                                    // For special keys a 0x7F72 result is only logged here. It
                                    // reaches notifyExecutionStatus through the special-key block
                                    // near the end of run.
                                    ByteUtils.logError("ICCOA2_VehicleManager", "RkeTask AcmeCar ignore RKE_TAG_RKE_RUN_RESULT");
                                }
                            } else {
                                StringBuilder sb = new StringBuilder();
                                sb.append("RkeTask notifyBleRkeData unknown rkeTag=");
                                sb.append(rkeTag);
                                ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                            }
                        }
                    } else {
                        // A waiting task got a status other than 8192. The status is saved as four
                        // hex digits with statusError set, and both the check and result
                        // conditions are signalled, so whichever wait is in progress ends.
                        ByteUtils.logError("ICCOA2_VehicleManager", "RkeTask mIsWaitingVehicleRspOfRkeTask notifyBleRkeData status=" + ((int) rkeStatus));
                        rkeTask.statusError = true;
                        rkeTask.statusMessage = String.format("%04x", Short.valueOf(rkeStatus));
                        rkeTask.lock.lock();
                        rkeTask.rkeCmdCheckCondition.signal();
                        rkeTask.rkeCmdResultCondition.signal();
                        rkeTask.lock.unlock();
                    }
                }
                // The consecutive task is checked even if rkeTask already consumed this packet.
                if (consecutiveTask != null) {
                    if (!consecutiveTask.keyId.equals(rkeKeyId)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("ConsecutiveRkeTask notifyBleRkeData key not match, mKeyIdStr=");
                        sb.append(consecutiveTask.keyId);
                        ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                    } else if (!consecutiveTask.waitingForRsp || rkeStatus == 8192) {
                        if (rkeData.length >= 3) {
                            ByteBuffer buffer = ByteBuffer.wrap(rkeData);
                            int rkeTag = ((buffer.get() & 255) << 8) | (buffer.get() & 255);
                            buffer.get();
                            // Only tag 0x7F72 is accepted for the consecutive task; its results
                            // also include return data in element 0x88.
                            if (rkeTag == 32626) {
                                try {
                                    int functionId = consecutiveTask.functionId;
                                    int actionCount = 0;
                                    int funIdCount = 0;
                                    int returnDataCount = 0;
                                    int resultCount = 0;
                                    while (buffer.hasRemaining()) {
                                        byte subTag = buffer.get();
                                        // Kept as a signed byte, so lengths above 127 read as
                                        // negative; for example, 0xC8 becomes -56.
                                        byte length = buffer.get();
                                        if (subTag != -128) {
                                            if (subTag != -127) {
                                                if (subTag != -120) {
                                                    if (subTag != -119) {
                                                        StringBuilder sb = new StringBuilder();
                                                        sb.append("handleRkeCmdRunResult unknown subTag=");
                                                        sb.append(subTag);
                                                        ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                                        break;
                                                    } else if (BleConstants.isSpecialKeyId(consecutiveTask.keyId)) {
                                                        if (length < 1 || length > 4) {
                                                            StringBuilder sb = new StringBuilder();
                                                            sb.append("handleRkeCmdRunResult 7F72-89 length error, got=");
                                                            sb.append(length);
                                                            ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                                            break;
                                                        } else {
                                                            // For special keys the consecutive task accepts a
                                                            // result of one to four bytes; for other keys it
                                                            // must be exactly one byte.
                                                            consecutiveTask.rkeResultData = new byte[length];
                                                            buffer.get(consecutiveTask.rkeResultData, 0, length);
                                                            resultCount++;
                                                        }
                                                    } else if (length == 1) {
                                                        consecutiveTask.rkeResultData = new byte[length];
                                                        buffer.get(consecutiveTask.rkeResultData, 0, length);
                                                        resultCount++;
                                                    } else {
                                                        StringBuilder sb = new StringBuilder();
                                                        sb.append("handleRkeCmdRunResult 7F72-89 length error, got=");
                                                        sb.append(length);
                                                        ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                                        break;
                                                    }
                                                } else if (length <= 0) {
                                                    StringBuilder sb = new StringBuilder();
                                                    sb.append("handleRkeCmdRunResult 7F72-88 length error, got=");
                                                    sb.append(length);
                                                    ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                                    break;
                                                } else {
                                                    byte[] returnData = new byte[length];
                                                    buffer.get(returnData, 0, length);
                                                    consecutiveTask.returnData = returnData;
                                                    returnDataCount++;
                                                }
                                            } else if (length != 1) {
                                                StringBuilder sb = new StringBuilder();
                                                sb.append("handleRkeCmdRunResult 7F72-81 length error, got=");
                                                sb.append(length);
                                                ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                                break;
                                            } else {
                                                byte actionId = buffer.get();
                                                // Same action id and function id checks as for
                                                // RkeTask, made against the consecutive task's own
                                                // values.
                                                if (actionId != consecutiveTask.actionId) {
                                                    StringBuilder sb = new StringBuilder();
                                                    sb.append("handleRkeCmdRunResult actionId not match got=");
                                                    sb.append(actionId);
                                                    ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                                    break;
                                                }
                                                actionCount++;
                                            }
                                        } else if (length != 2) {
                                            StringBuilder sb = new StringBuilder();
                                            sb.append("handleRkeCmdRunResult 7F72-80 length error, got=");
                                            sb.append(length);
                                            ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                            break;
                                        } else {
                                            byte[] funId = new byte[2];
                                            buffer.get(funId, 0, 2);
                                            if (!Arrays.equals(funId, VehicleManager.intToBytes(functionId))) {
                                                StringBuilder sb = new StringBuilder();
                                                sb.append("handleRkeCmdRunResult funId not match got=");
                                                sb.append(ByteUtils.toHex(funId));
                                                sb.append(", expected=");
                                                sb.append(functionId);
                                                ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                                break;
                                            }
                                            funIdCount++;
                                        }
                                        // Signal as soon as each field has been seen exactly once
                                        if (funIdCount == 1 && actionCount == 1 && resultCount == 1 && returnDataCount == 1) {
                                            // Because the check runs after each element, the
                                            // waiter is woken as soon as the element that
                                            // completes the set is read, before any remaining
                                            // elements. A later duplicate makes a count 2, so it
                                            // cannot trigger a second signal.
                                            consecutiveTask.lock.lock();
                                            consecutiveTask.condition.signal();
                                            consecutiveTask.lock.unlock();
                                        }
                                    }
                                } catch (BufferUnderflowException e) {
                                    LogHelper.logHex(rkeData, new StringBuilder("handleRkeCmdRunResult data format error:"), "ICCOA2_VehicleManager");
                                }
                            } else {
                                // Any other tag is logged, and the consecutive task is not woken.
                                StringBuilder sb = new StringBuilder();
                                sb.append("ConsecutiveRkeTask notifyBleRkeData unknown rkeTag=");
                                sb.append(rkeTag);
                                ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                            }
                        }
                    } else {
                        StringBuilder sb = new StringBuilder();
                        sb.append("ConsecutiveRkeTask mIsWaitingVehicleRspOfConsecutiveRkeTask notifyBleRkeData status=");
                        sb.append((int) rkeStatus);
                        ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                        // The consecutive task has a single condition, so a status error wakes
                        // only that one wait.
                        consecutiveTask.statusError = true;
                        consecutiveTask.statusMessage = String.format("%04x", Short.valueOf(rkeStatus));
                        consecutiveTask.lock.lock();
                        consecutiveTask.condition.signal();
                        consecutiveTask.lock.unlock();
                    }
                }
                // The status task receives every RKE notification, with key, data and status, and
                // does its own matching, whatever happened above.
                if (statusTask != null) {
                    statusTask.notifyBleRkeData(rkeKeyId, rkeData, rkeStatus);
                }
                // Called on every RKE notification, with the status-task snapshot, even when none
                // of the tasks above is set.
                rkeManager.handleVehicleEntryStatusNotify(rkeKeyId, rkeData, rkeStatus, statusTask);
                // For special key ids a 0x7F72 run result is reported through
                // notifyExecutionStatus without any pending task or status check.
                if (BleConstants.isSpecialKeyId(rkeKeyId)) {
                    try {
                        // The first two bytes must equal VehicleManager.VEHICLE_CMD_7F72. The
                        // length test also keeps the reads of rkeData[0] and rkeData[1] in range.
                        if (rkeData.length >= 3 && Arrays.equals(VehicleManager.VEHICLE_CMD_7F72, new byte[]{rkeData[0], rkeData[1]})) {
                            ByteBuffer buffer = ByteBuffer.wrap(rkeData);
                            // Skips the two tag bytes and the unchecked third byte, matching the
                            // layout parsed above.
                            buffer.get();
                            buffer.get();
                            buffer.get();
                            int funIdCount = 0;
                            int resultCount = 0;
                            int actionId = 0;
                            int actionCount = 0;
                            int result = 0;
                            int functionId = 0;
                            while (buffer.hasRemaining()) {
                                byte subTag = buffer.get();
                                // As in the parses above, the length byte is signed, so a length
                                // above 127 fails every check.
                                byte length = buffer.get();
                                if (subTag != -128) {
                                    if (subTag != -127) {
                                        if (subTag != -119) {
                                            StringBuilder sb = new StringBuilder();
                                            sb.append("RkeTask handleAcmeRkeResultNotify unknown subTag=");
                                            sb.append(subTag);
                                            ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                            break;
                                        } else if (length < 1 || length > 4) {
                                            StringBuilder sb = new StringBuilder();
                                            sb.append("RkeTask handleAcmeRkeResultNotify result length error, got=");
                                            sb.append(length);
                                            ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                            break;
                                        } else {
                                            byte[] resultBytes = new byte[length];
                                            buffer.get(resultBytes, 0, length);
                                            result = VehicleManager.toInt(resultBytes);
                                            resultCount++;
                                        }
                                    } else if (length != 1) {
                                        StringBuilder sb = new StringBuilder();
                                        sb.append("RkeTask handleAcmeRkeResultNotify actionId length error, got=");
                                        sb.append(length);
                                        ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                        break;
                                    } else {
                                        // Masked to 0..255, so an action id byte 0xF0 is reported
                                        // as 240 rather than -16.
                                        actionId = buffer.get() & 255;
                                        actionCount++;
                                    }
                                } else if (length != 2) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("RkeTask handleAcmeRkeResultNotify funId length error, got=");
                                    sb.append(length);
                                    ByteUtils.logError("ICCOA2_VehicleManager", sb.toString());
                                    break;
                                } else {
                                    byte[] funId = new byte[2];
                                    buffer.get(funId, 0, 2);
                                    // The function-id bytes are converted rather than compared,
                                    // since no task supplies an expected value on this path.
                                    functionId = VehicleManager.toInt(funId);
                                    funIdCount++;
                                }
                            }
                            // As above, each of function id, action id and result must appear
                            // exactly once; otherwise only a log line is written.
                            if (funIdCount == 1 && actionCount == 1 && resultCount == 1) {
                                ByteUtils.logInfo("ICCOA2_VehicleManager", "RkeTask handleAcmeRkeResultNotify run result got, keyId=" + rkeKeyId + ", functionId=" + functionId + ", actionId=" + actionId + ", result=" + result);
                                // All reported values come from the payload itself, not from any
                                // task.
                                rkeManager.notifyExecutionStatus(functionId, actionId, result, rkeKeyId, null);
                            } else {
                                ByteUtils.logInfo("ICCOA2_VehicleManager", "RkeTask handleAcmeRkeResultNotify data error");
                            }
                        }
                    } catch (BufferUnderflowException e) {
                        LogHelper.logHex(rkeData, new StringBuilder("handleAcmeRkeResultNotify data format error:"), "ICCOA2_VehicleManager");
                    }
                }
                return;
        }
    }
}
