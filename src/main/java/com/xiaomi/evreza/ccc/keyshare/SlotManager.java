/*
 * Selects and releases key-sharing slot entries in a private mailbox on the endpoint applet and
 * mirrors each entry's friend key ID in local storage. Mailbox byte 0 is sigBmp and byte 1 is
 * slotBmp, whose set bits 1 to 7 mark selectable entries. The slot identifier list between two
 * configured offsets is cut into eight equal slots. calValidSlotId takes the set entry with the
 * smallest slot ID, clears its bit and sets sigBmp bit 0. resetSlotBmp sets the bit again and
 * resets the local entry. Local records are JSON lists of eight entry/friend-key pairs, compared
 * with the stored server record by reCalculateValidSlotBmp.
 */
package com.xiaomi.evreza.ccc.keyshare;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.xiaomi.evreza.endpoint.EPConfig;
import com.xiaomi.evreza.endpoint.EndpointManager;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.EvreZaRecord;

import util.ByteUtils;
import app.uwb.LogHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SlotManager {
    private static final String LogTag = "DKF-SlotManager:";
    private static final boolean DEBUG = true;
    private static final boolean ERR = true;

    /**
     * Sixteen hex zeros, that is eight zero bytes, mark an entry with no friend key;
     * reCalculateValidSlotBmp treats it like any ID absent from the server list.
     */
    static String DEFAULT_FRND_KEYID = "0000000000000000";

    private final Context mContext;
    private final byte[] mKeyId;
    /**
     * Offsets and per-slot length stay zero until calValidSlotId reads them from the EPConfig and
     * keeps them on the instance.
     */
    int SLOT_IDENTIFIERS_OFFSET = 0;
    int VEHICLE_OEM_PROPRIETARY_DATA_OFFSET = 0;
    int SLOT_IDENTIFIER_BITMAP_OFFSET = 0;
    int slot_len = 0;
    /**
     * Results of the last calValidSlotId; they stay 0 and null until a selection completes, and an
     * early return keeps earlier values.
     */
    int mSelectedEntry;
    byte[] mSelectedSlotId;

    private EPConfig mEpc;

    public static void addEntry(List<slotEntryPair> list, slotEntryPair slotEntryPair) {
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(slotEntryPair);
    }

    /**
     * Builds entries 0 to 7, all holding DEFAULT_FRND_KEYID except selectedEntry. Example:
     * selectedEntry 2 and ID "AB..." give
     * [{"entry":0,"friendKeyId":"0000000000000000"},{"entry":1,...},{"entry":2,"friendKeyId":"AB..."},...].
     * An entry outside 0 to 7 leaves all eight at the default.
     */
    public static String createDefaultLocalRecord(int selectedEntry, String selectedFrdId) {
        List<slotEntryPair> list = new ArrayList<slotEntryPair>();
        for (int i = 0; i < 8; i++) {
            if (i != selectedEntry) {
                addEntry(list, new slotEntryPair(i, DEFAULT_FRND_KEYID));
            } else {
                addEntry(list, new slotEntryPair(selectedEntry, selectedFrdId));
            }
        }
        Gson gson = new Gson();

        String gsonString = gson.toJson(list,
                TypeToken.getParameterized(List.class, slotEntryPair.class).getType());
        if (DEBUG) {
            Log.i(LogTag, "create new record " + gsonString);
        }
        return gsonString;
    }

    /**
     * Linear search returning the first pair with the given entry number, or null when the list is
     * null or has no such entry.
     */
    public static slotEntryPair getEntry(List<slotEntryPair> list, int entry) {
        if (list == null) {
            return null;
        }
        for (slotEntryPair item : list) {
            if (item.entry == entry) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns entry entryId to the selectable set. It sets its slotBmp bit, keeps sigBmp, writes
     * both bytes back, then stores DEFAULT_FRND_KEYID for that entry locally.
     */
    public static void resetSlotBmp(Context context, String ownerId, int entryId) {
        final byte[] keyId = ByteUtils.hexToBytes(ownerId);

        EndpointManager endpointManager = new EndpointManager();
        endpointManager.selectApplet();
        // Requests two bytes from offset 0, enough for sigBmp and slotBmp; a null read stops
        // before any write.
        byte[] mailBox = endpointManager.getPrivateData(keyId, 0, 2);
        if (DEBUG) LogHelper.logBytes(mailBox, new StringBuilder("update sigBmp: "), LogTag);
        if (mailBox == null) {
            if (ERR) Log.i(LogTag, "Fatal, unable to read private mailbox data! ");
            return;
        }
        byte sigBmp = mailBox[0];
        byte slotBmp = mailBox[1];

        // set slotBmp bit for entry id
        slotBmp |= 1 << entryId;
        byte[] update = new byte[2];
        update[0] = sigBmp;
        update[1] = slotBmp;
        if (DEBUG) Log.i(LogTag, "update sigBmp: " + ByteUtils.bytesToHex(new byte[]{sigBmp}));
        if (DEBUG) Log.i(LogTag, "update slotBmp: " + ByteUtils.bytesToHex(new byte[]{slotBmp}));
        endpointManager.setPrivateData(0, keyId, update);
        endpointManager.fetchNotificationData();
        updateLocalRecord(context, keyId, entryId, ByteUtils.hexToBytes(DEFAULT_FRND_KEYID));
    }

    /**
     * Stores the server JSON unparsed in the owner's EvreZaRecord. It returns silently when the
     * data is null, does not parse to an object, or lacks records or keyID.
     */
    public static void saveServerRecord(Context context, byte[] serverData) {
        if (serverData == null) {
            return;
        }
        String serverShareRecord = new String(serverData);
        Gson gson = new Gson();
        ShareRecordServer shareRecordServer = gson.fromJson(serverShareRecord,
                ShareRecordServer.class);
        if (shareRecordServer == null) {
            return;
        }
        List<ShareRecordServer.shareRecord> records = shareRecordServer.getRecord();
        if (records == null) {
            return;
        }
        String ownerKeyId = shareRecordServer.getOwnerKeyId();
        if (ownerKeyId == null) {
            return;
        }
        // Converting the key ID to bytes and back gives the storage key the same hex form that
        // updateLocalRecord builds with bytesToHex(keyId).
        byte[] byteSerialNumber = ByteUtils.hexToBytes(ownerKeyId);

        try {
            EvreZaRecord evreZaRecord = (EvreZaRecord) DKStorageManager.loadRecord(context,
                    ByteUtils.bytesToHex(byteSerialNumber));

            evreZaRecord.setServerShareRecordData(serverShareRecord);
            DKStorageManager.saveRecord(context, evreZaRecord, ByteUtils.bytesToHex(byteSerialNumber));
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the hex of selected_slotId as the friend key ID of entryId in the key's local share
     * data. With no existing list, it creates the default eight-entry list instead.
     */
    public static void updateLocalRecord(Context context, byte[] keyId, int entryId,
                                  byte[] selected_slotId) {
        try {
            EvreZaRecord evreZaRecord = (EvreZaRecord) DKStorageManager.loadRecord(context,
                    ByteUtils.bytesToHex(keyId));

            String string = evreZaRecord.getLocalShareData();
            if (string == null) {
                string = createDefaultLocalRecord(entryId, ByteUtils.bytesToHex(selected_slotId));
            } else {
                Gson gson1 = new Gson();
                List<slotEntryPair> newList = gson1.fromJson(string,
                        TypeToken.getParameterized(List.class, slotEntryPair.class).getType());
                slotEntryPair entry = getEntry(newList, entryId);
                entry.updateEntry(ByteUtils.bytesToHex(selected_slotId));

                gson1 = new Gson();

                string = gson1.toJson(newList,
                        TypeToken.getParameterized(List.class, slotEntryPair.class).getType());
                if (DEBUG) Log.i(LogTag, "updated record " + string);
            }
            evreZaRecord.setLocalShareData(string);
            DKStorageManager.saveRecord(context, evreZaRecord, ByteUtils.bytesToHex(keyId));
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before getSelectedEntry or getSelectedSlotId return a selection. Throws
     * NoValidSlotIdException only when slotBmp has no bit among 1 to 7 set. A missing list offset
     * or a failed mailbox read returns quietly with nothing written.
     */
    public void calValidSlotId()
        throws NoValidSlotIdException {
        if (mEpc == null) {
            mEpc = new EPConfig();
            mEpc.restoreConfigIfNeeded(mContext, mKeyId);
        }
        byte[] slotIdentifersLstOffset = mEpc.getSlotIdentLstOffest(mContext, mKeyId);
        if (slotIdentifersLstOffset == null) {
            if (ERR) Log.i(LogTag, "Fatal, no slot Lst offset at all ");
            return;
        }
        byte[] vehiclePropDatOffset = mEpc.getVehiclePropDatOffset(mContext, mKeyId);
        byte[] slotIdentBmpOffsetData = mEpc.get_SlotIdentBmp_offset(mContext, mKeyId);

        SLOT_IDENTIFIERS_OFFSET = (int) ByteUtils.bytesToLong(slotIdentifersLstOffset);
        VEHICLE_OEM_PROPRIETARY_DATA_OFFSET = (int) ByteUtils.bytesToLong(vehiclePropDatOffset);
        // Without a configured bitmap offset, it falls back to the byte just before the slot
        // identifier list.
        SLOT_IDENTIFIER_BITMAP_OFFSET = slotIdentBmpOffsetData != null ? (int) ByteUtils.bytesToLong
                (slotIdentBmpOffsetData) : SLOT_IDENTIFIERS_OFFSET - 1;


        Log.i(LogTag, "SLOT_IDENTIFIER_BITMAP_OFFSET: " + SLOT_IDENTIFIER_BITMAP_OFFSET);
        Log.i(LogTag, "SLOT_IDENTIFIERS_OFFSET: " + SLOT_IDENTIFIERS_OFFSET);
        Log.i(LogTag, "VEHICLE_OEM_PROPRIETARY_DATA_OFFSET: " + VEHICLE_OEM_PROPRIETARY_DATA_OFFSET);

        // The list holds eight equal slots; for example, offsets 10 and 74 give 64 bytes and a
        // slot_len of 8. Integer division drops any remainder.
        slot_len = (VEHICLE_OEM_PROPRIETARY_DATA_OFFSET - SLOT_IDENTIFIERS_OFFSET) / 8;

        EndpointManager endpointManager = new EndpointManager();
        endpointManager.selectApplet();
        // Reads from offset 0 up to the proprietary-data offset, so one read covers both bitmaps
        // and the whole slot identifier list.
        byte[] mailBox = endpointManager.getPrivateData(mKeyId, 0,
                VEHICLE_OEM_PROPRIETARY_DATA_OFFSET);

        if (mailBox == null) {
            if (ERR) Log.i(LogTag, "Fatal, unable to read private mailbox data! ");
            return;
        }
        byte sigBmp = mailBox[0];
        byte slotBmp = mailBox[1];
        byte[] slotData = ByteUtils.subArray(mailBox, SLOT_IDENTIFIERS_OFFSET,
                VEHICLE_OEM_PROPRIETARY_DATA_OFFSET - SLOT_IDENTIFIERS_OFFSET);

        Long slot_id = 0L;
        byte[] selectedSlotData = null;
        int selected_entry = 0;

        // A slotBmp of 0 or 1 has no bit among 1 to 7, so no entry can be chosen; notification
        // data is fetched before throwing.
        if (slotBmp == 0 || slotBmp == 1) {
            if (ERR) Log.i(LogTag, "Fatal, all slotId not valid! sync with server ");
            if (slotBmp == 0 || slotBmp == 1) {
                if (ERR) Log.i(LogTag, "unable to recover valid slot from server, return! ");
                endpointManager.fetchNotificationData();
                throw new NoValidSlotIdException();
            } else {
                if (DEBUG) LogHelper.logBytes(new byte[]{(byte) slotBmp},
                        new StringBuilder("updated slotBmp: "), LogTag);
            }
        }
        // Entry 0 is never chosen. Slot i starts at slotData[i * slot_len], so entry 3 with a
        // slot_len of 8 starts at byte 24.
        for (int i = 1; i < 8; ++i) {
            if ((1 << i & slotBmp) != 0) {
                if (DEBUG) Log.i(LogTag, "valid entry: " + i);
                byte[] slotId = ByteUtils.subArray(slotData, (i) * slot_len, slot_len);
                Long entry = 0L;
                // pick the entry with the smallest slot id
                if (!(slotId == null || slotId.length > 8)) {
                    byte[] b = new byte[8];
                    System.arraycopy(slotId, 0, b, 8 - slotId.length, slotId.length);
                    ByteBuffer buf = ByteBuffer.wrap(b);
                    entry = buf.getLong();
                }
                // The first set entry is always taken because slot_id starts at 0, and later
                // entries replace it only when smaller. Example: slotBmp 0x14 with entry 2 at 5
                // and entry 4 at 3 selects entry 4.
                if (slot_id == 0 || entry < slot_id) {
                    slot_id = entry;
                    selectedSlotData = slotId;
                    selected_entry = i;
                }
            }
        }
        if (DEBUG) Log.i(LogTag, "selected entry: " + selected_entry);
        if (DEBUG) LogHelper.logBytes(selectedSlotData, new StringBuilder("selected slotId: "), LogTag);

        mSelectedSlotId = selectedSlotData;
        mSelectedEntry = selected_entry;
        byte[] update = new byte[2];
        // set bit sigBmp
        sigBmp |= 1;
        // clear bit slotBmp
        slotBmp &= ~(1 << selected_entry);
        update[0] = sigBmp;
        update[1] = slotBmp;
        if (DEBUG) Log.i(LogTag, "update sigBmp: " + ByteUtils.bytesToHex(new byte[]{sigBmp}));
        if (DEBUG) LogHelper.logBytes(new byte[]{(byte) slotBmp},
                new StringBuilder("update slotBmp: "), LogTag);
        endpointManager.setPrivateData(0, mKeyId, update);
        endpointManager.fetchNotificationData();
    }

    /**
     * Each entry 1 to 7 whose local friend key ID matches no server keyID, ignoring case, gets its
     * bit set, and bit 0 is never set. Example: local entry 1 "AA..", entries 2 to 7 default,
     * server lists "aa..", result 0xFC. Returns 0 when the server or local record is missing, the
     * server list is null, or storage fails.
     */
    public int reCalculateValidSlotBmp(Context context, byte[] keyId) {
        int slotBmp = 0x00;
        try {
            EvreZaRecord evreZaRecord = (EvreZaRecord) DKStorageManager.loadRecord(context,
                    ByteUtils.bytesToHex(keyId));


            String serverShareRecord = evreZaRecord.getServerShareRecordData();
            if (serverShareRecord == null) {
                return slotBmp;
            }

            Gson gson = new Gson();
            ShareRecordServer shareRecordServer = gson.fromJson(serverShareRecord,
                    ShareRecordServer.class);
            List<ShareRecordServer.shareRecord> records = shareRecordServer.getRecord();
            String localShareRecord = evreZaRecord.getLocalShareData();

            Gson gson1 = new Gson();

            List<slotEntryPair> localRecord = gson1.fromJson(localShareRecord,
                    TypeToken.getParameterized(List.class, slotEntryPair.class).getType());

            if (localRecord == null) {
                Log.i(LogTag, "no local record, return");
                return slotBmp;
            }

            if (records != null) {
                for (int i = 1; i <= 7; i++) {
                    boolean found = false;
                    slotEntryPair record = getEntry(localRecord, i);
                    Log.i(LogTag, "local id[ " + i + "]" + record.getFriendKeyId());
                    for (ShareRecordServer.shareRecord entry : records) {
                        Log.i(LogTag, "shared record : " + entry.getFriendKeyId());
                        if (entry.getFriendKeyId() != null && record.getFriendKeyId() != null &&
                                record.getFriendKeyId().equalsIgnoreCase(entry.getFriendKeyId())) {
                            found = true;
                        }
                    }
                    if (!found) {
                        slotBmp |= 1 << i;
                        Log.i(LogTag, "updated slot bmp" + ByteUtils.bytesToHex(new byte[]{(byte) slotBmp}));
                    }
                }
            }

        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return slotBmp;
    }

    /**
     * Lets a caller provide the EPConfig, so calValidSlotId skips creating and restoring its own.
     */
    public void setKeyConfig(EPConfig epc) {
        mEpc = epc;
    }

    public int getSelectedEntry() {
        return mSelectedEntry;
    }

    public byte[] getSelectedSlotId() {
        return mSelectedSlotId;
    }

    /**
     * One local record element: an entry number from 0 to 7 and its friend key ID as hex text,
     * serialized by Gson under entry and friendKeyId.
     */
    public static class slotEntryPair {
        public slotEntryPair(int id, String string) {
            entry = id;
            friendKeyId = string;
        }

        public String getFriendKeyId() {
            return friendKeyId;
        }

        public void updateEntry(String string) {
            this.friendKeyId = string;
        }

        @SerializedName("entry")
        int entry;

        @SerializedName("friendKeyId")
        String friendKeyId;
    }

    /**
     * Only stores the context and owner key ID; no mailbox or storage access happens until a
     * method is called.
     */
    public SlotManager(Context context, byte[] keyId) {
        mContext = context;
        mKeyId = keyId;
    }
}
