/*
 * Manages UWB sessions and vendor UCI commands through a vendor OEM binder service that is looked
 * up at construction. One lazily created instance holds the service proxy, while the session list,
 * the response lock and the last response are static and shared. Session callbacks are added to
 * the list and registered remotely, incoming ranging reports and status bundles are routed to the
 * matching session by id, and a device state of 0 or -1 clears the list. sendVendorUciMessage
 * blocks on responseLock until a reply arrives or 4000 ms pass, and initCoreDeviceInfo and
 * setExtAppConfigurations send through it and parse the byte replies.
 */
package app.task;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.util.Log;
import android.uwb.RangingReport;

import app.ble.UwbNotificationHandler;
import util.ByteUtils;
import app.uwb.oem.INxpUwbOemService;
import app.uwb.oem.NxpUwbOemServiceHelper;
import app.uwb.oem.NxpUwbOemServiceProxy;
import app.uwb.oem.NxpUwbOemServiceStub;
import app.uwb.radar.RadarManager;
import app.uwb.report.RangingReportParser;
import app.uwb.test.UwbTestManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class NxpUwbManager extends NxpUwbOemServiceStub {
    /**
     * Static and synchronized, so every instance and handleDeviceState share one session table;
     * compound steps such as a lookup followed by an add or remove also lock the list explicitly
     * so they run as one unit.
     */
    public static final List sessionList = Collections.synchronizedList(new ArrayList());
    /**
     * Monitor for sendVendorUciMessage: only one vendor message is in flight at a time, and the
     * waiting thread releases it inside wait so a reply can be stored under the same lock.
     */
    public static final Object responseLock = new Object();
    public static volatile NxpUwbManager instance = null;
    /**
     * Reply to the message in flight; it is reset to null before each send, so a null result means
     * no reply was stored within the wait.
     */
    public static byte[] lastResponse = null;
    public final Object rangingLock = new Object();
    public final Object configLock = new Object();
    public final Object deviceLock = new Object();
    public final RadarManager metricsHelper;
    public final INxpUwbOemService oemService;
    public final ServiceHandle oemCallback;
    public final UwbTestManager rangeHelper;
    public final UwbNotificationHandler uciTransceiver;
    public final UwbNotificationHandler firstUciHelper;
    /**
     * Stays -1 until a digest query succeeds, then becomes 1 when the reply's last byte is 1 and 0
     * otherwise.
     */
    public int digestState = -1;
    /**
     * Set once a digest reply is accepted, so initCoreDeviceInfo does not query again on this
     * instance.
     */
    public boolean digestValid = false;
    /**
     * Checked after the send so that the wait is skipped if the reply was already recorded;
     * cleared before each send.
     */
    public boolean responseReceived;

    public NxpUwbManager(Context context) {
        new ConcurrentHashMap();
        this.oemCallback = new ServiceHandle(this);
        Log.d(" NxpUwbManager", "NxpUwbManager");
        try {
            // ServiceManager is not public API, so getService is found by reflection; any
            // reflection failure below is rethrown unchecked and construction fails.
            Method method = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
            if (method != null) {
                Object ret = method.invoke((Object) null, new String("VendorUwbOemService"));
                Log.d(" NxpUwbManager", "getService result = " + ret);
                // A missing service leaves oemService null; every remote call below then does
                // nothing, isUwbEnabled returns false and sendVendorUciMessage waits out its full
                // timeout.
                if (ret != null) {
                    this.oemService = NxpUwbOemServiceHelper.asInterface((IBinder) ret);
                } else {
                    this.oemService = null;
                }
            } else {
                this.oemService = null;
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e2) {
            throw new RuntimeException(e2);
        } catch (NoSuchMethodException e3) {
            throw new RuntimeException(e3);
        } catch (IllegalAccessException e4) {
            throw new RuntimeException(e4);
        }
        Log.d(" NxpUwbManager", "mNxpUwbOemService = " + this.oemService);
        // Two notification handlers are built; the second, uciTransceiver, is the one used to send
        // commands and holds the device info state filled in by initCoreDeviceInfo.
        this.firstUciHelper = new UwbNotificationHandler(this, 0);
        new HashMap();
        this.uciTransceiver = new UwbNotificationHandler(this);

        this.rangeHelper = new UwbTestManager(context, this);
        this.metricsHelper = new RadarManager();
    }

    /**
     * Static, so it can be reached without an instance; the manager argument is only null-checked.
     * A state of 0 or -1 drops every registered session from the shared list, and other states
     * change nothing.
     */
    public static void handleDeviceState(NxpUwbManager nxpUwbManager, int deviceState, String chipId) {
        nxpUwbManager.getClass();
        Log.i(" NxpUwbManager", "handleDeviceState() deviceState: " + deviceState + " chipId: " + chipId);
        if (deviceState == 0 || -1 == deviceState) {
            List list = sessionList;
            synchronized (list) {
                if (list.size() > 0) {
                    list.clear();
                } else {
                    Log.i(" NxpUwbManager", "mNxpUwbSessionList is empty");
                }
            }
        }
    }

    /**
     * Double-checked locking on the volatile field: the common path reads it without locking, and
     * the class lock makes sure only one manager is built. The context is used only by the first
     * call, and later contexts are ignored.
     */
    public static NxpUwbManager getInstance(Context context) {
        if (instance == null) {
            synchronized (NxpUwbManager.class) {
                if (instance == null) {
                    instance = new NxpUwbManager(context);
                }
            }
        }
        Log.i(" NxpUwbManager", "getInstance mNxpUwbManager = " + instance);
        return instance;
    }

    /**
     * Linear scan under the list lock that returns the first session with the id, or null; callers
     * that already hold the lock re-enter it, since Java monitors are reentrant.
     */
    public static UwbSession findSession(int sessionId) {
        List list = sessionList;
        synchronized (list) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                UwbSession session = (UwbSession) it.next();
                if (session.sessionId == sessionId) {
                    return session;
                }
            }
            return null;
        }
    }

    /**
     * Raw binder call with transaction code 6 and only the interface token. It returns the boolean
     * in the reply, or false when the service is absent or the call throws RemoteException;
     * readException rethrows an error reported by the remote side before the boolean is read.
     */
    public final boolean isUwbEnabled() {
        try {
            INxpUwbOemService iNxpUwbOemService = this.oemService;
            if (iNxpUwbOemService != null) {
                // The raw binder is taken from the proxy so the call can be built by hand from an
                // interface token and a transaction code.
                IBinder remote = ((NxpUwbOemServiceProxy) iNxpUwbOemService).remote;
                Parcel data = Parcel.obtain(remote);
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ralvelor.uwb.oemService.INxpUwbOemService");
                    remote.transact(6, data, reply, 0);
                    reply.readException();
                    return reply.readBoolean();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        } catch (RemoteException e) {
            Log.i(" NxpUwbManager", "Error while calling API isUwbEnabled()");
        }
        return false;
    }

    /**
     * The session id comes from the report metadata, narrowed to int, and reports for ids with no
     * registered session are dropped. The metadata is parsed a second time to get the payload that
     * is posted to the session.
     */
    public final void onRangingReport(RangingReport rangingReport) {
        int sessionId = (int) RangingReportParser.parse(rangingReport.getRangingReportMetadata()).getSessionId();
        synchronized (sessionList) {
            UwbSession findSession = findSession(sessionId);
            if (findSession != null) {
                findSession.postEvent(RangingReportParser.parse(rangingReport.getRangingReportMetadata()).getPayload());
            }
        }
    }

    /**
     * Accepts only bundle_version 1 and throws IllegalArgumentException for any other value. The
     * package and protocol names are read but not used.
     */
    public final void onSessionStatusNotification(PersistableBundle persistableBundle) {
        int bundleVersion = persistableBundle.getInt("bundle_version");
        if (bundleVersion != 1) {
            throw new IllegalArgumentException("Invalid bundle version");
        }
        long sessionIdLong = persistableBundle.getLong("session_id");
        int sessionState = persistableBundle.getInt("state");
        int reasonCode = persistableBundle.getInt("reason_code");
        persistableBundle.getString("app_package_name");
        int sessionToken = persistableBundle.getInt("session_token");
        persistableBundle.getString("protocol_name", "UnknownProtocolName");
        // The 64-bit session_id is truncated to int to match the ids kept in the session list.
        int sessionId = (int) sessionIdLong;
        StringBuilder sb = new StringBuilder("onSessionStatusNotificationReceived: sessionId = ");
        sb.append(sessionId);
        sb.append(" sessionstate = ");
        sb.append(sessionState);
        Log.d(" NxpUwbManager", sb.toString());
        // The matching session gets the bundle's token as its handle, and its state and reason
        // code are each narrowed to a byte.
        synchronized (sessionList) {
            UwbSession session = findSession(sessionId);
            if (session != null) {
                session.sessionHandle = sessionToken;
                session.sessionState = (byte) sessionState;
                session.reasonCode = (byte) reasonCode;
                // Session id 0, or a session without a callback executor, records the new state
                // but dispatches nothing.
                if (sessionId != 0 && session.callbackExecutor != null) {
                    session.callbackExecutor.execute(new DispatchRunnable(session, 1));
                }
            } else {
                Log.e(" NxpUwbManager", "onSessionStatusNotificationReceived: NxpUwbSession not found for session ID:0x" + Integer.toHexString(sessionId));
            }
        }
        this.rangeHelper.getClass();
        this.metricsHelper.getClass();
    }

    /**
     * Runs three steps in order: it registers oemCallback with the service (transaction 3), reads
     * device info into the transceiver's state, and then fetches the config digest state. Each of
     * the last two steps is skipped when isUwbEnabled reports false, and a failed registration is
     * only logged.
     */
    public final void initCoreDeviceInfo() {
        try {
            INxpUwbOemService iNxpUwbOemService = this.oemService;
            if (iNxpUwbOemService != null) {
                ServiceHandle callback = this.oemCallback;
                IBinder remote = ((NxpUwbOemServiceProxy) iNxpUwbOemService).remote;
                Parcel data = Parcel.obtain(remote);
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ralvelor.uwb.oemService.INxpUwbOemService");
                    data.writeStrongInterface(callback);
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        } catch (RemoteException e) {
            Log.i(" NxpUwbManager", "Error while registering OEM callback");
        }
        if (!isUwbEnabled()) {
            Log.i(" NxpUwbManager", "initCoreDeviceInfo: Uwb is not enabled");
        } else {
            UwbNotificationHandler uwbNotificationHandler = this.uciTransceiver;
            uwbNotificationHandler.getClass();
            Log.i("NxpUciTransceive", "getCoreDeviceInfo api");
            // The low five bits of the first byte give gid, the second byte gives oid and byte 3
            // gives the payload length. Here 32 & 0x1f = 0, oid = 2 and the length is 0, so an
            // empty payload is sent.
            byte[] command = {32, 2, 0, 0};
            int gid = command[0] & 0x1f;
            byte oid = command[1];
            int payloadLength = command[3] & 255;
            byte[] payload = new byte[payloadLength];
            for (int index = 0; index < payloadLength; index++) {
                payload[index] = command[index + 4];
            }
            // The command goes through the handler's payload field cast to this manager type, so
            // it uses the same blocking send and can get null back on timeout.
            byte[] response = ((NxpUwbManager) uwbNotificationHandler.payload).sendVendorUciMessage(payload, gid, oid);
            if (response != null) {
                String deviceName = null;
                // Parameters start at byte 10 of the reply, and each pass moves the offset past
                // the id byte, the length byte and the value. For example, id 0 with length 6 at
                // offset 10 has its value at bytes 12 to 17, and the next parameter starts at 18.
                for (int offset = 10; offset < response.length; ) {
                    // Each parameter is an id byte, a length byte and the value bytes
                    byte paramId = response[offset];
                    byte paramLength = response[offset + 1];
                    int valueOffset = offset + 2;
                    switch (paramId) {
                        case 0:
                            // The name is always taken as six bytes whatever the length byte says,
                            // and it is kept in the local variable for the chip type case.
                            deviceName = new String(response, valueOffset, 6);
                            ((UwbDeviceInfo2) uwbNotificationHandler.state).deviceName = deviceName;
                            Log.i("NxpUciTransceive", "UwbDeviceName = " + deviceName);
                            break;
                        case 1:
                            // The three version bytes are logged as two-digit hex, so bytes 2, 1
                            // and 10 print as 02 :01 :0A.
                            byte[] copyOfRange = Arrays.copyOfRange(response, valueOffset, valueOffset + 3);
                            StringBuilder sb = new StringBuilder("Fw_version -> ");
                            sb.append(String.format("%02X", new Object[]{Integer.valueOf(copyOfRange[0] & 255)}));
                            sb.append(" :");
                            sb.append(String.format("%02X", new Object[]{Integer.valueOf(copyOfRange[1] & 255)}));
                            sb.append(" :");
                            sb.append(String.format("%02X", new Object[]{Integer.valueOf(copyOfRange[2] & 255)}));
                            Log.d("NxpUciTransceive", sb.toString());
                            ((UwbDeviceInfo2) uwbNotificationHandler.state).fwVersion = copyOfRange;
                            break;
                        case 3:
                            // Chip type is read from a position that depends on the name: byte 8
                            // of the value for names starting SR1 and byte 10 for SR2. This needs
                            // the name parameter to appear earlier in the same reply; otherwise
                            // deviceName is still null and only a log line results.
                            if (deviceName == null || !deviceName.substring(0, 3).equals("SR1")) {
                                if (deviceName == null || !deviceName.substring(0, 3).equals("SR2")) {
                                    Log.i("NxpUciTransceive", "unkonwn device name for chipd: " + deviceName);
                                    break;
                                } else {
                                    ((UwbDeviceInfo2) uwbNotificationHandler.state).chipType = response[valueOffset + 10];
                                    break;
                                }
                            } else {
                                ((UwbDeviceInfo2) uwbNotificationHandler.state).chipType = response[valueOffset + 8];
                                break;
                            }
                        // Ids -96 and -95 are the signed forms of 0xA0 and 0xA1; their values are
                        // copied as two and eight bytes.
                        case -96:
                            byte[] cccVersion = Arrays.copyOfRange(response, valueOffset, valueOffset + 2);
                            ((UwbDeviceInfo2) uwbNotificationHandler.state).cccVersion = cccVersion;
                            break;
                        case -95:
                            byte[] uciCccVersion = Arrays.copyOfRange(response, valueOffset, valueOffset + 8);
                            ((UwbDeviceInfo2) uwbNotificationHandler.state).uciCccVersion = uciCccVersion;
                            break;
                        // Unknown ids are logged and passed over using their length byte.
                        default:
                            Log.i("NxpUciTransceive", "Skipping param id: " + ((int) paramId));
                            break;
                    }
                    offset = valueOffset + paramLength;
                }
            }
        }
        if (!isUwbEnabled()) {
            Log.i(" NxpUwbManager", "getConfigDigestState: Uwb is not enabled");
        } else {
            // The digest is queried once per instance, and after a valid reply later calls return
            // here.
            if (this.digestValid) {
                return;
            }
            // A reply is accepted only if its first byte is 0; its last byte then sets digestState
            // to 1 when it equals 1 and to 0 for any other value. A null or non-zero-status reply
            // leaves digestValid false, so the next call tries again.
            byte[] digestResponse = sendVendorUciMessage(new byte[]{1, -28, 7}, 0, 5);
            if (digestResponse != null && digestResponse[0] == 0) {
                this.digestValid = true;
                if (digestResponse[digestResponse.length - 1] == 1) {
                    this.digestState = 1;
                } else {
                    this.digestState = 0;
                }
            } else {
                Log.i(" NxpUwbManager", "getConfigDigestState: null/invalid response");
            }
        }
    }

    /**
     * Adds a session for the id with a new single-thread executor, then registers this object with
     * the service for that id (transaction 1). A duplicate id returns early, so neither the list
     * nor the remote registration changes.
     */
    public final void registerSessionCallback(int sessionId, UwbSessionCallback uwbSessionCallback) {
        List list = sessionList;
        synchronized (list) {
            // The lookup and the add share one lock, so two callers cannot both add the same id.
            if (findSession(sessionId) != null) {
                Log.i(" NxpUwbManager", "registerSessionCallback: NxpUwbSession already present for session ID:0x" + Integer.toHexString(sessionId));
                return;
            }
            UwbSession uwbSession = new UwbSession();
            list.add(uwbSession);
            uwbSession.sessionId = sessionId;
            uwbSession.callback = uwbSessionCallback;
            int i2 = this.digestState;
            uwbSession.executor = Executors.newSingleThreadExecutor();
        }
        try {
            INxpUwbOemService iNxpUwbOemService = this.oemService;
            if (iNxpUwbOemService != null) {
                IBinder remote = ((NxpUwbOemServiceProxy) iNxpUwbOemService).remote;
                Parcel data = Parcel.obtain(remote);
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ralvelor.uwb.oemService.INxpUwbOemService");
                    data.writeInt(sessionId);
                    data.writeStrongInterface(this);
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        } catch (RemoteException e) {
            Log.i(" NxpUwbManager", "Error while registering session callback");
        }
    }

    /**
     * Turns the send into a blocking call. Under responseLock it clears the last reply and the
     * flag, sends, then waits up to 4000 ms unless the reply has already been flagged, and it
     * returns whatever lastResponse holds when it wakes. wait also returns early on any notify of
     * responseLock, and an interrupt is only logged.
     */
    public final byte[] sendVendorUciMessage(byte[] payload, int gid, int oid) {
        Log.i(" NxpUwbManager", "sendVendorUciMessage API  gid: " + gid + ", oid: " + oid + ", " + ByteUtils.formatBytes(payload));
        synchronized (responseLock) {
            lastResponse = null;
            this.responseReceived = false;
            try {
                INxpUwbOemService iNxpUwbOemService = this.oemService;
                if (iNxpUwbOemService != null) {
                    ((NxpUwbOemServiceProxy) iNxpUwbOemService).sendVendorUciMessage(payload, gid, oid);
                }
            } catch (RemoteException e) {
                Log.i(" NxpUwbManager", "Error while calling sendVendorUciMessage()");
            }
            if (!this.responseReceived) {
                try {
                    // wait releases responseLock while blocked, which lets a reply be stored under
                    // the same lock during the wait.
                    responseLock.wait(4000L);
                } catch (InterruptedException e2) {
                    Log.e(" NxpUwbManager", "Exception occurred");
                }
            }
            return lastResponse;
        }
    }

    /**
     * Status starts at 1 and becomes 2 when UWB is disabled; a null or empty list, or any
     * parameter name missing from the table, also returns status 1 without sending. Otherwise each
     * parameter becomes a TLV, the whole set is sent with gid 15 and oid 0, and the reply is
     * parsed into a fresh response.
     */
    public final UwbResponse setExtAppConfigurations(List list, int sessionHandle) {
        int i2;
        Log.i(" NxpUwbManager", "setExtAppConfigurations api");
        UwbResponse uwbResponse3 = new UwbResponse();
        uwbResponse3.status = 1;
        if (!isUwbEnabled()) {
            uwbResponse3.status = 2;
            return uwbResponse3;
        }
        if (list == null || list.size() <= 0) {
            Log.e(" NxpUwbManager", "setExtAppConfigurations:extAppConfigParamList is null or size of extAppConfigParamList is zero");
            uwbResponse3.payload = null;
            return uwbResponse3;
        }
        // TLVs are packed into a fixed 2048-byte buffer, while size keeps the parameter count that
        // goes into the command header.
        byte[] paramTlvs = new byte[2048];
        int size = list.size();
        int paramTlvsLength = 0;
        for (int i6 = 0; i6 < list.size(); i6++) {
            ParameterTlv parameterTlv = (ParameterTlv) list.get(i6);
            // Standard names map to a one-byte id and are written as id, length, value; for
            // example ANTENNAS_CONFIG_TX with value {5} becomes bytes 2, 1, 5.
            switch (parameterTlv.type) {
                case "ANTENNAS_CONFIG_RX":
                    i2 = 3;
                    break;
                case "ANTENNAS_CONFIG_TX":
                    i2 = 2;
                    break;
                case "CIR_CAPTURE_MODE":
                    i2 = 96;
                    break;
                case "SESSION_INFO_NTF_FILTER_NUM":
                    i2 = 134;
                    break;
                case "CIR_LOG_NTF":
                    i2 = 48;
                    break;
                case "PSDU_LOG_NTF":
                    i2 = 49;
                    break;
                case "RFRAME_LOG_NTF":
                    i2 = 123;
                    break;
                case "ULTDOA_MAC_FRAME_FORMAT":
                    i2 = 118;
                    break;
                case "CIR_CAPTURE_MODE_SR200":
                    i2 = 120;
                    break;
                case "SESSION_SYNC_ATTEMPTS":
                    i2 = 98;
                    break;
                case "SESSION_SCHED_ATTEMPTS":
                    i2 = 99;
                    break;
                case "RX_ANTENNA_POLARIZATION_OPTION":
                    i2 = 97;
                    break;
                case "TX_POWER_DELTA_FCC":
                    i2 = 101;
                    break;
                case "TX_POWER_TEMP_COMPENSATION":
                    i2 = 103;
                    break;
                case "SCHEDULER_STATUS_NTF":
                    i2 = 100;
                    break;
                case "ADAPTIVE_HOPPING_THRESHOLD":
                    i2 = 105;
                    break;
                case "WIFI_COEX_MAX_TOLERANCE_COUNT":
                    i2 = 104;
                    break;
                case "AUTHENTICITY_TAG":
                    i2 = 110;
                    break;
                case "RX_NBIC_CONFIG":
                    i2 = 111;
                    break;
                case "SESSION_INBAND_DATA_RX_BLOCKS":
                    i2 = 114;
                    break;
                case "SESSION_INBAND_DATA_TX_BLOCKS":
                    i2 = 113;
                    break;
                case "MAC_CFG":
                    i2 = 112;
                    break;
                case "DATA_TRANSFER_TX_STATUS_CONFIG":
                    i2 = 117;
                    break;
                case "TX_ADAPTIVE_PAYLOAD_POWER":
                    i2 = 127;
                    break;
                case "MAC_PAYLOAD_ENCRYPTION":
                    i2 = 0;
                    break;
                default:
                    // Extended parameters are prefixed with 0xE3
                    paramTlvs[paramTlvsLength] = (byte) -29;
                    // Extended names add a sub-id after the prefix, so SUSPEND_RANGING with value
                    // {1} becomes -29, 24, 1, 1. An unknown name leaves -1 here, which ends the
                    // method just below.
                    switch (parameterTlv.type) {
                        case "DUAL_AOA_PREAMBLE_STS":
                            i2 = 10;
                            break;
                        case "SUSPEND_RANGING":
                            i2 = 24;
                            break;
                        default:
                            i2 = -1;
                            break;
                    }
                    paramTlvsLength++;
                    break;
            }
            if (i2 == -1) {
                Log.e(" NxpUwbManager", "setExtAppConfigurations" + list.get(i6) + " is not a valid param");
                return uwbResponse3;
            }
            // The id and length bytes are written, then length bytes are copied from the value,
            // and the write position moves past them.
            int i7 = paramTlvsLength + 1;
            paramTlvs[paramTlvsLength] = (byte) i2;
            int i8 = i7 + 1;
            int i9 = parameterTlv.length;
            paramTlvs[i7] = (byte) i9;
            System.arraycopy(parameterTlv.value, 0, paramTlvs, i8, i9);
            paramTlvsLength = parameterTlv.length + i8;
        }
        UwbNotificationHandler uwbNotificationHandler = this.uciTransceiver;
        long j = sessionHandle;
        uwbNotificationHandler.getClass();
        UwbResponse uwbResponse4 = new UwbResponse();
        // The command is the session handle as four little-endian bytes, then the parameter count,
        // then the TLVs. Handle 0x01020304 with one three-byte TLV gives 04 03 02 01, then 01,
        // then the TLV, eight bytes in all.
        byte[] command = new byte[paramTlvsLength + 4 + 1];
        command[0] = (byte) j;
        command[1] = (byte) (j >>> 8);
        command[2] = (byte) (j >>> 16);
        command[3] = (byte) (j >>> 24);
        command[4] = (byte) size;
        for (int i11 = 0; i11 < paramTlvsLength; i11++) {
            command[i11 + 4 + 1] = paramTlvs[i11];
        }
        try {
            byte[] uciResponse = ((NxpUwbManager) uwbNotificationHandler.payload).sendVendorUciMessage(command, 15, 0);
            if (uciResponse != null && uciResponse.length > 0) {
                int status;
                // The first reply byte decides the result: 0 means success with no payload, 1
                // returns the fresh response without setting its status, and any other value sets
                // status 1 and parses the per-parameter list.
                if (uciResponse[0] == 0) {
                    status = 0;
                } else if (uciResponse[0] == 1) {
                    Log.e("NxpUciTransceive", "setExtAppConfigurations: status rejected");
                    return uwbResponse4;
                } else {
                    status = 1;
                }
                uwbResponse4.status = status;
                if (status == 0) {
                    uwbResponse4.payload = null;
                    return uwbResponse4;
                }
                // Byte 1 holds the entry count; each entry from byte 2 is an id, with a second
                // byte after a -29 prefix, followed by a status byte.
                byte paramCount = uciResponse[1];
                if (paramCount == 0) {
                    Log.e("NxpUciTransceive", "setExtAppConfigurations:Number of Params received is Zero");
                    return uwbResponse4;
                }
                // On failure the response lists each rejected parameter with its status
                ArrayList arrayList = new ArrayList();
                int i12 = 2;
                for (int i13 = 0; i13 < paramCount; i13++) {
                    int i14 = i12 + 1;
                    byte paramId = uciResponse[i12];
                    String configName;
                    if (paramId == -29) {
                        byte b3 = uciResponse[i14];
                        i14++;
                        if (b3 == 10) {
                            configName = "DUAL_AOA_PREAMBLE_STS";
                        } else if (b3 == 24) {
                            configName = "SUSPEND_RANGING";
                        } else {
                            Log.e("NxpUciTransceive", "ConfigName for : " + b3 + " does not exist in NxpUwbConfigParameters");
                            return uwbResponse4;
                        }
                    } else if (paramId == -122 || paramId == 0 || paramId == 2 || paramId == 3) {
                        configName = ByteUtils.configNameFor(paramId);
                        if (configName == null) {
                            Log.e("NxpUciTransceive", "ConfigName for : " + paramId + " does not exist in NxpUwbConfigParameters");
                            return uwbResponse4;
                        }
                    } else {
                        configName = null;
                    }
                    i12 = i14 + 1;
                    byte b32 = uciResponse[i14];
                    // Statuses 4, 5 and 19 are renumbered to 6, 7 and 8; other values are logged
                    // and kept as received.
                    if (b32 == 4) {
                        b32 = 6;
                    } else if (b32 == 5) {
                        b32 = 7;
                    } else if (b32 == 19) {
                        b32 = 8;
                    } else {
                        Log.e("NxpUciTransceive", "setExtAppConfigurations:Invalid status");
                    }
                    arrayList.add(new ParameterTlv(configName, b32));
                }
                uwbResponse4.status = status;
                uwbResponse4.payload = arrayList;
                return uwbResponse4;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            StringBuilder sb2 = new StringBuilder("arrayindexoutofbox ");
            sb2.append(e);
            Log.e("NxpUciTransceive", sb2.toString());
        }
        return uwbResponse4;
    }

    /**
     * Transaction 4 with only the interface token; it does nothing without the service, and a
     * remote failure is only logged.
     */
    public final void unregisterOemCallback() {
        try {
            INxpUwbOemService iNxpUwbOemService = this.oemService;
            if (iNxpUwbOemService != null) {
                IBinder remote = ((NxpUwbOemServiceProxy) iNxpUwbOemService).remote;
                Parcel data = Parcel.obtain(remote);
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ralvelor.uwb.oemService.INxpUwbOemService");
                    remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        } catch (RemoteException e) {
            Log.i(" NxpUwbManager", "Error while unregistering OEM callback");
        }
    }

    /**
     * Removes the session under the list lock, then tells the service to drop the id (transaction
     * 2). An unknown id returns early without any remote call.
     */
    public final void unregisterSessionCallback(int sessionId) {
        List list = sessionList;
        synchronized (list) {
            if (findSession(sessionId) == null) {
                Log.i(" NxpUwbManager", "unregisterSessionCallback: NxpUwbSession doesn't exist for session ID:0x" + Integer.toHexString(sessionId));
                return;
            }
            // The id is looked up a second time for the remove; holding the lock since the first
            // lookup keeps both lookups on the same session.
            list.remove(findSession(sessionId));
        }
        try {
            INxpUwbOemService iNxpUwbOemService = this.oemService;
            if (iNxpUwbOemService != null) {
                IBinder remote = ((NxpUwbOemServiceProxy) iNxpUwbOemService).remote;
                Parcel data = Parcel.obtain(remote);
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ralvelor.uwb.oemService.INxpUwbOemService");
                    data.writeInt(sessionId);
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        } catch (RemoteException e) {
            Log.i(" NxpUwbManager", "Error while unregistering session callback");
        }
    }
}
