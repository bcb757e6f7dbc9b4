/*
 * Answers a digital key info request with a list of key records, taken either from the in-memory
 * DigitalKeyStore or from a query to the secure element applet over the owner's APDU channel. The
 * request picks the scope: a key ID wins over a vehicle OEM ID, and with neither, all keys are
 * returned. The cache is used when the request's enabled flag is set, when the channel is busy, or
 * when selecting the applet reports it missing. Otherwise one command is sent, the channel is
 * closed, and the reply is parsed by SEEvreZaTaskBuilder.parseResponse. Outcomes go into the
 * inherited result as a code, a message and a parcelable list under "data".
 */
package evreza.task;


import app.evreza.ipc.BleConstants;
import util.ByteUtils;
import com.xiaomi.evreza.iccoa.EvreZaData;
import store.DigitalKeyStore;
import apdu.ApduCommand;
import apdu.ApduRequest;
import apdu.ApduResponse;
import tlv.TlvEntry;
import tlv.TlvTag;
import se.ApduChannel;
import app.evreza.ipc.KeyConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public final class GetDkInfoTask extends EvreZaBaseTask {
    public final SEEvreZaTaskBuilder owner;
    public final DkInfoRequest params;

    public GetDkInfoTask(SEEvreZaTaskBuilder owner, DkInfoRequest params) {
        this.owner = owner;
        this.params = params;
    }

    /**
     * Mirrors the applet query's scopes. A non-empty keyId does an exact lookup by its hex string
     * and adds the record whatever its status. Otherwise a non-empty vehicleOemId is matched
     * against the first two bytes of each record's vehicleId. Otherwise all records are taken.
     * Records with keyStatus 5 are dropped in the last two branches. Never returns null; no match
     * gives an empty list.
     */
    public static ArrayList<EvreZaData> loadCachedKeys(
            byte[] keyId,
            byte[] vehicleOemId) {
        DigitalKeyStore cache = DigitalKeyStore.getInstance();
        ArrayList<EvreZaData> dkList = new ArrayList<>();
        if (keyId != null && keyId.length != 0) {
            ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder",
                    "GetDkInfoTask from cache for KeyId=" + ByteUtils.toHex(keyId));
            EvreZaData info = cache.getEvreZaData(ByteUtils.toHex(keyId));
            if (info != null) {
                dkList.add(info);
            }
        } else if (vehicleOemId != null && vehicleOemId.length != 0) {
            ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder",
                    "GetDkInfoTask from cache for VehicleOemId=" + ByteUtils.toHex(vehicleOemId));
            ArrayList<EvreZaData> evreZaList;
            // An OEM ID of any length other than two cannot match the two-byte prefix, so it
            // yields an empty list without scanning.
            if (vehicleOemId.length != 2) {
                evreZaList = null;
            } else {
                evreZaList = new ArrayList<>();
                for (Map.Entry entry : (Set<Map.Entry>) cache.getEvreZaDataMap().entrySet()) {
                    EvreZaData info = (EvreZaData) entry.getValue();
                    // skip keys in status 5 and keys of other vehicle OEMs
                    if (info != null && info.keyStatus != 5
                            && Arrays.equals(vehicleOemId, ByteUtils.copyRange(info.vehicleId, 0, 2))) {
                        evreZaList.add(info);
                    }
                }
            }
            if (evreZaList != null) {
                dkList.addAll(evreZaList);
            }
        } else {
            ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "GetDkInfoTask from cache for ALL");
            ArrayList<EvreZaData> evreZaList = new ArrayList<>();
            for (Map.Entry entry : (Set<Map.Entry>) cache.getEvreZaDataMap().entrySet()) {
                EvreZaData info = (EvreZaData) entry.getValue();
                if (info != null && info.keyStatus != 5) {
                    evreZaList.add(info);
                }
            }
            dkList.addAll(evreZaList);
        }

        return dkList;
    }

    @Override
    public final void run() {
        ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "GetDkInfoTask begin");

        final byte[] keyId = params.keyId;
        final byte[] vehicleOemId = params.vehicleOemId;
        // The enabled flag bypasses the secure element entirely and answers from the cache with
        // code 0.
        if (params.enabled) {
            ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder",
                    "GetDkInfoTask isIgnoreInfoFromApplet");
            final ArrayList<EvreZaData> dkList = loadCachedKeys(keyId, vehicleOemId);
            result.code = 0;
            result.message = BleConstants.errorMessage(result.code);
            result.data.putParcelableArrayList("data", dkList);
            ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder",
                    "GetDkInfoTask finish, dkList.size=" + dkList.size());
            return;
        }

        SEEvreZaTaskBuilder core = owner;
        // A busy channel is not waited on; cached data is returned with the same success code 0 as
        // the enabled path.
        if (core.channel.isBusy()) {
            ByteUtils.logDebug("ICCOA2_SEEvreZaTaskBuilder",
                    "GetDkInfoTask secure element channel busy, use cache data");
            final ArrayList<EvreZaData> dkList = loadCachedKeys(keyId, vehicleOemId);
            result.code = 0;
            result.message = BleConstants.errorMessage(result.code);
            result.data.putParcelableArrayList("data", dkList);
            ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder",
                    "GetDkInfoTask finish, dkList.size=" + dkList.size());
            return;
        }

        // read key info from the secure element applet
        ApduChannel channel = core.channel;
        ApduResponse sw = ApduResponse.parse(channel.getSelectResponse());
        // Status word 0x6A82 on select is treated as the applet being absent: cached data is still
        // returned, but with code 90001 so callers can see it did not come from the secure
        // element.
        if (sw != null && sw.sw == 0x6A82) {
            ByteUtils.logNotice("ICCOA2_SEEvreZaTaskBuilder",
                    "GetDkInfoTask applet not found or get fail, try cache data");
            ArrayList<EvreZaData> dkList = loadCachedKeys(keyId, vehicleOemId);
            result.code = 90001;
            result.message = "SE applet not found or get fail";
            result.data.putParcelableArrayList("data", dkList);
            ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder",
                    "GetDkInfoTask finish, dkList.size=" + dkList.size());
            return;
        } else if (sw == null || sw.sw != 0x9000) {
            ByteUtils.logWarn("ICCOA2_SEEvreZaTaskBuilder",
                    "GetDkInfoTask secure element open channel failed");
            result.code = -1;
            result.message = "can not access secure element";
            return;
        }

        ApduRequest rApduCmd;
        // The three commands differ in the second ApduCommand argument (0x01, 0x02, 0x00) and in
        // the TLV payload: tag 0x89 carries the key ID, the KeyConstants.prefix tag carries the
        // OEM ID, and the all-keys command has no data.
        if (keyId != null && keyId.length != 0) {
            ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder",
                    "GetDkInfoTask for KeyId=" + ByteUtils.toHex(keyId));
            TlvEntry dkIdEntry = new TlvEntry(new TlvTag((byte) 0x89), keyId);
            ApduCommand cApduCmd = new ApduCommand(-128, 0x01);
            cApduCmd.data = dkIdEntry.encode();
            rApduCmd = cApduCmd.build();
        } else if (vehicleOemId != null && vehicleOemId.length != 0) {
            ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder",
                    "GetDkInfoTask for VehicleOemId=" + ByteUtils.toHex(vehicleOemId));
            TlvEntry vehicleOemIdEntry = new TlvEntry(new TlvTag(KeyConstants.prefix), vehicleOemId);
            ApduCommand cApduCmd = new ApduCommand(-128, 0x02);
            cApduCmd.data = vehicleOemIdEntry.encode();
            rApduCmd = cApduCmd.build();
        } else {
            ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "GetDkInfoTask for ALL");
            ApduCommand cApduCmd = new ApduCommand(-128, 0x00);
            rApduCmd = cApduCmd.build();
        }

        // The channel is closed right after this single exchange and before the response is
        // examined, so every later branch works only on the returned bytes.
        byte[] rApdu = channel.transmit(rApduCmd.bytes());
        ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder",
                "GetDkInfoTask rApdu: " + ByteUtils.toHex(rApdu));
        channel.close();

        sw = ApduResponse.parse(rApdu);
        // 0x6A88 means the applet has no matching key; unlike the select failure, the cache is not
        // consulted and an empty list is returned with code 90002.
        if (sw != null && sw.sw == 0x6A88) {
            ByteUtils.logNotice("ICCOA2_SEEvreZaTaskBuilder",
                    "GetDkInfoTask no target key info found in se");
            ArrayList<EvreZaData> dkList = new ArrayList<>();
            result.code = 90002;
            result.message = "no target key info found in se";
            result.data.putParcelableArrayList("data", dkList);
            return;
        }

        // A reply that cannot be parsed, or that carries any other status, fails with -1 and no
        // list; the SW is logged only when parsing succeeded.
        if (sw == null || sw.sw != 0x9000) {
            ByteUtils.logWarn("ICCOA2_SEEvreZaTaskBuilder",
                    "GetDkInfoTask is failed "
                            + (sw != null ? String.format("SW=%04x", sw.sw) : ""));
            result.code = -1;
            result.message = "rApdu is failed";
            return;
        }

        // Only sw.data() is parsed, and entries lacking a key ID or vehicle ID are dropped there,
        // so the list can be shorter than the number of records the applet sent.
        ArrayList<EvreZaData> dkList = SEEvreZaTaskBuilder.parseResponse(sw.data());
        result.code = 0;
        result.message = BleConstants.errorMessage(result.code);
        result.data.putParcelableArrayList("data", dkList);
        ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder",
                "GetDkInfoTask finish, dkList.size=" + dkList.size());
    }
}
