package com.miui.tsmclient;

import static applet.DigitalKeyApplet.concat;
import static applet.DigitalKeyApplet.tlv;
import static applet.DigitalKeyApplet.tlvs;
import static util.ByteUtils.bytesToString;

import applet.DigitalKeyApplet;

import org.bouncycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the servers that the TSM apps of all phones reach for key sharing: the mailbox relay (4109 create, 4110 query,
 * 4111 update, 4112 delete, 4107 cancel by link, 4125 relinquish; each mailbox claimed by its owner and the first friend that
 * reads it, gone once deleted or past the invitation's end, an update pushed to the other party's device) and the key tracking
 * server (4098 registers a key). Its base URL is the setting tsm.share.url.
 */
public final class SharingServer {
    public final String baseUrl = System.getProperty("tsm.share.url", "https://share.tsm.test");
    public final Map<String, Mailbox> mailboxes = new LinkedHashMap<>();
    /** Pushes not yet delivered: the device's push token, then the data for its app (putData 8448). */
    public final List<byte[][]> pushes = new ArrayList<>();
    public long clockOffset;
    /** The encrypted data (BF14: JSON of ephemeralPublicKey, publicKeyHash, data) that the key tracking answer carries, if any. */
    public String trackingEncryptedData;

    public static final class Mailbox {
        public String owner, friend, data;
        public byte[] ownerToken, friendToken;
        public Date end;
    }

    synchronized byte[] request(TsmClientHost tsm, int command, byte[] payload) throws Exception {
        Map<Integer, byte[]> message = tlvs(payload);
        Map<Integer, byte[]> request = tlvs(message.get(0xBF10));
        if (command == 4098) { // key tracking: register a key that the phone's applet holds
            Map<Integer, byte[]> key = tlvs(message.get(0xBF3C));
            DigitalKeyApplet.Endpoint endpoint = tsm.applet.endpoint(key.get(0xBF36));
            if (endpoint == null) {
                return TsmClientHost.NOT_FOUND;
            }
            tsm.track(endpoint, key.containsKey(0xBF4B) ? Hex.toHexString(key.get(0xBF4B)).toUpperCase() : bytesToString(key.get(0xBF41)),
                    bytesToString(key.get(0xBF43)), bytesToString(key.get(0xD3))); // an owner's key names its brand id in BF41
            return concat(tlv(0xBF4C, tlv(0xBF4D, DigitalKeyApplet.random(16)),
                    trackingEncryptedData == null ? new byte[0] : tlv(0xBF14, trackingEncryptedData.getBytes())), TsmClientHost.OK);
        }
        if (command == 4114) {
            return tsm.pushToken;
        }
        if (command == 4109) {
            Mailbox mailbox = new Mailbox();
            mailbox.owner = bytesToString(request.get(0xBF12));
            mailbox.data = bytesToString(request.get(0xBF14));
            mailbox.ownerToken = token(request.get(0xBF17));
            mailbox.end = new SimpleDateFormat("yyyyMMddHHmmss'Z'").parse(bytesToString(request.get(0xBF32)));
            String id = UUID.randomUUID().toString();
            mailboxes.put(id, mailbox);
            return concat(tlv(0xBF11, tlv(0xBF21, (baseUrl + "/m/" + id + "?v=c").getBytes()),
                    tlv(0xBF22, (baseUrl + "/share.html?m=" + id).getBytes())), TsmClientHost.OK);
        }
        String id = bytesToString(request.getOrDefault(0xBF13, request.getOrDefault(0xBF3F, request.get(0xBF14)))).replaceAll(".*/m/|\\?v=c.*", "");
        Mailbox mailbox = mailboxes.get(id);
        if (mailbox != null && mailbox.end.getTime() < System.currentTimeMillis() + clockOffset) {
            mailboxes.remove(id);
            mailbox = null;
        }
        if (mailbox == null) {
            return command == 4111 ? TsmClientHost.GONE : TsmClientHost.NOT_FOUND;
        }
        if (command == 4107) { // the owner's app cancels the sharing session of the link
            mailboxes.remove(id);
            return TsmClientHost.OK;
        }
        String claim = bytesToString(request.get(0xBF12));
        if (mailbox.friend == null && !claim.equals(mailbox.owner) && command != 4125) {
            mailbox.friend = claim;
        }
        boolean owner = claim.equals(mailbox.owner);
        if (!owner && !claim.equals(mailbox.friend)) {
            return TsmClientHost.OCCUPIED;
        }
        switch (command) {
            case 4110:
                return concat(tlv(0xBF11, tlv(0xBF14, mailbox.data.getBytes(StandardCharsets.UTF_8))), TsmClientHost.OK);
            case 4111:
                mailbox.data = bytesToString(request.get(0xBF14));
                if (!owner) {
                    mailbox.friendToken = token(request.get(0xBF1D));
                }
                String other = owner ? mailbox.friend : mailbox.owner;
                byte[] to = owner ? mailbox.friendToken : mailbox.ownerToken;
                if (to != null) {
                    pushes.add(new byte[][]{to, tlv(0xBF31, tlv(0xBF13, id.getBytes()), tlv(0xBF12, other.getBytes()))});
                }
                return TsmClientHost.OK;
            case 4112:
                mailboxes.remove(id);
                return TsmClientHost.OK;
            case 4125: // the friend gives the invitation up: another device may claim it
                if (owner) {
                    return TsmClientHost.OCCUPIED;
                }
                mailbox.friend = null;
                mailbox.friendToken = null;
                return TsmClientHost.OK;
            default:
                return TsmClientHost.UNKNOWN;
        }
    }

    /** The pushes for the device with this token, taken from the queue. */
    public synchronized List<byte[]> pushesFor(byte[] token) {
        List<byte[]> mine = new ArrayList<>();
        pushes.removeIf(push -> Arrays.equals(push[0], token) && mine.add(push[1]));
        return mine;
    }

    /** The app's notification data: BF1D { BF17 { the TSM app's push token } }. */
    private static byte[] token(byte[] notification) {
        return tlvs(tlvs(notification).get(0xBF1D)).get(0xBF17);
    }
}
