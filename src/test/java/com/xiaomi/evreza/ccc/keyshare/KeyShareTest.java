package com.xiaomi.evreza.ccc.keyshare;

import static applet.DigitalKeyApplet.tlv;
import static applet.DigitalKeyApplet.tlvs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import applet.DigitalKeyApplet;
import com.miui.tsmclient.SharingServer;
import com.miui.tsmclient.TsmClientHost;
import com.xiaomi.evreza.carconnect.utils.DkTimer;
import com.xiaomi.evreza.carconnect.utils.WakeUpManager;
import com.xiaomi.evreza.ccc.api.EvreZaData;
import com.xiaomi.evreza.ccc.api.EvreZaSharingSession;
import com.xiaomi.evreza.ccc.api.IEvreZaCallback;
import com.xiaomi.evreza.ccc.api.IEvreZaFramework;
import com.xiaomi.evreza.ccc.api.KeyConfigurationData;
import com.xiaomi.evreza.endpoint.EvreZaServiceTest.Result;
import com.xiaomi.evreza.endpoint.CccHost;
import com.xiaomi.evreza.endpoint.EvreZaService;
import com.xiaomi.evreza.endpoint.OwnerPairingTest;
import codec.Base64Codec;
import util.ByteUtils;
import vehicle.CccVehicle;

import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSecureElementService;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/** Key sharing between two phones, the owner's and the friend's, taking turns in one app sandbox, over one sharing server. */
@RunWith(RobolectricTestRunner.class)
public class KeyShareTest {
    static final String CAR = "com.audi.carapp", TSM = "com.miui.tsmclient";
    static final byte[] VEHICLE = Hex.decode("0102030405060708");
    final SharingServer server = new SharingServer();
    Phone owner, friend;
    String ownerKey;
    DigitalKeyApplet.Endpoint ownerEndpoint;
    CccVehicle vehicle;
    String password;

    /** A phone: its applet, TSM app, key store and app data; resume() restarts the app's process on it, as the user takes it up. */
    final class Phone {
        final Map<String, KeyStore.Entry> keys = new HashMap<>();
        final List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
        final File data = Files.createTempDirectory("phone").toFile();
        DigitalKeyApplet applet;
        TsmClientHost tsm;
        CccHost host;

        Phone() throws Exception {
        }

        Phone resume(Phone leaving) throws Exception {
            if (leaving != null) {
                leaving.leave();
            }
            ShadowSecureElementService.reset();
            host = new CccHost("VWAG", fresh -> {
                if (tsm == null) {
                    applet = fresh.applet;
                    tsm = fresh.tsm;
                    tsm.server = server;
                    tsm.addProduct("000A", "AUDI", "VWAG", CAR, false); // a brand whose id holds a letter
                }
                ShadowSecureElementService.reset();
                ShadowSecureElementService.addMockApplet(applet);
                ShadowSecureElementService.addMockApplet(applet.crs);
                shadowOf(fresh.app).setComponentNameAndServiceForBindServiceForIntent(new Intent(TsmClientHost.ACTION).setPackage(TSM),
                        new ComponentName(TSM, "com.miui.tsmclient.dkf.DKFRequestService"), tsm);
                KeyStore store = KeyStore.getInstance("AndroidKeyStore");
                store.load(null);
                for (Map.Entry<String, KeyStore.Entry> key : keys.entrySet()) {
                    store.setEntry(key.getKey(), key.getValue(), null);
                }
                move(data, fresh.app.getDataDir());
            });
            EvreZaService.sharingCallback = null;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
                host.app.getSystemService(AlarmManager.class).set(alarm.type, alarm.triggerAtTime, alarm.operation);
            }
            alarms.clear();
            return this;
        }

