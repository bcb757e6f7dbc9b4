/*
 * Runs the phone side of a BLE vehicle-key session. It sends remote commands, status requests and
 * proprietary data, and it stores per-key mailbox bytes as hex in persistent storage. It also
 * sends vehicle notifications to the status listeners that callers registered. RKE, consecutive
 * RKE and status requests share one queue and three task slots, so only one of them runs at a time
 * on a four-thread pool; up to 50 more wait. Proprietary requests have their own slot and queue.
 * Shared state sits behind separate monitors: taskLock guards the slots and queues, registerLock
 * the listener and registration lists, statusLock the random numbers and authLock the auth lists.
 * Static accessors expose these monitors, queues and slots to the task classes.
 */
package app.evreza.ipc;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.evreza.iccoa.IccoaEvreZaService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import apdu.ApduResponse;
import tlv.TlvEntry;
import tlv.TlvTag;
import se.ApduChannel;
import app.util.KeyIdentity;
import store.DigitalKeyStore;
import store.MailboxInfoStore;
import app.uwb.range.UwbRangeManager;
import util.ByteUtils;
import nearby.ble.KeyInfoStore;

public final class VehicleManager {
    /**
     * Two-byte command tags. VEHICLE_CMD_7F77 is matched against the first two bytes of an
     * incoming notification, and it is also the root tag used to parse that notification.
     */
    public static final byte[] VEHICLE_CMD_7F2D = { 0x7F, 0x2D };
    public static final byte[] VEHICLE_CMD_7F70 = { 0x7F, 0x70 };
    public static final byte[] VEHICLE_CMD_7F73 = { 0x7F, 0x73 };
    public static final byte[] VEHICLE_CMD_7F74 = { 0x7F, 0x74 };
    public static final byte[] VEHICLE_CMD_7F75 = { 0x7F, 0x75 };
    public static final byte[] VEHICLE_CMD_7F72 = { 0x7F, 0x72 };
    public static final byte[] VEHICLE_CMD_7F77 = { 0x7F, 0x77 };
    public static final byte[] VEHICLE_CMD_7F76 = { 0x7F, 0x76 };
    /**
     * Three-byte trailer that notifyRangeFail sends either alone or after a one-byte error TLV.
     */
    public static final byte[] VEHICLE_CMD_RANGE = { 0x51, 0x01, (byte) 0xFF };
    public static final byte[] MAILBOX_HEADER_5F32 = { 0x5F, 0x32 };
    public static final byte[] MAILBOX_HEADER_5F33 = { 0x5F, 0x33 };

    public final Context context;
    public final ApduChannel channelClient;
    public final CallbackDispatcher bleConnection;
    public final ShareKeyCallback bleCallback;
    public final KeyInfoStore keyInfoStore;
    /**
     * Stays null when ApduConfig is inactive, so any use of this field must handle null.
     */
    public final UwbRangeManager mailboxStore;
    /**
     * Registration and unregistration requests are posted to this handler, so they run one after
     * another on its looper thread rather than on the binder thread that called.
     */
    public final Handler callbackThread;
    public final ServiceMessageHandler messageHandler;
    /**
     * Executes the running task of each kind. Because the three RKE-type slots are filled one at a
     * time, at most one RKE-type task and one proprietary task are submitted through the paths
     * shown here at any moment.
     */
    public final ExecutorService notifyExecution;
    /**
     * A non-null value in rkeTask, consecutiveRkeTask or requestStatusTask means that kind of task
     * is running, and isRkeBusy reports true. proprietaryTask is tracked separately and does not
     * make the manager busy.
     */
    public RkeTask rkeTask;
    public ConsecutiveRkeTask consecutiveRkeTask;
    public RequestProprietaryDataTask proprietaryTask;
    public RequestStatusTask requestStatusTask;

    public final Object registerLock = new Object();
    /**
     * Maps each (keyId, caller) pair to the listener context that receives notifications for that
     * key. Several callers can listen to the same keyId.
     */
    public final HashMap<KeyIdentity, BleKeyContext> statusListeners = new HashMap<>(1);
    /**
     * registeredKeys lists per caller who asked for status registration. registeredKeyIds lists
     * per key whether a register command was issued, so the vehicle is contacted only when the set
     * of interested callers for a key goes from empty to non-empty or back.
     */
    public final ArrayList<KeyIdentity> registeredKeys = new ArrayList<>(1);
    public final ArrayList<String> registeredKeyIds = new ArrayList<>(1);

    public final Object taskLock = new Object();
    /**
     * Holds RkeTask, ConsecutiveRkeTask and RequestStatusTask objects waiting for the shared slot.
     * Callers refuse to add once it holds 50 entries.
     */
    public final LinkedList<KeyedTask> rkeTaskQueue = new LinkedList<>();
    public final LinkedList<RequestProprietaryDataTask> proprietaryTaskQueue = new LinkedList<>();

    public final Object statusLock = new Object();
    /**
     * Latest 16-byte vehicle random number per key id, replaced by each valid 0x8A entry in a
     * 0x7F77 notification.
     */
    public final HashMap<String, byte[]> randomNums = new HashMap<>(1);

    public final Object authLock = new Object();
    /**
     * Auth bookkeeping read by getAuthStatus. A key in authedKeys and not in pendingAuthKeys
     * counts as authed, and passiveEntryKeys decides the result for special key ids.
     */
    public final ArrayList<String> authedKeys = new ArrayList<>(1);
    public final ArrayList<String> pendingAuthKeys = new ArrayList<>(1);
    public final ArrayList<String> passiveEntryKeys = new ArrayList<>(1);

    public final Object proprietaryLock = new Object();
    public final ArrayList<String> proprietaryKeys = new ArrayList<>(1);

