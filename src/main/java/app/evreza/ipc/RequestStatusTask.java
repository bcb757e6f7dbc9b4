/*
 * Runs one vehicle status request for a single key over BLE and a secure element, and reports the
 * outcome through a callback. run() fetches a vehicle random number if none is cached, has the
 * secure element sign it, sends the signed auth response, and then waits for the vehicle's reply.
 * notifyBleRkeData is called from another thread with incoming vehicle messages; it stores random
 * numbers in the manager's shared map and wakes run() through conditions on one shared lock. The
 * cached random number is shared with other tasks through manager.randomNums, guarded by the
 * manager's status lock. When run() ends, the finally block clears the manager's current task and
 * starts the next queued one.
 */
package app.evreza.ipc;

import android.util.Pair;

import apdu.ApduCommand;
import apdu.ApduResponse;
import tlv.TlvEntry;
import tlv.TlvTag;
import app.uwb.LogHelper;
import util.ByteUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Task that requests the vehicle status over the RKE flow.
 * This task handles the complete RKE flow for status query operations.
 */
public final class RequestStatusTask extends KeyedTask implements Runnable {

  /**
   * Function ids to put in the 30 list; ignored when requestAll is true, in which case an empty 86
   * entry stands for all functions.
   */
  public final int[] functionIds;
  public final boolean requestAll;
  /**
   * Picks the command tag (0 to 7F73, 1 to 7F74, 2 to 7F75) and which condition Step-4 waits on;
   * any other value makes both payload builders return null.
   */
  public final int registerAction;
  public final IccoaCallback callback;

  public final VehicleManager manager;
  /**
   * Sent unchanged as the 89 entry, both in the data to sign and in the auth response.
   */
  public final byte[] rkeData;

  /**
   * The run thread holds this lock from Step-1 to the end and gives it up only inside await, so
   * the notify thread can take it only while run() is waiting.
   */
  public final ReentrantLock lock;
  /**
   * Signalled when a 7F2B message brings a 16 byte random number; run() waits on it in Step-2.
   */
  public final Condition randomNumCondition;
  /**
   * Signalled by a 7F2C message or by a vehicle status error; run() waits on it in Step-4 when
   * registerAction is 1 or 2.
   */
  public final Condition cmdCheckCondition;
  /**
   * Signalled on a vehicle status error; run() waits on it in Step-4 when registerAction is 0.
   */
  public final Condition statusRspCondition;

  // ===== Vehicle status tracking =====
  public volatile boolean vehicleStatusError = false;
  /**
   * Hex text of the status cmd that set vehicleStatusError, passed to the callback with code
   * 20014.
   */
  public volatile String statusCode;
  /**
   * True only while run() is inside a Step-4 await; the notify thread reads it to treat any cmd
   * other than 0x2000 as a vehicle status error.
   */
  public volatile boolean waitingVehicleStatus = false;

  // ===== Vehicle communication tracking =====
  public volatile boolean bleDisconnected = false;

  /**
   * Stores the request parameters; nothing is sent until run() is called.
   */
  public RequestStatusTask(
      VehicleManager manager,
      String keyId,
      byte[] rkeData,
      int[] functionIds,
      boolean requestAll,
      int registerAction,
      IccoaCallback callback) {
    super(keyId);
    this.manager = manager;
    this.rkeData = rkeData;
    this.functionIds = functionIds;
    this.requestAll = requestAll;
    this.registerAction = registerAction;
    this.callback = callback;

    // All three conditions come from the same lock, so signalling any of them requires holding
    // that lock.
    lock = new ReentrantLock();
    randomNumCondition = lock.newCondition();
    cmdCheckCondition = lock.newCondition();
    statusRspCondition = lock.newCondition();
  }