        void leave() throws Exception {
            AlarmManager alarmManager = host.app.getSystemService(AlarmManager.class);
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
                alarms.add(alarm);
                alarmManager.cancel(alarm.operation);
            }
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            for (String alias : Collections.list(store.aliases())) {
                keys.put(alias, store.getEntry(alias, null));
            }
            move(host.app.getDataDir(), data);
        }

        IEvreZaFramework car() {
            return host.bind(CAR, 10100);
        }

        /** The TSM app hands the app the pushes the sharing server sent to this phone. */
        void deliverPushes() throws Exception {
            for (byte[] push : server.pushesFor(tsm.pushToken)) {
                host.bind(TSM, 10200).putData(8448, push);
            }
        }

        /** Runs what the app started, as the system does: the due alarms, the services' intents, the threads they start. */
        void run() throws Exception {
            AlarmManager alarmManager = host.app.getSystemService(AlarmManager.class);
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
                shadowOf(alarmManager).fireAlarm(alarm);
            }
            for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
                Intent started = intent;
                String service = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
                CccHost.joinThreadsStartedBy(() -> {
                    if (service.equals(WakeUpManager.class.getName())) {
                        Robolectric.buildService(WakeUpManager.class, started).create().startCommand(0, 1);
                    } else if (service.equals(EvreZaService.class.getName())) {
                        host.service.onStartCommand(started, 0, 1);
                    }
                }, 20_000);
            }
        }
    }

    static void move(File from, File to) throws Exception {
        to.mkdirs();
        for (File file : from.listFiles()) {
            Files.move(file.toPath(), new File(to, file.getName()).toPath());
        }
    }

    /** The timers the app set (DkTimer) run now, as if their time had come. */
    static void fireTimers() {
        ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) DkTimer.scheduler;
        for (Runnable timer : scheduler.getQueue().toArray(new Runnable[0])) {
            if (scheduler.remove(timer)) {
                timer.run();
            }
        }
    }


    /** The app's process ends with the test: its timers (DkTimer) don't outlive it. */
    @After
    public void dropTimers() {
        ((ScheduledThreadPoolExecutor) DkTimer.scheduler).getQueue().clear();
    }

    /** The owner's key, paired with the vehicle over NFC and tracked after the vehicle's first transaction with it. */
    @Before
    public void ownersPairedKey() throws Exception {
        dropTimers();
        owner = new Phone().resume(null);
        OwnerPairingTest pairing = new OwnerPairingTest();
        pairing.host = owner.host;
        vehicle = pairing.vehicle = new CccVehicle(owner.host, owner.tsm.vehicleOemCa, "VWAG", "000A", VEHICLE, "C0:11:22:33:44:55", "5E7A21");
        IEvreZaFramework car = owner.car();
        car.prepare("VWAG", "000A", new Result());
        assertTrue(pairing.pairOverNfc(car, vehicle.password));
        ownerKey = pairing.created().getEvreZaId();
        ownerEndpoint = owner.applet.endpoint(Hex.decode(ownerKey));
        pairing.trackedOverNfc(ownerEndpoint.keyId);
    }

    /** The owner's invitation for a key valid that many days; with extra (JSON) requested as a new sharing. */
    String share(int days, String extra) throws Exception {
        Result shared = new Result();
        KeyConfigurationData config = new KeyConfigurationData.Builder().setFriendlyName("Anna's car").setAccessProfile(1)
                .setNotBeforeTime(LocalDateTime.now()).setNotAfterTime(LocalDateTime.now().plusDays(days)).build();
        if (extra == null) {
            owner.car().requestEvreZaSharing(ownerKey, config, shared);
        } else {
            owner.car().requestNewEvreZaSharing(ownerKey, config, extra, shared);
        }
        assertEquals(2, shared.bundle.getInt("type"));
        EvreZaSharingSession session = shared.bundle.getParcelable("extra_dkshare");
        password = session.getSharingPassword();
        return session.getSharingURL().toString();
    }

    static String mailboxId(String link) {
        return link.replaceAll(".*/m/|\\?v=c.*", "");
    }

    static int preview(Phone phone, String link) throws Exception {
        Result preview = new Result();
        phone.car().getInviteEvreZaInfo(Uri.parse(link), preview);
        return preview.error;
    }

    /** The mailbox as an owner's phone of another make reads it, with the link's secret. */
    GenericSharingData peerRead(String link) {
        return GenericSharingData.createFromXPSEncryptedData(server.mailboxes.get(mailboxId(link)).data.getBytes(),
                Base64Codec.decode(link.substring(link.indexOf('#') + 1)));
    }

    /** That phone writes the mailbox and the server pushes the update to the friend. */
    void peerWrite(String link, byte[] sharingData, int type) {
        GenericSharingData message = new GenericSharingData();
        message.setSharingData(Hex.toHexString(sharingData));
        message.setSharingDataType(type);
        byte[] iv = DigitalKeyApplet.random(12), secret = Base64Codec.decode(link.substring(link.indexOf('#') + 1));
        SharingServer.Mailbox mailbox = server.mailboxes.get(mailboxId(link));
        mailbox.data = ByteUtils.encodeCiphertext("AEAD_AES_256_GCM",
                ByteUtils.concat(iv, ByteUtils.aesGcmCrypt(1, message.toJsonString().getBytes(), iv, secret)));
        if (mailbox.friendToken != null) {
            server.pushes.add(new byte[][]{mailbox.friendToken, tlv(0xBF31, tlv(0xBF13, mailboxId(link).getBytes()))});
        }
    }

    @Test
    public void ownerSharesTheKeyAndTheFriendsPhoneRedeemsIt() throws Exception {
        String link = share(30, "{\"isActivationRequired\":true,\"target\":1,\"targetDeviceType\":\"phone\",\"activationOptions\":"
                + "{\"sharingPasswordLength\":\"6\",\"activationOptionsList\":[\"sharingPasswordActivation\"]}}");
        assertTrue(link, link.startsWith(server.baseUrl + "/m/") && link.contains("?v=c#") && password.matches("[0-9]{6}"));
        fireTimers(); // the owner's first look: nothing from a friend yet, polling goes on
        owner.run();

        friend = new Phone().resume(owner);
        friend.tsm.retryPolicy = "{\"kts\":{\"duration\":60,\"maxCount\":10},\"xps\":{\"duration\":45,\"maxCount\":10}}";
        Result preview = new Result(), redeemed = new Result();
        friend.car().getInviteEvreZaInfo(Uri.parse(link), preview);
        EvreZaData invitation = preview.bundle.getParcelable("extra_dkdata");
        assertEquals("Anna's car", invitation.getFriendlyName());
        friend.car().startRedeemSharing(Uri.parse(link), redeemed);
        friend.run();
        EvreZaData created = redeemed.bundle.getParcelable("extra_dkdata");
        assertEquals("dk_untracked", created.getStatus());
        assertTrue(shadowOf(friend.host.app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .anyMatch(alarm -> alarm.triggerAtTime == SystemClock.elapsedRealtime() + 45_000)); // the poll follows the TSM's policy

        owner.resume(friend);
        owner.run(); // the poll's alarm: the owner finds the friend's sign request and authorises it
        assertTrue(new String(owner.tsm.reports.stream().filter(report -> report.first == 4122).findFirst().get().second)
                .contains("\"pwd\":\"" + password + "\"")); // the vehicle activates the friend's key with the sharing password

        friend.resume(owner);
        friend.deliverPushes();
        friend.run();
        assertTrue(friend.tsm.reports.stream().anyMatch(report -> report.first == 4117));
        Result info = new Result();
        friend.car().getEvreZa(created.getEvreZaId(), info);
        EvreZaData active = info.bundle.getParcelable("extra_dkdata");
        assertEquals("dk_active", active.getStatus());
        // the friend's certificate carries the invitation's dates (the key list gives minutes)
        assertEquals(invitation.getNotAfterTime().substring(0, 16), active.getNotAfterTime().substring(0, 16));
        DigitalKeyApplet.Endpoint friendKey = friend.applet.endpoint(Hex.decode(created.getEvreZaId()));
        int slot = Integer.numberOfTrailingZeros(0xFE & ~ownerEndpoint.privateMailbox[1]); // the slot the share took from the owner's
        assertArrayEquals(vehicle.tokens[slot], Arrays.copyOf(friendKey.confidentialMailbox, vehicle.tokens[slot].length));
        assertTrue(server.mailboxes.isEmpty());
        assertEquals(22012, preview(friend, link)); // the mailbox is deleted once the share is done
    }

    @Test
    public void cancelledDeletedExpiredAndTakenInvitationsAnswerTheirErrors() throws Exception {
        String cancelled = share(30, null), sessionCancelled = share(30, null), expiring = share(1, null), taken = share(30, null);
        Result cancel = new Result(), cancelSession = new Result(), cancelAgain = new Result();
        owner.car().cancelEvreZaSharing(ownerKey, null, mailboxId(cancelled), 1, cancel);
        owner.car().cancelSharingSession(sessionCancelled, cancelSession);
        owner.car().cancelSharingSession(sessionCancelled, cancelAgain); // the server has no such session any more
        assertEquals(4, cancel.bundle.getInt("type"));
        assertEquals(4, cancelSession.bundle.getInt("type"));
        assertEquals(22039, cancelAgain.error);
        Integer[] bySlotId = {1, 2, 3, 4, 5, 6, 7}; // the vehicle's free slots, which shares take by identifier, smallest first
        Arrays.sort(bySlotId, Comparator.comparingLong(slot -> ByteBuffer.wrap(vehicle.slots[slot]).getLong()));
        // four shares took the first four slots, the cancelled one gave its slot back
        assertEquals(0xFE & ~(1 << bySlotId[1] | 1 << bySlotId[2] | 1 << bySlotId[3]), ownerEndpoint.privateMailbox[1] & 0xFF);
        server.clockOffset = 2 * 86_400_000L;

        friend = new Phone().resume(owner);
        assertEquals(22038, preview(friend, cancelled));
        assertEquals(22012, preview(friend, sessionCancelled));
        assertEquals(22012, preview(friend, expiring));
        assertEquals(0, preview(friend, taken));
        Phone stranger = new Phone().resume(friend);
        assertEquals(22014, preview(stranger, taken));
        friend.resume(stranger); // the TSM app has the friend's phone give the invitation up
        friend.host.bind(TSM, 10200).putData(8456, tlv(0x7F20, ("{\"mailboxId\":\"" + mailboxId(taken) + "\"}").getBytes()));
        stranger.resume(friend);
        assertEquals(0, preview(stranger, taken));
    }

    @Test
    public void aWrongFriendPinIsAskedForAgain() throws Exception {
        String link = share(30, null);
        byte[] invitation = peerRead(link).getSharingData(); // an owner's phone that asks for a 4-digit PIN, 3 attempts
        peerWrite(link, tlv(0x7F22, tlvs(invitation).get(0x7F22), tlv(0x5F5A, new byte[]{3}), tlv(0x5F49, new byte[]{4})), 1);

        friend = new Phone().resume(owner);
        Result preview = new Result(), redeemed = new Result(), reentered = new Result(), notRedeemed = new Result();
        friend.car().startSharingReEntryFPin(Uri.parse(link), "1234".getBytes(), notRedeemed); // no invitation on this phone yet
        friend.host.deliverStartedServices();
        assertEquals(22020, notRedeemed.error);
        friend.car().getInviteEvreZaInfo(Uri.parse(link), preview);
        assertEquals("dk_need_fpin", ((EvreZaData) preview.bundle.getParcelable("extra_dkdata")).getStatus());
        friend.car().startRedeemSharingWithFPin(Uri.parse(link), "1234".getBytes(), redeemed);
        friend.run();
        assertEquals("1234", new String(tlvs(tlvs(peerRead(link).getSharingData()).get(0x7F26)).get(0x5F50)));
        peerWrite(link, tlv(0x5F5A, new byte[]{2}), 7); // wrong: two attempts left
        friend.deliverPushes();
        friend.run();
        assertEquals(22033, redeemed.error);
        friend.car().startSharingReEntryFPin(Uri.parse(link), "4321".getBytes(), reentered);
        Map<Integer, byte[]> again = tlvs(tlvs(peerRead(link).getSharingData()).get(0x7F26));
        assertEquals("4321", new String(again.get(0x5F50)));
        assertNotNull(again.get(0x7F72)); // with the friend's endpoint certificate, as the first sign request

        owner.resume(friend); // the re-entered sign request is one the owner's phone authorises
        owner.deliverPushes();
        assertEquals(3, peerRead(link).getSharingDataType());

        server.mailboxes.clear(); // a re-entry once the mailbox is gone
        friend.resume(owner);
        Result deleted = new Result();
        friend.car().startSharingReEntryFPin(Uri.parse(link), "4321".getBytes(), deleted);
        friend.run();
        assertEquals(22018, deleted.error);
    }
}