    /**
     * Builds the per-context stores and handlers, then installs itself as the BLE data receiver.
     * If a receiver is already set, the existing one is kept and only a warning is logged.
     */
    public VehicleManager(Context context, ApduChannel channelClient, CallbackDispatcher bleConnection, ShareKeyCallback bleCallback) {
        this.context = context;
        this.channelClient = channelClient;
        this.bleConnection = bleConnection;
        this.bleCallback = bleCallback;
        this.keyInfoStore = new KeyInfoStore(context);

        if (!ApduConfig.getInstance().active) {
            mailboxStore = null;
        } else {
            mailboxStore = new UwbRangeManager(context, bleConnection, ApduConfig.getInstance().counter);
        }

        callbackThread = IccoaHandlerThread.getHandler();
        // Uses the same looper as callbackThread, so messages and posted registration tasks are
        // handled on one thread in posting order.
        messageHandler = new ServiceMessageHandler(this, IccoaHandlerThread.getHandler().getLooper(), 0);
        notifyExecution = Executors.newFixedThreadPool(4);
        VehicleAuthCallback authCallback = new VehicleAuthCallback(this, 2);
        // register this manager as the single BLE data receiver
        Log.d("ICCOA2_BleLocalService", "registerDataReceiver ");
        if (bleConnection.listener != null) {
            Log.w("ICCOA2_BleLocalService", "registerDataReceiver the receiver already exist");
        } else {
            bleConnection.listener = authCallback;
        }
    }

    /**
     * Overlays mailbox bytes at offset onto the stored mailbox for keyId and saves the result. It
     * returns 0 on success, 20100 when the key has no BLE device info, or 20000 for null data or a
     * bad offset. A non-null callback receives the same outcome.
     */
    public static int writeMailbox(int offset, IccoaCallback callback, String keyId, byte[] mailbox) {
        DigitalKeyStore store = DigitalKeyStore.getInstance();
        if (store.getBleDeviceInfo(keyId) == null) {
            ByteUtils.logError("ICCOA2_VehicleManager", "writeMailBox can not find BleDeviceInfo for keyId:" + keyId);
            if (callback != null) {
                IccoaEvreZaService.postCommand(20100, callback, "keyId not found");
            }
            return 20100;
        }
        // The upper bound keeps offset + mailbox.length from overflowing int in the size
        // computation below. For example, offset 0x7FFFFFF0 with 32 bytes of data is rejected.
        if (mailbox == null || offset < 0 || offset > Integer.MAX_VALUE - mailbox.length) {
            ByteUtils.logError("ICCOA2_VehicleManager", "writeMailBox illegal offset:" + offset + " for keyId:" + keyId);
            if (callback != null) {
                IccoaEvreZaService.postCommand(20000, callback, "offset illegal");
            }
            return 20000;
        }
        String originalMail = store.getMailboxInfo(keyId);
        byte[] originalBytes;
        // With no stored mailbox the write starts from an empty array, so the result is offset
        // zero bytes followed by the new data.
        if (TextUtils.isEmpty(originalMail)) {
            originalBytes = new byte[0];
        } else {
            originalBytes = ByteUtils.hexToBytes(originalMail);
        }

        // The result is as long as the longer of the old mailbox and offset plus data. Old bytes
        // are kept, new bytes overwrite from offset, and any gap is zero-filled. For example, old
        // AABBCCDD with offset 6 and data 0102 gives AABBCCDD00000102; offset 1 with data 1122
        // gives AA1122DD.
        byte[] finalBytes = new byte[Math.max(originalBytes.length, offset + mailbox.length)];
        System.arraycopy(originalBytes, 0, finalBytes, 0, originalBytes.length);
        System.arraycopy(mailbox, 0, finalBytes, offset, mailbox.length);
        String finalMail = ByteUtils.bytesToHex(finalBytes);
        ByteUtils.logInfo("ICCOA2_VehicleManager", "[writeMailBox] " + "keyId=" + keyId + ", offset=" + offset + ", data=" + ByteUtils.bytesToHex(mailbox) + ", originalMail=" + originalMail + ", finalMail=" + finalMail);

        MailboxInfoStore mailboxInfoStore = store.mailboxPrefs;
        String mailboxJson;
        if (finalMail == null) {
            mailboxJson = null;
        } else {
            // The mailbox is persisted as a JSON object with one "data" field holding the hex
            // string. If put throws, the error is logged and the object as built so far is still
            // stored.
            JSONObject json = new JSONObject();
            try {
                json.put("data", finalMail);
            } catch (JSONException e) {
                ByteUtils.logError("ICCOA2_IccoaDataModel", "toMailboxInfoJson error", e);
            }
            mailboxJson = json.toString();
        }
        mailboxInfoStore.set(keyId, mailboxJson);

        if (callback != null) {
            IccoaEvreZaService.postCallback(callback, null);
        }
        return 0;
    }

    /**
     * These accessors take no lock. Callers that change randomNums or the task state synchronize
     * on the returned lock object themselves.
     */
    public static Object getStatusLock(VehicleManager manager) {
        return manager.statusLock;
    }

    public static HashMap<String, byte[]> getRandomNums(VehicleManager manager) {
        return manager.randomNums;
    }

    public static void postCommand(int code, IccoaCallback callback, String message) {
        IccoaEvreZaService.postCommand(code, callback, message);
    }

    public static CallbackDispatcher getBleConnection(VehicleManager manager) {
        return manager.bleConnection;
    }

    public static void postCallback(IccoaCallback callback) {
        IccoaEvreZaService.postCallback(callback, null);
    }

    public static int readInt(byte[] data) {
        return toInt(data);
    }

    public static void dispatchExecutionStatus(VehicleManager manager, String keyId, int functionId, int actionId, int status, String caller) {
        manager.notifyExecutionStatus(functionId, actionId, status, keyId, caller);
    }

    public static Object getTaskLock(VehicleManager manager) {
        return manager.taskLock;
    }

    /**
     * Only empties the slot. Waiting tasks start only when tryNextRkeTask is called.
     */
    public static void clearRkeTask(VehicleManager manager) {
        manager.rkeTask = null;
    }

    public static LinkedList<KeyedTask> getRkeTaskQueue(VehicleManager manager) {
        return manager.rkeTaskQueue;
    }

