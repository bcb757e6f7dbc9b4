/*
 * Runs one key operation against a TSM service and a secure-element channel. The operation is
 * picked by the constructor that built the task: confirm a share, create a key, report a status,
 * or share a key. The confirm, create and share paths first wait up to 15 seconds for any BLE
 * authentication in progress. They then hold the task's own lock, send a request through
 * builder.tsmClient with a TsmCallback bound to a fresh condition, and wait up to five minutes for
 * it. Those three paths also share builder.busyCount under builder.channelLock as a reference
 * count that keeps the channel's force-not-using-applet flag on while any of them is outstanding.
 */
package evreza.task;

import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Pair;

import app.evreza.ipc.BleConstants;
import app.evreza.ipc.BleLocalService2;
import app.evreza.ipc.TsmClient;
import util.ByteUtils;
import report.EventReporter;
import tlv.TlvEntry;
import tlv.TlvTag;

import com.xiaomi.evreza.iccoa.EvreZaData;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Outcomes are written into the inherited result object as a code, a message and, for create and
 * confirm, entries in result.data.
 */
public final class EvreZaTask extends EvreZaBaseTask {
    /**
     * Shared by tasks built from the same builder; supplies the BLE service, TSM client, channel
     * and key-id creation, plus the builder lock, channelLock and busyCount these tasks coordinate
     * through.
     */
    public final SEEvreZaTaskBuilder builder;
    /**
     * Selects the path in run(): 0 confirm sharing, 1 create, 2 report status, 3 share; run()
     * sends any value other than 0, 1 or 2 to the share path.
     */
    public final int kind;
    /**
     * Each path casts this to the request type its kind was constructed with, so kind and request
     * type must stay paired or the cast fails.
     */
    public final EvreZaRequest request;
    /**
     * Held for the whole TSM exchange of a task and owns every condition handed to a TsmCallback,
     * so awaiting those conditions releases it while waiting and reacquires it before returning.
     */
    public final ReentrantLock lock = new ReentrantLock();

    /**
     * Each constructor fixes kind to match the request type it accepts; both fields are final, so
     * a task performs one operation for its whole life.
     */
    public EvreZaTask(SEEvreZaTaskBuilder builder, ConfirmSharingRequest confirmSharingRequest) {
        this.kind = 0;
        this.builder = builder;
        this.request = confirmSharingRequest;
    }

    public EvreZaTask(SEEvreZaTaskBuilder builder, CreateKeyRequest createKeyRequest) {
        this.kind = 1;
        this.builder = builder;
        this.request = createKeyRequest;
    }

    public EvreZaTask(SEEvreZaTaskBuilder builder, ReportStatusRequest reportStatusRequest) {
        this.kind = 2;
        this.builder = builder;
        this.request = reportStatusRequest;
    }

    public EvreZaTask(SEEvreZaTaskBuilder builder, ShareKeyRequest shareKeyRequest) {
        this.kind = 3;
        this.builder = builder;
        this.request = shareKeyRequest;
    }