  /**
   * Build the RKE auth response payload for the vehicle. Returns null for an unknown register
   * action.
   */
  public final byte[] buildAuthRsp(byte[] signature, byte[] randomNumber) {
    // 89: RKE data
    TlvEntry rkeDataEntry =
        new TlvEntry(new TlvTag((byte) 0x89), rkeData);

    // Function list: all functions (86) or a list (30) of function ids (8C)
    byte[] functionListData;
    // The function list is the value of the register tag built below; 86 with an empty value
    // stands for all functions.
    if (requestAll) {
      functionListData =
          new TlvEntry(
                  new TlvTag((byte) 0x86), new byte[] {})
              .encode();
    } else {
      // With ids {a, b} the result is 30 wrapping 8C(intToBytes(a)) followed by 8C(intToBytes(b));
      // an empty id array gives a 30 entry with an empty value.
      byte[] functionIdData = new byte[] {};
      for (int functionId : functionIds) {
        functionIdData =
            ByteUtils.concat(
                functionIdData,
                new TlvEntry(
                        new TlvTag((byte) 0x8C),
                        VehicleManager.intToBytes(functionId))
                    .encode());
      }
      functionListData =
          new TlvEntry(
                  new TlvTag((byte) 0x30), functionIdData)
              .encode();
    }

    // Build register tag based on register action
    TlvEntry registerTagEntry;
    // The register action only chooses the outer tag; the same function list goes inside each of
    // them.
    if (registerAction == 0) {
      registerTagEntry =
          new TlvEntry(
              new TlvTag(VehicleManager.VEHICLE_CMD_7F73), functionListData);
    } else if (registerAction == 1) {
      registerTagEntry =
          new TlvEntry(
              new TlvTag(VehicleManager.VEHICLE_CMD_7F74), functionListData);
    } else if (registerAction == 2) {
      registerTagEntry =
          new TlvEntry(
              new TlvTag(VehicleManager.VEHICLE_CMD_7F75), functionListData);
    } else {
      return null; // Invalid register action
    }

    // 57 cmd
    TlvEntry cmdTagEntry =
        new TlvEntry(
            new TlvTag((byte) 0x57), registerTagEntry.encode());

    // 9E signature
    TlvEntry signatureEntry =
        new TlvEntry(
            new TlvTag((byte) 0x9E), signature);

    // 9C applet random number
    TlvEntry randRandomNum =
        new TlvEntry(
            new TlvTag((byte) 0x9C), randomNumber);

    // Payload order is 89 RKE data, 57 command, 9E signature, 9C applet random; the signature
    // argument comes from the 9E entry and the random from the 9C entry of the sign response.
    byte[] payload =
        ByteUtils.concatAll(
            rkeDataEntry.encode(),
            cmdTagEntry.encode(),
            signatureEntry.encode(),
            randRandomNum.encode());

    // The whole payload is wrapped once more under 7F2D before it is sent with message type
    // 0x2000.
    return new TlvEntry(
            new TlvTag(VehicleManager.VEHICLE_CMD_7F2D), payload)
        .encode();
  }

