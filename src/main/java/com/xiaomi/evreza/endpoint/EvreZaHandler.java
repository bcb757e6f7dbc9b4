/*
 * Handles messages for several unrelated owners in one Handler subclass, with the branch chosen by
 * the handlerType fixed at construction. Type 0 creates a digital-key endpoint in the secure
 * element and forwards user actions for a PairingController owner. Type 1 drives vehicle BLE
 * connection, pairing, out-of-band key exchange and ranging frames for a DkmDispatcher owner.
 * Types 2 to 5 and the default serve a VehicleConnection, TsmProxy, BleConnectionInfo,
 * BleMiNearbyApi or BleScanProvider owner. State passes through the owner's fields and shared
 * singletons such as EndpointManager, ConnectionManager and CryptoState. The owner must be the
 * class its type code expects, or the casts throw ClassCastException.
 */
package com.xiaomi.evreza.endpoint;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import app.ble.BleGattCallback;
import app.ble.ConnectionManager;
import app.ble.DispatchRunnable;
import app.ble.DkmDispatcher;
import app.ble.DkmParser;
import app.ble.VehicleConnection;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.EvreZaRecord;
import com.xiaomi.evreza.carconnect.utils.DkTimer;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;
import util.ByteUtils;
import cert.CipherSession;
import flags.KeyFlagManager;
import nearby.ble.BleConnectionInfo;
import nearby.ble.BleMiNearbyApi;
import nearby.ble.BleScanProvider;
import report.EventReporter;
import tlv.TlvParser;
import app.uwb.LogHelper;
import app.uwb.RangingManager;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.HashMap;

public final class EvreZaHandler extends Handler {

    /**
     * Selects the branch in handleMessage: 0 to 5 pick a known owner type and any other value
     * takes the scan-provider default; it is public and not final, so changing it changes how
     * later messages are read.
     */
    public int handlerType;

    /**
     * Cast to a different class in each branch; it must match handlerType, since no branch checks
     * the type before casting.
     */
    public final Object owner;

    /**
     * Constructor to associate with an owner of handler
     */
    public EvreZaHandler(Object owner, int type) {
        // The no-looper form uses the Handler default constructor, which binds to the calling
        // thread's Looper, so it must be built on a thread that has one.
        this.handlerType = type;
        this.owner = owner;
    }

    /**
     * Binds to the given looper, so every branch of handleMessage runs on that looper's thread.
     */
    public EvreZaHandler(Object owner, Looper looper, int type) {
        super(looper);
        this.handlerType = type;
        this.owner = owner;
    }

    public EvreZaHandler(DkmDispatcher dkmDispatcher)
    {
        // Fixes type 1, so each message from the dispatcher goes through dispatchDkMessage.
        this(dkmDispatcher, 1);
    }

