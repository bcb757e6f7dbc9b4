/*
 * Routes framed messages that arrive from a connected vehicle to the pairing controller, the
 * secure element, UWB ranging, RKE flows or app-level services, and sends any reply frame back
 * through ConnectionManager.sendIDData. Each frame is a type byte, a message id byte, a two-byte
 * big-endian payload length and the payload; the type picks the branch and most replies are built
 * with DkmParser.buildFrame. The constructor creates or reuses the shared ConnectionManager,
 * DkmParser, UwbNotificationHandler and RkeAuthenticator and points them at its own handler, so it
 * must run before dispatchMessage reads them. State carried between messages includes the SE
 * reservation id on ConnectionManager, the per-vehicle UwbConfig filled in by URS messages 1, 3
 * and 5, and the uwbEnabled flag on each VehicleConnection.
 */
package app.ble;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.codec.CodecException;
import track.OneTrackManager;
import util.ByteUtils;
import app.uwb.LogHelper;
import app.uwb.RangingManager;
import com.xiaomi.evreza.endpoint.EvreZaHandler;
import com.xiaomi.evreza.endpoint.EvreZaService;
import com.xiaomi.evreza.endpoint.EPConfig;
import com.xiaomi.evreza.endpoint.EndpointManager;
import com.xiaomi.evreza.endpoint.HCIHandler;
import com.xiaomi.evreza.endpoint.KtsException;
import com.xiaomi.evreza.endpoint.PairingController;
import com.xiaomi.evreza.endpoint.DkSingleton;
import com.xiaomi.evreza.carconnect.utils.DataBlock;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;
import com.xiaomi.onetrack.OneTrack;
import evreza.rke.RkeAuthenticator;
import evreza.rke.RkeListFlow;
import evreza.rke.RkeListManager;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one handler of its own plus references to process-wide singletons; dispatchMessage is
 * static and reads every piece of state through the dispatcher passed to it, so several
 * dispatchers can exist while sharing one ConnectionManager and one DkmParser.
 */
public final class DkmDispatcher {
    public final Context context;

    /**
     * The shared DkmParser; every new dispatcher reassigns its handler field, so the parser posts
     * to the handler of the most recently built dispatcher.
     */
    public final DkmParser responseBuilder;

    /**
     * The shared UwbNotificationHandler; its state field is cast to a Handler in the DK event
     * branch, so it must hold the hciHandler assigned in the constructor.
     */
    public final UwbNotificationHandler evreZaHandler;

    /**
     * Replaced by a fresh PairingController.getInstance() whenever the vehicle selects the DK
     * module; every other framework command goes to whichever controller the last select, or this
     * constructor, fetched.
     */
    public PairingController ccCore;

    /**
     * Built per dispatcher with this instance; the first approach branch posts message 12 to it
     * directly.
     */
    public final EvreZaHandler hciHandler;

    public final ConnectionManager connectionManager;

    /**
     * Stays null unless the device passes the UWB check; the URS branches use the DkmParser's
     * rangingManager, not this field.
     */
    public RangingManager rangingManager;

    public DkmDispatcher(Context context) {
        ccCore = PairingController.getInstance();

        this.context = context;
        // Built before the singletons because the ConnectionManager constructor takes it as an
        // argument.
        hciHandler = new EvreZaHandler(this);
        // shared instances are created once, on first use
        if (ConnectionManager.instance == null) {
            // Double-checked creation: the class lock makes concurrent constructors build only one
            // ConnectionManager, so only the first dispatcher's handler ever reaches it and later
            // dispatchers reuse that instance.
            synchronized (ConnectionManager.class) {
                if (ConnectionManager.instance == null) {
                    ConnectionManager.instance = new ConnectionManager(context, hciHandler);
                }
            }
        }
        connectionManager = ConnectionManager.instance;
        if (DkmParser.instance == null) {
            synchronized (DkmParser.class) {
                if (DkmParser.instance == null) {
                    DkmParser.instance = new DkmParser(context);
                }
            }
        }
        responseBuilder = DkmParser.instance;
        evreZaHandler = UwbNotificationHandler.getInstance();
        // Unlike the ConnectionManager handler, these two links are overwritten on every
        // construction, so DK events and parser messages go to the newest dispatcher's handler.
        evreZaHandler.state = hciHandler;
        responseBuilder.handler = hciHandler;
        // The DK event branch reads this static context for R3 checks, RKE manager lookups and
        // service intents.
        UwbNotificationHandler.appContext = context;
        // Created once and kept only in its static field; this class keeps no reference to it.
        if (RkeAuthenticator.instance == null) {
            synchronized (RkeAuthenticator.class) {
                if (RkeAuthenticator.instance == null) {
                    RkeAuthenticator.instance = new RkeAuthenticator();
                }
            }
        }
        // rangingManager is left null on devices where isUwbDevice returns false.
        if (VehicleSupportUtils.isUwbDevice(context)) {
            rangingManager = RangingManager.getInstance(context);
        }
        Log.e("DKF-DKMDispatcher:", "start R3 Paring");
    }

    /**
     * Passes the key id straight to ConnectionManager.connectToKeyId; no other work is done here.
     */
    public final void startSpecificCarScan(String key2) {
        Log.e("DKF-DKMDispatcher:", "R3 PE Scan for specific car: " + key2);
        connectionManager.connectToKeyId(key2);
    }