  /**
   * Handle BLE notification for rke/auth/req response. Parses the 7F2B (auth request) and
   * 7F2C (cmd check response) messages.
   */
  public final void notifyBleRkeData(String keyIdStr, byte[] data, short cmd) {
    // Messages for other keys are dropped, so several tasks can share one BLE notification path.
    if (!keyId.equals(keyIdStr)) {
      ByteUtils.logError("ICCOA2_VehicleManager",
          "RequestStatusTask notifyBleRkeData key not match, mKeyIdStr=" + keyId);
      return;
    }

    // During Step-4 any cmd other than 0x2000 is treated as a vehicle status reply; the data is
    // not parsed and both Step-4 conditions are signalled so whichever one run() waits on wakes
    // up.
    if (waitingVehicleStatus && cmd != 0x2000) {
      ByteUtils.logError("ICCOA2_VehicleManager",
          "RequestStatusTask mIsWaitingVehicleRspOfRequestStatusTask notifyBleRkeData status="
              + cmd);
      vehicleStatusError = true;
      // For example cmd 0x2003 becomes "2003"; %04x keeps at least four hex digits.
      statusCode = String.format("%04x", cmd);
      // The error flag and code are written before signalling, so the woken run() finds them set
      // when it checks vehicleStatusError.
      lock.lock();
      cmdCheckCondition.signal();
      statusRspCondition.signal();
      lock.unlock();
      return;
    }

    // Messages shorter than three bytes are ignored without a log; for example 7F 2B 12 8A 10
    // followed by 16 bytes gives tag 0x7F2B.
    if (data.length >= 3) {
      ByteBuffer buffer = ByteBuffer.wrap(data);

      // Read: 2 bytes tag + 1 byte length (the length is not used)
      int tag = ((buffer.get() & 0xFF) << 8) | (buffer.get() & 0xFF);
      // The outer length byte is skipped, so sub-entries are read until the buffer ends rather
      // than up to that length.
      buffer.get();

      switch (tag) {
        case 0x7F2B:
          try {
            while (buffer.hasRemaining()) {
              // Each sub-entry is one tag byte and one length byte followed by its value.
              byte subTag = buffer.get();
              byte subLength = buffer.get();

              switch (subTag) {
                case (byte) 0x8A:
                  // Only a 16 byte 8A value is accepted; any other length or tag returns from the
                  // whole method, so later sub-entries are not read and no thread is woken.
                  if (subLength == 16) {
                    byte[] randomNum = new byte[16];
                    buffer.get(randomNum, 0, 16);

                    // Store random number for RKE command
                    synchronized (manager.statusLock) {
                      // Stored in the same map run() reads under statusLock, keyed by this task's
                      // keyId.
                      manager.randomNums.put(keyId,
                          randomNum);
                    }

                    // Signal waiting thread
                    lock.lock();
                    // Wakes run() from its Step-2 await, which then reads the number back from the
                    // map.
                    randomNumCondition.signal();
                    lock.unlock();
                  } else {
                    ByteUtils.logError("ICCOA2_VehicleManager",
                        "handleVehicleMsgAuthReqOfRequestStatusTask 7F2B-8A length "
                            + "error, got=" + subLength);
                    return;
                  }
                  break;
                default:
                  ByteUtils.logError("ICCOA2_VehicleManager",
                      "handleVehicleMsgAuthReqOfRequestStatusTask unknown subTag="
                          + subTag);
                  return;
              }
            }
          } catch (BufferUnderflowException e) {
            // Thrown when a sub-entry claims more bytes than remain; a number already stored and
            // signalled before this point is kept.
            LogHelper.logDataError(data,
                new StringBuilder("handleVehicleMsgAuthReqOfRequestStatusTask data format error:"),
                "ICCOA2_VehicleManager");
          }
          break;

        // A cmd check response carries the next random number, which the next run() for this key
        // can use without asking the vehicle for one.
        case 0x7F2C:
          try {
            while (buffer.hasRemaining()) {
              byte subTag = buffer.get();
              byte subLength = buffer.get();

              switch (subTag) {
                case (byte) 0x8A:
                  if (subLength == 16) {
                    byte[] newRandomNum = new byte[16];
                    buffer.get(newRandomNum, 0, 16);

                    // Store new random number for RKE command
                    synchronized (manager.statusLock) {
                      // Replaces any cached number for this key; run() has already removed the
                      // previous one before signing.
                      manager.randomNums.put(keyId,
                          newRandomNum);
                    }

                    ByteUtils.logInfo("ICCOA2_VehicleManager",
                        "handleVehicleMsgCmdCheckRspOfRequestStatusTask update vehicleRkeRandomNum for key="
                            + keyId + ", RandomNum=" + ByteUtils.toHex(newRandomNum));

                    // Signal waiting thread
                    lock.lock();
                    // Wakes run() from the Step-4 cmd check wait used for register actions 1 and
                    // 2.
                    cmdCheckCondition.signal();
                    lock.unlock();
                  } else {
                    ByteUtils.logError("ICCOA2_VehicleManager",
                        "handleVehicleMsgCmdCheckRspOfRequestStatusTask 7F2C-8A "
                            + "length error, got=" + subLength);
                    return;
                  }
                  break;
                default:
                  ByteUtils.logError("ICCOA2_VehicleManager",
                      "handleVehicleMsgCmdCheckRspOfRequestStatusTask unknown "
                          + "subTag=" + subTag);
                  return;
              }
            }
          } catch (BufferUnderflowException e) {
            LogHelper.logDataError(data,
                new StringBuilder("handleVehicleMsgCheckRsp data format error:"),
                "ICCOA2_VehicleManager");
          }
          break;

        // Unknown outer tags are only logged; no condition is signalled, so a waiting run() goes
        // on until its timeout.
        default:
          ByteUtils.logError("ICCOA2_VehicleManager",
              "RequestStatusTask notifyBleRkeData unknown rkeTag=" + tag);
          break;
      }
    }
  }

