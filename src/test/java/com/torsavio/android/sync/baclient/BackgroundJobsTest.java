/*
 * Robolectric tests of the syncs the client starts without the user: repeating schedule alarms,
 * server SMS, a retry after a lost network, alarms set again on boot, and a tablet build that
 * provisions through WSG. Each test builds its own device through provisionedDevice or
 * StubTestSupport. Background work is pushed along inside idleUntil loops by
 * deliverStartedServices, which hands the started services their intents. A sync is recognised
 * when its notification appears and the started notification then clears, and its result is read
 * from the stub server's contact count. tearDown stops the device and empties the receiver's
 * static property cache, so one test's tablet settings do not reach the next.
 */
package com.torsavio.android.sync.baclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.torsavio.android.sync.baclient.activity.NewAccount;
import com.torsavio.android.sync.motorolaflemingbaclient.R;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.receivers.ReceiversTest;
import com.torsavio.android.sync.receivers.SmsBroadcastReceiver;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.sync.handler.NotificationHandler;
import com.torsavio.sync.service.session.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * The syncs that the program starts by itself: schedule alarms, server SMS, retries, and the
 * alarms set again after a reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private static final String NUMBER = "15550001111";
    private static final String NEW_NUMBER = "15550002222";

    /**
     * The Robolectric application, whose content resolver, alarm shadow and notification shadow
     * are shared with the code under test.
     */
    private final Application fApp = RuntimeEnvironment.getApplication();
    private StubTestSupport fDevice;

    /** A provisioned phone on an evening schedule. */
    private void provisionedDevice() throws Exception {
        // Provisions the account with PIN 1234 and then puts it on the evening schedule, which
        // leaves the repeating alarm that fireScheduleAlarm looks for.
        fDevice = new StubTestSupport(NUMBER);
        fDevice.provisionNewAccount(NUMBER, "1234");
        fDevice.fClient.setSyncSchedule(SyncScheduleEnum.EVERY_EVENING, NUMBER);
        // each sync lasts long enough to see its notification
        fDevice.fServer.getSyncStub().setDelay(500);
    }

    @After
    public void tearDown() throws Exception {
        // fDevice stays null when a test fails before building it, and stop is then skipped.
        if (fDevice != null) {
            fDevice.stop();
        }
        // Null empties SmsBroadcastReceiver's static cache, so the next test reads its properties
        // afresh instead of the tablet set left here.
        receiverSystemProperties(null);
    }

    private void addContact(String name) {
        addContact(NUMBER, name);
    }

    private void addContact(String account, String name) {
        // Inserts a raw contact under the given account and the app's account type, then a
        // structured-name row linked to it by the id parsed from the returned URI; each call adds
        // one contact to the server count after a sync.
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, account);
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, fApp.getString(R.string.account_type));
        long id = ContentUris.parseId(fApp.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues nameRow = new ContentValues();
        nameRow.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        nameRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        nameRow.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        fApp.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, nameRow);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(fApp.getSystemService(android.app.AlarmManager.class));
    }

    private void fireScheduleAlarm() {
        // Fires the first alarm with a positive interval, which is the repeating schedule alarm;
        // get() throws if there is none, and the test fails.
        alarms().fireAlarm(alarms().getScheduledAlarms().stream().filter(alarm -> alarm.getIntervalMs() > 0)
            .findFirst().get());
    }

    private boolean notificationShows(int text) {
        // Looks the notification up by id, using the string resource id as the notification id.
        return shadowOf(fApp.getSystemService(NotificationManager.class)).getNotification(text) != null;
    }

    /** Hands the started services their intents until the condition holds. */
    private boolean deliverUntil(Callable<Boolean> condition) throws Exception {
        // Every poll first delivers the pending started-service intents, so services started by
        // alarms, broadcasts or SMS actually run.
        return ClientTestSupport.idleUntil(() -> {
            fDevice.deliverStartedServices();
            return condition.call();
        });
    }

    private Intent backgroundSync() throws Exception {
        return backgroundSync(R.string.sync_operation_started);
    }

    /**
     * Hands the started services their intents until a background sync has shown the notification
     * and ended.
     * @return the client service's intent of that sync, or null if none started within 3 s
     */
    private Intent backgroundSync(int notification) throws Exception {
        List<Intent> started = new ArrayList<Intent>();
        // A sync has 3 s to start at all; after that, null tells the caller that nothing began.
        long end = System.currentTimeMillis() + 3000;
        // addAll returns true once at least one intent has been delivered, which ends the loop;
        // otherwise the loop ends when the 3 s have passed.
        ClientTestSupport.idleUntil(() -> started.addAll(fDevice.deliverStartedServices())
            || System.currentTimeMillis() > end);
        if (started.isEmpty()) {
            return null;
        }
        // The given notification must show and then the started notification must clear, so the
        // sync has ended before the server is read.
        assertTrue(ClientTestSupport.idleUntil(() -> notificationShows(notification)));
        assertTrue(ClientTestSupport.idleUntil(() -> !notificationShows(R.string.sync_operation_started)));
        // Only the first intent delivered is returned; any others from the same pass are ignored.
        return started.get(0);
    }

    private int serverContacts() {
        // Counts the contacts the stub holds for the server user name mapped to NUMBER.
        return fDevice.fServer.getSyncStub().getContactCount(fDevice.fServer.getUserName(NUMBER));
    }

    @Test
    public void scheduleAlarmSyncsChangedContactsOrAfter28Days() throws Exception {
        // the account's stored preferences tell of a last successful sync 28 days ago
        Preferences account = new PreferencesService(new File(fApp.getFilesDir(), "prefs"))
            .getPreferences("Session_" + NUMBER);
        // The last successful contacts sync is set FORCE_SYNC_TIME in the past and stored before
        // provisionedDevice builds the device.
        account.putLong("lastSuccessfulSyncTime_contacts", System.currentTimeMillis() - NotificationHandler.FORCE_SYNC_TIME);
        account.store();
        provisionedDevice();
        fireScheduleAlarm();
        // a forced scheduled sync, though nothing changed
        assertEquals(4, backgroundSync().getParcelableExtra("OP_TRIGGER", Intent.class)
            .getIntExtra("com.torsavio.android.sync.extra.SYNC_TYPE", 0));

        // nothing changed since that sync
        fireScheduleAlarm();
        // Null means that the alarm started no service within 3 s.
        assertNull(backgroundSync());

        // After one contact is added, the alarm must sync with trigger type 2, and the stub must
        // hold exactly that contact.
        addContact("Alice");
        fireScheduleAlarm();
        assertEquals(2, backgroundSync().getParcelableExtra("OP_TRIGGER", Intent.class)
            .getIntExtra("com.torsavio.android.sync.extra.SYNC_TYPE", 0));
        assertEquals(1, serverContacts());
    }

    /** An SMS from the server arrives. */
    private void receiveSms(String text) {
        // An ordered SMS_RECEIVED broadcast with one PDU from a fixed sender, built by
        // ReceiversTest.deliverPdu from the text.
        fApp.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
            .putExtra("pdus", new Object[] {ReceiversTest.deliverPdu("15550009999", text)}), null);
    }

    @Test
    public void serverSmsSyncsTheDeviceAccount() throws Exception {
        provisionedDevice();
        addContact("Alice");
        receiveSms("//F1 TYPE=SAS;");
        // The SMS-started sync must name NUMBER as its account and upload the one contact.
        assertEquals(NUMBER, backgroundSync().getStringExtra("com.torsavio.android.sync.extra.ACCOUNT_NAME"));
        assertEquals(1, serverContacts());
    }

    @Test
    public void syncThatLosesTheNetworkIsRetriedAtTheNextAlarm() throws Exception {
        provisionedDevice();
        addContact("Alice");
        // the sync server's port is closed: the scheduled sync loses the network
        ServerSocket socket = new ServerSocket(0);
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/sync";
        socket.close();
        Map<String, Object> urls = new HashMap<String, Object>();
        urls.put("sm_connection_url", closed);
        urls.put("accountName", NUMBER);
        // Points the account's sync URL at the closed port; the map carries the account name
        // together with the URL.
        fDevice.fClient.applySettings(urls);
        fireScheduleAlarm();
        // Waits for the failed notification instead of the started one; the returned intent is not
        // used, and the stub must still hold no contacts.
        backgroundSync(R.string.sync_operation_failed);
        assertEquals(0, serverContacts());

        // the next alarm finds the sync flagged for retry
        urls.put("sm_connection_url", fDevice.fServer.getSyncUrl());
        // The same map is applied again, now with the stub's real sync URL.
        fDevice.fClient.applySettings(urls);
        fireScheduleAlarm();
        Intent retry = backgroundSync();
        // The retry is recognised by the action of its trigger intent, not by a sync type.
        assertEquals("com.torsavio.android.sync.notifications.ACTION_RETRY_PENDING",
            retry.getParcelableExtra("OP_TRIGGER", Intent.class).getAction());
        assertEquals(1, serverContacts());
    }

    @Test
    public void bootSetsTheStoredAlarmsAgain() throws Exception {
        provisionedDevice();
        // Snapshot of the alarm times, normalised by alarmTimes so that repeating alarms set again
        // compare equal.
        List<Long> before = alarmTimes();
        assertFalse(before.isEmpty());
        // getNextScheduledAlarm removes the alarm it returns, so the empty loop drains every
        // alarm, as a reboot would.
        while (alarms().getNextScheduledAlarm() != null) {
            // the reboot clears the alarms
        }
        // The boot broadcast; deliverUntil then runs the started services until the same list of
        // times is set again, compared in order.
        fApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(deliverUntil(() -> before.equals(alarmTimes())));
    }

    private List<Long> alarmTimes() {
        // A repeating alarm's trigger is taken modulo its interval: with a day of 86,400,000 ms,
        // triggers at 100,000,000 and 186,400,000 both give 13,600,000. A one-shot alarm keeps its
        // exact time.
        List<Long> times = new ArrayList<Long>();
        // a repeating alarm set again moves to its next time of day
        alarms().getScheduledAlarms().forEach(alarm -> times.add(alarm.getIntervalMs() > 0
            ? alarm.getTriggerAtMs() % alarm.getIntervalMs() : alarm.getTriggerAtMs()));
        return times;
    }

    /** SmsBroadcastReceiver keeps assets/system.properties in a static cache once read. */
    private static void receiverSystemProperties(Properties properties) throws Exception {
        // Reflection reaches the private static field by its name, so renaming that field breaks
        // these tests; the null target selects the static field.
        Field cache = SmsBroadcastReceiver.class.getDeclaredField("fSystemInfoProperties");
        cache.setAccessible(true);
        cache.set(null, properties);
    }

    /**
     * A tablet build: its system.properties say device_tablet_type=true to the receivers, and the
     * sync service's stored session says so before the service starts.
     */
    private void tabletBuild() throws Exception {
        Properties tablet = new Properties();
        tablet.setProperty("device_tablet_type", "true");
        receiverSystemProperties(tablet);
        // The session preferences are keyed by Session's class name and stored now, before
        // StubTestSupport starts the sync service.
        Preferences session = new PreferencesService(new File(fApp.getFilesDir(), "prefs"))
            .getPreferences(Session.class.getName());
        session.putBoolean("device_tablet_type", true);
        session.store();
    }

    private String scheduleRule() {
        // Reads the contacts schedule rule that the device stored for NUMBER's account.
        return Dataclasses.DataclassSettings.getByDataclassName(NUMBER, fApp.getContentResolver(), "contacts")
            .getSyncScheduleRule();
    }

    @Test
    public void tabletProvisionsThroughWsgAndSyncsAsTheServerAsks() throws Exception {
        // tabletBuild must run before the device is built, so the services start with the tablet
        // settings.
        tabletBuild();
        fDevice = new StubTestSupport(NUMBER);
        NewAccount screen = ClientTestSupport.newAccountNext();
        // the device account under the number, then the first backup, and the screen closes
        assertTrue(ClientTestSupport.idleUntil(() -> screen.isFinishing()));
        assertTrue(ClientTestSupport.deviceHasAccount(NUMBER));
        // The server's device user is found by the number and by "35" plus the number, the same
        // device id that registerSyncService gives the phone.
        String deviceUser = fDevice.fServer.getDeviceUserName(NUMBER, "35" + NUMBER);
        assertNotNull(deviceUser);
        // the schedule is an attribute of the end point (WSG task 6)
        fDevice.fClient.setSyncSchedule(SyncScheduleEnum.EVERY_EVENING, NUMBER);
        // The rule the server holds must equal the rule stored on the device.
        assertEquals(fDevice.fServer.getScheduleRule(NUMBER), scheduleRule());
        // provisioning again stores a new rule and reads it back from the end point (task 4)
        fDevice.provisionNewAccount(NUMBER, fDevice.fServer.getPin(NUMBER));
        assertEquals(fDevice.fServer.getScheduleRule(NUMBER), scheduleRule());
        // the end point's attributes are read, not modified
        Map<String, Object> account = new HashMap<String, Object>();
        account.put("accountName", NUMBER);
        // Binds the sync service directly and calls doRetrieveAttribues for the account; join
        // waits for the operation, and its first result must hold an attribute_result entry.
        IOperation retrieve = ISyncManager.Stub.asInterface(fDevice.fSyncService.onBind(null))
            .doRetrieveAttribues(account);
        retrieve.start();
        assertTrue(((Map) retrieve.join().getExtras().get("results_0")).containsKey("attribute_result"));

        // The sync delay is set only from here on, so the coming syncs last long enough for their
        // notification to be seen.
        fDevice.fServer.getSyncStub().setDelay(500);
        addContact("Alice");
        // the PIN changed elsewhere: the sync goes on with the end point's own credentials
        fDevice.fServer.setPin(NUMBER, "9999");
        // The SMS names the device user found above, with action 1.
        receiveSms("//F1 TYPE=SAS;ACTION=1;DEVICEUSERNAME=" + deviceUser + ";");
        assertEquals(NUMBER, backgroundSync().getStringExtra("com.torsavio.android.sync.extra.ACCOUNT_NAME"));
        assertEquals(1, serverContacts());

        // the server tells of the device's new number
        shadowOf(fApp.getSystemService(TelephonyManager.class)).setLine1Number(NEW_NUMBER);
        // The phone's own number is changed first; the SMS then gives the new number with action
        // 2.
        receiveSms("//F1 TYPE=SAS;ACTION=2;NewMdn=" + NEW_NUMBER + ";DEVICEUSERNAME=" + deviceUser + ";");
        // Waits until the first account of the app's type is named NEW_NUMBER; index 0 takes that
        // account to be the only one.
        assertTrue(deliverUntil(() -> AccountManager.get(fApp).getAccountsByType(
            fApp.getString(R.string.account_type))[0].name.equals(NEW_NUMBER)));
        // the next schedule alarm backs up a contact added since, under the new number
        String user = fDevice.fServer.getUserName(NUMBER);
        addContact(NEW_NUMBER, "Kofi");
        fireScheduleAlarm();
        assertEquals(NEW_NUMBER, backgroundSync().getStringExtra("com.torsavio.android.sync.extra.ACCOUNT_NAME"));
        assertEquals(2, fDevice.fServer.getSyncStub().getContactCount(user));
    }
}
