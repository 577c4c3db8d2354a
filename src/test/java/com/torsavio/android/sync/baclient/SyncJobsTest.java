package com.torsavio.android.sync.baclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Button;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.activity.BAMain;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contacts.ContactsProviderStub;

/**
 * Backing up and restoring contacts through the stub sync server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    private static final String NUMBER = "15550001111";
    private static final String ACCOUNT_TYPE = "com.torsavio.android.sync.baclient.account";

    private StubTestSupport fDevice;
    private ContentResolver fResolver;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        fResolver = RuntimeEnvironment.getApplication().getContentResolver();
        fDevice = new StubTestSupport(NUMBER);
        fDevice.provisionNewAccount(NUMBER, "1234");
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

    private BAMain syncNow() throws Exception {
        BAMain main = Robolectric.buildActivity(BAMain.class).setup().get();
        long end = System.currentTimeMillis() + 3000;
        ClientTestSupport.idleUntil(() -> System.currentTimeMillis() > end);
        ((Button) main.findViewById(R.id.panelLeftButton)).performClick();
        String success = main.getString(R.string.sync_status_success);
        assertTrue(ClientTestSupport.idleUntil(() -> ((TextView) main.findViewById(R.id.baMainAppStatusTV))
            .getText().toString().contains(success)
            || ClientTestSupport.screenText(main).contains(success)));
        return main;
    }

    private String[] statistics() throws Exception {
        return fDevice.fClient.getMostRecentSyncOpStatus(true, NUMBER);
    }

    @Test
    public void backUpSendsTheContactsThenOnlyTheirChanges() throws Exception {
        long alice = addContact("Alice", "5551230001");
        addContact("Bob", "5551230002");
        long carol = addContact("Carol", "5551230003");
        BAMain main = syncNow();
        String user = fDevice.fServer.getUserName(NUMBER);
        assertEquals(3, fDevice.fServer.getSyncStub().getContactCount(user));
        String screen = ClientTestSupport.screenText(main);
        assertTrue(screen, screen.contains(main.getString(R.string.sync_status_success)));
        assertTrue(screen, screen.contains("3"));
        assertEquals("0", statistics()[3]);

        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "5559999999");
        fResolver.update(ContactsContract.Data.CONTENT_URI, phone, ContactsContract.Data.RAW_CONTACT_ID
            + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[] {Long.toString(alice),
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
        fResolver.delete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, carol), null, null);
        assertEquals("2", statistics()[3]);

        syncNow();
        assertEquals(2, fDevice.fServer.getSyncStub().getContactCount(user));
        assertTrue(fDevice.fServer.getSyncStub().getContacts(user).toString().contains("5559999999"));
        assertEquals("0", statistics()[3]);
    }
}