  @Override
  public final void run() {
    // Arrays.toString gives "null" for a null array, so this log line works in both modes.
    String functionIdsStr = Arrays.toString(functionIds);
    ByteUtils.logInfo("ICCOA2_VehicleManager",
        "RequestStatusTask run begin, keyId=" + keyId + ", functionIds=" + functionIdsStr
            + ", requestAll=" + requestAll + ", registerAction=" + registerAction);

    // Step-1: Check if we have random number
    byte[] rkeRandomNumber;
    // Read under statusLock because the notify thread writes the same map.
    synchronized (VehicleManager.getStatusLock(manager)) {
      rkeRandomNumber = VehicleManager.getRandomNums(manager).get(keyId);
    }

    // Taken before any request is sent, so the notify thread cannot signal until run() has reached
    // an await.
    lock.lock();

    try {
      // A cached number is reused unless the key counts as special, in which case a fresh number
      // is always requested.
      if (rkeRandomNumber == null
          || BleConstants.isSpecialKeyId(keyId)) {
        // At most two requests are made: attempts 1 and 2, each waiting up to 3 seconds, so at
        // worst about 6 seconds before code 20002.
        int currentGetRandomNumTimes = 1;
        boolean randomNumberReceived = false;

        while (!randomNumberReceived && currentGetRandomNumTimes <= 2) {
          // Checked before each attempt; the flag is set elsewhere, so a disconnect noticed during
          // an await is only seen on the next attempt.
          if (bleDisconnected) {
            ByteUtils.logError("ICCOA2_VehicleManager",
                "RequestStatusTask Step-1 : stop task for ble disconnected");
            VehicleManager.postCommand(-1, callback, "ble disconnected");
            return;
          }

          // The request is message type 0x2000 with payload 8B 00; a failed send ends the task
          // with code -1 without retrying.
          ByteUtils.logInfo("ICCOA2_VehicleManager",
              "RequestStatusTask Step-1 : request random num");

          // 0x2000: RKE payload message
          if (!VehicleManager.getBleConnection(manager).sendDataType(keyId, 2,
              0x2000,
              new byte[] {(byte) 0x8B, 0x00})) {
            ByteUtils.logError("ICCOA2_VehicleManager",
                "RequestStatusTask Step-1 : request random num BLE msg send fail");
            VehicleManager.postCommand(-1, callback, "request random num BLE msg send fail");
            return;
          }

          // Wait up to 3 seconds for the auth request from the vehicle
          try {
            ByteUtils.logInfo("ICCOA2_VehicleManager",
                "RequestStatusTask Step-2 : waiting auth req from vehicle");

            // await gives up the lock while waiting and returns false on timeout, so it is retaken
            // before the next step.
            randomNumberReceived = randomNumCondition.await(3, TimeUnit.SECONDS);

            if (randomNumberReceived) {
              synchronized (VehicleManager.getStatusLock(manager)) {
                rkeRandomNumber = VehicleManager.getRandomNums(manager).get(keyId);
              }
              ByteUtils.logInfo("ICCOA2_VehicleManager",
                  "RequestStatusTask Step-2 : got auth req from vehicle, rkeRandomNum="
                      + ByteUtils.toHex(rkeRandomNumber));
            } else {
              // Only the second timeout ends the task; after the first, the loop sends the request
              // again.
              if (currentGetRandomNumTimes == 2) {
                ByteUtils.logError("ICCOA2_VehicleManager",
                    "RequestStatusTask mRandomNumReqCondition await timeout, reach max try times, just stop");
                VehicleManager.postCommand(20002, callback, "waiting auth req from vehicle timeout");
                return;
              }
              ByteUtils.logError("ICCOA2_VehicleManager",
                  "RequestStatusTask mRandomNumReqCondition await timeout, retry for currentGetRandomNumTimes="
                      + currentGetRandomNumTimes);
            }
          } catch (InterruptedException e) {
            ByteUtils.logError("ICCOA2_VehicleManager",
                "RequestStatusTask Step-2 Interrupted");
            VehicleManager.postCommand(-1, callback, "RequestStatusTask Step-2 Interrupted");
            return;
          }

          // Raised after every attempt, so a success on attempt 1 also leaves the loop through
          // randomNumberReceived.
          currentGetRandomNumTimes++;
        }
      } else {
        // With a cached number and a regular key, Steps 1 and 2 are skipped and the stored number
        // is signed directly.
        ByteUtils.logInfo("ICCOA2_VehicleManager",
            "RequestStatusTask jump Step1&Step2 for known rkeRandomNum");
      }

      // Clear old random number before signing
      synchronized (VehicleManager.getStatusLock(manager)) {
        // Removed before signing so a number is used only once; a later 7F2C reply may store a new
        // one.
        VehicleManager.getRandomNums(manager).remove(keyId);
      }

      // Step-3: Sign and send rke response
      Pair<byte[], byte[]> signatureResults = signAuthRequest(rkeRandomNumber);
      // Null covers a channel that would not open, a bad sign response, and a registerAction
      // outside 0 to 2.
      if (signatureResults == null) {
        VehicleManager.postCommand(-1, callback, "rke auth rsp sign fail");
        return;
      }

      // signAuthRequest returns the 9E signature first and the 9C applet random second, matching
      // the argument order here.
      byte[] rkeAuthRsp =
          buildAuthRsp(signatureResults.first, signatureResults.second);
      ByteUtils.logInfo("ICCOA2_VehicleManager",
          "RequestStatusTask Step-3 : send rke auth rsp = " + ByteUtils.toHex(rkeAuthRsp));

      // buildAuthRsp returns null only for a registerAction outside 0 to 2.
      if (rkeAuthRsp == null) {
        VehicleManager.postCommand(-1, callback, "rkeAuthRsp build fail");
        return;
      }

      // Sent with the same message type 0x2000 as the random number request.
      if (!VehicleManager.getBleConnection(manager).sendDataType(keyId, 2,
          0x2000,
          rkeAuthRsp)) {
        ByteUtils.logError("ICCOA2_VehicleManager",
            "RequestStatusTask Step-3 : request rke auth rsp BLE msg send fail");
        VehicleManager.postCommand(-1, callback, "request rke auth rsp BLE msg send fail");
        return;
      }

      // Step-4: Wait for response based on action type
      if (registerAction == 1 || registerAction == 2) {
        // Wait for cmd check rsp (0x7F2C)
        try {
          ByteUtils.logInfo("ICCOA2_VehicleManager",
              "RequestStatusTask Step-4 : waiting cmd check rsp from vehicle");
          // Set before waiting so that any non-0x2000 message arriving meanwhile is reported as a
          // vehicle status error.
          waitingVehicleStatus = true;

          // Woken either by a 7F2C reply or by a vehicle status error; vehicleStatusError below
          // tells the two apart.
          boolean result = cmdCheckCondition.await(3, TimeUnit.SECONDS);

          waitingVehicleStatus = false;
          // On timeout the cached number is dropped as well, so the next run() asks the vehicle
          // for a new one.
          if (!result) {
            ByteUtils.logError("ICCOA2_VehicleManager",
                "RequestStatusTask Step-4 : mCmdCheckRspConditionOfRequestStatusTask await timeout");
            VehicleManager.postCommand(20002, callback, "waiting cmd check rsp from vehicle timeout");
            synchronized (VehicleManager.getStatusLock(manager)) {
              VehicleManager.getRandomNums(manager).remove(keyId);
            }
            return;
          }

          // Check vehicle status error
          if (vehicleStatusError) {
            // The error comes from notifyBleRkeData, which saw a cmd other than 0x2000 during this
            // wait.
            ByteUtils.logError("ICCOA2_VehicleManager",
                "RequestStatusTask Step-4 : waiting cmd check rsp from vehicle status error="
                    + statusCode);
            VehicleManager.postCommand(20014, callback, statusCode);
            return;
          }

          ByteUtils.logInfo("ICCOA2_VehicleManager",
              "RequestStatusTask Step-4 : got cmd check rsp from vehicle");
          // Only a 7F2C reply without a status error reaches here and reports success.
          VehicleManager.postCallback(callback);
          return;

        } catch (InterruptedException e) {
          ByteUtils.logError("ICCOA2_VehicleManager",
              "RequestStatusTask Step-4 Interrupted");
          VehicleManager.postCommand(-1, callback, "RequestStatusTask Step-4 Interrupted");
          return;
        }
      } else if (registerAction == 0) {
        // Wait for vehicle status response
        try {
          ByteUtils.logInfo("ICCOA2_VehicleManager",
              "RequestStatusTask Step-4 : waiting vehicle status rsp from vehicle");
          // Same handshake as the cmd check wait above, but the task waits on statusRspCondition.
          waitingVehicleStatus = true;

          boolean result = statusRspCondition.await(3, TimeUnit.SECONDS);

          // Cleared right after the wait, so messages after a timeout are no longer taken as
          // status errors.
          waitingVehicleStatus = false;
          if (!result) {
            ByteUtils.logError("ICCOA2_VehicleManager",
                "RequestStatusTask Step-4 : mVehicleStatusRspConditionOfRequestStatusTask await timeout");
            VehicleManager.postCommand(20002, callback, "waiting vehicle status rsp from vehicle timeout");
            return;
          }

          // Check vehicle status error
          if (vehicleStatusError) {
            ByteUtils.logError("ICCOA2_VehicleManager",
                "RequestStatusTask Step-4 : waiting vehicle status rsp from vehicle status error="
                    + statusCode);
            VehicleManager.postCommand(20014, callback, statusCode);
            return;
          }

          ByteUtils.logInfo("ICCOA2_VehicleManager",
              "RequestStatusTask Step-4 : got vehicle status rsp from vehicle");
          VehicleManager.postCallback(callback);
          return;

        } catch (InterruptedException e) {
          ByteUtils.logError("ICCOA2_VehicleManager",
              "RequestStatusTask Step-4 Interrupted");
          VehicleManager.postCommand(-1, callback, "RequestStatusTask Step-4 Interrupted");
          return;
        }
      }
    } finally {
      // Reached on every return above; the task lock is taken only after this task's own lock is
      // released.
      lock.unlock();

      // Task completed, clear current task and start next waiting task
      ByteUtils.logInfo("ICCOA2_VehicleManager", "RequestStatusTask run finish");
      // Clearing the current task and starting the next one happen under taskLock as one step, so
      // no other thread sees a cleared slot with queued tasks still waiting.
      synchronized (VehicleManager.getTaskLock(manager)) {
        // Clear current task so next task can execute
        VehicleManager.clearRequestStatusTask(manager);
        // Start next waiting task if any
        if (!VehicleManager.getRkeTaskQueue(manager).isEmpty()) {
          ByteUtils.logInfo("ICCOA2_VehicleManager", "RequestStatusTask run a waiting list task");
          VehicleManager.tryNextRkeTask(manager);
        }
      }
    }
  }