    /**
     * Pops the head of the shared queue, stores it in the slot for its type and submits it to the
     * pool. The queue must not be empty, because LinkedList.removeFirst throws
     * NoSuchElementException when it is. A KeyedTask of any other type is removed without being
     * run.
     */
    public static void tryNextRkeTask(VehicleManager manager) {
        synchronized (manager.taskLock) {
            KeyedTask task = manager.rkeTaskQueue.removeFirst();
            if (task instanceof RkeTask) {
                ByteUtils.logDebug("ICCOA2_VehicleManager", "tryNextRkeBaseTask got RkeTask");
                manager.rkeTask = (RkeTask) task;
                manager.notifyExecution.execute((RkeTask) task);
            } else if (task instanceof ConsecutiveRkeTask) {
                manager.consecutiveRkeTask = (ConsecutiveRkeTask) task;
                ByteUtils.logDebug("ICCOA2_VehicleManager", "tryNextRkeBaseTask got ConsecutiveRkeTask");
                manager.notifyExecution.execute(manager.consecutiveRkeTask);
            } else if (task instanceof RequestStatusTask) {
                manager.requestStatusTask = (RequestStatusTask) task;
                ByteUtils.logDebug("ICCOA2_VehicleManager", "tryNextRkeBaseTask got RequestStatusTask");
                manager.notifyExecution.execute(manager.requestStatusTask);
            }
        }
    }

    /**
     * Returns 20001 when the channel is busy, 0 when the open response parses with status word
     * 0x9000, and -1 otherwise, including when the response cannot be parsed.
     */
    public static int tryOpenChannel(VehicleManager manager) {
        ApduChannel channel = manager.channelClient;
        int result;
        if (channel.isBusy()) {
            ByteUtils.logError("ICCOA2_VehicleManager", "tryOpenChannel but channel busy");
            result = 20001;
        } else {
            ApduResponse response = ApduResponse.parse(channel.openChannel());
            if (response != null && response.statusWord == 0x9000) {
                result = 0;
            } else {
                ByteUtils.logError("ICCOA2_VehicleManager", "tryOpenChannel failed");
                result = -1;
            }
        }
        return result;
    }