    /**
     * Shares an existing key with a recipient: waits out any authentication in progress, takes a
     * busy count, calls shareEvreZa on the TSM client and waits for the callback. Unlike create
     * and confirm, it adds nothing to result.data itself.
     */
    private void shareEvreZa() {
        ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "ShareDkTask begin");
        BleLocalService2 bleLocalService = this.builder.bleService;
        // Copies the service's auth condition while holding gattLock; a null condition means no
        // authentication to wait for and the task goes straight to the TSM step.
        Condition condition = null;
        synchronized (bleLocalService.gattLock) {
            Condition authCondition = bleLocalService.condition;
            if (authCondition != null) {
                condition = authCondition;
            }
        }
        // Waits at most 15 seconds with builder.lock held around the await. A timeout or interrupt
        // sets code -1 but the method does not return, so the share request is still sent.
        if (condition != null) {
            ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "ShareDkTask when authing, wait auth finish begin");
            try {
                this.builder.lock.lock();
                if (condition.await(15L, TimeUnit.SECONDS)) {
                    ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "ShareDkTask when authing, wait auth finish end");
                } else {
                    ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "ShareDkTask when authing, wait auth finish timeout fail");
                    this.result.code = -1;
                    this.result.message = BleConstants.errorMessage(-1);
                }
            } catch (InterruptedException e) {
                ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "ShareDkTask when authing, waiting but InterruptedException");
                this.result.code = -1;
                this.result.message = BleConstants.errorMessage(-1);
            } finally {
                this.builder.lock.unlock();
            }
        }
        // Taken before the request is sent and kept until finally; the await below releases it
        // while waiting.
        this.lock.lock();
        // true while this task holds a count on busyCount
        boolean holdsBusyCount = false;
        try {
            Condition newCondition = this.lock.newCondition();
            // The callback gets this lock, the new condition and the same result object the task
            // reports; the last argument is 2 here, 1 for create and confirm, and 0 for status
            // reports.
            TsmCallback tsmCallback = new TsmCallback(this.lock, newCondition, this.result, 2);
            // busyCount is guarded by channelLock, and the first holder turns the flag on.
            // Example: tasks A and B overlap; A raises 0 to 1 and sets the flag, B raises 1 to 2
            // and leaves it, A's release gives 1, and B's release gives 0 and clears it.
            synchronized (this.builder.channelLock) {
                holdsBusyCount = true;
                int i = this.builder.busyCount + 1;
                this.builder.busyCount = i;
                if (i == 1) {
                    this.builder.channel.setForceNotUsingApplet(true);
                }
            }
            TsmClient tsmClient = this.builder.tsmClient;
            // The key id goes to the TSM as hex; extraData is read from extras only when extras is
            // non-null, otherwise null is passed.
            String hexString = ByteUtils.toHexString(((ShareKeyRequest) this.request).keyId);
            String ownerId = ((ShareKeyRequest) this.request).ownerId;
            String recipientId = ((ShareKeyRequest) this.request).recipientId;
            String keyName = ((ShareKeyRequest) this.request).keyName;
            int permission = ((ShareKeyRequest) this.request).permission;
            String expiry = ((ShareKeyRequest) this.request).expiry;
            BaseBundle extras = ((ShareKeyRequest) this.request).extras;
            String extraData = extras != null ? extras.getString("extraData") : null;
            tsmClient.shareEvreZa(hexString, ownerId, recipientId, keyName, permission, expiry, extraData, tsmCallback);
            // 300000 ms is five minutes. On a signal the count is given back here, and
            // holdsBusyCount is then cleared so finally does not release it a second time.
            if (newCondition.await(300000L, TimeUnit.MILLISECONDS)) {
                synchronized (this.builder.channelLock) {
                    SEEvreZaTaskBuilder.decrementBusy(this.builder);
                    if (this.builder.busyCount == 0) {
                        this.builder.channel.setForceNotUsingApplet(false);
                    }
                }
                holdsBusyCount = false;
                ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "ShareDkTask process is done, mResponse.code=" + this.result.code);
            } else {
                // A timeout leaves holdsBusyCount true, so the finally block gives the count back;
                // code 20002 marks the missing TSM response.
                ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "ShareDkTask wait tsm rsp timeout");
                this.result.code = 20002;
                this.result.message = "wait tsm rsp timeout";
            }
        } catch (Exception e2) {
            // Any exception, an interrupted await among them, maps to code -1; the busy count, if
            // still held, is released in finally.
            ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "ShareDkTask exception" + e2);
            this.result.code = -1;
            this.result.message = "ShareDkTask exception";
        } finally {
            // The lock is released first, then the busy count only if the success branch has not
            // already released it, so the flag is cleared only when the last holder leaves.
            this.lock.unlock();
            synchronized (this.builder.channelLock) {
                if (holdsBusyCount) {
                    SEEvreZaTaskBuilder.decrementBusy(this.builder);
                    if (this.builder.busyCount == 0) {
                        this.builder.channel.setForceNotUsingApplet(false);
                    }
                }
                ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "ShareDkTask finish, mForceNotUsingAppletCnt=" + this.builder.busyCount);
            }
        }
    }

    /**
     * Creates a key on the owner's side: builds a key id, asks the TSM to activate it, and on code
     * 0 fills result.data with the hex key id, the friendly name and an EvreZaData under "dkdata".
     */
    private void createEvreZa() {
        byte[] keyId;
        ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "CreateDkTask begin");
        BleLocalService2 bleLocalService = this.builder.bleService;
        Condition condition = null;
        synchronized (bleLocalService.gattLock) {
            Condition authCondition = bleLocalService.condition;
            if (authCondition != null) {
                condition = authCondition;
            }
        }
        if (condition != null) {
            ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "CreateDkTask when authing, wait auth finish begin");
            try {
                this.builder.lock.lock();
                if (condition.await(15L, TimeUnit.SECONDS)) {
                    ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "CreateDkTask when authing, wait auth finish end");
                } else {
                    ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "CreateDkTask when authing, wait auth finish timeout fail");
                    this.result.code = -1;
                    this.result.message = BleConstants.errorMessage(-1);
                }
            } catch (InterruptedException e) {
                ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "CreateDkTask when authing, waiting but InterruptedException");
                this.result.code = -1;
                this.result.message = BleConstants.errorMessage(-1);
            } finally {
                this.builder.lock.unlock();
            }
        }
        this.lock.lock();
        // true while this task holds a count on busyCount
        boolean holdsBusyCount = false;
        try {
            // Type code "002F" first tries createMiKeyId with the vehicle id and true as its last
            // flag (confirm passes false); a null result falls back to createKeyId, and every
            // other type code uses createKeyId directly.
            if ("002F".equals(ByteUtils.toHexString(((CreateKeyRequest) this.request).typeCode))) {
                EvreZaRequest evreZaRequest = this.request;
                keyId = this.builder.createMiKeyId(EvreZaTaskFactory.defaultBytes(), ((CreateKeyRequest) evreZaRequest).typeCode, ((CreateKeyRequest) evreZaRequest).vehicleId, true);
                if (keyId == null) {
                    ByteUtils.logWarn("ICCOA2_SEEvreZaTaskBuilder", "CreateDkTask createVendorKeyId fail, fallback");
                    keyId = this.builder.createKeyId(EvreZaTaskFactory.defaultBytes(), ((CreateKeyRequest) this.request).typeCode);
                }
            } else {
                keyId = this.builder.createKeyId(EvreZaTaskFactory.defaultBytes(), ((CreateKeyRequest) this.request).typeCode);
            }
            // Without a key id no request is sent: code -1 and return. The finally block still
            // unlocks, and since holdsBusyCount is still false no count is released.
            if (keyId == null) {
                ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "CreateDkTask failed to create key id");
                this.result.code = -1;
                this.result.message = BleConstants.errorMessage(-1);
                return;
            }
            String hexString = ByteUtils.toHexString(keyId);
            Condition newCondition = this.lock.newCondition();
            TsmCallback tsmCallback = new TsmCallback(this.lock, newCondition, this.result, 1);
            // The count is taken only after a key id exists, so the early return above never
            // leaves the flag set.
            synchronized (this.builder.channelLock) {
                holdsBusyCount = true;
                int i = this.builder.busyCount + 1;
                this.builder.busyCount = i;
                if (i == 1) {
                    this.builder.channel.setForceNotUsingApplet(true);
                }
            }
            // Sends the hex key id with the session id, friendly name, owner id, device name and
            // vehicle id from the request.
            this.builder.tsmClient.activateEvreZa(hexString, ((CreateKeyRequest) this.request).sessionId, ((CreateKeyRequest) this.request).friendlyName, ((CreateKeyRequest) this.request).ownerId, ((CreateKeyRequest) this.request).deviceName, ((CreateKeyRequest) this.request).vehicleId, tsmCallback);
            if (newCondition.await(300000L, TimeUnit.MILLISECONDS)) {
                synchronized (this.builder.channelLock) {
                    SEEvreZaTaskBuilder.decrementBusy(this.builder);
                    if (this.builder.busyCount == 0) {
                        this.builder.channel.setForceNotUsingApplet(false);
                    }
                }
                holdsBusyCount = false;
                // Only a zero code reads the stored key data back through getEvreZaData and fills
                // result.data; on other codes data is left untouched.
                if (this.result.code == 0) {
                    EvreZaData evreZaData = SEEvreZaTaskBuilder.getEvreZaData(this.builder, keyId);
                    Bundle responseData = this.result.data;
                    responseData.putString("keyId", hexString);
                    responseData.putString("friendlyName", ((CreateKeyRequest) this.request).friendlyName);
                    if (evreZaData != null) {
                        // A vehicle-id or key-id mismatch with the request is only logged; the
                        // stored record is still returned.
                        if (!Arrays.equals(((CreateKeyRequest) this.request).vehicleId, evreZaData.vehicleId)) {
                            ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "CreateDkTask vehicleId not match !!!");
                        }
                        if (!Arrays.equals(keyId, evreZaData.keyId)) {
                            ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "CreateDkTask keyId not match !!!");
                        }
                    } else {
                        // When no record is found, a substitute is built from the request, valid
                        // from now in the system zone to the same local time one year later, with
                        // the fixed values shown; create passes 1 and confirm passes 2 as the
                        // first of the two trailing ints.
                        ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "CreateDkTask got evreZaData fail, use fake data to finish");
                        LocalDateTime localDateTime = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault()).toLocalDateTime();
                        evreZaData = new EvreZaData(((CreateKeyRequest) this.request).vehicleId, keyId, ((CreateKeyRequest) this.request).friendlyName, localDateTime, localDateTime.plusYears(1L), "FFFFFFFF", 1, 2);
                    }
                    responseData.putParcelable("dkdata", evreZaData);
                } else if (BleConstants.isSpecialKeyId(hexString)) {
                    // On a non-zero code an event is reported only for key ids that
                    // BleConstants.isSpecialKeyId accepts, tagged as an owner failure with the TSM
                    // code and the vehicle id in hex.
                    EventReporter.getInstance().report(20002, hexString, "CREATEKEY", "owner tsm code=" + this.result.code, ByteUtils.toHexString(((CreateKeyRequest) this.request).vehicleId));
                }
                ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "CreateDkTask process is done, mResponse.code=" + this.result.code);
            } else {
                ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "CreateDkTask wait tsm rsp timeout");
                // Timeout keeps the busy count held so finally releases it, and no key data is put
                // into the result.
                this.result.code = 20002;
                this.result.message = "wait tsm rsp timeout";
            }
        } catch (InterruptedException e2) {
            // Only InterruptedException is caught here; any other exception leaves the method
            // after finally has unlocked and released a held count.
            ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "CreateDkTask exception occur " + e2);
            this.result.code = -1;
            this.result.message = "createEvreZa exception";
        } finally {
            this.lock.unlock();
            synchronized (this.builder.channelLock) {
                if (holdsBusyCount) {
                    SEEvreZaTaskBuilder.decrementBusy(this.builder);
                    if (this.builder.busyCount == 0) {
                        this.builder.channel.setForceNotUsingApplet(false);
                    }
                }
                ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "CreateDkTask finish, mForceNotUsingAppletCnt=" + this.builder.busyCount);
            }
        }
    }

    /**
     * Reports a key status. Codes 128, 129 and 130 become a TSM event, code 3 builds, signs and
     * sends an attestation, and any other code does nothing and leaves result as it was. This path
     * neither waits for authentication nor touches busyCount.
     */
    private void reportDkStatus() {
        ReportStatusRequest requestBase = (ReportStatusRequest) this.request;
        TaskResponse response = this.result;
        ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "ReportDkStatusTask begin");
        this.lock.lock();
        try {
            if (requestBase.statusCode == 128 || requestBase.statusCode == 129 || requestBase.statusCode == 130) {
                // 129 gives BLE_DISABLED, 130 gives UNAVAILABLE, and 128 fails both tests and
                // gives BLE_ENABLED.
                String eventType = requestBase.statusCode == 129 ? "BLE_DISABLED" : requestBase.statusCode == 130 ? "UNAVAILABLE" : "BLE_ENABLED";
                Condition newCondition = this.lock.newCondition();
                TsmCallback tsmCallback = new TsmCallback(this.lock, newCondition, response, 0);
                // statusData is sent as hex alongside the event type, and the task waits up to
                // five minutes for the callback.
                this.builder.tsmClient.reportEvent(ByteUtils.toHexString(requestBase.statusData), eventType, tsmCallback);
                if (newCondition.await(300000L, TimeUnit.MILLISECONDS)) {
                    ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "ReportDkStatusTask process is done, mResponse.code=" + response.code);
                } else {
                    ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "ReportDkStatusTask vendor local wait tsm rsp timeout");
                    response.code = 20002;
                    response.message = "wait tsm rsp timeout";
                }
            } else if (requestBase.statusCode == 3) {
                // Builds the unsigned attestation: an outer tag 117 TLV wrapping the encodings of
                // a tag 94 entry holding the single byte 3 and a tag -119 entry holding
                // statusData.
                TlvEntry tlvEntry = new TlvEntry(new TlvTag((byte) 94), new byte[]{3});
                TlvEntry tlvEntry2 = new TlvEntry(new TlvTag((byte) -119), requestBase.statusData);
                TlvEntry tlvEntry3 = new TlvEntry(new TlvTag((byte) 117), ByteUtils.concat(tlvEntry.encode(), tlvEntry2.encode()));
                // The builder's MARKER_BYTES followed by 16 zero bytes are appended after the
                // outer TLV.
                byte[] paddedMarker = ByteUtils.concat(SEEvreZaTaskBuilder.MARKER_BYTES, new byte[16]);
                byte[] attestationData = ByteUtils.concat(tlvEntry3.encode(), paddedMarker);
                // first holds the status and second the signature; statusData in hex is passed as
                // the first argument, and the same attestation bytes are signed on every attempt.
                Pair<Integer, byte[]> signAttestation = this.builder.channel.signAttestation(ByteUtils.toHexString(requestBase.statusData), attestationData, false);
                // retry signing up to three times while the applet answers 20001
                for (int retry = 0; signAttestation.first.intValue() == 20001 && retry < 3; retry++) {
                    ByteUtils.logWarn("ICCOA2_SEEvreZaTaskBuilder", "ReportDkStatusTask sign fail, retry sign later retryTimes=" + (retry + 1));
                    Thread.sleep((retry + 1) * 1000L);
                    signAttestation = this.builder.channel.signAttestation(ByteUtils.toHexString(requestBase.statusData), attestationData, false);
                }
                // A non-zero status or a missing signature counts as failure, and result.code
                // takes the returned status.
                if (signAttestation.first.intValue() != 0 || signAttestation.second == null) {
                    ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "ReportDkStatusTask sign fail");
                    response.code = signAttestation.first;
                    response.message = "sign fail";
                } else {
                    // The signature is appended as a tag -98 TLV after the unsigned data, and the
                    // whole buffer goes to reportAttestation as hex.
                    byte[] finalAttestation = ByteUtils.concat(attestationData, new TlvEntry(new TlvTag((byte) -98), signAttestation.second).encode());
                    ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "ReportDkStatusTask finalEventNotifyAttestation=" + ByteUtils.toHexString(finalAttestation));
                    Condition newCondition2 = this.lock.newCondition();
                    TsmCallback tsmCallback2 = new TsmCallback(this.lock, newCondition2, response, 0);
                    this.builder.tsmClient.reportAttestation(ByteUtils.toHexString(requestBase.statusData), ByteUtils.toHexString(finalAttestation), tsmCallback2);
                    // A new condition and callback are used for this second TSM exchange, with the
                    // same five-minute limit as the event path.
                    if (newCondition2.await(300000L, TimeUnit.MILLISECONDS)) {
                        ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "ReportDkStatusTask process is done, mResponse.code=" + response.code);
                    } else {
                        ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "ReportDkStatusTask wait tsm rsp timeout");
                        response.code = 20002;
                        response.message = "wait tsm rsp timeout";
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions, an interrupted sleep or await among them, become code -1; the lock is
            // released in finally either way.
            ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "ReportDkStatusTask exception" + e);
            response.code = -1;
            response.message = "ReportDkStatusTask exception";
        } finally {
            this.lock.unlock();
            ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "ReportDkStatusTask finish");
        }
    }

    /**
     * Kind 0 is handled inline and mirrors createEvreZa, but provisions a key shared to a
     * recipient instead of activating an owner's key.
     */
    @Override
    public final void run() {
        int i = this.kind;
        if (i == 0) {
            ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "ConfirmDkSharingTask begin");
            BleLocalService2 bleLocalService = this.builder.bleService;
            Condition condition = null;
            synchronized (bleLocalService.gattLock) {
                Condition authCondition = bleLocalService.condition;
                if (authCondition != null) {
                    condition = authCondition;
                }
            }
            // Same 15-second authentication wait as the other paths; a timeout or interrupt
            // records code -1 and the task goes on.
            if (condition != null) {
                ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "ConfirmDkSharingTask when authing, wait auth finish begin");
                try {
                    this.builder.lock.lock();
                    if (condition.await(15L, TimeUnit.SECONDS)) {
                        ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "ConfirmDkSharingTask when authing, wait auth finish end");
                    } else {
                        ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "ConfirmDkSharingTask when authing, wait auth finish timeout fail");
                        this.result.code = -1;
                        this.result.message = BleConstants.errorMessage(-1);
                    }
                } catch (InterruptedException e) {
                    ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "ConfirmDkSharingTask when authing, waiting but InterruptedException");
                    this.result.code = -1;
                    this.result.message = BleConstants.errorMessage(-1);
                } finally {
                    this.builder.lock.unlock();
                }
            }
            this.lock.lock();
            // true while this task holds a count on busyCount
            boolean holdsBusyCount = false;
            try {
                byte[] keyId;
                // Same key-id choice as createEvreZa, except createMiKeyId gets false as its last
                // argument.
                if ("002F".equals(ByteUtils.toHexString(((ConfirmSharingRequest) this.request).typeCode))) {
                    EvreZaRequest evreZaRequest = this.request;
                    keyId = this.builder.createMiKeyId(EvreZaTaskFactory.defaultBytes(), ((ConfirmSharingRequest) evreZaRequest).typeCode, ((ConfirmSharingRequest) evreZaRequest).vehicleId, false);
                    if (keyId == null) {
                        ByteUtils.logWarn("ICCOA2_SEEvreZaTaskBuilder", "ConfirmDkSharingTask createVendorKeyId fail, fallback");
                        keyId = this.builder.createKeyId(EvreZaTaskFactory.defaultBytes(), ((ConfirmSharingRequest) this.request).typeCode);
                    }
                } else {
                    keyId = this.builder.createKeyId(EvreZaTaskFactory.defaultBytes(), ((ConfirmSharingRequest) this.request).typeCode);
                }
                // Without a key id the method returns before any busy count is taken; finally
                // still unlocks.
                if (keyId == null) {
                    ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "ConfirmDkSharingTask failed to create keyId");
                    this.result.code = -1;
                    this.result.message = BleConstants.errorMessage(-1);
                    return;
                }
                String hexString = ByteUtils.toHexString(keyId);
                Condition newCondition = this.lock.newCondition();
                TsmCallback tsmCallback = new TsmCallback(this.lock, newCondition, this.result, 1);
                synchronized (this.builder.channelLock) {
                    holdsBusyCount = true;
                    int i2 = this.builder.busyCount + 1;
                    this.builder.busyCount = i2;
                    if (i2 == 1) {
                        this.builder.channel.setForceNotUsingApplet(true);
                    }
                }
                // Beyond what create sends, this adds the recipient id and extraData from extras,
                // or null when extras is null.
                this.builder.tsmClient.provisionEvreZa(hexString, ((ConfirmSharingRequest) this.request).sessionId, ((ConfirmSharingRequest) this.request).friendlyName, ((ConfirmSharingRequest) this.request).ownerId, ((ConfirmSharingRequest) this.request).recipientId, ((ConfirmSharingRequest) this.request).deviceName, ((ConfirmSharingRequest) this.request).vehicleId, ((ConfirmSharingRequest) this.request).extras != null ? ((ConfirmSharingRequest) this.request).extras.getString("extraData") : null, tsmCallback);
                if (newCondition.await(300000L, TimeUnit.MILLISECONDS)) {
                    synchronized (this.builder.channelLock) {
                        SEEvreZaTaskBuilder.decrementBusy(this.builder);
                        if (this.builder.busyCount == 0) {
                            this.builder.channel.setForceNotUsingApplet(false);
                        }
                    }
                    holdsBusyCount = false;
                    // Unlike create, the key id is put into result.data before the code is
                    // checked, so it is returned even when the TSM reports a failure.
                    this.result.data.putString("keyId", hexString);
                    if (this.result.code == 0) {
                        EvreZaData evreZaData = SEEvreZaTaskBuilder.getEvreZaData(this.builder, keyId);
                        if (evreZaData != null) {
                            if (!Arrays.equals(((ConfirmSharingRequest) this.request).vehicleId, evreZaData.vehicleId)) {
                                ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "ConfirmDkSharingTask vehicleId not match !!!");
                            }
                            if (!Arrays.equals(keyId, evreZaData.keyId)) {
                                ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "ConfirmDkSharingTask keyId not match !!!");
                            }
                        } else {
                            // The substitute record here carries 2 where create uses 1 for the
                            // first trailing int.
                            ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "ConfirmDkSharingTask got evreZaData fail, use fake data to finish");
                            LocalDateTime localDateTime = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault()).toLocalDateTime();
                            evreZaData = new EvreZaData(((ConfirmSharingRequest) this.request).vehicleId, keyId, ((ConfirmSharingRequest) this.request).friendlyName, localDateTime, localDateTime.plusYears(1L), "FFFFFFFF", 2, 2);
                        }
                        this.result.data.putParcelable("dkdata", evreZaData);
                    } else if (BleConstants.isSpecialKeyId(hexString)) {
                        // Tagged as a friend failure instead of an owner failure, otherwise the
                        // same report as in create.
                        EventReporter.getInstance().report(20002, hexString, "CREATEKEY", "friend tsm code=" + this.result.code, ByteUtils.toHexString(((ConfirmSharingRequest) this.request).vehicleId));
                    }
                    ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "ConfirmDkSharingTask process is done, mResponse.code=" + this.result.code);
                } else {
                    ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder", "ConfirmDkSharingTask wait tsm rsp timeout");
                    this.result.code = 20002;
                    this.result.message = "wait tsm rsp timeout";
                }
            } catch (Exception e2) {
                // Any exception maps to code -1, and finally releases the lock and any held count.
                ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "ConfirmDkSharingTask exception" + e2);
                this.result.code = -1;
                this.result.message = "ConfirmDkSharingTask exception";
            } finally {
                this.lock.unlock();
                synchronized (this.builder.channelLock) {
                    if (holdsBusyCount) {
                        SEEvreZaTaskBuilder.decrementBusy(this.builder);
                        if (this.builder.busyCount == 0) {
                            this.builder.channel.setForceNotUsingApplet(false);
                        }
                    }
                    ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "ConfirmDkSharingTask finish, mForceNotUsingAppletCnt=" + this.builder.busyCount);
                }
            }
        } else if (i == 1) {
            createEvreZa();
        } else if (i != 2) {
            shareEvreZa();
        } else {
            reportDkStatus();
        }
    }
}
