/*
 * Drives contact backup, restore, cancellation, server errors and contact editing end to end. Each
 * test gets a fresh StubTestSupport, writes contacts through the resolver into the stub provider,
 * presses buttons on the real screens and waits with ClientTestSupport.idleUntil for the screen,
 * the server stub or the local provider to reach the expected state. Server behaviour is steered
 * through SyncStub and StubServer calls, while statistics reads the client's own record of the
 * latest sync. Most tests call provisionNewAccount first; the edit test shows the dialog seen
 * before that call.
 */
package com.torsavio.android.sync.baclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.widget.Button;

import com.torsavio.android.sync.baclient.activity.BAMain;
import com.torsavio.android.sync.baclient.activity.EditBAContactActivity;
import com.torsavio.android.sync.baclient.activity.RestoreAccount;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import server.SyncStub;

/**
 * Backing up and restoring contacts through the stub sync server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    private static final String NUMBER = "15550001111";
    /**
     * Raw contacts written by addContact carry this type together with NUMBER as account name.
     */
    private static final String ACCOUNT_TYPE = "com.torsavio.android.sync.baclient.account";

    /**
     * Rebuilt in setUp for every test, so each test has its own server on its own port; tearDown
     * stops it.
     */
    private StubTestSupport fDevice;
    private ContentResolver fResolver;

    @Before
    public void setUp() throws Exception {
        fResolver = RuntimeEnvironment.getApplication().getContentResolver();
        fDevice = new StubTestSupport(NUMBER);
    }

    @After
    public void tearDown() {
        fDevice.stop();
    }

    /** A contact of the BA account, as the contacts app stores it. */
    private long addContact(String name, String phone) {
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, NUMBER);
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE);
        // The new raw contact id is the last path segment of the returned URI; both data rows
        // point back to it through RAW_CONTACT_ID, and callers later use it to update, delete or
        // open the contact.
        long id = ContentUris.parseId(fResolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues nameRow = new ContentValues();
        nameRow.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        nameRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        nameRow.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        nameRow.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name);
        fResolver.insert(ContactsContract.Data.CONTENT_URI, nameRow);
        ContentValues phoneRow = new ContentValues();
        phoneRow.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        phoneRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phoneRow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        phoneRow.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        fResolver.insert(ContactsContract.Data.CONTENT_URI, phoneRow);
        return id;
    }

    /**
     * Clicks the main screen's left panel button and returns at once without waiting; in
     * cancelEndsTheSyncAsCancelled the same button then carries the cancel label.
     */
    private BAMain startSync() throws Exception {
        BAMain main = ClientTestSupport.mainScreen();
        ((Button) main.findViewById(R.id.panelLeftButton)).performClick();
        return main;
    }

    private BAMain syncNow() throws Exception {
        BAMain main = startSync();
        String success = main.getString(R.string.sync_status_success);
        // The assertion fails the test if idleUntil gives up before the success status text shows
        // on screen.
        assertTrue(ClientTestSupport.idleUntil(() -> ClientTestSupport.screenText(main).contains(success)));
        return main;
    }

    /**
     * Element 3 goes from "0" after a sync to "2" after one phone edit and one deletion, and back
     * to "0" after the next sync; element 1 reads "2" once a sync has been cancelled.
     */
    private String[] statistics() throws Exception {
        return fDevice.fClient.getMostRecentSyncOpStatus(true, NUMBER);
    }

    @Test
    public void backUpSendsTheContactsThenOnlyTheirChanges() throws Exception {
        fDevice.provisionNewAccount(NUMBER, "1234");
        long alice = addContact("Alice", "5551230001");
        addContact("Bob", "5551230002");
        long carol = addContact("Carol", "5551230003");
        BAMain main = syncNow();
        String user = fDevice.fServer.getUserName(NUMBER);
        // The server stub counts the three contacts under the user name it assigned to NUMBER, not
        // under the number itself.
        assertEquals(3, fDevice.fServer.getSyncStub().getContactCount(user));
        String screen = ClientTestSupport.screenText(main);
        assertTrue(screen, screen.contains(main.getString(R.string.sync_status_success)));
        // This only requires the character 3 somewhere in the screen text.
        assertTrue(screen, screen.contains("3"));
        assertEquals("0", statistics()[3]);

        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "5559999999");
        // The update touches only the phone row of Alice's raw contact, matched by raw contact id
        // and phone MIME type.
        fResolver.update(ContactsContract.Data.CONTENT_URI, phone, ContactsContract.Data.RAW_CONTACT_ID
            + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[] {Long.toString(alice),
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
        fResolver.delete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, carol), null, null);
        assertEquals("2", statistics()[3]);

        // The second sync has to carry the edit and the deletion, leaving two contacts on the
        // server, one of them with the new number.
        syncNow();
        assertEquals(2, fDevice.fServer.getSyncStub().getContactCount(user));
        assertTrue(fDevice.fServer.getSyncStub().getContacts(user).toString().contains("5559999999"));
        assertEquals("0", statistics()[3]);

        // another device's edit comes back to this one
        fDevice.fServer.getSyncStub().editContact(user, "5551230002", "5557777777");
        // phoneNumbers reads every local phone row, so the new number can only be there if this
        // sync brought it down.
        syncNow();
        assertTrue(phoneNumbers().contains("5557777777"));
    }

    @Test
    public void restoringTheAccountBringsTheServersContacts() throws Exception {
        // The server account is created with PIN 4321 and one vCard 2.1 contact before any screen
        // exists, so the restore has something to fetch; the PIN typed on the restore screen must
        // match it.
        fDevice.fServer.createAccount(NUMBER, "4321");
        fDevice.fServer.getSyncStub().addContact(fDevice.fServer.getUserName(NUMBER),
            "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Dora\r\nN:;Dora;;;\r\nTEL;CELL:5551112222\r\nEND:VCARD\r\n");
        ActivityController<RestoreAccount> controller = Robolectric.buildActivity(RestoreAccount.class).setup();
        RestoreAccount screen = controller.get();
        ((EditText) screen.findViewById(R.id.restorePinET)).setText("4321");
        ((Button) screen.findViewById(R.id.panelRightButton)).performClick();
        // Two separate waits: first the contact reaches the local provider, then the completion
        // dialog appears; controller.destroy ends the activity's lifecycle at the end of the test.
        assertTrue(ClientTestSupport.idleUntil(() -> contactNames().contains("Dora")));
        assertTrue(ClientTestSupport.idleUntil(() -> ClientTestSupport.dialogContains(screen.getString(R.string.restoreCompletedDlgText))));
        controller.destroy();
    }

    /**
     * Joins every phone number in the provider, from any account, with a ';' after each; no rows
     * give an empty string, and callers test the result with contains.
     */
    private String phoneNumbers() {
        Cursor phones = fResolver.query(ContactsContract.Data.CONTENT_URI,
            new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.Data.MIMETYPE + "=?",
            new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);
        StringBuilder all = new StringBuilder();
        while (phones.moveToNext()) {
            all.append(phones.getString(0)).append(';');
        }
        phones.close();
        return all.toString();
    }

    /**
     * Same shape as phoneNumbers, over the display names of structured-name rows.
     */
    private String contactNames() {
        Cursor names = fResolver.query(ContactsContract.Data.CONTENT_URI,
            new String[] {ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME},
            ContactsContract.Data.MIMETYPE + "=?",
            new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
        StringBuilder all = new StringBuilder();
        while (names.moveToNext()) {
            all.append(names.getString(0)).append(';');
        }
        names.close();
        return all.toString();
    }

    @Test
    public void cancelEndsTheSyncAsCancelled() throws Exception {
        fDevice.provisionNewAccount(NUMBER, "1234");
        addContact("Alice", "5551230001");
        // A 3000 delay on the server keeps the sync running long enough for the cancel click to
        // land while it is still in progress.
        fDevice.fServer.getSyncStub().setDelay(3000);
        BAMain main = startSync();
        String cancelLabel = main.getString(R.string.singleButtonCancelSync);
        Button button = (Button) main.findViewById(R.id.panelLeftButton);
        // the sync is running, not only queued, once it sends the contact
        String sending = main.getString(R.string.sending);
        assertTrue(ClientTestSupport.idleUntil(() -> cancelLabel.equals(button.getText().toString())
            && fDevice.fClient.isSyncOpInProgress(NUMBER) && ClientTestSupport.screenText(main).contains(sending)));
        button.performClick();
        assertTrue(ClientTestSupport.idleUntil(() -> !fDevice.fClient.isSyncOpInProgress(NUMBER)));
        assertEquals("2", statistics()[1]);
        // A new BAMain instance must still show the cancelled status, so the outcome has to be
        // read back from kept state and not from the first screen.
        BAMain again = Robolectric.buildActivity(BAMain.class).setup().get();
        String cancelled = main.getString(R.string.sync_status_cancel);
        assertTrue(ClientTestSupport.idleUntil(() -> ClientTestSupport.screenText(again).contains(cancelled)));
    }

    @Test
    public void serverFailuresEndTheSyncAsTheyShould() throws Exception {
        fDevice.provisionNewAccount(NUMBER, "1234");
        addContact("Alice", "5551230001");
        SyncStub sync = fDevice.fServer.getSyncStub();

        // a server that has moved is followed, and its new address kept
        sync.moveTo(fDevice.fServer.getWsgUrl() + "/moved");
        // After the redirect is followed, the settings provider's sync.url row holds the moved
        // base with /sync appended.
        syncNow();
        Cursor url = fResolver.query(Settings.SettingsTable.CONTENT_URI, new String[] {"value"},
            "name=?", new String[] {"sync.url"}, null);
        assertTrue(url.moveToFirst());
        assertEquals(fDevice.fServer.getWsgUrl() + "/moved/sync", url.getString(0));
        url.close();

        // busy: a sync that is not forced gives the minutes to wait, and sets the retry alarm
        sync.setBusy(120);
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("accountName", NUMBER);
        try {
            // Only accountName is passed, so the sync is not forced, and the call must throw
            // BAException with code 29.
            fDevice.fClient.initiateSyncNow(parameters, null);
            fail("the server is busy");
        } catch (BAException busy) {
            assertEquals(29, busy.getErrorCode());
            assertTrue(busy.getMessage(), busy.getMessage().endsWith(" 2 min(s)"));
        }
        long retryAt = System.currentTimeMillis() + 120000;
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class))
            .getScheduledAlarms().stream().anyMatch(alarm -> Math.abs(alarm.getTriggerAtMs() - retryAt) < 30000));
        // Binding the sync service directly and running doSynchronize through start and join gives
        // the same busy answer at that level: the finished operation's extras carry failure.retry
        // set to TRUE.
        IOperation busySync = ISyncManager.Stub.asInterface(fDevice.fSyncService.onBind(null))
            .doSynchronize(parameters, null);
        busySync.start();
        assertEquals(Boolean.TRUE, busySync.join().getExtras().get("failure.retry"));
        // Busy is cleared first so that the next part meets the credential refusal and not the
        // busy reply.
        sync.setBusy(0);

        // the PIN changed elsewhere: the sync credentials are refused
        fDevice.fServer.setPin(NUMBER, "9999");
        BAMain refused = startSync();
        String unauthorized = "25: " + refused.getString(R.string.EMSG_INVALID_ACCOUNT_ERROR);
        assertTrue(ClientTestSupport.idleUntil(() -> ClientTestSupport.dialogContains(unauthorized)));
    }

    @Test
    public void editingABackedUpContactOpensThePlatformEditor() throws Exception {
        // With no account provisioned yet, editing raw contact 1 must show the account-not-exist
        // dialog.
        EditBAContactActivity none = Robolectric.buildActivity(EditBAContactActivity.class,
            new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, 1)))
            .setup().get();
        assertTrue(ClientTestSupport.dialogContains(none.getString(R.string.account_not_exist_error)));

        fDevice.provisionNewAccount(NUMBER, "1234");
        long id = addContact("Alice", "5551230001");
        ActivityController<EditBAContactActivity> controller = Robolectric.buildActivity(EditBAContactActivity.class,
            new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id)))
            .setup();
        EditBAContactActivity edit = controller.get();
        assertTrue(ClientTestSupport.idleUntil(() -> shadowOf(edit).peekNextStartedActivity() != null));
        Intent editor = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, editor.getAction());
        // The expected URI appends the raw contact id to Contacts.CONTENT_URI, so the check relies
        // on the two ids coinciding in the stub provider.
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), editor.getData());
        // back from the editor, onStart runs before the result and opens no second editor
        controller.pause().stop().restart().resume();
        // idleUntil runs for about one second of wall time and its result is ignored;
        // getNextStartedActivity above already removed the first editor intent, and
        // peekNextStartedActivity leaves the queue untouched, so null means no second editor was
        // started.
        long end = System.currentTimeMillis() + 1000;
        ClientTestSupport.idleUntil(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(edit).peekNextStartedActivity());
    }
}