  /**
   * Opens the secure element channel, has it sign the request data with the vehicle random number,
   * and checks the reply; returns (signature, applet random) or null, and on most failures also
   * sends a status message to the vehicle.
   */
  public final Pair<byte[], byte[]> signAuthRequest(byte[] rkeRandomNumber) {
    // Up to three retries while the open result is 20001, with the sleep growing by one second for
    // each retry.
    final int authApplyRetryTimes = 3;
    int currentAuthApplyRetryTimes = 0;
    long authApplyRetryAwaitTimeBase = 1000L;
    boolean authApplySuccess = false;

    // Retry loop for SE busy condition (20001); 0 means the channel is open
    int openResult = VehicleManager.tryOpenChannel(manager);
    // For example three busy results in a row sleep 1000, 2000 and 3000 ms, making four open calls
    // in all.
    while (openResult == 20001
        && currentAuthApplyRetryTimes < authApplyRetryTimes) {
      currentAuthApplyRetryTimes++;
      ByteUtils.logWarning("ICCOA2_VehicleManager",
          "RequestStatusTask Step-3 sign open channel busy, retry sign later, retryTimes="
              + currentAuthApplyRetryTimes);
      long waitTime = authApplyRetryAwaitTimeBase * currentAuthApplyRetryTimes;
      try {
        Thread.sleep(waitTime);
      } catch (InterruptedException e) {
        // An interrupted sleep is logged and the next open attempt still follows.
        ByteUtils.logError("ICCOA2_VehicleManager",
            "RequestStatusTask Step-3 retry open channel sleep wait error", e);
      }
      openResult = VehicleManager.tryOpenChannel(manager);
    }
    // Any result other than 0, including a fourth 20001, counts as failure.
    if (openResult == 0) {
      authApplySuccess = true;
    }

    CallbackDispatcher bleConnection = manager.bleConnection;

    // Message type 0x2003 is sent with an empty payload; a send failure is only logged, and null
    // is returned either way.
    if (!authApplySuccess) {
      ByteUtils.logError("ICCOA2_VehicleManager",
          "RequestStatusTask Step-3 : SecureHardware not opened");
      // 0x2003: status message, disallow access SE
      if (!bleConnection.sendDataType(keyId, 2,
          0x2003,
          new byte[0])) {
        ByteUtils.logError("ICCOA2_VehicleManager",
            "RequestStatusTask Step-3 : STATUS_DISALLOW_ACCESS_SE msg send fail");
      }
      return null;
    }

    // 89: RKE data, 57: command with function list, 8A: vehicle random number
    TlvEntry rkeDataEntry =
        new TlvEntry(new TlvTag((byte) 0x89), rkeData);

    // Function list: all functions (86) or a list (30) of function ids (8C)
    byte[] functionListData;
    // Same function list and register tag as in buildAuthRsp, so the signed command matches the
    // command sent to the vehicle.
    if (requestAll) {
      functionListData =
          new TlvEntry(
                  new TlvTag((byte) 0x86), new byte[] {})
              .encode();
    } else {
      byte[] functionIdData = new byte[] {};
      for (int functionId : functionIds) {
        functionIdData =
            ByteUtils.concat(
                functionIdData,
                new TlvEntry(
                        new TlvTag((byte) 0x8C),
                        VehicleManager.intToBytes(functionId))
                    .encode());
      }
      functionListData =
          new TlvEntry(
                  new TlvTag((byte) 0x30), functionIdData)
              .encode();
    }

    // Build register tag based on register action
    TlvEntry registerTagEntry;
    if (registerAction == 0) {
      registerTagEntry =
          new TlvEntry(
              new TlvTag(VehicleManager.VEHICLE_CMD_7F73), functionListData);
    } else if (registerAction == 1) {
      registerTagEntry =
          new TlvEntry(
              new TlvTag(VehicleManager.VEHICLE_CMD_7F74), functionListData);
    } else if (registerAction == 2) {
      registerTagEntry =
          new TlvEntry(
              new TlvTag(VehicleManager.VEHICLE_CMD_7F75), functionListData);
    } else {
      // An unknown register action returns here before anything is sent to the secure element.
      return null;
    }

    TlvEntry cmdTagEntry =
        new TlvEntry(
            new TlvTag((byte) 0x57), registerTagEntry.encode());

    // The vehicle random number goes in as 8A here, while the applet's own random comes back as
    // 9C.
    TlvEntry randRandomNum =
        new TlvEntry(
            new TlvTag((byte) 0x8A), rkeRandomNumber);

    // Data to sign, in order: 89 RKE data, 57 command, 8A vehicle random.
    byte[] signCmdData =
        ByteUtils.concatAll(rkeDataEntry.encode(), cmdTagEntry.encode(), randRandomNum.encode());
    ApduCommand signCmd =
        new ApduCommand((byte) 0x86, 0);
    signCmd.data = signCmdData;
    // The command object is encoded through its TLV form before transmit.
    byte[] rkeSignCmdFullApdu = signCmd.toTlv().encode();

    ByteUtils.logInfo("ICCOA2_VehicleManager",
        "RequestStatusTask Step-3 : rkeSignCmdFullApdu = " + ByteUtils.toHex(rkeSignCmdFullApdu));
    // The full command bytes go over the channel and the full response bytes come back; both are
    // logged in hex.
    byte[] rkeSignRspFullApdu =
        manager.channelClient.transmit(rkeSignCmdFullApdu);
    ByteUtils.logInfo("ICCOA2_VehicleManager",
        "RequestStatusTask Step-3 : rkeSignRspFullApdu = " + ByteUtils.toHex(rkeSignRspFullApdu));
    // The channel is released right after the one transmit, before the response is checked.
    manager.channelClient.release();

    ApduResponse signRsp = ApduResponse.parse(rkeSignRspFullApdu);
    // A response that cannot be parsed or whose status word is not 0x9000 leads to 0x2003 below.
    if (signRsp != null && signRsp.statusWord == 0x9000) {
      int signatureCount = 0;
      int randomNumberCount = 0;
      byte[] randomNumber = null;
      byte[] signature = null;

      ArrayList<TlvEntry> signRspTagEntries =
          ByteUtils.parseTlv(signRsp.data());
      // Each entry is matched on its whole tag bytes: 9E for the signature and 9C for the applet
      // random.
      for (TlvEntry signRspTagEntry : signRspTagEntries) {
        if (Arrays.equals(
            signRspTagEntry.tag.bytes,
            new byte[] {(byte) 0x9E})) {
          // A signature value of any length other than 64 bytes stops parsing at once and sends
          // 0x2004.
          if (signRspTagEntry.value.length != 64) {
            ByteUtils.logError("ICCOA2_VehicleManager",
                "RequestStatusTask Step-3 : rkeSignRspFullApdu data error : sign head not match");
            // 0x2004: status message, TLV invalid
            if (!bleConnection.sendDataType(keyId, 2,
                0x2004,
                new byte[0])) {
              ByteUtils.logError("ICCOA2_VehicleManager",
                  "RequestStatusTask Step-3 : STATUS_TLV_INVALID msg send fail");
            }
            return null;
          }
          signatureCount++;
          signature = signRspTagEntry.value;
        } else if (Arrays.equals(
            signRspTagEntry.tag.bytes,
            new byte[] {(byte) 0x9C})) {
          // The applet random must be 16 bytes, the same size as the vehicle random read from 8A.
          if (signRspTagEntry.value.length != 16) {
            ByteUtils.logError("ICCOA2_VehicleManager",
                "RequestStatusTask Step-3 : rkeSignRspFullApdu data error : applet random head not "
                    + "match");
            if (!bleConnection.sendDataType(keyId, 2,
                0x2004,
                new byte[0])) {
              ByteUtils.logError("ICCOA2_VehicleManager",
                  "RequestStatusTask Step-3 : STATUS_TLV_INVALID msg send fail");
            }
            return null;
          }
          randomNumberCount++;
          randomNumber = signRspTagEntry.value;
        } else {
          // Unknown tags are logged and skipped, so extra entries do not fail the response.
          ByteUtils.logWarning("ICCOA2_VehicleManager",
              "RequestStatusTask Step-3 : rkeSignRspFullApdu got unknown TAG = "
                  + ByteUtils.toHex(signRspTagEntry.tag.bytes));
        }
      }

      // Exactly one signature and one applet random number are expected
      if (signatureCount != 1 || randomNumberCount != 1) {
        // A missing or repeated 9E or 9C, for example two 9E entries, gives a count other than 1
        // and sends 0x2004.
        ByteUtils.logError("ICCOA2_VehicleManager",
            "RequestStatusTask Step-3 : rkeSignRspFullApdu apdu not full");
        if (!bleConnection.sendDataType(keyId, 2,
            0x2004,
            new byte[0])) {
          ByteUtils.logError("ICCOA2_VehicleManager",
              "RequestStatusTask Step-3 : STATUS_TLV_INVALID msg send fail");
        }
      } else {
        // Reached only with exactly one valid signature and one valid applet random.
        return new Pair<>(signature, randomNumber);
      }
    } else {
      ByteUtils.logError("ICCOA2_VehicleManager",
          "RequestStatusTask Step-3 : rkeSignRspFullApdu not valid !!! STOP");
      if (!bleConnection.sendDataType(keyId, 2,
          0x2003,
          new byte[0])) {
        ByteUtils.logError("ICCOA2_VehicleManager",
            "RequestStatusTask Step-3 : STATUS_DISALLOW_ACCESS_SE msg send fail");
      }
    }
    // Every failure path that did not return earlier ends here with null.
    return null;
  }
}
