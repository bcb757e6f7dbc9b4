/*
 * Wraps one deferred action as a Runnable, so it can be posted to a handler or executor and run
 * later on that thread. The constructor stores a kind code and three untyped slots, and run
 * switches on the kind to cast the slots back to the types that case expects. Most cases pass
 * straight through to a ranging, connection or binder method, and kind 6 handles a pull-alive BLE
 * scan result. Kind 5 validates an APDU received over BLE for a key id and either handles an ISO
 * 7816 SELECT or forwards the command to the transport. It then slices long replies to fit the
 * link buffer and sends a status and data back through the BLE bridge, while keeping per-key
 * recording sessions for special key ids.
 */
package app.ble;

import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.SystemClock;

import com.xiaomi.evreza.iccoa.EvreZaData;
import com.xiaomi.evreza.iccoa.IccoaEvreZaService;

import applet.AppletConstants;
import app.evreza.ipc.ApduBuffer;
import apdu.ApduHeader;
import app.evreza.ipc.BleConstants;
import app.evreza.ipc.BleLocalService;
import app.evreza.ipc.BleLocalService2;
import app.evreza.ipc.ChannelSendTask;
import app.evreza.ipc.IccoaDigitalKeyServiceBinder;
import app.evreza.ipc.RecordingSession;
import app.evreza.ipc.VehicleAuthCallback;
import nearby.ble.BleDeviceInfo;
import nearby.ble.BleMiNearbyApi;
import report.EventReporter;
import app.params.ApduCommand;
import store.DigitalKeyStore;
import apdu.ApduResponse;
import tlv.TlvEntry;
import tlv.TlvTag;
import util.ByteUtils;
import app.uwb.LogHelper;
import app.uwb.QcomRangingService;
import app.uwb.RangingManager;
import app.uwb.RangingService;
import app.uwb.ResponseRecord;
import app.uwb.SessionCallback;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Instances never change once built. Because the slots are Object, a kind paired with slots of the
 * wrong types fails only when run casts them, with a ClassCastException.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Chooses the branch of run: 0 to 6 name specific cases, and every other value falls to the
     * default connection-status notification.
     */
    public final int kind;
    /**
     * The object whose method the chosen case calls or whose state it reads; its runtime type must
     * match the kind.
     */
    public final Object owner;
    public final Object payload;
    public final Object arg;

    /**
     * Stores the byte array as payload and the string as arg, which is the layout cases 1 and 3
     * read back.
     */
    public DispatchRunnable(RangingManager rangingManager, byte[] payload, String arg, int kind) {
        this.kind = kind;
        this.owner = rangingManager;
        this.payload = payload;
        this.arg = arg;
    }

    /**
     * The arguments come in the order owner, arg, payload, unlike the other constructor where
     * payload precedes arg; both assign by field, so only the call-site order differs.
     */
    public DispatchRunnable(Object owner, Object arg, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
        this.payload = payload;
    }

    /**
     * Owner is the service, arg the pull-alive id and payload the ScanResult. Ids the nearby API
     * reports as unknown are logged and dropped before the scan result is used at all.
     */
    private final void handlePullAlive() {
        IccoaEvreZaService iccoaEvreZaService = (IccoaEvreZaService) this.owner;
        String pullAliveId = (String) this.arg;
        ScanResult scanResult = (ScanResult) this.payload;
        if (iccoaEvreZaService.bleManager.pullAliveProvider.isUnknownPullAliveId(pullAliveId)) {
            ByteUtils.logError("ICCOA2_DKService", "ACTION_PULL_ALIVE clear unknown pullAliveId :".concat(pullAliveId));
            return;
        }
        BleLocalService bleLocalService = iccoaEvreZaService.bleManager;
        boolean needsNormalScan = false;
        // The scan result goes to the BLE manager before the prefix check, so ids without the
        // prefix still get this processing and skip only the scan-status part.
        bleLocalService.handleNearbyApiScanResult(scanResult, true, false, 2);
        BleMiNearbyApi bleMiNearbyApi = iccoaEvreZaService.bleManager.pullAliveProvider;
        bleMiNearbyApi.getClass();
        // For an id such as "FCD1_ABC", the timestamp is refreshed. Normal scanning is switched on
        // only when the full id is a configured UUID and "ABC", the id with its five-character
        // prefix removed, is not among the connected ids.
        if (pullAliveId.startsWith("FCD1_")) {
            bleMiNearbyApi.lastScanResultTime = SystemClock.elapsedRealtime();
            // configLock is taken before connectedLock, so any other code that takes both must use
            // the same order. The status update runs only after both locks are released.
            synchronized (bleMiNearbyApi.configLock) {
                if (bleMiNearbyApi.configUuids.contains(pullAliveId)) {
                    synchronized (bleMiNearbyApi.connectedLock) {
                        if (!bleMiNearbyApi.connectedIds.contains(pullAliveId.substring(5))) {
                            needsNormalScan = true;
                        }
                    }
                }
            }
            if (needsNormalScan) {
                bleMiNearbyApi.updateNormalScanStatus(true);
            }
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each case casts owner, arg and payload to its own types; a mismatched runnable throws
        // here, on the thread that runs it.
        switch (this.kind) {
            case 0: {
                ConnectionManager connectionManager = (ConnectionManager) this.owner;
                String keyId = (String) this.arg;
                String address = (String) this.payload;
                // arg is the key id and payload the device address, passed to the listener in that
                // order.
                connectionManager.listener.registerDevice(keyId, address);
                return;
            }
            case 1:
                // The close calls take the byte array from payload and the string from arg, the
                // layout the first constructor produces.
                RangingService.closeSessionByKey((RangingService) this.owner, (byte[]) this.payload, (String) this.arg);
                return;
            case 2:
                // The open calls instead carry the command in arg and the callback or response
                // record in payload.
                RangingService.openRangingSession((RangingService) this.owner, (ApduCommand) this.arg, (SessionCallback) this.payload);
                return;
            case 3:
                QcomRangingService.closeSession((QcomRangingService) this.owner, (byte[]) this.payload, (String) this.arg);
                return;
            case 4:
                QcomRangingService.openRangingSession((QcomRangingService) this.owner, (ApduCommand) this.arg, (ResponseRecord) this.payload);
                return;
            case 5: {
                // Validates and dispatches one APDU for a key id. Every rejection sends an empty
                // body with a status code through the bridge, logs if that delivery fails, and
                // returns; only accepted commands reach the reply-building step below.
                VehicleAuthCallback vehicleAuthCallback = (VehicleAuthCallback) this.owner;
                String keyId = (String) this.arg;
                byte[] data = (byte[]) this.payload;
                BleLocalService2 bleLocalService2 = (BleLocalService2) vehicleAuthCallback.owner;
                bleLocalService2.getClass();
                // Null and empty input are rejected with 8196 before any byte is read, so data[0]
                // below always exists.
                if (data == null || data.length == 0) {
                    ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData null apdu");
                    if (!bleLocalService2.bleBridge.deliverData(8196, keyId, new byte[0])) {
                        ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData sendData STATUS_TLV_INVALID fail");
                    }
                    return;
                }
                // The first byte is a length that is only logged; the command used from here on is
                // every later byte, so 05 00 A4 04 00 … gives an APDU starting 00 A4 04 00.
                int apduLength = data[0] & 255;
                byte[] apdu = Arrays.copyOfRange(data, 1, data.length);
                ByteUtils.logInfo("ICCOA2_IccoaApduHelper", "handleApduData apduLen=" + apduLength + ", finalApdu=" + ByteUtils.toHex(apdu) + ", keyId=" + keyId);
                ApduHeader apduCommandParse;
                // Fewer than four bytes cannot hold CLA, INS, P1 and P2, so the header stays null
                // and the command is rejected with 8196.
                if (apdu.length < 4) {
                    apduCommandParse = null;
                } else {
                    ByteBuffer headerBuffer = ByteBuffer.wrap(apdu, 0, 4);
                    apduCommandParse = new ApduHeader(headerBuffer.get(), headerBuffer.get(), headerBuffer.get(), headerBuffer.get());
                }
                if (apduCommandParse == null) {
                    ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData parse failed ");
                    if (!bleLocalService2.bleBridge.deliverData(8196, keyId, new byte[0])) {
                        ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData sendData STATUS_TLV_INVALID fail");
                    }
                    return;
                }
                boolean insAllowed = false;
                // Only the first six entries of PREFIX_BYTES are checked. An INS outside them is
                // rejected before the service hook, the transport or the applet sees it.
                for (int i1 = 0; i1 < 6; i1++) {
                    if (BleLocalService2.PREFIX_BYTES[i1] == apduCommandParse.ins) {
                        insAllowed = true;
                        break;
                    }
                }
                if (!insAllowed) {
                    ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData APDU ins NOT ALLOWED : " + Integer.toHexString(apduCommandParse.ins & 255).toUpperCase());
                    if (!bleLocalService2.bleBridge.deliverData(8196, keyId, new byte[0])) {
                        ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData sendData STATUS_TLV_INVALID fail");
                    }
                    return;
                }
                // The service's handleApduData gets the first chance. A true result means it has
                // taken the command over, so nothing more happens here.
                if (bleLocalService2.handleApduData(keyId, apduCommandParse, apdu)) {
                    return;
                }
                byte[] bArrTransmit;
                // INS 0xA4 (-92) with P1 0x04 is the ISO 7816 SELECT by name, and CLA must then be
                // 0x00.
                boolean isSelect = apduCommandParse.ins == -92 && apduCommandParse.p1 == 4;
                if (isSelect) {
                    if (apduCommandParse.cla != 0) {
                        ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData isSelectApdu but Cla not 0x00");
                        if (!bleLocalService2.bleBridge.deliverData(8196, keyId, new byte[0])) {
                            ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData sendData STATUS_TLV_INVALID fail");
                        }
                        return;
                    }
                    byte[] aid = AppletConstants.AID;
                    // The command must be at least 19 bytes, and the bytes copyRange takes from
                    // offset 5 must equal the applet AID; otherwise the reply is 8196.
                    if (apdu.length < 19) {
                        ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData isSelectApdu but length not enough for aid");
                        if (!bleLocalService2.bleBridge.deliverData(8196, keyId, new byte[0])) {
                            ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData sendData STATUS_TLV_INVALID fail");
                        }
                        return;
                    }
                    if (!Arrays.equals(ByteUtils.copyRange(apdu, 5, 14), aid)) {
                        ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData isSelectApdu but aid wrong");
                        if (!bleLocalService2.bleBridge.deliverData(8196, keyId, new byte[0])) {
                            ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData sendData STATUS_TLV_INVALID fail");
                        }
                        return;
                    }
                    // A second SELECT while the channel is open is refused with 8199. For special
                    // key ids it is also recorded in that key's session, which is created with a
                    // start time if absent.
                    if (bleLocalService2.transport.isChannelOpen()) {
                        ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData got select when channel already opened");
                        if (!bleLocalService2.bleBridge.deliverData(8199, keyId, new byte[0])) {
                            ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData sendData STATUS_APPLET_BUSY fail");
                        }
                        if (BleConstants.isSpecialKeyId(keyId)) {
                            RecordingSession recordingSession2 = (RecordingSession) bleLocalService2.gattProviders.get(keyId);
                            if (recordingSession2 == null) {
                                recordingSession2 = new RecordingSession();
                                bleLocalService2.gattProviders.put(keyId, recordingSession2);
                                recordingSession2.startTime = SystemClock.elapsedRealtime();
                            }
                            HashMap mapMakeEvent2 = EventReporter.makeEvent("select", "2007");
                            recordingSession2.events.add(mapMakeEvent2);
                        }
                        return;
                    }
                    // The SELECT command is not forwarded; selectApplet is called instead. Only
                    // status word 36864 (0x9000, the ISO 7816 success word) counts, so a null or
                    // unparseable response also fails with 8199.
                    bArrTransmit = bleLocalService2.transport.selectApplet();
                    ApduResponse apduResponseParse = ApduResponse.parse(bArrTransmit);
                    if (apduResponseParse == null || apduResponseParse.statusWord != 36864) {
                        LogHelper.logHex(bArrTransmit, new StringBuilder("handleApduData got select, but select fail, fullAppletRsp="), "ICCOA2_IccoaApduHelper");
                        if (!bleLocalService2.bleBridge.deliverData(8199, keyId, new byte[0])) {
                            ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData sendData STATUS_DISALLOW_ACCESS_SE fail");
                        }
                        return;
                    }
                    // Under gattLock the key takes the channel: a fresh Condition replaces the old
                    // one, and connectedKeyId is set, which later commands are checked against.
                    synchronized (bleLocalService2.gattLock) {
                        bleLocalService2.condition = bleLocalService2.lock.newCondition();
                        bleLocalService2.connectedKeyId = keyId;
                        if (BleConstants.isSpecialKeyId(keyId)) {
                            RecordingSession recordingSession = (RecordingSession) bleLocalService2.gattProviders.get(keyId);
                            if (recordingSession == null) {
                                recordingSession = new RecordingSession();
                                bleLocalService2.gattProviders.put(keyId, recordingSession);
                                recordingSession.startTime = SystemClock.elapsedRealtime();
                            }
                            HashMap mapMakeEvent = EventReporter.makeEvent("select", "0");
                            recordingSession.events.add(mapMakeEvent);
                        }
                        // Message 0 is removed before it is re-sent, so only one delayed message
                        // is pending. Special key ids wait 30 seconds and others 10, and each
                        // accepted SELECT restarts the delay.
                        if (BleConstants.isSpecialKeyId(keyId)) {
                            ByteUtils.logInfo("ICCOA2_IccoaApduHelper", "handleApduData got select, delay 30s to close channel for mi car");
                            bleLocalService2.handler.removeMessages(0);
                            bleLocalService2.handler.sendEmptyMessageDelayed(0, 30000L);
                        } else {
                            ByteUtils.logInfo("ICCOA2_IccoaApduHelper", "handleApduData got select, delay 10s to close channel");
                            bleLocalService2.handler.removeMessages(0);
                            bleLocalService2.handler.sendEmptyMessageDelayed(0, 10000L);
                        }
                    }
                } else {
                    // Any non-SELECT command needs an open channel, or it is refused with 8200.
                    if (!bleLocalService2.transport.isChannelOpen()) {
                        ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData got apdu but applet not selected");
                        if (!bleLocalService2.bleBridge.deliverData(8200, keyId, new byte[0])) {
                            ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData sendData STATUS_APPLET_NOT_SELECTED fail");
                        }
                        return;
                    }
                    synchronized (bleLocalService2.gattLock) {
                        // A key other than connectedKeyId is refused with 8199, apart from the
                        // case below. The check uses equals on keyId, so a null connectedKeyId
                        // refuses every key.
                        if (!keyId.equals(bleLocalService2.connectedKeyId)) {
                            // A special key may still deliver its error control flow while another key holds the channel
                            boolean zAllowed = BleConstants.isSpecialKeyId(keyId) && apduCommandParse.ins == -127
                                    && (apduCommandParse.p1 == -2 || apduCommandParse.p1 == 99);
                            if (!zAllowed) {
                                ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData got apdu when channel opened, mAuthingKeyId=" + bleLocalService2.connectedKeyId);
                                if (!bleLocalService2.bleBridge.deliverData(8199, keyId, new byte[0])) {
                                    ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData sendData STATUS_APPLET_BUSY fail");
                                }
                                return;
                            }
                        }
                    }
                    ByteUtils.toHex(apdu);
                    // INS 0x81 (-127) with P1 0xFE (-2) or 0x63 (99) from a special key id never
                    // reaches the applet. A kind 0 ChannelSendTask is posted and the P1P2 pair is
                    // recorded as an error_code event, such as "FE01". The method then returns
                    // without any bridge reply.
                    if (apduCommandParse.ins == -127) {
                        byte p1 = apduCommandParse.p1;
                        if ((p1 == -2 || p1 == 99) && BleConstants.isSpecialKeyId(keyId)) {
                            bleLocalService2.handler.post(new ChannelSendTask(bleLocalService2, keyId, apduCommandParse, 0));
                            // The return sits inside this block, so it happens whether or not a
                            // recording session exists.
                            synchronized (bleLocalService2.gattLock) {
                                RecordingSession recordingSession3 = (RecordingSession) bleLocalService2.gattProviders.get(keyId);
                                if (recordingSession3 != null) {
                                    HashMap mapMakeEvent3 = EventReporter.makeEvent("error_code", String.format("%02x", Byte.valueOf(apduCommandParse.p1)).toUpperCase() + String.format("%02x", Byte.valueOf(apduCommandParse.p2)).toUpperCase());
                                    recordingSession3.events.add(mapMakeEvent3);
                                }
                                return;
                            }
                        }
                    }
                    // For special key ids, INS 0x89 (-119) commands are checked. The TLVs after
                    // the first five bytes are searched for tag 0x83, and a 16-byte value found
                    // there is compared with the stored key's vehicle id.
                    if (BleConstants.isSpecialKeyId(keyId) && apduCommandParse.ins == -119 && apdu.length >= 5) {
                        TlvTag tlvTag = new TlvTag((byte) -125);
                        byte[] auth0Data = new byte[apdu.length - 5];
                        System.arraycopy(apdu, 5, auth0Data, 0, apdu.length - 5);
                        Iterator iterator = ByteUtils.parseTlvs(auth0Data).iterator();
                        byte[] vehicleId;
                        // The first tag 0x83 entry with exactly 16 bytes wins. An entry with that
                        // tag but another length is skipped, and if none qualifies vehicleId ends
                        // as null and the check is skipped.
                        while (true) {
                            if (!iterator.hasNext()) {
                                vehicleId = null;
                                break;
                            }
                            TlvEntry tlvEntry = (TlvEntry) iterator.next();
                            if (!tlvTag.equals(tlvEntry.tag)) {
                                continue;
                            }
                            vehicleId = tlvEntry.value;
                            if (vehicleId != null && vehicleId.length == 16) {
                                break;
                            }
                        }
                        ByteUtils.logInfo("ICCOA2_IccoaApduHelper", "handleApduData check auth0 auth0DataVehicleId:" + ByteUtils.toHex(vehicleId));
                        // The check only blocks on a proven mismatch. Missing key data, or a
                        // stored id that is not 16 bytes, logs a bypass and the command still goes
                        // to the applet.
                        if (vehicleId != null) {
                            EvreZaData keyData = DigitalKeyStore.getInstance().getKeyData(keyId);
                            if (keyData == null) {
                                String msg = "handleApduData check auth0 bypass for no EvreZaData found for keyId:".concat(keyId);
                                ByteUtils.logDebug("ICCOA2_IccoaApduHelper", msg);
                            } else {
                                byte[] vehicleId2 = keyData.vehicleId;
                                if (vehicleId2 != null && vehicleId2.length == 16) {
                                    // On a mismatch the command is refused with 8196 and an error
                                    // carrying both ids in hex is reported; the applet never sees
                                    // the command.
                                    if (!Arrays.equals(vehicleId, vehicleId2)) {
                                        LogHelper.logHex(vehicleId2, new StringBuilder("handleApduData check auth0 fail, bleKeyVehicleId:"), "ICCOA2_IccoaApduHelper");
                                        if (!bleLocalService2.bleBridge.deliverData(8196, keyId, new byte[0])) {
                                            ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData sendData STATUS_TLV_INVALID fail");
                                        }
                                        if (BleConstants.isSpecialKeyId(keyId)) {
                                            EventReporter.getInstance().reportError(20004, keyId, "AUTH0_CHECK", "got wrong vehicleId " + ByteUtils.toHex(vehicleId), ByteUtils.toHex(vehicleId2));
                                        }
                                        return;
                                    }
                                    ByteUtils.logInfo("ICCOA2_IccoaApduHelper", "handleApduData check auth0 pass");
                                } else {
                                    String msg2 = "handleApduData check auth0 bypass for bleKeyVehicleId error keyId:" + keyId + " bleKeyVehicleId:" + ByteUtils.toHex(vehicleId2);
                                    ByteUtils.logDebug("ICCOA2_IccoaApduHelper", msg2);
                                }
                            }
                        }
                    }
                    // Every other accepted command is sent to the applet unchanged, header
                    // included, and the response, which may be null, is shaped into a reply below.
                    bArrTransmit = bleLocalService2.transport.transmit(apdu);
                    ByteUtils.toHex(bArrTransmit);
                }
                byte[] bArrToSend;
                int status;
                synchronized (bleLocalService2.entryLock) {
                    // The key's ApduBuffer supplies the link capacity; a key without one uses 256.
                    ApduBuffer mTransBuffer = (ApduBuffer) bleLocalService2.entries.get(keyId);
                    int pduSize;
                    if (mTransBuffer != null) {
                        pduSize = mTransBuffer.capacity;
                    } else {
                        pduSize = 256;
                    }
                    int expectedLength;
                    // For INS 0x84 (-124) with exactly 8 bytes, the last byte plus two trailing
                    // bytes becomes the expected length, so 0x08 gives 10. A zero stays 0 and is
                    // ignored, and any other command uses -1.
                    if (apduCommandParse.ins == -124 && apdu.length == 8) {
                        expectedLength = apdu[7] & 255;
                        if (expectedLength > 0) {
                            expectedLength += 2;
                        }
                    } else {
                        expectedLength = -1;
                    }
                    // The limit is the capacity minus 6, then minus 11, capped at 255: the default
                    // 256 gives 250, then min(239, 255) = 239. A positive expected length can
                    // lower it further, for example to 10.
                    pduSize -= 6;
                    int iMin = Math.min(pduSize - 1 - 10, 255);
                    if (expectedLength > 0) {
                        iMin = Math.min(expectedLength, iMin);
                    }
                    // A null transport response becomes an empty body with status 8195; any
                    // non-null response uses 8192.
                    if (bArrTransmit == null) {
                        bArrToSend = new byte[0];
                        status = 8195;
                    } else {
                        // With limit 239 and a 300-byte response, 237 bytes are read. The reply is
                        // 239, those bytes, then 0x61 and min(63 - 2, 255) = 61. The 63 unread
                        // bytes stay in the ByteBuffer stored on the key's ApduBuffer, which is
                        // created if absent.
                        if (bArrTransmit.length > iMin) {
                            // Send one slice now; 0x61 and the remaining length tell the peer more data is pending
                            ByteBuffer byteBufferWrap = ByteBuffer.wrap(bArrTransmit);
                            if (mTransBuffer == null) {
                                mTransBuffer = new ApduBuffer();
                                bleLocalService2.entries.put(keyId, mTransBuffer);
                            }
                            mTransBuffer.buffer = byteBufferWrap;
                            int sliceLength = iMin - 2;
                            byte[] slice = new byte[sliceLength];
                            byteBufferWrap.get(slice, 0, sliceLength);
                            bArrToSend = ByteUtils.concat3(new byte[]{(byte) iMin}, slice, new byte[]{97, (byte) Math.min(byteBufferWrap.remaining() - 2, 255)});
                            byteBufferWrap.remaining();
                            ByteUtils.logInfo("ICCOA2_IccoaApduHelper", "handleApduData fullAppletRsp is too long, slice data, fullAppletRsp=" + ByteUtils.toHex(bArrTransmit) + ", dataToSend=" + ByteUtils.toHex(bArrToSend) + ", still has reaming data size=" + byteBufferWrap.remaining());
                        } else {
                            // A response that fits goes out whole behind one length byte, so a
                            // 12-byte response becomes 13 bytes starting 0x0C.
                            bArrToSend = ByteUtils.concat2(new byte[]{(byte) bArrTransmit.length}, bArrTransmit);
                        }
                        status = 8192;
                    }
                }
                // The reply is sent before the control-flow bookkeeping below, so the peer gets
                // the applet's answer first.
                if (!bleLocalService2.bleBridge.deliverData(status, keyId, bArrToSend)) {
                    ByteUtils.logError("ICCOA2_IccoaApduHelper", "handleApduData sendData STATUS_SUCCESS fail");
                }
                // After any INS 0x81 reply, a kind 1 ChannelSendTask is posted. P1 0x00 with P2
                // 0x01 or 0x02 closes a recorded session as result 0, and P1 0x01 with the same P2
                // values closes one as result 1, for special keys only.
                if (apduCommandParse.ins == -127) {
                    bleLocalService2.handler.post(new ChannelSendTask(bleLocalService2, keyId, apduCommandParse, 1));
                    byte p1 = apduCommandParse.p1;
                    if (p1 == 0) {
                        byte p2 = apduCommandParse.p2;
                        if (p2 == 1 || p2 == 2) {
                            synchronized (bleLocalService2.listLock) {
                                // The key is added to pendingRequests for every key id, not only
                                // special ones; only the session reporting is limited to special
                                // ids.
                                bleLocalService2.pendingRequests.add(keyId);
                                if (BleConstants.isSpecialKeyId(keyId)) {
                                    RecordingSession recordingSession4 = (RecordingSession) bleLocalService2.gattProviders.get(keyId);
                                    if (recordingSession4 != null) {
                                        ArrayList arrayList4 = recordingSession4.events;
                                        // A session is reported only when it holds events, with
                                        // the control_flow event appended and the time since its
                                        // start. It is removed either way, so the next special-key
                                        // SELECT creates a fresh one.
                                        if (!arrayList4.isEmpty()) {
                                            arrayList4.add(EventReporter.makeEvent("control_flow", String.format("%02x", Byte.valueOf(apduCommandParse.p1)).toUpperCase() + String.format("%02x", Byte.valueOf(apduCommandParse.p2)).toUpperCase()));
                                            EventReporter.getInstance().reportSession(keyId, 0, SystemClock.elapsedRealtime() - recordingSession4.startTime, arrayList4);
                                        }
                                        bleLocalService2.gattProviders.remove(keyId);
                                    }
                                }
                            }
                        }
                    } else if (p1 == 1) {
                        byte p2 = apduCommandParse.p2;
                        if ((p2 == 1 || p2 == 2) && BleConstants.isSpecialKeyId(keyId)) {
                            synchronized (bleLocalService2.listLock) {
                                RecordingSession recordingSession5 = (RecordingSession) bleLocalService2.gattProviders.get(keyId);
                                if (recordingSession5 != null) {
                                    ArrayList arrayList5 = recordingSession5.events;
                                    if (!arrayList5.isEmpty()) {
                                        arrayList5.add(EventReporter.makeEvent("control_flow", String.format("%02x", Byte.valueOf(apduCommandParse.p1)).toUpperCase() + String.format("%02x", Byte.valueOf(apduCommandParse.p2)).toUpperCase()));
                                        EventReporter.getInstance().reportSession(keyId, 1, SystemClock.elapsedRealtime() - recordingSession5.startTime, arrayList5);
                                    }
                                    bleLocalService2.gattProviders.remove(keyId);
                                }
                            }
                        }
                    }
                    // Only P1 0x00 with P2 0x01 or 0x02 is forwarded as a service intent; every
                    // other 0x81 command ends here.
                    byte controlP1 = apduCommandParse.p1;
                    if (controlP1 == 0) {
                        byte controlP2 = apduCommandParse.p2;
                        if (controlP2 != 1 && controlP2 != 2) {
                            return;
                        }
                        // The intent data is two TLVs, tag 0x89 holding the key id's bytes, then
                        // tag 0x0E holding P1 and P2. The applet AID goes in a separate extra.
                        TlvEntry tlvEntry2 = new TlvEntry(new TlvTag((byte) -119), ByteUtils.stringToBytes(keyId));
                        TlvEntry tlvEntry3 = new TlvEntry(new TlvTag((byte) 14), new byte[]{controlP1, controlP2});
                        byte[] bArrConcat2 = ByteUtils.concat2(tlvEntry2.toBytes(), tlvEntry3.toBytes());
                        ByteUtils.logInfo("ICCOA2_IccoaApduHelper", "notifyControlFlowApduToTsm, data=" + ByteUtils.toHex(bArrConcat2));
                        Intent intent = new Intent();
                        intent.setPackage("com.miui.tsmclient");
                        intent.setAction("com.miui.nfc.action.TRANSACTION");
                        intent.putExtra("com.miui.nfc.extras.AID", AppletConstants.AID);
                        intent.putExtra("com.miui.nfc.extras.DATA", bArrConcat2);
                        intent.putExtra("event_source", "key_contactless");
                        // startService is called on the service's context, and its result is not
                        // checked.
                        bleLocalService2.context.startService(intent);
                        return;
                    }
                }
                return;
            }
            case 6:
                // Kind 6 expects the layout handlePullAlive reads: the service, the id string and
                // the scan result.
                handlePullAlive();
                return;
            // Any kind outside 0 to 6 reaches this case. arg is the caller name, and payload
            // supplies the key id.
            default: {
                IccoaDigitalKeyServiceBinder iccoaHolder = (IccoaDigitalKeyServiceBinder) this.owner;
                String caller = (String) this.arg;
                BleDeviceInfo bleDeviceInfo = (BleDeviceInfo) this.payload;
                iccoaHolder.service.transactionManager.notifyConnectionStatus(bleDeviceInfo.keyId, null, caller);
                return;
            }
        }
    }
}