    /**
     * 蓝牙消息网关，链接Ble层Dk车钥匙框架响应
     *
     * @param vehicleId 车辆连接ID
     */
    public static void dispatchMessage(DkmDispatcher dkmDispatcher, Message msg, int vehicleId) {
        // Copies msg.arg1 bytes of msg.obj into a frame, checks the header length, then switches
        // on the type byte. Branches that reply or fully handle a message return early; the ones
        // that fail validation set errorMsg and break, and that text is logged once at the end.
        String errorMsg = null;

        // msg.arg1 is the frame length and must not exceed the length of the byte array in
        // msg.obj, or the copy below throws.
        int msgLen = msg.arg1;
        byte[] data = new byte[msgLen];
        // A frame needs the 4-byte header plus at least one payload byte, which is why later reads
        // of dkmMsg[0] always find a byte.
        if (msgLen <= 4) {
            errorMsg = "Wrong data : " + msgLen;
        } else {
            System.arraycopy((byte[]) msg.obj, 0, data, 0, msgLen);

            byte msgType = data[0];
            byte msgID = data[1];

            // Bytes 2 and 3 hold the payload length; ByteBuffer reads them big-endian by default,
            // so 0x00 0x03 gives 3.
            byte[] dataLenBytes = new byte[]{data[2], data[3]};

            // The length is read as a signed short, so a declared length of 0x8000 or more turns
            // negative and can never pass the check below.
            short dkmDataLen = ByteBuffer.wrap(dataLenBytes).getShort();
            Log.e("DKF-DKMDispatcher:", "Payload len : " + dkmDataLen);
            Log.e("DKF-DKMDispatcher:", "original msg: " + ByteUtils.toHex(data));
            Log.e("DKF-DKMDispatcher:", "get msg type: " + msgType);

            // The declared length must match the bytes actually received: msgLen 7 with a declared
            // 3 passes since 7 - 4 = 3, while a declared 4 is rejected.
            if (dkmDataLen != (msgLen - 4)) {
                errorMsg = "dkmsg data length wrong, return";
            } else {
                // The payload starts right after the 4-byte header.
                byte[] dkmMsg = new byte[dkmDataLen];
                System.arraycopy(data, 4, dkmMsg, 0, dkmDataLen);
                LogHelper.parseBlockBytes(dkmMsg, new StringBuilder("get msg: "), "DKF-DKMDispatcher:");

                switch (msgType) {
                    // framework message
                    case 0: {
                        // Framework commands need a module id byte and an instruction byte.
                        if (dkmMsg.length < 2) {
                            errorMsg = "framework msg too short, return";
                            break;
                        }
                        // Stays the OK bytes when no module and instruction pair below matches, so
                        // unknown commands are still acknowledged.
                        byte[] seResponse = VehicleProtocolConstants.responseOkBytes;

                        LogHelper.parseBlockBytes(dkmMsg, new StringBuilder("handleFrameworkMsg, apdu is: "), "DKF-DKMDispatcher:");

                        // The pairs tested below are all distinct, so at most one handler runs and
                        // its result replaces the default reply.
                        byte moduleId = dkmMsg[0];
                        //Select DK Module
                        if (moduleId == (byte) 0x00 && dkmMsg[1] == (byte) 0xA4) {
                            // the controller of this pairing (OwnerPairingFlow.reset makes a new one), with its context
                            dkmDispatcher.ccCore = PairingController.getInstance();
                            // The fresh controller gets the dispatcher's context before
                            // enterPairingMode(1) runs on it.
                            dkmDispatcher.ccCore.context = dkmDispatcher.context;
                            seResponse = dkmDispatcher.ccCore.enterPairingMode(1);
                        }

                        //PAIRING MSG
                        if (moduleId == (byte) 0x80 && dkmMsg[1] == (byte) 0x30) {
                            // Each handler below receives the whole APDU, module id and
                            // instruction included.
                            seResponse = dkmDispatcher.ccCore.handleBrandResponse(dkmMsg);
                        }
                        //AFTER PAIRING MSG
                        if (moduleId == (byte) 0x80 && dkmMsg[1] == (byte) 0x32) {
                            seResponse = dkmDispatcher.ccCore.handleKeyExchange(dkmMsg);
                        }

                        //KEY RELATED MSG, PASSTHROUGH NEEDED
                        if (moduleId == (byte) 0x84 && dkmMsg[1] == (byte) 0xD4) {
                            seResponse = dkmDispatcher.ccCore.handleWriteData(dkmMsg);
                        }

                        if (moduleId == (byte) 0x84 && dkmMsg[1] == (byte) 0xCA) {
                            seResponse = dkmDispatcher.ccCore.handleGetData(dkmMsg);
                        }

                        if (moduleId == (byte) 0x84 && dkmMsg[1] == (byte) 0xC0) {
                            seResponse = dkmDispatcher.ccCore.handleGetResp(dkmMsg);
                        }

                        //AFTER PAIRING
                        if (moduleId == (byte) 0x80 && dkmMsg[1] == (byte) 0x3C) {
                            seResponse = dkmDispatcher.ccCore.handleVehicleStatus(dkmMsg);
                        }

                        // Every framework reply goes out as type 0, id 0x0C, whichever handler
                        // produced the bytes.
                        byte[] response = DkmParser.buildFrame((byte) 0, (byte) 0x0C, seResponse);
                        LogHelper.parseBlockBytes(response, new StringBuilder("DKF Response is "), "DKF-DKMDispatcher:");

                        ConnectionManager.sendIDData(vehicleId, response);
                        return;
                    }
                    // secure element message
                    case 1: {
                        // SE APDUs need at least the class and instruction bytes tested below.
                        if (dkmMsg.length < 2) {
                            errorMsg = "SE apdu too short, return";
                            break;
                        }
                        byte[] seResponse = VehicleProtocolConstants.responseOkBytes;
                        Log.e("DKF-DKMDispatcher:", "Handle SE apdu " + ByteUtils.toHex(dkmMsg));

                        EndpointManager endpointManager = EndpointManager.getInstance();
                        // reserve the SE for this vehicle unless another one holds it
                        ConnectionManager connection = ConnectionManager.instance;
                        // Decides whether this vehicle may use the SE: never while a connection is
                        // being set up; 65535 marks the SE as free and this vehicle claims it; the
                        // same holder continues; any other holder causes a reject. Example:
                        // vehicle 3 claims a free SE, then vehicle 5 is refused until a command
                        // complete event with code 0 resets the id to 65535.
                        boolean seStatus;
                        if (!connection.isConnecting) {
                            int reservedId = connection.seOperationId;
                            if (reservedId == 65535) {
                                connection.seOperationId = vehicleId;
                                Log.e("DKF-ConnectionManager:", "asgin SE operation ID! " + vehicleId);
                                seStatus = true;
                            } else if (reservedId != vehicleId) {
                                Log.e("DKF-ConnectionManager:",
                                        "SE operation conflict, reject! " + vehicleId + "se reserved by: " + connection.seOperationId);
                                seStatus = false;
                            } else {
                                Log.e("DKF-ConnectionManager:", "SE operation for same device! " + vehicleId);
                                seStatus = true;
                            }
                        } else {
                            seStatus = false;
                        }

                        byte[] response;
                        if (seStatus) {
                            // Looked up once and used by the UWB and key id branches below.
                            VehicleConnection vehicleConnection = ConnectionManager.findVehicleById(vehicleId);
                            // A select APDU is not forwarded as received: under seLock the
                            // DkSingleton channel becomes the endpoint's secureElement and the
                            // fixed DK applet select APDU is sent; a KtsException is answered with
                            // the status bytes 6A 82.
                            if (dkmMsg[0] == (byte) 0x00 && dkmMsg[1] == (byte) 0xA4) {
                                synchronized (EndpointManager.seLock) {
                                    DkSingleton channel = endpointManager.secureElement = DkSingleton.getInstance();
                                    try {
                                        seResponse = channel.select(VehicleProtocolConstants.selectDkAppletApdu);
                                    } catch (KtsException e) {
                                        e.printStackTrace();
                                        seResponse = new byte[]{0x6A, (byte) 0x82};
                                    }
                                }
                            } else if (dkmMsg[0] == (byte) 0x80 && dkmMsg[1] == (byte) 0x71 && (!VehicleSupportUtils.isR3SupportedByKeyId(dkmDispatcher.context, ConnectionManager.getKeyId2(vehicleId)) || !vehicleConnection.uwbSwitchOn)) {
                                // UWB command 0x80 0x71 is refused with uwbNotSupportedResponse
                                // when the key's vehicle lacks R3 support or the user's UWB switch
                                // is off.
                                seResponse = VehicleProtocolConstants.uwbNotSupportedResponse;
                            } else if (dkmMsg[0] == (byte) 0x80 && dkmMsg[1] == (byte) 0x71) {
                                // If the first result equals the comparison array, the command is
                                // built again from a payload of tag 0x50 followed by this
                                // vehicle's key id bytes.
                                seResponse = endpointManager.buildPayload(dkmMsg);
                                if (seResponse != null && ByteUtils.bytesEqual(seResponse, new byte[]{})) {
                                    byte[] keyId = ByteUtils.hexToBytes(vehicleConnection.keyId);
                                    seResponse = endpointManager.buildPayload(ByteUtils.concat(new byte[]{},
                                            ByteUtils.concatWithHeader(new byte[]{0x50}, keyId)));
                                }
                                // A null result is answered with the type 3, id 17 frame with no
                                // payload, and nothing else is sent.
                                if (seResponse == null) {
                                    response = DkmParser.buildFrame((byte) 3, (byte) 17, new byte[]{});
                                    ConnectionManager.sendIDData(vehicleId, response);
                                    return;
                                }
                            } else {
                                // Any other APDU goes to buildPayload as received; null again
                                // means the type 3, id 17 frame is sent instead.
                                seResponse = endpointManager.buildPayload(dkmMsg);
                                if (seResponse == null) {
                                    //wrong apdu
                                    response = DkmParser.buildFrame((byte) 3, (byte) 17, new byte[]{});

                                    ConnectionManager.sendIDData(vehicleId, response);
                                    return;
                                }
                            }

                            LogHelper.parseBlockBytes(seResponse, new StringBuilder("SE resp "), "DKF-DKMDispatcher:");
                            // The last two bytes of an SE reply are its status word; shorter
                            // replies are framed without this check.
                            if (seResponse.length >= 2) {
                                EndpointManager manager = EndpointManager.getInstance();
                                byte[] swBytes = ByteUtils.subBytes(seResponse, seResponse.length - 2, 2);
                                // Status 91 00 means the SE holds a pending notification: it is
                                // fetched with the notification APDU, split into blocks, and
                                // forwarded before the status is rewritten.
                                if (swBytes[0] == (byte) 0x91 && swBytes[1] == (byte) 0x00) {
                                    Log.e("DKF-DKMDispatcher:", "NTF is pending, need ");
                                    byte[] proprietaryRsp = manager.secureElement.transceive(VehicleProtocolConstants.fetchNotificationApdu, false);
                                    LogHelper.parseBlockBytes(proprietaryRsp, new StringBuilder("NTF is pending, need "), "DKF-DKMDispatcher:");
                                    Log.d("", "se pending ntf data: " + ByteUtils.toHex(proprietaryRsp));
                                    String keyId = "A000000809434343444B417631";
                                    byte[] keyIdBytes = ByteUtils.hexToBytes(keyId);
                                    // Only blocks whose header equals transactionEventHead are
                                    // forwarded, as that header followed by the block payload; any
                                    // other block is only logged.
                                    for (DataBlock block : (List<DataBlock>) LogHelper.parseBlocks(10, proprietaryRsp).blocks) {
                                        byte[] header = block.header;
                                        byte[] transactionHead = VehicleProtocolConstants.transactionEventHead;
                                        if (ByteUtils.bytesEqual(header, transactionHead)) {
                                            byte[] transactionData = ByteUtils.concatWithHeader(transactionHead, block.payload);
                                            // setPackage limits delivery to the one package named,
                                            // and the extras carry the fixed AID bytes and the
                                            // rebuilt transaction data.
                                            Intent intent = new Intent();
                                            intent.setAction("com.miui.nfc.action.TRANSACTION");
                                            intent.putExtra("com.miui.nfc.extras.AID", keyIdBytes);
                                            intent.putExtra("com.miui.nfc.extras.DATA", transactionData);
                                            intent.setPackage("com.miui.tsmclient");
                                            intent.putExtra("event_source", "key_wired");
                                            dkmDispatcher.context.startService(intent);
                                            Log.i("", "send Hci Transcation Event to com.miui.tsmclient");
                                            Log.d("", "transaction aid: " + ByteUtils.toHex(keyIdBytes));
                                            Log.d("", "transaction data: " + ByteUtils.toHex(transactionData));
                                        } else {
                                            LogHelper.parseBlockBytesAppend(block.header, new StringBuilder("wrong hci data "), "");
                                        }
                                    }
                                    // Rewrites the status in place from 91 00 to 90 00, so the
                                    // vehicle receives a plain success status once the
                                    // notification has been handled here.
                                    seResponse[seResponse.length - 2] = (byte) 0x90;
                                }
                            }

                            // Successful SE replies are framed as type 1, id 12.
                            response = DkmParser.buildFrame((byte) 1, (byte) 12, seResponse);
                            LogHelper.parseBlockBytes(response, new StringBuilder("SE Response is "), "DKF-DKMDispatcher:");
                        } else {
                            //RETURN SE RESPONSE, processing on other vehicle
                            response = DkmParser.buildFrame((byte) 3, (byte) 17, new byte[]{});
                        }

                        // Every path that reaches this point sends exactly one frame for the APDU.
                        ConnectionManager.sendIDData(vehicleId, response);
                        return;
                    }
                    // UWB ranging message
                    case 2: {
                        Context context = dkmDispatcher.context;
                        // URS messages are accepted only for keys with R3 support and with the UWB
                        // switch on; otherwise the error is logged and no reply is sent.
                        if (!VehicleSupportUtils.isR3SupportedByKeyId(context, ConnectionManager.getKeyId2(vehicleId))) {
                            errorMsg = "unexpected URS msg for phone not support UWB";
                            break;
                        }
                        if (!ConnectionManager.findVehicleById(vehicleId).uwbSwitchOn) {
                            errorMsg = "uwb switch is disable";
                            break;
                        }
                        DkmParser parser = dkmDispatcher.responseBuilder;
                        // Default reply, sent unframed for any URS message id not handled below.
                        byte[] response = VehicleProtocolConstants.responseOkBytes;
                        switch (msgID) {
                            case 1: {
                                LogHelper.parseBlockBytes(dkmMsg, new StringBuilder(""), "");
                                UwbConfig uwbConfig = ConnectionManager.findUwbConfigById(vehicleId);
                                // Message 1 holds three length-prefixed fields: version, config
                                // ids, pulse shapes. Example 02 AA BB 01 CC 01 DD: version AA BB,
                                // offset 3, config ids CC, offset 5, pulse shapes DD.
                                byte dkVerLen = dkmMsg[0];
                                // The extra 1 in dkVerLen + 1 also covers the next length byte; a
                                // negative length byte is rejected because Java bytes are signed.
                                if (dkVerLen < 0 || !fits(dkmMsg, 1, dkVerLen + 1)) {
                                    Log.e("DKF-DKMDispatcher:", "wrong data length for URS msg");
                                    return;
                                }
                                byte[] dkVersion = ByteUtils.subBytes(dkmMsg, 1, dkVerLen);
                                int offset = dkVerLen + 1;
                                byte configIdLen = dkmMsg[offset];
                                int offset2 = offset + 1;
                                // Same check for the config id field plus the pulse shape length
                                // byte after it; in the example fits(dkmMsg, 4, 2) passes since 4
                                // <= 7 - 2.
                                if (configIdLen < 0 || !fits(dkmMsg, offset2, configIdLen + 1)) {
                                    Log.e("DKF-DKMDispatcher:", "wrong data length for URS msg");
                                    return;
                                }
                                byte[] configIds = ByteUtils.subBytes(dkmMsg, offset2, configIdLen);
                                int offset3 = offset2 + configIdLen;
                                // The pulse shape length byte may be negative; fits rejects any
                                // negative length, and in the example fits(dkmMsg, 6, 1) passes
                                // since 6 <= 6.
                                if (!fits(dkmMsg, offset3 + 1, dkmMsg[offset3])) {
                                    Log.e("DKF-DKMDispatcher:", "wrong data length for URS msg");
                                    return;
                                }
                                byte[] pulseShapes = ByteUtils.subBytes(dkmMsg, offset3 + 1, dkmMsg[offset3]);
                                Log.e("", LogHelper.appendBytes(configIds,
                                        LogHelper.appendBytes(dkVersion, new StringBuilder("dk version is: "), "", "uwb config id: "),
                                        "", "pusle shape: ").append(ByteUtils.toHex(pulseShapes)).toString());
                                // The supported ids are stored on the per-vehicle UwbConfig; the
                                // config id read back from it goes into the reply.
                                uwbConfig.supportedConfigIds = configIds;
                                byte[] dkVer = {1, 0};
                                byte[] configId = uwbConfig.getConfigId();
                                // Reply type 2, id 2: version bytes 1 0, the chosen config id,
                                // then UwbConfig.ZERO.
                                response = DkmParser.buildFrame((byte) 2, (byte) 2,
                                        ByteUtils.concat(ByteUtils.concat(dkVer, configId), UwbConfig.ZERO));
                                break;
                            }
                            case 3: {
                                // Message 3 layout: [0..1] selected version, [2..3] config id,
                                // [4..7] session id, [8] pulse shape, [9] channel bitmask.
                                if (dkmMsg.length < 12) {
                                    Log.e("DKF-DKMDispatcher:", "wrong data length for URS msg");
                                    return;
                                }
                                LogHelper.parseBlockBytes(dkmMsg, new StringBuilder(""), "");
                                UwbConfig uwbConfig2 = ConnectionManager.findUwbConfigById(vehicleId);
                                int offset8 = 0 + 2;
                                byte[] selectDkVerBytes = ByteUtils.subBytes(dkmMsg, 0, 2);
                                int offset9 = offset8 + 2;
                                byte[] selectConfigIdBytes = ByteUtils.subBytes(dkmMsg, offset8, 2);
                                int offset10 = offset9 + 4;
                                byte[] mSessionID2 = ByteUtils.subBytes(dkmMsg, offset9, 4);
                                int offset11 = offset10 + 1;
                                byte mSelectedPulseShape = dkmMsg[offset10];
                                byte mChannelBitmask2 = dkmMsg[offset11];
                                StringBuilder append4 = LogHelper.appendBytes(selectDkVerBytes, new StringBuilder("selected_dk_ver: "), "", "selected_uwb_conf_Id: ");
                                StringBuilder append5 = LogHelper.appendBytes(selectConfigIdBytes, append4, "", "uwb_session_id: ");
                                StringBuilder append6 = LogHelper.appendBytes(mSessionID2, append5, "", "selected_pulse_shape: ");
                                Log.e("", LogHelper.appendBytes(new byte[]{mSelectedPulseShape}, append6, "", "channel_bitmask: ").append(ByteUtils.toHex(new byte[]{mChannelBitmask2})).toString());

                                // These differences are only logged; the session id, bitmask and
                                // config id from the vehicle are still adopted below.
                                if (!ByteUtils.bytesEqual(selectDkVerBytes, new byte[]{})) {
                                    LogHelper.parseBlockBytes(selectDkVerBytes, new StringBuilder("Warning!! vehicle changed selected_dk_ver: "), "");
                                }
                                if (!ByteUtils.bytesEqual(selectConfigIdBytes, uwbConfig2.getConfigId())) {
                                    LogHelper.parseBlockBytes(selectConfigIdBytes, new StringBuilder("Warning!! vehicle changed selected_uwb_conf_Id: "), "");
                                }
                                if (mSelectedPulseShape != UwbConfig.ZERO[0]) {
                                    LogHelper.parseByte("Warning!! vehicle changed selected_pulse_shape: ", mSelectedPulseShape, "");
                                }
                                // A session id that RangingManager does not already allow is sent
                                // to the SE under seLock, after selecting the applet and followed
                                // by a notification fetch.
                                if (!RangingManager.isAllowedId(mSessionID2)) {
                                    byte[] activeRangingKey;
                                    synchronized (EndpointManager.seLock) {
                                        EndpointManager endpointManager2 = EndpointManager.getInstance();
                                        endpointManager2.selectApplet();
                                        byte[] activateCommand = ByteUtils.concat(new byte[]{}, mSessionID2);
                                        activeRangingKey = endpointManager2.secureElement.transceive(activateCommand, false);
                                        endpointManager2.fetchNotificationData();
                                    }
                                    LogHelper.parseBlockBytesAppend(activeRangingKey, new StringBuilder("activeRangingKey rsp: "), "");
                                    if (activeRangingKey != null && ByteUtils.bytesEqual(activeRangingKey, new byte[]{})) {
                                        Log.i("", "URSK not found, create new one");

                                        byte[] responseForUrsk = DkmParser.buildFrame((byte) 3, (byte) 17, new byte[]{});

                                        ConnectionManager.sendIDData(vehicleId, responseForUrsk);
                                        return;
                                    }
                                    if (activeRangingKey != null && ByteUtils.bytesEqual(activeRangingKey, new byte[]{})) {
                                        Log.i("", "URSK queue is full");
                                    }
                                }

                                // The session id becomes sessionKey, which message 5 uses to query
                                // session status, so message 3 must reach a vehicle before message
                                // 5.
                                uwbConfig2.sessionKey = mSessionID2;
                                // Bit 0 sets flagA and bit 1 sets flagB; flags are only ever set
                                // to true here, so values from an earlier message stay in place.
                                if ((mChannelBitmask2 & 1) == 1) {
                                    uwbConfig2.flagA = true;
                                }
                                if ((mChannelBitmask2 & 2) == 2) {
                                    uwbConfig2.flagB = true;
                                }
                                uwbConfig2.shortBytes = selectConfigIdBytes;
                                // Reply layout: [0] 3, [1] 117, [2..5] UwbConfig.DEFAULT_VALUE,
                                // [6] ranging mode, [7] 0xD0.
                                byte[] responseUrs = new byte[8];
                                responseUrs[0] = 3;
                                responseUrs[1] = 117;
                                System.arraycopy(UwbConfig.DEFAULT_VALUE, 0, responseUrs, 2, 4);
                                // flagB takes priority: bitmask 0x03 gives mode 2, 0x01 gives mode
                                // 1, and 0x00 leaves the earlier mode unchanged.
                                if (uwbConfig2.flagB) {
                                    uwbConfig2.rangingMode = 2;
                                } else if (uwbConfig2.flagA) {
                                    uwbConfig2.rangingMode = 1;
                                }
                                responseUrs[6] = uwbConfig2.rangingMode;
                                responseUrs[7] = (byte) 0xD0;
                                // Framed as type 2, id 4.
                                response = DkmParser.buildFrame((byte) 2, (byte) 4, responseUrs);
                                break;
                            }
                            case 5: {
                                // Message 5 needs nine bytes, read by fixed offsets 0 to 8.
                                if (dkmMsg.length < 9) {
                                    Log.e("DKF-DKMDispatcher:", "wrong data length for URS msg");
                                    return;
                                }
                                byte[] mSessionID = new byte[4];
                                LogHelper.parseBlockBytes(dkmMsg, new StringBuilder(""), "");
                                UwbConfig uwbConfig = ConnectionManager.findUwbConfigById(vehicleId);
                                byte mRanMultiplier = dkmMsg[0];
                                byte mHoppingConfBitmask = dkmMsg[1];
                                byte mNumSlotPerRound = dkmMsg[2];
                                byte mSyncCodeIndex = dkmMsg[3];
                                System.arraycopy(dkmMsg, 4, mSessionID, 0, 4);
                                byte mChannelBitmask = dkmMsg[8];
                                StringBuilder append = LogHelper.appendBytes(new byte[]{mRanMultiplier}, new StringBuilder("Session_RAN_multiplier: "), "", "num_responders_nodes: ");
                                StringBuilder append2 = LogHelper.appendBytes(new byte[]{mNumSlotPerRound}, append, "", "num_slot_per_round: ");
                                StringBuilder append3 = LogHelper.appendBytes(mSessionID, LogHelper.appendBytes(new byte[]{mSyncCodeIndex}, append2, "", "sync_code_index: "), "", "num_chaps_per_slot: ");
                                Log.e("", LogHelper.appendBytes(new byte[]{mHoppingConfBitmask}, append3, "", "select_hopping_conf_bitmask: ").append(ByteUtils.toHex(new byte[]{mChannelBitmask})).toString());
                                // by the logged labels: [1] chaps per slot, [2] responders, [3] slots per round, [4..7] sync code bitmask, [8] hopping config
                                uwbConfig.chapsPerSlot = mHoppingConfBitmask;
                                // The parameters are written into UwbConfig before sendMessage, so
                                // the ranging manager is handed the updated config.
                                uwbConfig.controllerNum = mNumSlotPerRound;
                                uwbConfig.slotsPerRound = mSyncCodeIndex;
                                uwbConfig.capabilities = mSessionID;
                                uwbConfig.flags = mChannelBitmask;
                                Log.e("", "start uwb raning session: ");
                                // This is the DkmParser's ranging manager, not the dispatcher's
                                // own field.
                                RangingManager rangingManager = parser.rangingManager;
                                rangingManager.sendMessage(uwbConfig, vehicleId);
                                // The status is queried with the sessionKey stored by message 3.
                                int sessionStatus = rangingManager.getSessionStatus(uwbConfig.sessionKey);
                                byte[] responseData = ByteUtils.intToBytes(sessionStatus);
                                byte[] message = rangingManager.buildMessage(uwbConfig);
                                byte[] configParamsBytes = uwbConfig.getHeaderBytes();
                                byte mPreambleIndex = uwbConfig.getPreambleIndex();
                                // Reply payload order: status bytes, the built message, the config
                                // header bytes, then one preamble index byte.
                                byte[] data3 = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(responseData, message), configParamsBytes), new byte[]{mPreambleIndex});
                                // Marks ranging as running for this vehicle; suspend and failed
                                // resumes clear it.
                                ConnectionManager.findVehicleById(vehicleId).uwbEnabled = true;

                                response = DkmParser.buildFrame((byte) 2, (byte) 6, data3);
                                break;
                            }
                            case 7: {
                                // Message 7 passes the whole payload to suspendSession, clears
                                // uwbEnabled and answers type 2, id 8 with a single zero byte.
                                parser.rangingManager.suspendSession(dkmMsg);
                                LogHelper.parseBlockBytes(dkmMsg, new StringBuilder("ranging suspend request : "), "");
                                ConnectionManager.findVehicleById(vehicleId).uwbEnabled = false;

                                response = DkmParser.buildFrame((byte) 2, (byte) 8, new byte[]{0});
                                break;
                            }
                            case 9: {
                                RangingManager rangingManager2 = parser.rangingManager;
                                // For message 9 the whole payload is the session id.
                                boolean sessionKnown = RangingManager.isAllowedId(dkmMsg);
                                Integer reason = 0;
                                if (sessionKnown) {
                                    // A successful resume sets uwbEnabled, answers type 2, id 10
                                    // with the session status and returns.
                                    if (rangingManager2.resumeSession(vehicleId, dkmMsg)) {
                                        ConnectionManager.findVehicleById(vehicleId).uwbEnabled = true;
                                        int sessionStatus = rangingManager2.getSessionStatus(dkmMsg);
                                        byte[] statusBytes = ByteUtils.intToBytes(sessionStatus);
                                        byte[] responseStatus = DkmParser.buildFrame((byte) 2, (byte) 10,
                                                ByteUtils.concat(ByteUtils.concat(new byte[0], statusBytes), new byte[]{}));
                                        ConnectionManager.sendIDData(vehicleId, responseStatus);
                                        return;
                                    }
                                    // A known session that fails to resume is stopped and the
                                    // vehicle's UWB flag cleared.
                                    rangingManager2.stopSession(dkmMsg);
                                    ConnectionManager.findVehicleById(vehicleId).uwbEnabled = false;
                                }
                                // Reached for an unknown session or a failed resume: posts message
                                // 14 (reason 0) and message 15 (arg1 2) to the parser's handler,
                                // then answers type 3, id 17 with bytes 2 6.
                                parser.handler.obtainMessage(14, 0, vehicleId, reason).sendToTarget();
                                parser.handler.obtainMessage(15, 2, vehicleId, null).sendToTarget();
                                response = DkmParser.buildFrame((byte) 3, (byte) 17, new byte[]{2, 6});
                                break;
                            }
                            case 18: {
                                // Message 18 layout: four-byte session id, then one option byte.
                                if (dkmMsg.length < 5) {
                                    Log.e("DKF-DKMDispatcher:", "wrong data length for URS msg");
                                    return;
                                }
                                Integer reason = 0;
                                byte[] sessionId = new byte[4];
                                System.arraycopy(dkmMsg, 0, sessionId, 0, 4);
                                byte option = dkmMsg[4];
                                RangingManager rangingManager3 = parser.rangingManager;
                                if (RangingManager.isAllowedId(sessionId)) {
                                    // Same flow as message 9, but the option is passed on and
                                    // echoed as the first byte of the type 2, id 19 reply.
                                    if (rangingManager3.resumeSessionWithOption(sessionId, option, vehicleId)) {
                                        ConnectionManager.findVehicleById(vehicleId).uwbEnabled = true;
                                        int sessionStatus = rangingManager3.getSessionStatus(sessionId);
                                        byte[] statusBytes = ByteUtils.intToBytes(sessionStatus);
                                        byte[] responseStatus = DkmParser.buildFrame((byte) 2, (byte) 19,
                                                ByteUtils.concat(ByteUtils.concat(new byte[]{option}, statusBytes), new byte[]{}));
                                        ConnectionManager.sendIDData(vehicleId, responseStatus);
                                        return;
                                    }
                                    rangingManager3.stopSession(sessionId);
                                    ConnectionManager.findVehicleById(vehicleId).uwbEnabled = false;
                                }
                                parser.handler.obtainMessage(14, 0, vehicleId, reason).sendToTarget();
                                parser.handler.obtainMessage(15, 2, vehicleId, null).sendToTarget();
                                response = DkmParser.buildFrame((byte) 3, (byte) 17, new byte[]{2, 6});
                                break;
                            }
                            default:
                                break;
                        }
                        // One reply per handled URS message; the early returns above send nothing.
                        ConnectionManager.sendIDData(vehicleId, response);
                        return;
                    }
                    // digital key event
                    case 3: {
                        UwbNotificationHandler handler = dkmDispatcher.evreZaHandler;
                        // Only message id 17 carries DK events; any other id is logged at the end
                        // of this case.
                        if (msgID != 17) {
                            errorMsg = ("wrong msg id, not DK event!");
                        } else {
                            // The category byte always exists because the frame check guarantees
                            // at least one payload byte.
                            byte eventCategory = dkmMsg[0];
                            LogHelper.parseByte("handleDK Event: ", eventCategory, "");
                            switch (eventCategory) {
                                // command complete
                                case 1:
                                    // dkmDataLen equals dkmMsg.length here, so command complete
                                    // needs exactly a category byte and an error code byte.
                                    if (dkmDataLen == 2) {
                                        byte dkErrorCode = dkmMsg[1];
                                        // error codes are unsigned on the wire
                                        switch (dkErrorCode & 0xFF) {
                                            // Code 0 fetches pending SE notifications under seLock
                                            // and sets the reservation id back to 65535, so
                                            // another vehicle can claim the SE for its APDUs.
                                            case 0: {
                                                ConnectionManager connection = ConnectionManager.instance;
                                                EndpointManager endpointManager = EndpointManager.getInstance();
                                                synchronized (EndpointManager.seLock) {
                                                    endpointManager.fetchNotificationData();
                                                }
                                                connection.seOperationId = 65535;
                                                Log.e("DKF-ConnectionManager:", "reset SE operation ID!");
                                                return;
                                            }
                                            // Code 1 posts message 10 with the vehicle id as arg2;
                                            // the remaining codes are only logged.
                                            case 1:
                                                ((Handler) handler.state).obtainMessage(10, 0, vehicleId).sendToTarget();
                                                return;
                                            case 128:
                                                Log.e("", "General_error happen!");
                                                return;
                                            case 134:
                                                Log.e("", "OP_Device_not_inside_vehicle !");
                                                return;
                                            case 252:
                                                Log.e("", "oob_mismatch !");
                                                return;
                                            case 253:
                                                Log.e("", "ble_pairing_fail !");
                                                return;
                                            case 254:
                                                Log.e("", "FA_crypto_operation_failed !");
                                                return;
                                            case 255:
                                                Log.e("", "wrong_para !");
                                                return;
                                            default:
                                                return;
                                        }
                                    }
                                    // A command complete event of the wrong length ends here and
                                    // is logged below.
                                    errorMsg = ("wrong data for comd complete sub event!");
                                    break;
                                // ranging session status
                                case 2: {
                                    // A ranging status event needs a sub-event byte after the
                                    // category.
                                    if (dkmMsg.length < 2) {
                                        Log.e("", "wrong data for ranging session status sub event!");
                                        return;
                                    }
                                    byte subEvent = dkmMsg[1];
                                    Context mContext = UwbNotificationHandler.appContext;
                                    if (!VehicleSupportUtils.isR3SupportedByKeyId(mContext, ConnectionManager.getKeyId2(vehicleId))) {
                                        Log.e("", "unexpected SubEvent CAT_RANGING_SESSION_STATUS for phone not support UWB");
                                        return;
                                    }
                                    switch (subEvent) {
                                        case 0: {
                                            VehicleConnection vehicleConnection2 = ConnectionManager.findVehicleById(vehicleId);
                                            // The session key comes from the vehicle's key store;
                                            // when it is null the command is skipped but
                                            // notifications are still fetched.
                                            byte[] ursKey = vehicleConnection2.getKeyStore().sessionKey;
                                            byte[] keyIdBytes = ByteUtils.hexToBytes(vehicleConnection2.keyId);
                                            EndpointManager endpointManager = EndpointManager.getInstance();
                                            endpointManager.selectApplet();
                                            if (ursKey != null) {
                                                // header, tag 0xCF with 4 key bytes, tag 0x50 with 20 key id bytes
                                                byte[] command = new byte[33];
                                                // 33-byte APDU: header 80 41 00 00 with Lc 28, which
                                                // is (2 + 4) for tag 0xCF plus (2 + 20) for tag
                                                // 0x50; the key must hold at least 4 bytes and the
                                                // key id at least 20, or the copies throw.
                                                command[0] = (byte) 0x80;
                                                command[1] = 0x41;
                                                command[2] = 0;
                                                command[3] = 0;
                                                command[4] = 28;
                                                command[5] = (byte) 0xCF;
                                                command[6] = 4;
                                                System.arraycopy(ursKey, 0, command, 7, 4);
                                                command[11] = 0x50;
                                                command[12] = 20;
                                                System.arraycopy(keyIdBytes, 0, command, 13, 20);
                                                endpointManager.secureElement.transceive(command, false);
                                            }
                                            endpointManager.fetchNotificationData();
                                            return;
                                        }
                                        case 3:
                                            Log.e("", "Ranging_session_secure_ranging_failed!");
                                            return;
                                        case 4: {
                                            Log.i("", "Ranging_session_terminated!");
                                            // A terminated session clears uwbEnabled, and message
                                            // 15 is posted only while the user's UWB switch is on.
                                            VehicleConnection vehicleInfo = ConnectionManager.findVehicleById(vehicleId);
                                            vehicleInfo.uwbEnabled = false;
                                            if (vehicleInfo.uwbSwitchOn) {
                                                ((Handler) handler.state).obtainMessage(15, 2, vehicleId, null).sendToTarget();
                                            }
                                            return;
                                        }
                                        case 6:
                                            Log.i("", "Ranging_session_suspended!");
                                            return;
                                        default:
                                            return;
                                    }
                                }
                                // HCI notification
                                case 4: {
                                    // Drops the category byte, so hciData starts at the
                                    // notification itself.
                                    byte[] hciData = ByteUtils.stripPrefix(1, dkmMsg);
                                    VehicleConnection vehicleInfo = ConnectionManager.findVehicleById(vehicleId);
                                    if (vehicleInfo == null) {
                                        Log.e("", "Fatal, can't find vehicle! ");
                                        return;
                                    }
                                    String keyId = vehicleInfo.keyId;

                                    Log.e("", "notify data: " + ByteUtils.toHex(dkmMsg) + "for KeyId: " + keyId);
                                    // The detected type decides how the RKE list flow for this key
                                    // is updated before the status is forwarded.
                                    int hciCmod = UwbNotificationHandler.detectType(hciData);
                                    if (hciCmod == 1 || hciCmod == 2) {
                                        RkeListManager.getInstance(UwbNotificationHandler.appContext);
                                        // Only when enterProprietaryFetch returns true for this
                                        // key is the key range command sent, and the flow, if one
                                        // exists, is moved to state 6.
                                        if (RkeListManager.enterProprietaryFetch(keyId)) {
                                            byte[] fetchKeyCommand = RkeAuthenticator.encodeKeyRange(new int[]{1536, 0xFFFF}, true);
                                            ConnectionManager.sendIDData(vehicleId, fetchKeyCommand);
                                            RkeListManager.getInstance(UwbNotificationHandler.appContext);
                                            // The getInstance return value is unused; the call is
                                            // made before the static task map is read, and a
                                            // missing flow is skipped.
                                            RkeListFlow flow = (RkeListFlow) RkeListManager.tasks.get(keyId);
                                            if (flow != null) {
                                                flow.state = 6;
                                            }
                                        }
                                    } else if (hciCmod == 5) {
                                        // Type 5 only enters the fetch for this key, with no
                                        // command sent and no flow change.
                                        RkeListManager.getInstance(UwbNotificationHandler.appContext);
                                        RkeListManager.enterProprietaryFetch(keyId);
                                    } else if (hciCmod == 10) {
                                        // Type 10 moves an existing flow to state 10.
                                        RkeListManager.getInstance(UwbNotificationHandler.appContext);
                                        RkeListFlow flow = (RkeListFlow) RkeListManager.tasks.get(keyId);
                                        if (flow != null) {
                                            flow.state = 10;
                                        }
                                    }

                                    // Every HCI notification, whatever its type, is forwarded to
                                    // EvreZaService with the key id and the stripped data.
                                    Context rkeStatusContext = UwbNotificationHandler.appContext;
                                    boolean initializing = EvreZaService.initializing;
                                    Intent rkeStatusIntent = new Intent(rkeStatusContext, EvreZaService.class);
                                    rkeStatusIntent.setAction("DKF_RKE_STATUS_ACTION");
                                    rkeStatusIntent.putExtra("EXTRA_CCC_KEY_ID_STR", keyId);
                                    rkeStatusIntent.putExtra("EXTRA_DK_DATA", hciData);
                                    Log.i("DKF-EvreZaService", "notifyRkeStatus");
                                    rkeStatusContext.startService(rkeStatusIntent);
                                    return;
                                }
                                default:
                                    return;
                            }
                        }
                        Log.e("", errorMsg);
                        return;
                    }
                    // vehicle OEM app message
                    case 4: {
                        // OEM app messages are not parsed; the whole payload is sent to
                        // EvreZaService with key type 5 and the vehicle's key id.
                        Log.e("DKF-DKMDispatcher:", "Vehicle msg, just forward to vehicle app");
                        DkmParser parser = dkmDispatcher.responseBuilder;
                        String keyId = ConnectionManager.getKeyId2(vehicleId);
                        boolean initializing = EvreZaService.initializing;
                        Context parserContext = parser.context;
                        Intent intent = new Intent(parserContext, EvreZaService.class);
                        intent.setAction("DKF_KEY_EVENT_ACTION");
                        intent.putExtra("EXTRA_CCC_KEY_TYPE", 5);
                        intent.putExtra("EXTRA_CCC_KEY_ID_STR", keyId);
                        intent.putExtra("EXTRA_CCC_KEY_EVENT_V_OEM_APP_MSG", dkmMsg);
                        Log.i("DKF-EvreZaService", "notifyDKEventVehicleOemAppMessageReceived for keyid: " + keyId);
                        parserContext.startService(intent);
                        return;
                    }
                    // first approach and RKE messages
                    case 5: {
                        // Message 15 is a first approach frame; once the parser decodes it,
                        // message 12 is posted to this dispatcher's own handler.
                        if (msgID == 15) {
                            try {
                                dkmDispatcher.responseBuilder.handleFrame(vehicleId, dkmMsg);
                                dkmDispatcher.hciHandler.obtainMessage(12, 0, vehicleId).sendToTarget();
                                return;
                            } catch (CodecException e) {
                                Log.e("DKF-DKMDispatcher:", "fatal!! decrypt first approach msg failed!!");
                                e.printStackTrace();
                                ConnectionManager.disconnectVehicle(ConnectionManager.getKeyId2(vehicleId));
                                VehicleConnection vehicleConnection = ConnectionManager.findVehicleById(vehicleId);
                                String keyId = vehicleConnection != null ? vehicleConnection.keyId : null;
                                ByteUtils.reportEvent(dkmDispatcher.context, "", "decrypt_first_approach_msg_fail", -1, keyId, null);
                                return;
                            }
                        }
                        // Message 20 is an RKE auth request answered from the vehicle's ranging
                        // store.
                        if (msgID == 20) {
                            VehicleConnection vehicleConnection3 = ConnectionManager.findVehicleById(vehicleId);
                            byte[] response = vehicleConnection3.getRangingStore().buildAuthResponse(dkmMsg);
                            // A null auth response sends nothing to the vehicle; only a tracking
                            // event is recorded.
                            if (response != null) {
                                ConnectionManager.sendIDData(vehicleId, response);
                                return;
                            }
                            long time = System.currentTimeMillis();
                            String keyId = vehicleConnection3.keyId;
                            Context context = dkmDispatcher.context;
                            Log.i("DKF-OneTrackEvent: ", "prepare to report in use error");
                            EPConfig bleLtStoredInfo = new EPConfig();
                            String brandId;
                            String brandName;
                            // Brand id and name come from the stored long-term config; a missing
                            // name falls back to the brand id bytes read as a string.
                            if (keyId != null) {
                                bleLtStoredInfo.loadLongTermConfig(context, ByteUtils.hexToBytes(keyId));

                                brandId = ByteUtils.toHex(bleLtStoredInfo.getBrandId());
                                brandName = bleLtStoredInfo.getBrandName();
                                if (brandName == null && brandId != null) {
                                    brandName = ByteUtils.bytesToString(ByteUtils.hexToBytes(brandId));
                                }
                            } else {
                                brandId = null;
                                brandName = null;
                            }

                            Log.i("DKF-OneTrackEvent: ", "report in use error to oneTrack: rke_auth_rs_null of rke");
                            Map<String, Object> rkeTrackMap = new HashMap<>();
                            // The event time uses the device's local time zone and default locale
                            // through SimpleDateFormat.
                            rkeTrackMap.put("eventTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS").format(Long.valueOf(time)));
                            rkeTrackMap.put("inUseErrType", "");
                            rkeTrackMap.put("inUseErrDesc", "rke_auth_rs_null");
                            rkeTrackMap.put("keyId", keyId);
                            rkeTrackMap.put("brandName", brandName);
                            rkeTrackMap.put("brandId", brandId);
                            // The event is skipped when the tracking client has not been set up.
                            OneTrack oneTrack = OneTrackManager.getInstance().oneTrack;
                            if (oneTrack != null) {
                                oneTrack.track("dkf_in_use_error", rkeTrackMap);
                            }
                            Log.i("DKF-OneTrackEvent: ", "report in-use error to onetrack done");
                        }
                        // Other message ids of this type are ignored without a reply.
                        return;
                    }
                    // head unit message
                    case 6: {
                        // Head unit messages are only logged.
                        Log.e("DKF-DKMDispatcher:", "Head Unit msg");
                        return;
                    }
                    default: {
                        // Any type byte above 6, or a negative one, ends here.
                        errorMsg = "Wrong DK messge, return";
                        break;
                    }
                }
            }
        }
        // Reached only through breaks that set errorMsg, so it is never null at this point.
        Log.e("DKF-DKMDispatcher:", errorMsg);
    }

    /**
     * Written as offset <= length - len so that offset + len cannot overflow; for a 7-byte buffer,
     * offset 6 with len 1 fits, while offset 6 with len 2 does not.
     */
    private static boolean fits(byte[] buf, int offset, int len) {
        return offset >= 0 && len >= 0 && offset <= buf.length - len;
    }

}
