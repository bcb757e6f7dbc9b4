/*
 * Concrete task builder for the secure element: buildTask maps each request type to a task, and
 * static helpers read key records from the applet. tryOpenChannel checks the shared channel's busy
 * state and the applet select status. getEvreZaData retries tryOpenChannel with growing pauses,
 * then sends a single key-ID query and closes the channel. parseResponse and parseGeneralizedTime
 * decode the TLV reply into EvreZaData objects, and GetDkInfoTask reuses parseResponse, so both
 * paths apply the same filtering rules.
 */
package evreza.task;

import android.util.Log;

import com.xiaomi.evreza.iccoa.EvreZaData;

import util.ByteUtils;
import app.evreza.ipc.TsmClient;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import apdu.ApduCommand;
import apdu.ApduRequest;
import apdu.ApduResponse;
import tlv.TlvEntry;
import tlv.TlvTag;
import se.ApduChannel;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * digital key service
 */
public final class SEEvreZaTaskBuilder extends EvreZaTaskFactory {
    public static final byte[] MARKER_BYTES = new byte[]{(byte) 0x9D, 0x10};

    public final Object channelLock = new Object();
    public int busyCount = 0;

    public SEEvreZaTaskBuilder(ApduChannel channel, TsmClient context) {
        super(channel, context);
    }

    /**
     * Static so it can be called with a builder passed in; it only lowers that builder's busyCount
     * by one.
     */
    public static void decrementBusy(SEEvreZaTaskBuilder owner) {
        owner.busyCount--;
    }

