/*
 * Exercises the library's SMS paths under Robolectric: sending through SmopaSmsManager with per-id
 * sent and delivered callbacks, splitting a long text, and receiving raw PDUs through the ordered
 * SMS broadcast. Incoming tests build PDUs with pdu(), push them through deliver(), and poll with
 * await() until the handler has seen the message and the CasSmsNotification table is empty again.
 * setUp sets the server's number, stubs the phone's SMS service, binds SyncService and registers a
 * low-priority messaging-app receiver. tearDown undoes the static state that setUp and the card
 * test leave behind.
 */
package com.zaldedor.cas.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.orm.entity.core.CacSystemMessage;
import com.zaldedor.cas.orm.entity.internal.CasSmsNotification;
import com.zaldedor.cas.synchronization.service.SyncService;
import com.zaldedor.cas.sysmsg.SystemMessageMananger;
import com.zaldedor.cas.sysmsg.SystemMessageObserverIfc;
import com.zaldedor.cas.utils.date.ServerDate;
import com.zaldedor.example.ExampleApplication;
import com.zaldedor.example.SmopaAppConfiguration;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class SmsTest {
    /**
     * Digits only, with no plus sign: the PDU marks the address as international, so the received
     * sender reads "+" followed by these digits.
     */
    static final String SERVER = "421900111222";
    static final String MESSAGE = "[0]7[1]1700000000000[2]1[3]hi";

    Application app = RuntimeEnvironment.getApplication();
    ServiceController<SyncService> service;
    /**
     * Written under a lock in the handler; each entry is the sender, a space and the message.
     */
    final List<String> handed = new ArrayList<String>();
    /**
     * One entry per broadcast the messaging-app receiver gets, holding the number of PDUs the
     * broadcast still carried.
     */
    final List<String> passedOn = new ArrayList<String>();
    /**
     * The handler's return value; a test sets it false to have the app decline a system message.
     */
    boolean appHandles = true;

    /** The application keeping its files on the SD card, as CASConf lets it. */
    static class OnCard extends SmopaAppConfiguration {
        /**
         * Exposes the protected setApplicationDirLocation so the card test can put the
         * application's files on external storage.
         */
        static void use(Context c) {
            setApplicationDirLocation(c, true);
        }
    }

    /**
     * An SMS as the phone network delivers it (SMS-DELIVER PDU, UCS-2 text); with partOf = {part,
     * parts}, that part of a long SMS (its concatenation header ahead of the text).
     */
    static byte[] pdu(String from, String text, int... partOf) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The first byte is a zero-length service-centre field. The first TPDU octet 0x04 marks an
        // SMS-DELIVER, and 0x44 adds the user-data-header flag used by the parts of a long SMS.
        // Then come the sender's digit count and 0x91, an international number.
        b.write(0); b.write(partOf.length == 0 ? 4 : 0x44); b.write(from.length()); b.write(0x91);
        // Digits are packed two to a byte, so an odd count is padded with F; 13 digits become 14
        // semi-octets.
        String d = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < d.length(); i += 2)
            b.write(Character.digit(d.charAt(i + 1), 16) << 4 | Character.digit(d.charAt(i), 16));
        // Protocol identifier 0, then data coding scheme 8, which marks the text as UCS-2.
        b.write(0); b.write(8);
        // Seven bytes fill the service-centre timestamp, which no test reads.
        for (int i = 0; i < 7; i++) b.write(0x11);
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        // Concatenation header: header length 5, element 0 (8-bit reference), element length 3,
        // reference 42 shared by all parts, total parts, then this part's number. That order is
        // why partOf is read back to front.
        byte[] udh = partOf.length == 0 ? new byte[0] : new byte[] {5, 0, 3, 42, (byte) partOf[1], (byte) partOf[0]};
        // For UCS-2 the user-data length counts octets, so it is header plus text bytes: "hi"
        // alone gives 4.
        b.write(udh.length + ud.length); b.write(udh, 0, udh.length); b.write(ud, 0, ud.length);
        return b.toByteArray();
    }

    /** Android's ordered SMS broadcast; the phone's messaging app listens after the library. */
    void deliver(byte[]... pdus) {
        // The PDUs go in the "pdus" extra as an Object[], the form the platform's SMS intents
        // carry.
        Intent i = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        i.putExtra("pdus", (Object[]) pdus);
        // Ordered, so a receiver of higher priority can abort it before the messaging-app receiver
        // at -1 runs; idling the main looper then delivers it.
        app.sendOrderedBroadcast(i, null);
        ShadowLooper.idleMainLooper();
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Polls for at most 20 seconds, idling the main looper every 50 ms so posted work can
        // finish; the final assert fails the test if the condition never held.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    int rows(Class<?> entity) throws Exception {
        // Counts every stored row of the entity through the library's own database helper.
        return CASConf.getDbHelper().getSimpleDao(entity).queryForAll().size();
    }

    @Before
    public void setUp() {
        // The server's number, which incoming SMS senders are compared against.
        SConf.set(SConf.SERVER_MOBILENUMBER, SERVER, SConf.ACCESS_SERVER);
        // the phone's SMS service, which SmsManager asks which SIM sends when it divides a text
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            // The stub only supplies a binder; every other call falls back to the defaults of
            // ISms.Default.
            public IBinder asBinder() { return new Binder(); }
        });
        // The real SyncService is created, and its binder is handed to any bindService call for
        // it, so the library's binding reaches this instance.
        service = Robolectric.buildService(SyncService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
                service.get().onBind(null));
        IntentFilter messagingApp = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // Priority -1 puts this receiver after the library's, so it sees only broadcasts the
        // library let through.
        messagingApp.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                passedOn.add(String.valueOf(((Object[]) i.getExtras().get("pdus")).length));
            }
        }, messagingApp);
        // Replaces the app's handler; it records every call and answers with appHandles.
        SystemMessageMananger.setSmsHandler(new SmsMessageHandler() {
            public boolean handleMessage(Context context, String sender, String message) {
                synchronized (handed) { handed.add(sender + " " + message); }
                return appHandles;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Handlers and the observer are set through static calls, so they are cleared for the next
        // test; destroying the service runs its onDestroy.
        SystemMessageMananger.setSmsHandler(null);
        SystemMessageMananger.setObserver(null);
        service.destroy();
        // CASConf keeps "a card is required" for the process; the other tests run without a card
        Field card = CASConf.class.getDeclaredField("isSDCardIsRequired");
        card.setAccessible(true);
        card.set(null, false);
    }

    @Test
    public void smsIsHandedToAndroidAndTheResultsReachTheCaller() throws Exception {
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(phone).setSubscriberId("231011234567890");
        final List<String> results = new ArrayList<String>();
        // Two listeners under different ids. The four results show that each intent reaches only
        // the listener registered under its own id; had every intent gone to both, eight entries
        // would appear.
        for (final String id : new String[] {"first", "second"})
            SmopaSmsManager.register(id, new SentSmsInterface() {
                public void onSmsSent(Context c, int resultCode, Intent i) {
                    results.add(id + " sent " + resultCode + " " + i.getStringExtra(EXTRA_ID) + " "
                            + i.getStringExtra(EXTRA_PHONENUMBER) + " " + i.getStringExtra(EXTRA_MESSAGE));
                }
                public void onSmsDelivered(Context c, int resultCode, Intent i) {
                    results.add(id + " delivered " + resultCode + " " + i.getStringExtra(EXTRA_ID));
                }
            });

        // both SMS are in flight before the network reports either
        SmopaSmsManager.sendSms(app, "+420602000001", "first message", "first");
        TextSmsParams first = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        SmopaSmsManager.sendSms(app, "+420602000002", "second message", "second");
        TextSmsParams second = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+420602000001 first message", first.getDestinationAddress() + " " + first.getText());
        // Sending the stored PendingIntents plays the network's reports. RESULT_OK is -1, the
        // number seen in every result below.
        first.getSentIntent().send(app, Activity.RESULT_OK, null);
        second.getSentIntent().send(app, Activity.RESULT_OK, null);
        first.getDeliveryIntent().send(app, Activity.RESULT_OK, null);
        second.getDeliveryIntent().send(app, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        // The listeners were registered through static calls, so they are removed here to keep
        // them out of later tests.
        SmopaSmsManager.unregisterAll();

        assertEquals("[first sent -1 first +420602000001 first message, second sent -1 second +420602000002 second message, "
                + "first delivered -1 first, second delivered -1 second]", results.toString());
    }

    @Test
    public void smsThatDoesNotFitOneMessageIsSentInParts() throws Exception {
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(phone).setSubscriberId("231011234567890");
        // 100 letters outside the GSM alphabet: one SMS holds 70 of them
        String text = new String(new char[100]).replace('\0', '\u0436');
        SmopaSmsManager.sendSms(app, "+420602000003", text, "long");

        // Joined, the parts must give back the text unchanged, and 100 characters over the
        // one-message limit make exactly two parts.
        TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals(text, String.join("", sent.getParts()));
        assertEquals(2, sent.getParts().size());
    }

    @Test
    public void smsFromTheServerIsKeptAndHandedToTheAppNotToOtherApps() throws Exception {
        deliver(pdu(SERVER, MESSAGE));
        // Both conditions are needed: the handler's call alone would not show that the kept
        // notification row was removed after processing.
        await(() -> handed.size() == 1 && rows(CasSmsNotification.class) == 0);
        assertEquals("[+" + SERVER + " " + MESSAGE + "]", handed.toString());
        // Nothing reached the messaging-app receiver, so the library stopped the broadcast for a
        // system SMS.
        assertEquals("[]", passedOn.toString());
    }

    @Test
    public void longSmsFromTheServerIsHandedToTheAppWhole() throws Exception {
        // MESSAGE is split after 12 characters into part 1 of 2 and part 2 of 2 under the same
        // reference; the handler must get them rejoined as one message.
        deliver(pdu(SERVER, MESSAGE.substring(0, 12), 1, 2), pdu(SERVER, MESSAGE.substring(12), 2, 2));
        await(() -> !handed.isEmpty() && rows(CasSmsNotification.class) == 0);
        assertEquals("[+" + SERVER + " " + MESSAGE + "]", handed.toString());
    }

    @Test
    public void smsFromANumberThatOnlyContainsTheServersIsNotASystemSms() throws Exception {
        // A longer number that merely ends with the server's digits must not match, so the
        // broadcast goes on with its one PDU.
        deliver(pdu("1" + SERVER, MESSAGE));
        assertEquals("[1]", passedOn.toString());
        // one kept while the server's number could not be read is checked again when processed
        CASConf.getDbHelper().getSimpleDao(CasSmsNotification.class)
                .create(new CasSmsNotification("+1" + SERVER, MESSAGE, new ServerDate()));
        // A row for that sender is stored directly, then the receiver is started with the
        // sync-only extra to process stored rows; the row is removed, yet the handler is never
        // called.
        new SmsReceiver().onReceive(app, new Intent().putExtra(SmsReceiver.EXTRA_START_SYNC_ONLY, true));
        await(() -> rows(CasSmsNotification.class) == 0);
        assertEquals("[]", handed.toString());
    }

    @Test
    public void smsArrivingWhileTheCardIsOutIsHandedOnWhenItIsMounted() throws Exception {
        // The app's files move to the card, and while the card is unmounted the system SMS is not
        // handed over.
        OnCard.use(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        deliver(pdu(SERVER, MESSAGE));
        assertEquals("[]", handed.toString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric registers the manifest's receivers by action alone, so this goes without the card's uri
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        // After the mount broadcast, the waiting SMS reaches the handler and its row is removed.
        await(() -> handed.size() == 1 && rows(CasSmsNotification.class) == 0);
        assertEquals("[+" + SERVER + " " + MESSAGE + "]", handed.toString());
    }

    @Test
    public void malformedAndOrdinarySmsGoOnToOtherAppsBesideASystemSms() throws Exception {
        // Three PDUs: bytes that do not parse, an SMS from another number, and one from the
        // server.
        deliver(new byte[] {1, 2, 3}, pdu("421905333444", "see you"), pdu(SERVER, MESSAGE));
        await(() -> handed.size() == 1 && rows(CasSmsNotification.class) == 0);
        assertEquals("[+" + SERVER + " " + MESSAGE + "]", handed.toString());
        // The messaging app still gets the broadcast with all three PDUs, while the server's SMS
        // is also handed to the app.
        assertEquals("[3]", passedOn.toString());
    }

    @Test
    public void systemMessageTheAppLeavesIsRefusedWithoutALicence() throws Exception {
        final List<Integer> observed = new ArrayList<Integer>();
        SystemMessageMananger.setObserver(new SystemMessageObserverIfc() {
            public void messageReceived(int key, String value) {
                observed.add(key);
            }
        });
        // With the handler answering false, the message must leave no CacSystemMessage row and no
        // observer call.
        appHandles = false;
        deliver(pdu(SERVER, MESSAGE));
        await(() -> handed.size() == 1 && rows(CasSmsNotification.class) == 0);
        assertEquals(0, rows(CacSystemMessage.class));
        assertEquals("[]", observed.toString());
    }
}