    /**
     * Runs the nearby-scan timers for a BleMiNearbyApi owner: what 1 is a repeating
     * connection-status refresh, what 2 ends the normal scan window, and what 3 checks the scan
     * after the screen turns off.
     */
    private void handleBleScanMessage(Message msg) {
        Log.d("ICCOA2_BleMiNearbyApi", "handleMessage " + msg.what);
        switch (msg.what) {
            case 1:
                Log.d("ICCOA2_BleMiNearbyApi", "MSG_RESET_TIMES_OF_NOTIFY mIsBtOn=" + ((BleMiNearbyApi)owner).btOn);
                // The refresh pass and the scan restart run only while Bluetooth is on; the
                // rescheduling below runs regardless.
                if (((BleMiNearbyApi)owner).btOn) {
                    ((BleMiNearbyApi)owner).lastResetTime = SystemClock.elapsedRealtime();
                    // The config lock is taken before the connected lock, and both are held while
                    // the SDK is notified; code elsewhere that takes both in the other order could
                    // deadlock against this loop.
                    synchronized (((BleMiNearbyApi)owner).configLock) {
                        for (String str :((BleMiNearbyApi)owner).configUuids) {
                            ((BleMiNearbyApi)owner).sdkHandle.notifyConnectionStatus(0, str);
                            synchronized (((BleMiNearbyApi)owner).connectedLock) {
                                // Connected ids are stored without the first five characters of
                                // the configured string; a configured string shorter than five
                                // characters makes substring throw.
                                if (((BleMiNearbyApi)owner).connectedIds.contains(str.substring(5))) {
                                    ((BleMiNearbyApi)owner).sdkHandle.notifyConnectionStatus(1, str);
                                }
                            }
                        }
                    }
                    // Restarts the normal scan only inside its window (a pending what 2), after
                    // more than 5000 ms with no scan result and no more than 180000 ms after the
                    // scan started. Example: reset at 100000, last result 94000, start 10000 gives
                    // 6000 > 5000 and 90000 <= 180000, so it restarts.
                    if (((BleMiNearbyApi)owner).handler.hasMessages(2) && ((BleMiNearbyApi)owner).normalScanActive && ((BleMiNearbyApi)owner).lastResetTime - ((BleMiNearbyApi)owner).lastScanResultTime > 5000L && ((BleMiNearbyApi)owner).lastResetTime - ((BleMiNearbyApi)owner).normalScanStartTime <= 180000L) {
                        ByteUtils.logInfo("ICCOA2_BleMiNearbyApi", "MSG_RESET_TIMES_OF_NOTIFY restart normal scan for 5s not found");
                        ((BleMiNearbyApi)owner).stopNormalBleScan();
                        ((BleMiNearbyApi)owner).startNormalBleScan();
                    }
                }
                if (((BleMiNearbyApi)owner).hasScanConfig) {
                    // Re-arms itself every 30000 ms while a scan config exists; once hasScanConfig
                    // is false the cycle ends after this pass.
                    sendEmptyMessageDelayed(1, 30000L);
                    return;
                }
                return;
            // The normal scan window has ended, so the scan is stopped first; when no refresh is
            // pending, nothing else happens.
            case 2:
                ByteUtils.logInfo("ICCOA2_BleMiNearbyApi", "BleMiNearbyHandler MSG_NORMAL_SCAN_TIMEOUT");
                ((BleMiNearbyApi)owner).stopNormalBleScan();
                if (!((BleMiNearbyApi)owner).handler.hasMessages(1)) {
                    return;
                }
                ByteUtils.logInfo("ICCOA2_BleMiNearbyApi", "MSG_NORMAL_SCAN_TIMEOUT trigger MSG_RESET_TIMES_OF_NOTIFY now");
                // Runs the refresh at once instead of waiting for the pending what 1, here only
                // when a scan config also exists; the pending message is then removed and
                // re-posted so the next pass comes a full 30000 ms later.
                if (((BleMiNearbyApi)owner).btOn && ((BleMiNearbyApi)owner).hasScanConfig) {
                    ((BleMiNearbyApi)owner).lastResetTime = SystemClock.elapsedRealtime();
                    synchronized (((BleMiNearbyApi)owner).configLock) {
                        for (String str : ((BleMiNearbyApi)owner).configUuids) {
                            ((BleMiNearbyApi)owner).sdkHandle.notifyConnectionStatus(0, str);
                            synchronized (((BleMiNearbyApi)owner).connectedLock) {
                                if (((BleMiNearbyApi)owner).connectedIds.contains(str.substring(5))) {
                                    ((BleMiNearbyApi)owner).sdkHandle.notifyConnectionStatus(1, str);
                                }

                            }
                        }
                    }
                }
                ((BleMiNearbyApi)owner).handler.removeMessages(1);
                // Without a scan config the removed refresh is not re-posted, which ends the
                // cycle.
                if (!((BleMiNearbyApi)owner).hasScanConfig) {
                    return;
                }
                ((BleMiNearbyApi)owner).handler.sendEmptyMessageDelayed(1, 30000L);
                return;
            case 3:
                ByteUtils.logInfo("ICCOA2_BleMiNearbyApi", "BleMiNearbyHandler MSG_SCREEN_OFF_CHECK");
                // A pending what 2 means the normal scan window is still open; only then, and only
                // while that scan is active, is it stopped and started again.
                if (hasMessages(2) && ((BleMiNearbyApi)owner).normalScanActive) {
                    ByteUtils.logInfo("ICCOA2_BleMiNearbyApi", "BleMiNearbyHandler MSG_SCREEN_OFF_CHECK restart normal scan");
                    ((BleMiNearbyApi)owner).stopNormalBleScan();
                    ((BleMiNearbyApi)owner).startNormalBleScan();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Routes each message by handlerType first and by msg.what second, so the same what value
     * means different things in different branches.
     */
    @Override
    public void handleMessage(final Message msg) {
        switch (this.handlerType) {
            case 0:
                // What 1001 on a type 0 handler builds the endpoint configuration, creates the
                // endpoint in the secure element, reads back its data, extracts the key id and
                // reports 0 or -1 to the owner through onCreateResult.
                if (msg.what == 1001) {
                    Log.e("", "Create in DKhandler");
                    // The flag is cleared before creation starts, and nothing in this method sets
                    // it back.
                    KeyFlagManager.getInstance(((PairingController)owner).context).setFlag(false);
                    EndpointManager mEndpointManager = EndpointManager.getInstance();
                    try {
                        // A SharedKeyReplaceException is only printed, so creation carries on even
                        // when the duplicate could not be removed.
                        mEndpointManager.removeDuplicateVehicle(((PairingController)owner).context, mEndpointManager.getConfig().getVehicleId());
                    } catch (SharedKeyReplaceException e) {
                        e.printStackTrace();
                    }

                    // The secure element handle is fetched again for each request, and the method
                    // gives up if it is not ready yet.
                    mEndpointManager.secureElement = DkSingleton.getInstance();

                    if (mEndpointManager.secureElement == null) {
                        Log.e("DKF-Endpoint:", "FATAL: se service is not ready! \n" + ByteUtils.bytesToHex(mEndpointManager.encodeConfig()));
                        return;
                    }

                    if (mEndpointManager.config == null) {
                        Log.e("DKF-Endpoint:", "FATAL: configure is not ready! \n");
                        return;
                    }

                    byte[] rsp = null;
                    try {
                        // Selects the applet by AID before any buffer command; on KtsException the
                        // method returns after printing the trace, before anything is written.
                        rsp = mEndpointManager.secureElement.select(VehicleProtocolConstants.selectAidBytes);
                    } catch (KtsException e) {
                        e.printStackTrace();
                        return;
                    }

                    LogHelper.logHex(rsp, new StringBuilder("select rsp: "), "DKF-Endpoint:");

                    // offset is the write cursor into newRsp; 8 is the byte count copied from the
                    // vehicle id and 65 the count copied from the vehicle public key.
                    int offset = 0;
                    int bytes77Length = 8;
                    int length83Length = 65;

                    int epIdLenght = 1;
                    int epIdValueLenght = mEndpointManager.config.getEpId().length;
                    int instanceCAIdLength = 1;
                    int instanceCAIdValueLength = mEndpointManager.config.getInstanceCAId().length;

                    // The content length of the outer template is the endpoint data length less
                    // the bytes it does not hold. Example: data length 200 with an 8-byte ep id
                    // and an 8-byte CA id gives 200-2-1-8-1-1-8 = 179.
                    int length_AID = mEndpointManager.getEpDataLength() - 2 - epIdLenght - epIdValueLenght - 1 - instanceCAIdLength
                            - instanceCAIdValueLength;

                    // BER-TLV length: one byte, 0x81 + one byte, or 0x82 + two bytes
                    int offsetForBuffer;
                    int lengthForBuffer;
                    // offsetForBuffer is the two tag bytes plus the length field. Example: 179 is
                    // above 127 and at most 255, so the length takes 2 bytes (0x81, 0xB3) and the
                    // header is 4 bytes.
                    if (length_AID > 0x007f) {
                        if (length_AID <= 0x00ff) {
                            offsetForBuffer = 4;
                            lengthForBuffer = 2;
                        } else if (length_AID <= 0xffff) {
                            offsetForBuffer = 5;
                            lengthForBuffer = 3;
                        } else {
                            offsetForBuffer = 3;
                            lengthForBuffer = 1;
                        }
                    } else {
                        offsetForBuffer = 3;
                        lengthForBuffer = 1;
                    }

                    // Sized to the header plus length_AID exactly, so the elements written below
                    // must add up to length_AID; if they add up to more, an arraycopy or index
                    // throws ArrayIndexOutOfBoundsException.
                    byte[] newRsp = new byte[offsetForBuffer + length_AID];
                    newRsp[offset++] = (byte) 0x7F;
                    newRsp[offset++] = (byte) 0x27;
                    if (lengthForBuffer == 1) {
                        // Writes the length field in the form chosen above. Example: 300 falls in
                        // the three-byte form and is written as 0x82 0x01 0x2C.
                        newRsp[offset++] = (byte) length_AID;
                    } else if (lengthForBuffer == 2) {
                        newRsp[offset++] = (byte) 0x81;
                        newRsp[offset++] = (byte) length_AID;
                    } else if (lengthForBuffer == 3) {
                        newRsp[offset++] = (byte) 0x82;
                        newRsp[offset++] = (byte) ((length_AID & 0xFF00) >> 8);
                        newRsp[offset++] = (byte) (length_AID & 0x00FF);
                    }

                    // Each element below is written as tag, one length byte, then the value; the
                    // vehicle id must hold at least 8 bytes for the copy.
                    newRsp[offset++] = 0x4D;
                    newRsp[offset++] = 0x08;
                    System.arraycopy(mEndpointManager.config.getVehicleId(), 0, newRsp, offset, bytes77Length);
                    offset += bytes77Length;

                    newRsp[offset++] = 0x46;
                    newRsp[offset++] = 0x01;
                    // The mask 0xCF clears bits 4 and 5 of the stored value. Example: 0x3A becomes
                    // 0x0A and 0xFF becomes 0xCF.
                    newRsp[offset++] = (byte) (mEndpointManager.config.getTag46() & 0xCF);
                    newRsp[offset++] = 0x47;
                    newRsp[offset++] = 0x01;
                    newRsp[offset++] = (byte) mEndpointManager.config.getTag47();

                    newRsp[offset++] = 0x5C;
                    newRsp[offset++] = 0x02;
                    // Only the first two elements of the version are written, each narrowed to a
                    // byte.
                    newRsp[offset++] = (byte) mEndpointManager.config.getVersion()[0];
                    newRsp[offset++] = (byte) mEndpointManager.config.getVersion()[1];

                    newRsp[offset++] = 0x5B;
                    // The length byte 0x41 is 65, the same count as length83Length, so the vehicle
                    // public key must hold at least 65 bytes.
                    newRsp[offset++] = 0x41;
                    System.arraycopy(mEndpointManager.config.getVehiclePK(), 0, newRsp, offset, length83Length);
                    offset += length83Length;

                    newRsp[offset++] = 0x51;
                    // The validity-start and validity-end values are copied whole, each behind a
                    // single length byte taken from its array length.
                    newRsp[offset++] = (byte) mEndpointManager.config.getNotBefore().length;
                    System.arraycopy(mEndpointManager.config.getNotBefore(), 0, newRsp, offset, mEndpointManager.config.getNotBefore().length);
                    offset += mEndpointManager.config.getNotBefore().length;

                    newRsp[offset++] = 0x52;
                    newRsp[offset++] = (byte) mEndpointManager.config.getNotAfter().length;
                    System.arraycopy(mEndpointManager.config.getNotAfter(), 0, newRsp, offset, mEndpointManager.config.getNotAfter().length);
                    offset += mEndpointManager.config.getNotAfter().length;

                    // The optional elements are written only when present; the auth key's length
                    // goes through TlvParser.encodeLength, so a long key can get a multi-byte
                    // length field.
                    if (mEndpointManager.config.getAuthPk() != null) {
                        byte[] lengthBytes = TlvParser.encodeLength(mEndpointManager.config.getAuthPk().length);
                        int lengthTagLength = lengthBytes.length;
                        newRsp[offset++] = 0x49;
                        System.arraycopy(lengthBytes, 0, newRsp, offset, lengthTagLength);
                        offset += lengthTagLength;
                        System.arraycopy(mEndpointManager.config.getAuthPk(), 0, newRsp, offset, mEndpointManager.config.getAuthPk().length);
                        offset += mEndpointManager.config.getAuthPk().length;
                    }

                    if (mEndpointManager.config.getConfMbxSize() != null) {
                        newRsp[offset++] = 0x4A;
                        newRsp[offset++] = 0x02;
                        newRsp[offset++] = (byte) mEndpointManager.config.getConfMbxSize()[0];
                        newRsp[offset++] = (byte) mEndpointManager.config.getConfMbxSize()[1];
                    }

                    if (mEndpointManager.config.getPrivMbxSize() != null) {
                        newRsp[offset++] = 0x4B;
                        newRsp[offset++] = 0x02;
                        newRsp[offset++] = (byte) mEndpointManager.config.getPrivMbxSize()[0];
                        newRsp[offset++] = (byte) mEndpointManager.config.getPrivMbxSize()[1];
                    }

                    if (mEndpointManager.config.getCountLimit() != null) {
                        newRsp[offset++] = 0x57;
                        newRsp[offset++] = 0x04;
                        // The count limit copies exactly 4 bytes from the configured array.
                        System.arraycopy(mEndpointManager.config.getCountLimit(), 0, newRsp, offset, 4);
                    }

                    LogHelper.logHex(newRsp, new StringBuilder("epconfig is ready: "), "DKF-Endpoint:");
                    // The template is stored in the config before encodeConfig runs, so the
                    // configuration written to the secure element buffer includes it.
                    mEndpointManager.config.updateKeyShareEpConfig(newRsp);

                    rsp = mEndpointManager.writeBuffer(mEndpointManager.encodeConfig());

                    Log.e("DKF-Endpoint:", "write buffer rsp: " + ByteUtils.bytesToHex(rsp));

                    // An id of 0 means creation failed: the owner gets -1, and the channel is
                    // closed and verifyCrs(true) called, the same cleanup as on success.
                    int epId = mEndpointManager.createEp();
                    if (epId == 0) {//create fail
                        ((PairingController) owner).onCreateResult(-1);
                        mEndpointManager.secureElement.closeChannel();
                        mEndpointManager.verifyCrs(true);
                        Log.e("DKF-Endpoint:", "create ep fail ");
                        return;
                    }
                    // The data read back for the new endpoint is cached as the vehicle certificate
                    // and parsed by CipherSession to get the endpoint key id.
                    rsp = mEndpointManager.readBuffer(epId);

                    mEndpointManager.cache.vehicleCert = rsp;

                    byte[] epKeyId= null;
                    try {
                        // A CertificateException while parsing ends creation with -1 and the same
                        // channel cleanup as a failed create.
                        epKeyId = new CipherSession(0, rsp).extractKeyId();
                    } catch (CertificateException e) {
                        e.printStackTrace();
                        Log.e("DKF-Endpoint:", "FATAL unable to create endpoin!: ");
                        ((PairingController) owner).onCreateResult(-1);
                        mEndpointManager.secureElement.closeChannel();
                        mEndpointManager.verifyCrs(true);
                        return;
                    }

                    LogHelper.logHex(epKeyId, new StringBuilder("create ep keyId: "), "DKF-Endpoint:");

                    // Endpoint setup runs only if at least one of the confidential mailbox,
                    // private mailbox or key slot is configured.
                    if (mEndpointManager.config.getAuth1ConfidentialMB() != null ||
                            mEndpointManager.config.getAuth1PrivateMB() != null ||
                            mEndpointManager.config.getKeyslot() != null) {
                        Log.e("DKF-Endpoint:", "SETUP ENDPOINT: ");
                        mEndpointManager.setupEndpoint(epKeyId);
                    }
                    // cachedData holds the new key id; dispatchDkMessage cases 11, 12 and 13 later
                    // read it as the key of a link that has none yet.
                    mEndpointManager.cachedData = epKeyId;

                    LogHelper.logHex(rsp, new StringBuilder("read buffer rsp: "), "DKF-Endpoint:");

                    // On success the channel is closed and verifyCrs(true) called before
                    // onCreateResult(0), so the owner is called back only after the session ends.
                    mEndpointManager.secureElement.closeChannel();
                    mEndpointManager.verifyCrs(true);
                    Log.e("DKF-Endpoint:", "close se channel: ");
                    ((PairingController) owner).onCreateResult(0);

                } else if (msg.what == 1002) {
                    // What 1002 expects msg.obj to be a hex string; it is turned into bytes, sent
                    // to EvreZaService as a user-action intent, and the owner pairing flow is then
                    // set to stage 1.
                    Log.e("", "notify user action in DKhandler");
                    byte[] sdkAction2Value = ByteUtils.hexToBytes((String) msg.obj);
                    Context context = ((PairingController) owner).context;

                    Intent intent = new Intent(context, EvreZaService.class);
                    intent.setAction("DKF_NOTIFY_USER_ACTION");
                    intent.putExtra("EXTRA_VEHICLE_OEM_VALUE", sdkAction2Value);
                    Log.i("DKF-EvreZaService", "notify app: " + ByteUtils.bytesToHex(sdkAction2Value));
                    context.startService(intent);
                    OwnerPairingFlow.getInstance(((PairingController) owner).context).setStage(1);
                }
                break;

            case 1:
                // Type 1 is the dispatcher handler that the single-argument constructor creates.
                dispatchDkMessage(msg);
                break;

            case 2:
                //send data
                if (msg.what == 1001) {
                    int type = msg.arg1;
                    int timeOutTime = msg.arg2;

                    ((VehicleConnection) owner).getRangingStore();
                    ((VehicleConnection) owner).ranging.signingKey = ByteUtils.hexToBytes(((VehicleConnection) owner).keyId);
                    byte[] rangingReq = ((VehicleConnection) owner).ranging.buildAuthRequest(type, timeOutTime);

                    ((VehicleConnection) owner).writeToVehicle(rangingReq);
                }
                break;

            case 3:
                // Type 3 with what 16 calls the TsmProxy singleton getter again with the owner's
                // context, and ignores the returned instance.
                if (msg.what == 16) {
                    Log.e("", "re-init TSMClient!");
                    TsmProxy.getInstance(((TsmProxy)owner).context);
                }
                break;
            case 4:
                // Type 4 with what 0 is the GATT connect timeout; other what values are ignored.
                if (msg.what == 0) {
                    ByteUtils.logWarn("ICCOA2_BleGattProvider", "MSG_CONNECT_TIMEOUT");
                    // A failure is reported only for a started attempt that is not connected or
                    // sits in state 5; started is then cleared, so a second timeout for the same
                    // attempt reports nothing.
                    if (((BleConnectionInfo) owner).started && (!((BleConnectionInfo) owner).connected || ((BleConnectionInfo) owner).state == 5)) {
                        HashMap event = EventReporter.buildEvent("connect_fail", "9999");
                        synchronized (((BleConnectionInfo) owner).eventLock) {
                            ((BleConnectionInfo) owner).events.add(event);
                            // The event list is added to, reported and cleared under eventLock, so
                            // each report carries exactly the events gathered up to it. The
                            // duration is now minus connectStartTime, e.g. 11000 - 1000 = 10000
                            // ms.
                            EventReporter.getInstance().report(((BleConnectionInfo) owner).keyId, "connect_fail", 9999, SystemClock.elapsedRealtime() - ((BleConnectionInfo) owner).connectStartTime, ((BleConnectionInfo) owner).events);
                            ((BleConnectionInfo) owner).events.clear();
                        }
                        ((BleConnectionInfo) owner).started = false;
                    }
                    ((BleConnectionInfo) owner).updateConnectionState(5);
                    // State 5 is set even when nothing was reported.
                    return;
                }
                return;
            case 5:
                // Type 5 handles the nearby-scan timers of a BleMiNearbyApi owner.
                handleBleScanMessage(msg);
                return;

            default:
                // BLE scan provider: report a scan that timed out without finding the target
                Log.d("ICCOA2_BleScanProvider", "handleMessage " + msg.what);
                if (msg.what == 0) {
                    ByteUtils.logWarn("ICCOA2_BleScanProvider", "MSG_SCAN_TIMEOUT");
                    BleScanProvider scanProvider = (BleScanProvider) owner;
                    // Scanning is stopped only while discovery runs and nothing is pending;
                    // otherwise the timeout is only logged.
                    if (scanProvider.discovering && !scanProvider.pending) {
                        ByteUtils.logInfo("ICCOA2_BleScanProvider", "scan target device timeout for keyId=" + scanProvider.keyId);
                        ByteUtils.logInfo("ICCOA2_BleLocalService", "scan failed with error code: 0");
                        scanProvider.sdk.host.stopOpScanning();
                    }
                }
                break;


        }
    }

    /**
     * Handles DK messages for a DkmDispatcher owner; msg.arg2 is the connect id used to look up
     * the VehicleConnection and to send frames back on that link.
     */
    private void dispatchDkMessage(final Message msg) {

        // The base Handler implementation does nothing, so this call has no effect on the steps
        // that follow.
        super.handleMessage(msg);

        // The name is used only in the log line below; what 5 and 10 log an empty name, and 7, 8,
        // 14, 15 and 16 log UNKNOWN even though the second switch handles them.
        String subEventName;
        switch (msg.what) {
            case 1:
                subEventName = "STATE_CHANGE";
                break;
            case 2:
                subEventName = "READ";
                break;
            case 3:
                subEventName = "SCAN";
                break;
            case 4:
                subEventName = "DEVICE_FOUND";
                break;
            case 5:
                subEventName = "";
                break;
            case 6:
                subEventName = "GATT_CONNECT";
                break;
            case 9:
                subEventName = "PHY_UPDATED";
                break;
            case 10:
                subEventName = "";
                break;
            case 11:
                subEventName = "FIRST_APPROACH";
                break;
            case 12:
                subEventName = "BLE_PAIRING";
                break;
            case 13:
                subEventName = "BLE_PAIRED";
                break;
            default:
                subEventName = "UNKNOWN";
                break;
        }
        Log.e("DKF-DKMDispatcher:", "DK Msg: " + subEventName + " ConnectId: " + msg.arg2);

        switch (msg.what) {
            case 1:
                break;

            case 2:
                // Incoming data on the link is handed to the dispatcher's static routine together
                // with the connect id.
                DkmDispatcher.dispatchMessage((DkmDispatcher) owner, msg, msg.arg2);
                break;

            case 4: {
                final VehicleConnection vConnect = ConnectionManager.findVehicleById(msg.arg2);
                if (vConnect == null) {
                    Log.e("DKF-ConnectionManager:", "un-expected err! Vehicle not find!");
                    return;
                }

                BluetoothDevice device = vConnect.device;
                Log.e("DKF-VehicleLEService::" + device.getAddress(), " connect to gatt");
                BleGattCallback receiver = vConnect.rangingReceiver;

                // Connects GATT directly (autoConnect false) over LE transport, with the
                // connection's ranging receiver as the callback.
                device.connectGatt(vConnect.context, false, receiver, BluetoothDevice.TRANSPORT_LE);
                // Keeps the high nibble of the status and sets the low nibble to 3. Example: 0x52
                // becomes 0x53; case 7 later sets the same nibble to 4.
                vConnect.setConnectStatus(vConnect.getConnectStatus() & 0xF0 | 3);

                break;
            }

            case 5:
                Log.e("DKF-DKMDispatcher:", "DK Msg dispatcher, need Password");
                break;

            case 6:
                Log.e("DKF-DKMDispatcher:", "Time sync procedure0");
                break;

            case 7: {
                Log.e("DKF-DKMDispatcher:", "DK Msg dispatcher, receive PSM");
                VehicleConnection vc = ConnectionManager.findVehicleById(msg.arg2);
                if (vc == null) {
                    Log.e("DKF-ConnectionManager:", "un-expected err! Vehicle not find!");
                    return;
                }

                // After the PSM arrives the connection opens its vehicle link and the low status
                // nibble moves to 4, e.g. 0x53 becomes 0x54.
                vc.connectToVehicle();
                vc.setConnectStatus(vc.getConnectStatus() & 0xF0 | 4);
                break;
            }

            case 8: {
                // Takes the first matching path: a link with no key asks the vehicle to pair; an
                // "unpair_irk" link regenerates local OOB data; a paired link flushes a waiting
                // request, or else fetches the RKE list or sends a ranging intent.
                VehicleConnection vc = ConnectionManager.findVehicleById(msg.arg2);
                if (vc == null) {
                    Log.e("DKF-ConnectionManager:", "un-expected err! Vehicle not find!");
                    return;
                }
                if (vc.keyId == null) {
                    Log.e("DKF-DKMDispatcher:", "Vehicle not paired, trigger paring mode");
                    // Builds a type 3, subtype 0x11 frame with payload 01 04 for a link that has
                    // no key.
                    byte[] frame = DkmParser.buildFrame((byte) 3, (byte) 0x11, new byte[]{0x01, 0x04});
                    ConnectionManager.sendDataById(msg.arg2, frame);
                    return;
                }
                if (vc.pairState.equalsIgnoreCase("unpair_irk")) {
                    ((DkmDispatcher) owner).connectionManager.generateLocalOob(msg.arg2);
                    return;
                }
                Log.e("DKF-DKMDispatcher:", "Vehicle paired, wait for data from vehicle ");
                EvreZaService.notifyKeyEventStatus(((DkmDispatcher) owner).context, vc.keyId, "ble_connected");
                // When a request was waiting for this key it is sent and the key event is posted a
                // second time, and the RKE and ranging steps are skipped.
                if (sendPendingRequest(vc.keyId, msg.arg2)) {
                    EvreZaService.notifyKeyEventStatus(((DkmDispatcher) owner).context, vc.keyId, "ble_connected");
                    return;
                }
                Log.e("DKF-DKMDispatcher:", "KeyId: " + vc.keyId + " addr: " + vc.device.getAddress());
                // The lookup result is discarded, so this call changes nothing in this method.
                ConnectionManager.findVehicleById(msg.arg2);

                String brandId = null;
                try {
                    EvreZaRecord dkRecord = (EvreZaRecord) DKStorageManager.loadRecord(((DkmDispatcher) owner).context, vc.keyId);
                    Log.i("DKF-DKMDispatcher:", "load record done: " + dkRecord.toString());
                    brandId = dkRecord.getBrandId();
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                }

                boolean IsSupportedVehicleRKE = VehicleSupportUtils.isSupportedVehicleRKE(((DkmDispatcher) owner).context, brandId);
                Log.e("DKF-DKMDispatcher:", "brandId = " + brandId + " IsSupportedVehicleRKE = " + IsSupportedVehicleRKE);

                //RKE List
                byte[] rkeListFrame = null;
                if (IsSupportedVehicleRKE) {

                    // fetchRkeStatus may return null, which sends the flow to the ranging-intent
                    // path instead.
                    rkeListFrame = ((DkmDispatcher) owner).connectionManager.fetchRkeStatus(msg.arg2);
                }

                Log.e("DKF-DKMDispatcher:", "fetch rke list or send ranging intent? " + (rkeListFrame != null ? "fetch rke list" : "ranging intent"));

                if (rkeListFrame != null) {
                    Log.e("DKF-DKMDispatcher:", "fetch Rke List");
                    ConnectionManager.sendDataById(msg.arg2, rkeListFrame);
                } else {
                    //Send intent
                    Log.i("DKF-DKMDispatcher:", "send ranging intent to vehicle");
                    // The ranging intent is sent only for keys that support R3; for other keys
                    // only a log line is written.
                    if (VehicleSupportUtils.isR3SupportedByKeyId(((DkmDispatcher) owner).context, vc.keyId)) {
                        RangingManager.getInstance(((DkmDispatcher) owner).context);
                        // getInstance is called first so the static session set is in place; with
                        // no active session, the same 02 04 frame that case 14 sends goes out
                        // before the 05 02 intent, which case 15 also sends for arg1 2.
                        if (RangingManager.activeSessions.isEmpty()) {
                            Log.i("DKF-DKMDispatcher:", "there is no any session exist, send session terminated firstly");
                            byte[] frame = DkmParser.buildFrame((byte) 3, (byte) 0x11, new byte[]{0x02, 0x04});
                            ConnectionManager.sendDataById(msg.arg2, frame);
                        }

                        byte[] frame = DkmParser.buildFrame((byte) 3, (byte) 0x11, new byte[]{0x05, 0x02});
                        ConnectionManager.sendDataById(msg.arg2, frame);
                    } else {
                        Log.i("DKF-DKMDispatcher:", "device do not support uwb");
                    }
                }
                break;
            }

            case 9:
                Log.e("DKF-DKMDispatcher:", "Time sync procedure1");
                break;

            case 10:
                ((DkmDispatcher) owner).connectionManager.generateLocalOob(msg.arg2);
                break;

            case 11: {
                Log.e("DKF-DKMDispatcher:", "Receive paring ready sub event");
                DkmParser oobBuilder = ((DkmDispatcher) owner).responseBuilder;
                CryptoState.getInstance();
                // ready when the BLE keys and local address are cached, or the stored long-term config holds BLE keys;
                // the cached ones are the pairing's, for its link (no key on it yet); a paired key's link uses the key's own
                VehicleConnection vehicle = ConnectionManager.findVehicleById(msg.arg2);
                // pairing is true when there is no connection or it has no key yet; only then are
                // the cached CryptoState keys and the endpoint's cached key id used below.
                boolean pairing = vehicle == null || vehicle.keyId == null;
                boolean readyForFirstApproach = false;
                if (pairing && CryptoState.kBleIntro != null) {
                    CryptoState.getInstance();
                    readyForFirstApproach = CryptoState.kBleMaster != null && ConnectionManager.instance.localAddress != null;
                }
                if (!readyForFirstApproach) {
                    // Fallback check: the stored long-term config of the link's key counts as
                    // ready if it holds a master or an intro key.
                    String storedKeyId = ConnectionManager.findVehicleById(msg.arg2).keyId;
                    if (storedKeyId != null) {
                        if (oobBuilder.config == null) {
                            oobBuilder.config = new EPConfig();
                        }
                        EPConfig epConfig = oobBuilder.config;
                        byte[] storedKeyIdBytes = ByteUtils.hexToBytes(storedKeyId);
                        epConfig.loadLongTermConfig(oobBuilder.context, storedKeyIdBytes);
                        readyForFirstApproach = oobBuilder.config.getKBleMaster() != null || oobBuilder.config.getKBleIntro() != null;
                    }
                }

                // When not ready, an event is reported and no frame is sent at all, unlike the
                // no-key path below, which sends a frame with no payload.
                if (!readyForFirstApproach) {
                    Log.e("DKF-DKMDispatcher:", "Fatal! device not ready for First apporach!");
                    VehicleConnection vc = ConnectionManager.findVehicleById(msg.arg2);
                    String keyId = vc != null ? vc.keyId : null;
                    ByteUtils.reportEvent(((DkmDispatcher) owner).context, "", "device_not_ready_for_first_approach", -1, keyId, null);
                    break;
                }

                // extraData is four zero bytes passed as the last argument of the first CCM
                // encryption; the second encryption uses its own four zero bytes.
                byte[] extraData = new byte[4];
                CryptoState.getInstance();
                byte[] bleIntro = pairing ? CryptoState.kBleIntro : null;
                CryptoState.getInstance();
                byte[] bleMaster = pairing ? CryptoState.kBleMaster : null;
                // A cached intro key of 16 zero bytes is treated the same as no cached key when
                // the keys are chosen below.
                boolean introIsEmpty = ByteUtils.isEqual(bleIntro, new byte[16]);
                Log.e("", "ble_active: " + introIsEmpty);
                // The key id is the endpoint's cached one while pairing, else the link's own; with
                // neither, a type 5, subtype 14 frame with no payload is sent and the method
                // returns.
                byte[] keyIdBytes = pairing ? EndpointManager.getInstance().cachedData : null;
                if (keyIdBytes == null) {
                    String keyId = vehicle != null ? vehicle.keyId : null;
                    if (keyId == null) {
                        byte[] frame = DkmParser.buildFrame((byte) 5, (byte) 14, null);
                        ConnectionManager.sendDataById(msg.arg2, frame);
                        return;
                    }
                    keyIdBytes = ByteUtils.hexToBytes(keyId);
                }
                if (oobBuilder.config == null) {
                    oobBuilder.config = new EPConfig();
                }
                EPConfig epConfig = oobBuilder.config;
                Context configContext = oobBuilder.context;
                // Loads the long-term config for the chosen key into the builder's shared config,
                // replacing whatever the readiness check loaded.
                epConfig.loadLongTermConfig(configContext, keyIdBytes);

                byte[] payload;
                String payloadLog;
                // With no usable cached keys and no stored intro key, the payload stays null and
                // the frame goes out empty.
                if ((bleIntro == null || bleMaster == null || introIsEmpty) && oobBuilder.config.getKBleIntro() == null) {
                    payloadLog = "can not resotre ble oob info: ";
                    payload = null;
                } else {
                    byte[] keyslot = null;
                    // Stored keys replace unusable cached ones; a key slot is read only for an
                    // OWNER key, so for cached keys or other key types it stays null here.
                    if (bleIntro == null || bleMaster == null || introIsEmpty) {
                        bleIntro = oobBuilder.config.getKBleIntro();
                        bleMaster = oobBuilder.config.getKBleMaster();
                        if (oobBuilder.config.getKeyType().equals("OWNER")) {
                            keyslot = oobBuilder.config.getKeyslot();
                        }
                    }
                    LogHelper.logHex(keyslot, new StringBuilder("load slotId: "), "");
                    // slot id is right-aligned in 8 bytes
                    if (keyslot != null && keyslot.length < 8) {
                        byte[] paddedSlot = new byte[8];
                        int length = keyslot.length;
                        System.arraycopy(keyslot, 0, paddedSlot, 8 - length, length);
                        keyslot = paddedSlot;
                    }
                    // Next the slot id is taken from the stored record, right-aligned the same
                    // way; if that also fails, 8 random bytes are used.
                    if (keyslot == null) {
                        try {
                            String faSlotId = ((EvreZaRecord) DKStorageManager.loadRecord(configContext, ByteUtils.bytesToHex(keyIdBytes)))
                                    .getFASlotId();
                            if (faSlotId != null) {
                                byte[] faSlotBytes = ByteUtils.hexToBytes(faSlotId);
                                Log.e("", "load slot id for frnd: ".concat(faSlotId));
                                keyslot = new byte[8];
                                System.arraycopy(faSlotBytes, 0, keyslot, 8 - faSlotBytes.length, faSlotBytes.length);
                            }
                        } catch (IOException | ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (keyslot == null) {
                            Log.e("", "cann't get slot id, use random one ");
                            keyslot = ByteUtils.randomBytes(8);
                        }
                    }
                    // E1 encrypts the 8-byte slot id under the intro key with a random 8-byte
                    // nonce; the 12-byte result is split into 8 bytes of ciphertext and a 4-byte
                    // tag.
                    byte[] nonce1 = ByteUtils.randomBytes(8);
                    byte[] e1WithTag = DkmParser.encryptCcm(bleIntro, keyslot, nonce1, extraData);
                    byte[] e1 = ByteUtils.subBytes(e1WithTag, 0, 8);
                    byte[] tag1 = ByteUtils.subBytes(e1WithTag, 8, 4);
                    LogHelper.logHex(nonce1,
                            LogHelper.appendHex(tag1,
                            LogHelper.appendHex(e1,
                            LogHelper.appendHex(e1WithTag,
                            LogHelper.appendHex(keyslot, new StringBuilder("FARQ DK_Identifer: "), "",
                            ""), "", ""), "",
                            ""), "", ""), "");
                    // The OOB key is the stored one for a SHARED key; otherwise it is derived from
                    // the slot id and the master key. It is kept on the builder, where the parser
                    // can reach it later.
                    if (oobBuilder.config.getKeyType().equals("SHARED")) {
                        oobBuilder.oobKey = oobBuilder.config.getKBleOob();
                    } else {
                        oobBuilder.oobKey = DkmParser.deriveKey(keyslot, bleMaster);
                    }
                    // The second plaintext is the first 6 bytes of the local address followed by
                    // the IRK and the random value; the split at 38 requires those two to total 32
                    // bytes, since CCM output is as long as its input.
                    byte[] localAddress = ByteUtils.subBytes(ConnectionManager.instance.localAddress, 0, 6);
                    ConnectionManager manager = ConnectionManager.instance;
                    byte[] localIrk = manager.localIrk;
                    byte[] localRandom = manager.localRandom;
                    byte[] nonce2 = ByteUtils.randomBytes(8);
                    byte[] extraData2 = new byte[4];
                    byte[] plain2 = ByteUtils.concat(ByteUtils.concat(localAddress, localIrk), localRandom);
                    byte[] e2WithTag = DkmParser.encryptCcm(oobBuilder.oobKey, plain2, nonce2, extraData2);
                    byte[] e2 = ByteUtils.subBytes(e2WithTag, 0, 38);
                    byte[] tag2 = ByteUtils.subBytes(e2WithTag, 38, 4);
                    Log.e("",
                            LogHelper.appendHex(tag2,
                            LogHelper.appendHex(e2,
                            LogHelper.appendHex(e2WithTag, new StringBuilder("E2 with tag is: "), "", ""),
                            "", "Tag2 is: "), "", "").append(ByteUtils.bytesToHex(nonce2))
                            .toString());
                    // Payload layout is e1(8), nonce1(8), tag1(4), e2(38), nonce2(8), tag2(4), 70
                    // bytes in all, sent as a type 5, subtype 14 frame.
                    payload = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(e1, nonce1), tag1), e2), nonce2), tag2);
                    payloadLog = LogHelper.appendHex(e2,
                            LogHelper.appendHex(nonce2,
                            LogHelper.appendHex(tag2,
                            LogHelper.appendHex(e1,
                            LogHelper.appendHex(nonce1,
                            LogHelper.appendHex(tag1,
                            LogHelper.appendHex(keyslot, new StringBuilder("DK_Identifer is: "), "",
                            "Tag1 is: "), "", ""), "", ""),
                            "", "Tag2 is: "), "", ""), "",
                            ""), "", "payload is: ").append(ByteUtils.bytesToHex(payload)).toString();
                }
                Log.e("", payloadLog);
                byte[] frame = DkmParser.buildFrame((byte) 5, (byte) 14, payload);
                ConnectionManager.sendDataById(msg.arg2, frame);
                break;
            }

            case 12: {
                VehicleConnection vc = ConnectionManager.findVehicleById(msg.arg2);
                if (vc == null) {
                    Log.e("DKF-ConnectionManager:", "un-expected err! Vehicle not find!");
                    return;
                }

                // Starts BLE pairing on the link, then gives a link with no key the endpoint's
                // cached key id, if one exists.
                vc.pair();

                if (vc.keyId == null) {
                    Log.i("DKF-ConnectionManager:", "vs key id is null, try to get keyId from endpoint");
                    EndpointManager mEndpointManager = EndpointManager.getInstance();
                    byte[] keyId = mEndpointManager.cachedData;
                    if (keyId != null) {
                        String keyIdStr = ByteUtils.bytesToHex(keyId);
                        vc.loadKey(keyIdStr);
                        Log.i("DKF-ConnectionManager:", "associated key id with car when start pairing: " + keyIdStr);
                    }
                }

                // The mask 0x3F clears the top two status bits. Example: 0xD4 becomes 0x14.
                vc.setConnectStatus(vc.getConnectStatus() & 0x3F);
                break;
            }

            case 13: {
                ConnectionManager connectionManager = ((DkmDispatcher) owner).connectionManager;
                VehicleConnection vc = ConnectionManager.findVehicleById(msg.arg2);
                EndpointManager mEndpointManager = EndpointManager.getInstance();
                // The endpoint's cached key id is used only when the link has no key; a link that
                // already has one keeps it.
                byte[] endpointKeyId = vc != null && vc.keyId != null ? null : mEndpointManager.cachedData; // a link keeps the key it has
                byte[] vehicleId = mEndpointManager.getConfig().getVehicleId();
                LogHelper.logWithInt("save paired record: ", msg.arg2, "DKF-ConnectionManager:");
                if (vc == null) {
                    Log.e("DKF-ConnectionManager:", "Fatal! can't find record to save ");
                } else {
                    Context managerContext = connectionManager.context;
                    String pairedKeyId;
                    if (endpointKeyId != null) {
                        pairedKeyId = ByteUtils.bytesToHex(endpointKeyId);
                        vc.loadKey(pairedKeyId);
                        Log.e("DKF-ConnectionManager:", "associated key id with car: " + pairedKeyId);
                        EvreZaService.notifyKeyEventStatus(managerContext, pairedKeyId, "ble_connected");
                    } else {
                        pairedKeyId = vc.keyId;
                    }
                    if (vehicleId != null) {
                        Log.e("DKF-ConnectionManager:", "associated vehicle id with car: " + ByteUtils.bytesToHex(vehicleId));
                    }
                    BluetoothDevice device = vc.device;
                    // The listener gets a DispatchRunnable on the manager's executor and then
                    // notifyPaired, both only when a listener is registered.
                    if (connectionManager.listener != null) {
                        String address = device.getAddress();
                        if (connectionManager.listener != null) {
                            DispatchRunnable runnable = new DispatchRunnable(connectionManager, pairedKeyId, address, 0);
                            connectionManager.executor.execute(runnable);
                        }
                        connectionManager.notifyPaired(pairedKeyId);
                    }
                    try {
                        // The stored record for the link's key is updated with the Bluetooth
                        // address and the paired status and saved back; read or class errors are
                        // only printed.
                        EvreZaRecord record = (EvreZaRecord) DKStorageManager.loadRecord(managerContext, vc.keyId);
                        record.setBTAddress(device.getAddress());
                        record.setParingStatus(ConnectionManager.PAIRED_STATUS);
                        DKStorageManager.saveRecord(managerContext, record, vc.keyId);
                    } catch (IOException | ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                VehicleConnection pairedVc = ConnectionManager.findVehicleById(msg.arg2);
                // After a missing connection was logged above, the method ends here.
                if (pairedVc == null) return;

                boolean isGTPlus = VehicleSupportUtils.isR3SupportedByKeyId(((DkmDispatcher) owner).context, pairedVc.keyId);
                // The WCC event carries "WCC3" for keys that support R3 and "WCC2" for the others,
                // and goes to the service with key type 6.
                String GTTip = isGTPlus ? "WCC3" : "WCC2";
                Context context = ((DkmDispatcher) owner).context;
                String pairedVcKeyId = pairedVc.keyId;
                Intent intent = new Intent(context, EvreZaService.class);
                intent.setAction("DKF_KEY_EVENT_ACTION");
                intent.putExtra("EXTRA_CCC_KEY_TYPE", 6);
                intent.putExtra("EXTRA_CCC_KEY_ID_STR", pairedVcKeyId);
                intent.putExtra("EXTRA_CCC_KEY_EVENT_WCC", GTTip);
                Log.i("DKF-EvreZaService", "notifyWCCChanged for keyid: " + pairedVcKeyId);
                context.startService(intent);

                String brandId = null;
                try {
                    EvreZaRecord dkRecord = (EvreZaRecord) DKStorageManager.loadRecord(((DkmDispatcher) owner).context, pairedVc.keyId);
                    Log.i("DKF-DKMDispatcher:", "load record done: " + dkRecord.toString());
                    brandId = dkRecord.getBrandId();
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                }

                boolean IsSupportedVehicleRKE = VehicleSupportUtils.isSupportedVehicleRKE(((DkmDispatcher) owner).context, brandId);
                Log.e("DKF-DKMDispatcher:", "brandId = " + brandId + " IsSupportedVehicleRKE = " + IsSupportedVehicleRKE);

                //RKE List
                if (IsSupportedVehicleRKE) {
                    byte[] rkeListFrame = ((DkmDispatcher) owner).connectionManager.fetchRkeStatus(msg.arg2);
                    if (rkeListFrame != null) {
                        Log.e("DKF-DKMDispatcher:", "fetch Rke List");
                        ConnectionManager.sendDataById(msg.arg2, rkeListFrame);
                    }
                }

                Log.e("DKF-DKMDispatcher:", "device paired, ask/waiting for vehicle trigger transaction");
                byte[] frame = DkmParser.buildFrame((byte) 3, (byte) 0x11, new byte[]{0x01, 0x03});
                ConnectionManager.sendDataById(msg.arg2, frame);
                sendPendingRequest(pairedVc.keyId, msg.arg2); // after the first approach the link is usable too
                EvreZaService.notifyKeyEventStatus(((DkmDispatcher) owner).context, pairedVc.keyId, "ble_connected");
                break;
            }

            case 14: {
                Log.e("DKF-DKMDispatcher:", "Time sync procedure0");
                // The 02 04 frame is sent before the connection is looked up, so it goes out even
                // when the lookup fails; the ranging manager is then told the key's session ended.
                byte[] data = DkmParser.buildFrame((byte) 3, (byte) 0x11, new byte[]{0x02, 0x04});
                ConnectionManager.sendDataById(msg.arg2, data);

                VehicleConnection vc = ConnectionManager.findVehicleById(msg.arg2);
                if (vc == null) {
                    Log.e("DKF-ConnectionManager:", "un-expected err! Vehicle not find!");
                    return;
                }
                String keyId = vc.keyId;
                ((DkmDispatcher) owner).rangingManager.onSessionTerminated(keyId);
                return;
            }

            case 15: {
                VehicleConnection vConnect = ConnectionManager.findVehicleById(msg.arg2);
                if (vConnect == null) {
                    Log.e("DKF-ConnectionManager:", "un-expected err! Vehicle not find!");
                    return;
                }
                // The intent is sent only while UWB is not enabled on the link; arg1 0, 1 or 2
                // picks payload 05 00, 05 01 or 05 02, and any other value sends the frame with an
                // empty payload.
                if (!vConnect.uwbEnabled) {
                    Log.e("DKF-DKMDispatcher:", "Send Ranging intent: " + msg.arg1);
                    byte[] data = DkmParser.buildFrame((byte) 0x03, (byte) 0x11, new byte[]{});

                    switch (msg.arg1) {
                        case 0x00:
                            data = DkmParser.buildFrame((byte) 0x03, (byte) 0x11, new byte[]{0x05, 0x00});
                            break;

                        case 0x01:
                            data = DkmParser.buildFrame((byte) 0x03, (byte) 0x11, new byte[]{0x05, 0x01});
                            break;

                        case 0x02:
                            data = DkmParser.buildFrame((byte) 0x03, (byte) 0x11, new byte[]{0x05, 0x02});
                            break;
                    }

                    ConnectionManager.sendDataById(msg.arg2, data);
                } else {
                    Log.e("DKF-DKMDispatcher:", "vehicle is ranging now, don't send ranging intent");
                }
                return;
            }

            case 16: {
                Log.i("DKF-DKMDispatcher:", "UWB suspend");
                // The 02 07 frame is sent before the lookup, then the ranging manager is told this
                // key is suspended.
                byte[] uwbSuspend = DkmParser.buildFrame((byte) 3, (byte) 0x11, new byte[]{0x02, 0x07});
                ConnectionManager.sendDataById(msg.arg2, uwbSuspend);

                VehicleConnection vc = ConnectionManager.findVehicleById(msg.arg2);
                if (vc == null) {
                    Log.e("DKF-ConnectionManager:", "un-expected err! Vehicle not find!");
                    return;
                }
                String keyId = vc.keyId;
                ((DkmDispatcher) owner).rangingManager.onSuspended(keyId);

                break;
            }

            default:
                break;
        }
    }

    /** Sends the message that waited for the key's link (sendVehicleOemAppMessage), which then waits no more; whether there was one. */
    private static boolean sendPendingRequest(String keyId, int connectId) {
        // The list is keyed by lower-case key id; removing the entry means each waiting request is
        // sent at most once.
        CallbackRequest pendingRequest = EvreZaService.mFetchCallbackList.remove(keyId.toLowerCase());
        if (pendingRequest == null) {
            return false;
        }
        // Data goes out before the timer is cancelled, and the caller then gets a Bundle with type
        // 4.
        ConnectionManager.sendDataById(connectId, pendingRequest.data);
        try {
            DkTimer timer = pendingRequest.timer;
            if (timer != null) {
                timer.cancel();
            }
            Bundle bundle = new Bundle();
            bundle.putInt("type", 4);
            pendingRequest.callback.onResult(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return true;
    }
}