    /**
     * Big-endian encoding of the low 16 bits of value. For example, 0x12345 gives {0x23, 0x45};
     * higher bits are discarded.
     */
    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[2];
        bytes[1] = (byte) (value & 0xFF);
        bytes[0] = (byte) (value >> 8 & 0xFF);
        return bytes;
    }

    /**
     * Looks up the listener registered for this exact (keyId, caller) pair and makes a one-way
     * binder call, code 3, carrying the key bytes, ids, status and data. This method synchronizes
     * on the statusListeners map itself rather than on registerLock. If no listener is found it
     * only logs.
     */
    public static void notifyConsecutiveRkeConfirmation(VehicleManager manager, String keyId, int functionId, int actionId, int status, byte[] data, String caller) {
        BleKeyContext context;
        synchronized (manager.statusListeners) {
            KeyIdentity routeKey = new KeyIdentity(keyId, caller);
            context = manager.statusListeners.get(routeKey);
        }
        if (context == null) {
            ByteUtils.logInfo("ICCOA2_VehicleManager", "notifyVehicleStatusListenerConsecutiveRkeConfirmation no vehicleStatusListener for keyId : " + keyId);
            return;
        }
        try {
            // Key ids are hex strings; listeners receive the decoded bytes.
            byte[] keyBytes = ByteUtils.hexToBytes(keyId);
            VehicleStatusListenerProxy proxy = (VehicleStatusListenerProxy) context.listener;
            Parcel parcel = Parcel.obtain();
            try {
                parcel.writeInterfaceToken("com.xiaomi.evreza.iccoa.IVehicleStatusListener");
                parcel.writeByteArray(keyBytes);
                parcel.writeInt(functionId);
                parcel.writeInt(actionId);
                parcel.writeInt(status);
                parcel.writeByteArray(data);
                // FLAG_ONEWAY means the call does not wait for the listener and no reply parcel is
                // used, so nothing is read back.
                if (!proxy.binder.transact(3, parcel, null, IBinder.FLAG_ONEWAY)) {
                    int defaultImplFlag = BleServiceStub.CODE_DEFAULT;
                }
            } finally {
                parcel.recycle();
            }
        } catch (RemoteException e) {
            ByteUtils.logError("ICCOA2_VehicleManager", "notifyVehicleStatusListenerConsecutiveRkeConfirmation error for keyId : " + keyId);
        }
    }

    public static void clearRequestStatusTask(VehicleManager manager) {
        manager.requestStatusTask = null;
    }

    // big-endian unsigned value of the given bytes
    public static int toInt(byte[] data) {
        // Example: {0x01, 0x02} gives 0x0102 = 258. With four bytes the first byte lands in the
        // sign bit, so FF000000 gives a negative int.
        int value = 0;
        for (int i = 0; i < data.length; i++) {
            value |= (data[i] & 0xFF) << (data.length - 1 - i) * 8;
        }
        return value;
    }

    /**
     * Returns the requested slice of the stored mailbox, or null. A non-null callback gets the
     * slice, an empty array when there is nothing to read, or an error code. Checks run in this
     * order: unknown key (20100), no stored record (empty array), negative offset or length
     * (20000). So a bad offset on a key with no record is reported as empty rather than as an
     * error.
     */
    public static byte[] readMailbox(String keyId, int offset, int length, IccoaCallback callback) {
        final DigitalKeyStore store = DigitalKeyStore.getInstance();
        if (store.getBleDeviceInfo(keyId) == null) {
            ByteUtils.logError("ICCOA2_VehicleManager", "readMailbox can not find BleDeviceInfo for keyId:" + keyId);
            if (callback != null) {
                IccoaEvreZaService.postCommand(20100, callback, "keyId not found");
            }
            return null;
        } else {
            String mailboxInfoStr = store.getMailboxInfo(keyId);
            if (TextUtils.isEmpty(mailboxInfoStr)) {
                ByteUtils.logError("ICCOA2_VehicleManager", "readMailbox can not find mail info record for keyId:" + keyId);
                if (callback != null) {
                    IccoaEvreZaService.postCallback(callback, new byte[0]);
                }
                return null;
            }
            if (offset < 0 || length < 0) {
                ByteUtils.logError("ICCOA2_VehicleManager", "readMailbox illegal offset:" + offset + " or length:" + length + " for keyId:" + keyId);
                if (callback != null) {
                    IccoaEvreZaService.postCommand(20000, callback, "offset or length illegal");
                }
                return null;
            }
            ByteUtils.logInfo("ICCOA2_VehicleManager", "[readMailbox] keyId=" + keyId + ", offset=" + offset + ", length=" + length + ", mailboxInfoStr=" + mailboxInfoStr);
            byte[] data = ByteUtils.hexToBytes(mailboxInfoStr);
            if (data != null && data.length != 0) {
                // An offset at or past the end is not an error. For example, offset 6 on a 6-byte
                // mailbox gives an empty result and a null return.
                if (offset >= data.length) {
                    ByteUtils.logError("ICCOA2_VehicleManager", "readMailbox can not find mail info for keyId:" + keyId + ", offset is more than mail length");
                    if (callback != null) {
                        IccoaEvreZaService.postCallback(callback, new byte[0]);
                    }
                    return null;
                } else {
                    // Length is clamped to what remains. For example, a 6-byte mailbox read at
                    // offset 4 with length 10 returns bytes 4 and 5 only.
                    if (length > data.length - offset) {
                        length = data.length - offset;
                        ByteUtils.logWarn("ICCOA2_VehicleManager", "readMailbox length fix to " + length);
                    }
                    data = ByteUtils.subBytes(data, offset, length);
                    ByteUtils.logInfo("ICCOA2_VehicleManager", "[readMailbox] result=" + ByteUtils.bytesToHex(data));
                    if (callback != null) {
                        IccoaEvreZaService.postCallback(callback, data);
                    }
                    return data;
                }
            } else {
                ByteUtils.logError("ICCOA2_VehicleManager", "readMailbox can not find mail info for keyId:" + keyId);
                if (callback != null) {
                    IccoaEvreZaService.postCallback(callback, new byte[0]);
                }
                return null;
            }
        }
    }

    /**
     * With isImmediate, the data is wrapped in a 0x80 TLV and sent straight away, and success is
     * reported as soon as the send is accepted, without waiting for the vehicle. Otherwise a
     * RequestProprietaryDataTask runs now in its own slot, or waits in proprietaryTaskQueue behind
     * the running one. With 50 already waiting, the caller gets 20001. The RKE queue and isRkeBusy
     * play no part in this path.
     */
    public final void requestProprietaryData(IccoaCallback callback, String keyId, boolean isImmediate, byte[] data) {
        if (!checkGattReady(keyId, "requestVehicleProprietaryData", callback)) return;

        if (!isImmediate) {
            synchronized (taskLock) {
                if (proprietaryTask != null) {
                    if (proprietaryTaskQueue.size() >= 50) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "requestVehicleProprietaryData waiting task full, keyId=" + keyId);
                        IccoaEvreZaService.postCommand(20001, callback, "PRD waiting task full");
                        return;
                    }
                    ByteUtils.logWarn("ICCOA2_VehicleManager", "requestVehicleProprietaryData is not finished, add new task to waiting list");
                    proprietaryTaskQueue.add(new RequestProprietaryDataTask(this, keyId, data, callback));
                } else {
                    proprietaryTask = new RequestProprietaryDataTask(this, keyId, data, callback);
                    notifyExecution.execute(proprietaryTask);
                }
            }
        } else {
            TlvEntry entry = new TlvEntry(new TlvTag((byte) 0x80), data);
            if (!bleConnection.sendDataType(keyId, 3, 0x2000, entry.encode())) {
                ByteUtils.logError("ICCOA2_VehicleManager", "RequestVehicleProprietaryDataTask sendData fail");
                if (callback != null) {
                    IccoaEvreZaService.postCommand(-1, callback, "data send fail");
                }
                return;
            }
            if (callback != null) {
                IccoaEvreZaService.postCallback(callback, null);
            }
        }
    }

    /**
     * Sends a status query, or changes the caller's status registration for a key. Argument checks
     * apply only to a plain query (registerAction 0): either requestAll is set, or every function
     * id fits in two bytes (0..65535). A missing listener only causes a warning, so a query can
     * still run without anyone to receive notifications.
     */
    public final void requestVehicleStatus(String keyId, byte[] data, int[] functionIds, boolean requestAll, int registerAction, String caller, IccoaCallback callback) {
        if (registerAction == 0) {
            if (!requestAll && (functionIds == null || functionIds.length == 0)) {
                ByteUtils.logError("ICCOA2_VehicleManager", "requestVehicleStatus functionIds is empty but requestAll is false");
                IccoaEvreZaService.postCommand(20000, callback, "functionIds error");
                return;
            }
            if (!requestAll) {
                for (int functionId : functionIds) {
                    if (functionId < 0 || functionId > 65535) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "requestVehicleStatus functionIds contains illegal id = " + functionId);
                        IccoaEvreZaService.postCommand(20000, callback, "functionIds illegal: " + functionId);
                        return;
                    }
                }
            }
        }
        if (!checkGattReady(keyId, "requestVehicleStatus", callback)) {
            return;
        }
        // Special key ids also need to be in authedKeys, not only GATT-authed.
        if (BleConstants.isSpecialKeyId(keyId)) {
            boolean isAuthed;
            synchronized (authLock) {
                isAuthed = authedKeys.contains(keyId);
            }
            if (!isAuthed) {
                ByteUtils.logError("ICCOA2_VehicleManager", "requestVehicleStatus when not authed");
                IccoaEvreZaService.postCommand(-1, callback, "not authed");
                return;
            }
        }
        synchronized (registerLock) {
            if (!statusListeners.containsKey(new KeyIdentity(keyId, caller))) {
                ByteUtils.logWarn("ICCOA2_VehicleManager", "requestVehicleStatus but IVehicleStatusListener is not registered for keyId: " + keyId + ", caller:" + caller);
            }
        }
        synchronized (taskLock) {
            // The limit matters only while busy, because an idle manager starts the task directly
            // without queueing it.
            if (isRkeBusy() && rkeTaskQueue.size() >= 50) {
                ByteUtils.logError("ICCOA2_VehicleManager", "requestVehicleStatus waiting task full, keyId=" + keyId + ", caller=" + caller);
                IccoaEvreZaService.postCommand(20001, callback, "RKE waiting task full");
                return;
            }
            ByteUtils.logInfo("ICCOA2_VehicleManager", "requestVehicleStatus keyId=" + keyId + ", functionIds=" + Arrays.toString(functionIds) + ", requestAll=" + requestAll + ", registerAction=" + registerAction + ", caller=" + caller);
            // taskLock is already held here before registerLock is taken.
            // updateVehicleStatusRegisterAction calls isRkeBusy, which takes taskLock while
            // registerLock is held, so keeping this order avoids two threads taking the locks in
            // opposite order.
            if (registerAction != 0) {
                synchronized (registerLock) {
                    KeyIdentity identity = new KeyIdentity(keyId, caller);
                    // Action 1 adds the caller's registration, and a repeat only warns. Any other
                    // non-zero action removes it, and fails with 20000 if the caller never
                    // registered. Either way, the per-key decision about talking to the vehicle is
                    // left to updateVehicleStatusRegisterAction.
                    if (registerAction == 1) {
                        if (!registeredKeys.contains(identity)) {
                            registeredKeys.add(identity);
                        } else {
                            ByteUtils.logWarn("ICCOA2_VehicleManager", "requestVehicleStatus repeated register action");
                        }
                    } else {
                        if (!registeredKeys.contains(identity)) {
                            ByteUtils.logError("ICCOA2_VehicleManager", "requestVehicleStatus action UNREGISTER, but no register record for keyId=" + keyId + ", caller=" + caller);
                            IccoaEvreZaService.postCommand(20000, callback, "no register record");
                            return;
                        }
                        registeredKeys.remove(identity);
                    }
                    updateVehicleStatusRegisterAction(registerAction, callback, keyId, data);
                    return;
                }
            }
            if (isRkeBusy()) {
                ByteUtils.logWarn("ICCOA2_VehicleManager", "requestVehicleStatus RKE is not finished, add new task to waiting list");
                rkeTaskQueue.add(new RequestStatusTask(this, keyId, data, functionIds, requestAll, registerAction, callback));
            } else {
                requestStatusTask = new RequestStatusTask(this, keyId, data, functionIds, requestAll, registerAction, callback);
                notifyExecution.execute(requestStatusTask);
            }
        }
    }

    /**
     * Plain and consecutive RKE requests share one slot system and one queue with status requests.
     * They only start after the key passes the GATT check.
     */
    public final void sendRke(String keyId, byte[] data, int functionId, int actionId, String caller, IccoaCallback callback) {
        if (checkGattReady(keyId, "sendRke", callback)) {
            startRkeTask(new RkeTask(functionId, actionId, callback, this, keyId, caller, data), callback);
        }
    }

    public final void sendConsecutiveRke(String keyId, byte[] data, int functionId, int actionId, String caller, IccoaCallback callback) {
        if (checkGattReady(keyId, "sendConsecutiveRke", callback)) {
            startRkeTask(new ConsecutiveRkeTask(functionId, actionId, callback, this, keyId, caller, data), callback);
        }
    }

    // runs the task now, or queues it behind the RKE task that is running
    public final void startRkeTask(KeyedTask task, IccoaCallback callback) {
        // When idle, the task is pushed to the front and tryNextRkeTask pops it immediately, so it
        // runs at once and the queue is non-empty for that call. When busy, the task is appended
        // unless 50 are already waiting, in which case the caller gets 20001.
        synchronized (taskLock) {
            if (!isRkeBusy()) {
                rkeTaskQueue.addFirst(task);
                tryNextRkeTask(this);
            } else if (rkeTaskQueue.size() >= 50) {
                ByteUtils.logError("ICCOA2_VehicleManager", "startRkeTask waiting task full, keyId=" + task.keyId);
                IccoaEvreZaService.postCommand(20001, callback, "RKE waiting task full");
            } else {
                ByteUtils.logWarn("ICCOA2_VehicleManager", "startRkeTask RKE is not finished, add new task to waiting list");
                rkeTaskQueue.add(task);
            }
        }
    }

    /**
     * Returns right away. The registration runs later on the callbackThread looper.
     */
    public final void registerVehicleStatusListener(String keyId, String caller, IBleService listener, IccoaCallback callback) {
        callbackThread.post(new RegisterStatusTask(this, keyId, caller, listener, callback));
    }

    public final void unregisterVehicleStatusListener(String keyId, String caller, IccoaCallback callback) {
        callbackThread.post(new VehicleStatusTask(this, keyId, caller, callback));
    }

    /**
     * errorCode -1 sends only the range trailer. Any other code is put into a 0x50 length-1 TLV in
     * front of it; for example, 0x05 gives 50 01 05 51 01 FF. A failed send is only logged.
     */
    public final void notifyRangeFail(String keyId, byte errorCode) {
        byte[] sendData;
        byte[] rangeCmd = VEHICLE_CMD_RANGE;
        CallbackDispatcher dispatcher = bleConnection;
        if (errorCode == -1) {
            sendData = rangeCmd;
            if (!dispatcher.sendDataType(keyId, 1, 0x2000, sendData)) {
                ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyRangeData sendData RANGE_REQUEST_RSP_FAIL fail");
            }
        } else {
            sendData = ByteUtils.concat(new byte[]{0x50, 0x01}, new byte[]{errorCode}, rangeCmd);
            if (!dispatcher.sendDataType(keyId, 1, 0x2000, sendData)) {
                ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyRangeData sendData RANGE_REQUEST_RSP_FAIL fail");
            }
        }
    }

    /**
     * Compares whether a register command was already issued for keyId (registeredKeyIds) with
     * whether any caller still wants the key (registeredKeys). Not issued but wanted queues a
     * register (1) status task. Issued but no longer wanted queues an unregister (2) task. Issued,
     * still wanted and action 1 queues a fresh register. All other cases just report success. For
     * example, if callers A and B both registered key K, A unregistering changes nothing at the
     * vehicle, and B unregistering afterwards queues the unregister.
     */
    public final void updateVehicleStatusRegisterAction(int action, IccoaCallback callback, String keyId, byte[] data) {
        synchronized (registerLock) {
            boolean isRegistered = registeredKeyIds.contains(keyId);
            Iterator<KeyIdentity> iterator = registeredKeys.iterator();
            boolean isTargetForRegister;
            // Any caller holding a registration for this key id counts, whatever its caller name.
            while (true) {
                if (!iterator.hasNext()) {
                    isTargetForRegister = false;
                    break;
                }
                if (iterator.next().keyId.equals(keyId)) {
                    isTargetForRegister = true;
                    break;
                }
            }
            ByteUtils.logDebug("ICCOA2_VehicleManager", "updateVehicleStatusRegisterAction keyId=" + keyId + ", isRegistered=" + isRegistered + ", isTargetForRegister=" + isTargetForRegister + ", action=" + action);
            if (!isRegistered) {
                if (isTargetForRegister) {
                    if (isRkeBusy()) {
                        ByteUtils.logWarn("ICCOA2_VehicleManager", "updateVehicleStatusRegisterAction RKE is not finished, add new task to waiting list");
                        rkeTaskQueue.add(new RequestStatusTask(this, keyId, data, null, true, 1, callback));
                    } else {
                        requestStatusTask = new RequestStatusTask(this, keyId, data, null, true, 1, callback);
                        notifyExecution.execute(requestStatusTask);
                    }
                    // The record changes as soon as the task is started or queued, before the
                    // vehicle answers. A later call therefore sees the new state even while the
                    // task is still waiting.
                    registeredKeyIds.add(keyId);
                    return;
                }
                ByteUtils.logDebug("ICCOA2_VehicleManager", "updateVehicleStatusRegisterAction no record, still no target, ignore");
            } else {
                if (!isTargetForRegister) {
                    if (isRkeBusy()) {
                        ByteUtils.logWarn("ICCOA2_VehicleManager", "updateVehicleStatusRegisterAction RKE is not finished, add new task to waiting list");
                        rkeTaskQueue.add(new RequestStatusTask(this, keyId, data, null, true, 2, callback));
                    } else {
                        requestStatusTask = new RequestStatusTask(this, keyId, data, null, true, 2, callback);
                        notifyExecution.execute(requestStatusTask);
                    }
                    registeredKeyIds.remove(keyId);
                    return;
                }
                if (action == 1) {
                    ByteUtils.logDebug("ICCOA2_VehicleManager", "updateVehicleStatusRegisterAction isRegistered, but action new register, send new register cmd");
                    if (isRkeBusy()) {
                        ByteUtils.logWarn("ICCOA2_VehicleManager", "updateVehicleStatusRegisterAction RKE is not finished, add new task to waiting list");
                        rkeTaskQueue.add(new RequestStatusTask(this, keyId, data, null, true, 1, callback));
                        return;
                    }
                    requestStatusTask = new RequestStatusTask(this, keyId, data, null, true, 1, callback);
                    notifyExecution.execute(requestStatusTask);
                    return;
                }
                ByteUtils.logDebug("ICCOA2_VehicleManager", "updateVehicleStatusRegisterAction isRegistered, but still has register caller, ignore");
            }
            // Reached only in the two no-op cases. Success is reported directly because no task is
            // started.
            IccoaEvreZaService.postCallback(callback, null);
        }
    }

    /**
     * True when any key in authedKeys is a special key id.
     */
    public final boolean hasAuthedKey() {
        synchronized (authLock) {
            for (String key : authedKeys) {
                if (BleConstants.isSpecialKeyId(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the connection's per-key auth flag as the readiness test. On failure a non-null
     * callback gets -1.
     */
    public final boolean checkGattReady(String keyId, String funcName, IccoaCallback callback) {
        if (!bleConnection.isKeyAuthed(keyId)) {
            ByteUtils.logError("ICCOA2_VehicleManager", funcName.concat(" GATT not ready"));
            if (callback != null) {
                IccoaEvreZaService.postCommand(-1, callback, "GATT not ready");
            }
            return false;
        }
        return true;
    }

    /**
     * Returns 0 when the key is in neither list, or in both authedKeys and pendingAuthKeys. An
     * authed-only key gives 1, except that a special key id gives 1 only when passive entry is
     * also set and 0 otherwise. A pending-only key gives 2. All three lists are read under one
     * lock, so the combination is consistent.
     */
    public final int getAuthStatus(String keyId) {
        boolean isAuthed;
        boolean isPending;
        boolean isPassiveEntry;
        synchronized (authLock) {
            isAuthed = authedKeys.contains(keyId);
            isPending = pendingAuthKeys.contains(keyId);
            isPassiveEntry = passiveEntryKeys.contains(keyId);
        }
        if (!isAuthed && !isPending || isAuthed && isPending) {
            return 0;
        }
        if (isAuthed) {
            if (BleConstants.isSpecialKeyId(keyId)) {
                if (isPassiveEntry) {
                    return 1;
                }
                return 0;
            }
            return 1;
        }
        return 2;
    }

    // 0x7F77 notification: function entry statuses and the vehicle RKE random number
    public final void handleVehicleEntryStatusNotify(String keyId, byte[] data, short dataType, RequestStatusTask statusTask) {
        // Only notifications of data type 0x2000 that are at least 3 bytes long and start with 7F
        // 77 are handled; everything else is ignored silently.
        if (dataType == 0x2000 && data.length >= 3 && Arrays.equals(VEHICLE_CMD_7F77, new byte[]{data[0], data[1]})) {
            if (statusTask != null) {
                if (!statusTask.keyId.equals(keyId)) {
                    ByteUtils.logWarn("ICCOA2_VehicleManager", "RequestStatusTask notifyBleVehicleStatusGot key not match, mKeyIdStr=" + statusTask.keyId);
                } else if (statusTask.registerAction == 0 && statusTask.waitingVehicleStatus && dataType == 0x2000) {
                    // Condition.signal requires its lock to be held, so the lock is taken just for
                    // the signal.
                    statusTask.lock.lock();
                    statusTask.statusRspCondition.signal();
                    statusTask.lock.unlock();
                }
            }

            TlvTag rootTag = new TlvTag(VEHICLE_CMD_7F77);
            TlvTag entryTag = new TlvTag((byte) 0x30);
            TlvTag groupTag = new TlvTag((byte) 0xA0);
            TlvTag idTag = new TlvTag((byte) 0x8C);
            TlvTag statusTag = new TlvTag((byte) 0x89);
            TlvTag randomTag = new TlvTag((byte) 0x8A);

            // Walks the nesting 7F77, then 30, then A0 groups. Each group yields an (id, status)
            // pair, and the pairs are sent to every listener of the key. A top-level 8A entry
            // beside 7F77 carries the random number.
            for (TlvEntry entry : ByteUtils.parseTlv(data)) {
                if (rootTag.equals(entry.tag)) {
                    for (TlvEntry subEntry : ByteUtils.parseTlv(entry.value)) {
                        if (entryTag.equals(subEntry.tag)) {
                            HashMap<Integer, Integer> idStatusMap = new HashMap<>();
                            for (TlvEntry groupSubEntry : ByteUtils.parseTlv(subEntry.value)) {
                                if (groupTag.equals(groupSubEntry.tag)) {
                                    int matchIdCount = 0;
                                    int matchStatusCount = 0;
                                    int statusValue = 0;
                                    byte[] idBytes = null;
                                    for (TlvEntry ackEntry : ByteUtils.parseTlv(groupSubEntry.value)) {
                                        if (idTag.equals(ackEntry.tag)) {
                                            byte[] rawVal = ackEntry.value;
                                            if (rawVal != null && rawVal.length == 2) {
                                                matchIdCount++;
                                                idBytes = rawVal;
                                            }
                                        } else if (statusTag.equals(ackEntry.tag)) {
                                            byte[] rawVal = ackEntry.value;
                                            if (rawVal != null && rawVal.length == 1) {
                                                matchStatusCount++;
                                                statusValue = rawVal[0] & 255;
                                            }
                                        }
                                    }
                                    // A group counts only if it has exactly one 2-byte 0x8C id and
                                    // exactly one 1-byte 0x89 status. For example, 8C 00 10 with
                                    // 89 01 gives id 16, status 1. A later group with the same id
                                    // overwrites the earlier one in the map.
                                    if (matchIdCount == 1 && matchStatusCount == 1) {
                                        idStatusMap.put(toInt(idBytes), statusValue);
                                    }
                                }
                            }
                            for (Map.Entry<Integer, Integer> statusEntry : idStatusMap.entrySet()) {
                                ByteUtils.logDebug("ICCOA2_VehicleManager", "handleVehicleEntryStatusNotify entryId=" + statusEntry.getKey() + ", entryStatus=" + statusEntry.getValue());
                                int mappedId = statusEntry.getKey();
                                int mappedStatus = statusEntry.getValue().intValue();
                                // Each id and status pair goes to every caller registered for this
                                // key id through a one-way binder call, code 2. notified becomes
                                // true once at least one call completes without RemoteException.
                                synchronized (registerLock) {
                                    boolean notified = false;
                                    Iterator<Map.Entry<KeyIdentity, BleKeyContext>> iterator = statusListeners.entrySet().iterator();
                                    while (iterator.hasNext()) {
                                        Map.Entry<KeyIdentity, BleKeyContext> e = iterator.next();
                                        KeyIdentity identity = e.getKey();
                                        if (identity.keyId.equals(keyId)) {
                                            BleKeyContext value = e.getValue();
                                            try {
                                                byte[] keyBytes = ByteUtils.hexToBytes(keyId);
                                                VehicleStatusListenerProxy proxy = (VehicleStatusListenerProxy) value.listener;
                                                Parcel parcel = Parcel.obtain();
                                                try {
                                                    parcel.writeInterfaceToken("com.xiaomi.evreza.iccoa.IVehicleStatusListener");
                                                    parcel.writeByteArray(keyBytes);
                                                    parcel.writeInt(mappedId);
                                                    parcel.writeInt(mappedStatus);
                                                    if (!proxy.binder.transact(2, parcel, null, IBinder.FLAG_ONEWAY)) {
                                                        int defaultImplFlag = BleServiceStub.CODE_DEFAULT;
                                                    }
                                                } finally {
                                                    parcel.recycle();
                                                }
                                                notified = true;
                                            } catch (RemoteException e2) {
                                                ByteUtils.logError("ICCOA2_VehicleManager", "notifyVehicleStatusListenerFunctionStatus error for keyId : " + keyId + ", caller=" + identity.caller);
                                            }
                                        }
                                    }
                                    if (!notified) {
                                        ByteUtils.logInfo("ICCOA2_VehicleManager", "notifyVehicleStatusListenerFunctionStatus no vehicleStatusListener for keyId : " + keyId);
                                    }
                                }
                            }
                        }
                    }
                } else if (randomTag.equals(entry.tag)) {
                    byte[] randomBytes = entry.value;
                    // Values of any other length are ignored, and the stored number for this key
                    // stays as it was.
                    if (randomBytes != null && randomBytes.length == 16) {
                        synchronized (statusLock) {
                            randomNums.put(keyId, entry.value);
                        }
                        ByteUtils.logDebug("ICCOA2_VehicleManager", "handleVehicleEntryStatusNotify update vehicleRkeRandomNum for key=" + keyId + ", RandomNum=" + ByteUtils.bytesToHex(entry.value));
                    }
                }
            }
        }
    }

    /**
     * proprietaryTask is not counted, so proprietary requests never delay RKE or status tasks.
     */
    public final boolean isRkeBusy() {
        synchronized (taskLock) {
            return (rkeTask != null) || (consecutiveRkeTask != null) || (requestStatusTask != null);
        }
    }

    /**
     * Status 1 is sent as 0x00 inside a 0x53 TLV, and every other status is sent as 0x01, with
     * data type 7. A failed send is only logged.
     */
    public final void notifyPassiveEntryStatus(int status, String keyId) {
        boolean isKeyPassiveEntryEnabled = status == 1;
        TlvEntry entry = new TlvEntry(new TlvTag((byte) 0x53), isKeyPassiveEntryEnabled ? new byte[]{0} : new byte[]{1});
        ByteUtils.logDebug("ICCOA2_VehicleManager", "notifyPassiveEntryStatus keyId=" + keyId + ", isKeyPassiveEntryEnabled=" + isKeyPassiveEntryEnabled);
        byte[] payload = entry.encode();
        if (!bleConnection.sendDataType(keyId, 7, 0x2000, payload)) {
            ByteUtils.logError("ICCOA2_VehicleManager", "notifyPassiveEntryStatus sendData fail");
        }
    }

    /**
     * With an explicit listener (the registration case), only that listener is told the key's
     * current getAuthStatus value. Without one, every caller registered for the key is told.
     * authLock is taken inside registerLock there, and the status is recomputed for each listener.
     */
    public final void notifyAuthStatus(String keyId, IBleService listener, String caller) {
        if (listener != null) {
            try {
                int authStatus = getAuthStatus(keyId);
                ByteUtils.logDebug("ICCOA2_VehicleManager", "notifyVehicleStatusListenerAuthStatus for register, caller=" + caller + ", keyId=" + keyId + ", authStatus=" + authStatus);
                byte[] keyBytes = ByteUtils.hexToBytes(keyId);
                ((VehicleStatusListenerProxy) listener).sendStatus(authStatus, keyBytes);
            } catch (RemoteException e) {
                ByteUtils.logError("ICCOA2_VehicleManager", "notifyVehicleStatusListenerAuthStatus error for keyId : " + keyId + ", caller=" + caller);
            }
            return;
        }
        synchronized (registerLock) {
            for (Map.Entry<KeyIdentity, BleKeyContext> entry : statusListeners.entrySet()) {
                KeyIdentity key = entry.getKey();
                if (key.keyId.equals(keyId)) {
                    BleKeyContext value = entry.getValue();
                    try {
                        int authStatus = getAuthStatus(keyId);
                        ByteUtils.logDebug("ICCOA2_VehicleManager", "notifyVehicleStatusListenerAuthStatus for change, caller=" + value.caller + ", keyId=" + value.keyId + ", authStatus=" + authStatus);
                        byte[] keyBytes = ByteUtils.hexToBytes(keyId);
                        ((VehicleStatusListenerProxy) value.listener).sendStatus(authStatus, keyBytes);
                    } catch (RemoteException e) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "notifyVehicleStatusListenerAuthStatus error for keyId : " + keyId + ", caller=" + key.caller);
                    }
                }
            }
        }
    }

    /**
     * Same pattern as notifyAuthStatus, but it sends the connection's per-key auth flag as the
     * connected state.
     */
    public final void notifyConnectionStatus(String keyId, IBleService listener, String caller) {
        if (listener != null) {
            try {
                boolean isConnected = bleConnection.isKeyAuthed(keyId);
                ByteUtils.logDebug("ICCOA2_VehicleManager", "notifyVehicleStatusListenerConnectionState for register, caller=" + caller + ", keyId=" + keyId + ", isConnected=" + isConnected);
                byte[] keyBytes = ByteUtils.hexToBytes(keyId);
                ((VehicleStatusListenerProxy) listener).sendFlag(keyBytes, isConnected);
            } catch (RemoteException e) {
                ByteUtils.logError("ICCOA2_VehicleManager", "notifyVehicleStatusListenerConnectionState error for keyId : " + keyId + ", caller=" + caller);
            }
            return;
        }
        synchronized (registerLock) {
            for (Map.Entry<KeyIdentity, BleKeyContext> entry : statusListeners.entrySet()) {
                KeyIdentity key = entry.getKey();
                if (key.keyId.equals(keyId)) {
                    BleKeyContext value = entry.getValue();
                    try {
                        boolean isConnected = bleConnection.isKeyAuthed(keyId);
                        ByteUtils.logDebug("ICCOA2_VehicleManager", "notifyVehicleStatusListenerConnectionState for change, caller=" + value.caller + ", keyId=" + value.keyId + ", isConnected=" + isConnected);
                        byte[] keyBytes = ByteUtils.hexToBytes(keyId);
                        ((VehicleStatusListenerProxy) value.listener).sendFlag(keyBytes, isConnected);
                    } catch (RemoteException e) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "notifyVehicleStatusListenerConnectionState error for keyId : " + keyId + ", caller=" + key.caller);
                    }
                }
            }
        }
    }

    /**
     * With a null caller, every listener registered for the key gets the execution status. With a
     * caller, only that (keyId, caller) listener gets it. An error is logged when nobody was
     * notified in the broadcast case, or when the single call throws RemoteException.
     */
    public final void notifyExecutionStatus(int functionId, int actionId, int status, String keyId, String caller) {
        StringBuilder builder;
        if (caller == null) {
            boolean notified = false;
            for (Map.Entry<KeyIdentity, BleKeyContext> entry : statusListeners.entrySet()) {
                KeyIdentity key = entry.getKey();
                if (key.keyId.equals(keyId)) {
                    BleKeyContext value = entry.getValue();
                    try {
                        ByteUtils.logDebug("ICCOA2_VehicleManager", "notifyVehicleStatusListenerExecutionStatus onExecutionStatus keyId=" + keyId + ", funId=" + functionId + ", actId=" + actionId + ", status=" + status + ", register=" + key.caller);
                        byte[] keyBytes = ByteUtils.hexToBytes(keyId);
                        ((VehicleStatusListenerProxy) value.listener).sendCommand(keyBytes, functionId, actionId, status);
                        notified = true;
                    } catch (RemoteException e) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "notifyVehicleStatusListenerExecutionStatus error for keyId : " + keyId + ", caller=" + key.caller);
                    }
                }
            }
            if (notified) {
                return;
            }
            builder = new StringBuilder("notifyVehicleStatusListenerExecutionStatus no vehicleStatusListener for keyId : ");
        } else {
            BleKeyContext context;
            synchronized (registerLock) {
                context = statusListeners.get(new KeyIdentity(keyId, caller));
            }
            if (context == null) {
                ByteUtils.logInfo("ICCOA2_VehicleManager", "notifyVehicleStatusListenerExecutionStatus no vehicleStatusListener for keyId : " + keyId);
                return;
            }
            try {
                ByteUtils.logDebug("ICCOA2_VehicleManager", "notifyVehicleStatusListenerExecutionStatus onExecutionStatus keyId=" + keyId + ", funId=" + functionId + ", actId=" + actionId + ", status=" + status + ", register=" + caller);
                byte[] keyBytes = ByteUtils.hexToBytes(keyId);
                ((VehicleStatusListenerProxy) context.listener).sendCommand(keyBytes, functionId, actionId, status);
                return;
            } catch (RemoteException e) {
                builder = new StringBuilder("notifyVehicleStatusListenerExecutionStatus error for keyId : ");
            }
        }
        ByteUtils.logError("ICCOA2_VehicleManager", builder.append(keyId).toString());
    }
}