    /**
     * Get digital key data from SE
     *
     * @param ownerService service
     * @param dk           digital key id (digital key data id)
     * @return digital key data
     */
    public static EvreZaData getEvreZaData(SEEvreZaTaskBuilder ownerService, byte[] dk) {
        int status = ownerService.tryOpenChannel();
        // Only the busy result 20001 is retried, at most three times, with sleeps of 1 s, 2 s and
        // 3 s because retryTimes is incremented inside the log message before the sleep. A -1
        // select failure stops immediately. The worst case is four tryOpenChannel calls and six
        // seconds of waiting.
        for (int retryTimes = 0; status == 20001 && retryTimes < 3; ) {
            ByteUtils.logDebug("ICCOA2_SEEvreZaTaskBuilder",
                    "getEvreZaDataFromApplet open channel busy, retry sign later, retryTimes="
                            + ++retryTimes);
            try {
                Thread.sleep(retryTimes * 1000L);
            } catch (InterruptedException e) {
                ByteUtils.logError("ICCOA2_SEEvreZaTaskBuilder",
                        "getEvreZaDataFromApplet retry open channel sleep wait error", e);
            }
            status = ownerService.tryOpenChannel();
        }
        // If the channel is still not open after the retries, null is returned without sending
        // anything.
        if (status == 0) {
            // Sends the same tag-0x89 key-ID query that GetDkInfoTask uses for a single key.
            TlvEntry dkIdEntry = new TlvEntry(new TlvTag((byte) 0x89), dk);
            ApduCommand cApduCmd = new ApduCommand(-128, 0x01);
            cApduCmd.data = dkIdEntry.encode();
            ApduRequest rApduCmd = cApduCmd.build();
            ApduChannel channel = ownerService.channel;
            byte[] rApdu = channel.transmit(rApduCmd.bytes());
            ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder",
                    "getEvreZaDataFromApplet rApdu: " + ByteUtils.toHex(rApdu));
            channel.close();
            ApduResponse sw = ApduResponse.parse(rApdu);
            // Only a 0x9000 reply with at least one valid parsed record yields a result; the first
            // record is returned and any others are ignored.
            if (sw != null && sw.sw == 0x9000) {
                ArrayList<EvreZaData> dkList = parseResponse(sw.data());
                if (!dkList.isEmpty()) {
                    return dkList.get(0);
                }
            }
        }
        return null;
    }

    /**
     * parse response
     *
     * @param data response body
     * @return digital key data, one entry per 0x6F TLV
     */
    public static ArrayList<EvreZaData> parseResponse(byte[] data) {
        // Walks the top-level TLV list and decodes only entries whose tag begins with 0x6F; each
        // one becomes at most one EvreZaData built from its nested TLVs.
        ByteUtils.logInfo("ICCOA2_SEEvreZaTaskBuilder", "parseResponse " + ByteUtils.toHex(data));
        ArrayList<EvreZaData> dkList = new ArrayList<>();
        ArrayList<TlvEntry> objList = ByteUtils.parseTlvList(data);
        for (int objPos = 0; objPos < objList.size(); objPos++) {
            TlvEntry ccoaObj = objList.get(objPos);
            if (ccoaObj.tag.bytes.length <= 0 || ccoaObj.tag.bytes[0] != 0x6F) {
                continue;
            }
            byte[] vehicleId = null;
            byte[] keyId = null;
            String keyName = null;
            LocalDateTime startTime = null;
            LocalDateTime expiredTime = null;
            int userId = 0;
            int status = 0;
            String keyVersion = null;
            ArrayList<TlvEntry> subObjList = ByteUtils.parseTlvList(ccoaObj.value);
            for (int subObjPos = 0; subObjPos < subObjList.size(); subObjPos++) {
                TlvEntry subObj = subObjList.get(subObjPos);
                Log.d("ICCOA2_SEEvreZaTaskBuilder", "parseResponse subObj " + subObj.toString());
                // Sub-tags are matched on their first byte; unknown tags are ignored, and a
                // repeated tag overwrites the earlier value.
                switch (subObj.tag.bytes[0]) {
                    case (byte) 0x82:
                        keyVersion = ByteUtils.toHex(subObj.value);
                        break;
                    case (byte) 0x83:
                        vehicleId = subObj.value;
                        break;
                    case (byte) 0x84: // licenseStartTime
                        startTime = parseGeneralizedTime(subObj.value);
                        break;
                    case (byte) 0x85: // licenseExpireTime
                        expiredTime = parseGeneralizedTime(subObj.value);
                        break;
                    case (byte) 0x86:
                        keyName = new String(subObj.value, StandardCharsets.UTF_8);
                        break;
                    case (byte) 0x87:
                        // Only the first byte is kept, giving 0 to 255; userId and status default
                        // to 0 when their tags are absent.
                        userId = subObj.value[0] & 0xff;
                        break;
                    case (byte) 0x88:
                        status = subObj.value[0] & 0xff;
                        break;
                    case (byte) 0x89: // evreZaId
                        keyId = subObj.value;
                        break;
                    default:
                        break;
                }
            }

            // Absent tags leave nulls in the record; for example, a missing 0x84 gives a null
            // startTime.
            EvreZaData evreZaData = new EvreZaData(
                    vehicleId, keyId, keyName, startTime, expiredTime, keyVersion, userId, status);

            // Add digital key data into list if digital key's KeyId and VehicleOemId are not empty
            if (keyId != null && keyId.length != 0 && vehicleId != null && vehicleId.length != 0) {
                dkList.add(evreZaData);
            }
        }
        return dkList;
    }

    /**
     * Accepts two encodings and returns null for anything else or on a parse error. Seventeen
     * bytes starting with 0x18 are a DER GeneralizedTime (tag, length, 15 characters) parsed by
     * Bouncy Castle. Exactly 15 bytes are the bare yyyyMMddHHmmssZ characters, parsed as UTC.
     */
    public static LocalDateTime parseGeneralizedTime(byte[] rawTime) {
        Date date = null;
        try {
            if (rawTime.length == 17 && rawTime[0] == 0x18) {
                ASN1GeneralizedTime parser = ASN1GeneralizedTime.getInstance(rawTime);
                date = parser.getDate();
            } else if (rawTime.length == 15) {
                SimpleDateFormat formatter =
                        new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.US);
                formatter.setTimeZone(new SimpleTimeZone(0, "Z"));
                char[] strChar = new char[rawTime.length];
                // Each byte is widened to a char one-to-one, so the bytes must be ASCII digits
                // followed by 'Z' for the pattern to match.
                for (int i = 0; i != strChar.length; i++) {
                    strChar[i] = (char) (rawTime[i] & 0xff);
                }

                String string = new String(strChar);
                date = formatter.parse(string);
            } else {
                ByteUtils.logWarn("ICCOA2_SEEvreZaTaskBuilder",
                        "ASN1GeneralizedTime is abnormal");
            }
        } catch (ParseException | IllegalArgumentException e) {
            ByteUtils.logWarn("ICCOA2_SEEvreZaTaskBuilder", "parseGeneralizedTime exception" + e);
        }
        // The instant is converted into the device's default zone, so the same stored time reads
        // differently on devices set to other zones.
        return date == null
                ? null
                : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    /**
     * create task instance
     *
     * @param params param
     * @return EvreZaBaseTask
     */
    @Override
    public final EvreZaBaseTask buildTask(EvreZaRequest params) {
        // Create, share, confirm-sharing and report-status requests all go to EvreZaTask through
        // separate constructor overloads, and only DkInfoRequest gets GetDkInfoTask. Any other
        // type, including null, returns null, so callers must check before calling run.
        EvreZaBaseTask task;
        if (params instanceof CreateKeyRequest) {
            task = new EvreZaTask(this, (CreateKeyRequest) params);
        } else if (params instanceof ShareKeyRequest) {
            task = new EvreZaTask(this, (ShareKeyRequest) params);
        } else if (params instanceof ConfirmSharingRequest) {
            task = new EvreZaTask(this, (ConfirmSharingRequest) params);
        } else if (params instanceof ReportStatusRequest) {
            task = new EvreZaTask(this, (ReportStatusRequest) params);
        } else if (params instanceof DkInfoRequest) {
            task = new GetDkInfoTask(this, (DkInfoRequest) params);
        } else {
            ByteUtils.logWarn("ICCOA2_SEEvreZaTaskBuilder", "buildTask unknown task params");
            task = null;
        }
        return task;
    }

    /**
     * try open channel
     *
     * @return openStatus:
     * == 0 open is ok
     * == -1 select file failed
     * == 20001 channel busy
     */
    public final int tryOpenChannel() {
        ApduChannel channel = this.channel;
        // The busy check comes first, so a busy channel is never asked for its select response;
        // the caller gets 20001 and may retry.
        if (channel.isBusy()) {
            ByteUtils.logWarn("ICCOA2_SEEvreZaTaskBuilder",
                    "tryOpenChannel but channel busy");
            return 20001;
        }
        // A select response that cannot be parsed is treated like a failed select and returns -1.
        ApduResponse response = ApduResponse.parse(channel.getSelectResponse());
        if (response != null && response.sw == 0x9000) {
            return 0;
        }
        ByteUtils.logWarn("ICCOA2_SEEvreZaTaskBuilder", "tryOpenChannel failed");
        return -1;
    }
}
