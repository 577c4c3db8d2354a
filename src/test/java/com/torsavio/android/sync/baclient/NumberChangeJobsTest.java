/*
 * Provisions the account under OLD_NUMBER, makes a backup, then changes the telephony line number
 * and follows the app from the main screen to MDNChanged, where the PIN moves the account to
 * NEW_NUMBER. It then checks that the server, AccountManager, the tracked-account preference, the
 * scheduled alarms and the last-backup text all follow the new number. The steps must run in this
 * order, since each relies on the state the one before left. setUp provisions before every test
 * and tearDown stops the stub.
 */
package com.torsavio.android.sync.baclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.torsavio.android.sync.baclient.activity.BAMain;
import com.torsavio.android.sync.baclient.activity.MDNChanged;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The jobs of a provisioned phone whose device number changes.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberChangeJobsTest {
    private static final String OLD_NUMBER = "15550004444";
    private static final String NEW_NUMBER = "15550005555";

    private StubTestSupport fDevice;

    @Before
    public void setUp() throws Exception {
        // The stub starts with OLD_NUMBER as the device number, and an account is provisioned for
        // it with PIN 1234.
        fDevice = new StubTestSupport(OLD_NUMBER);
        fDevice.provisionNewAccount(OLD_NUMBER, "1234");
    }

    @After
    public void tearDown() {
        fDevice.stop();
    }

    @Test
    public void newNumberTakesTheAccountAfterThePin() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BAMain backup = ClientTestSupport.mainScreen();
        // a backup under the old number
        backup.findViewById(R.id.panelLeftButton).performClick();
        String success = backup.getString(R.string.sync_status_success);
        // Waits for the success status so the backup has ended before the number changes.
        assertTrue(ClientTestSupport.idleUntil(() -> ClientTestSupport.screenText(backup).contains(success)));
        // The new Line1Number is what the app sees as the changed device number on its next sync.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(NEW_NUMBER);
        BAMain main = ClientTestSupport.mainScreen();
        // A sync from a fresh main screen detects the change and launches MDNChanged.
        main.findViewById(R.id.panelLeftButton).performClick();
        assertTrue(ClientTestSupport.idleUntil(() -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && MDNChanged.class.getName().equals(next.getComponent().getClassName());
        }));
        Intent changed = shadowOf(main).getNextStartedActivity();

        ActivityController<MDNChanged> controller = Robolectric.buildActivity(MDNChanged.class, changed).setup();
        MDNChanged screen = controller.get();
        // The right button is pressed once before the PIN is typed and again to submit it.
        screen.findViewById(R.id.panelRightButton).performClick();
        ((EditText) screen.findViewById(R.id.pinET)).setText("1234");
        screen.findViewById(R.id.panelRightButton).performClick();
        assertTrue(ClientTestSupport.idleUntil(() -> screen.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Afterwards only the new number has an account, on the server and on the device.
        assertTrue(fDevice.fServer.hasAccount(NEW_NUMBER));
        assertFalse(fDevice.fServer.hasAccount(OLD_NUMBER));
        Account[] accounts = AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type));
        assertEquals(1, accounts.length);
        assertEquals(NEW_NUMBER, accounts[0].name);

        // Main gets MDNChanged's result by hand and sets itself up again for the new number.
        shadowOf(main).receiveResult(changed, Activity.RESULT_OK, null);
        // the main screen set up again for the new number
        assertTrue(ClientTestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(NEW_NUMBER, app.getSharedPreferences("BA_APP_PREFERENCES", 0)
            .getString("BA_TRACKED_ACCOUNT_NAME", null));
        controller.destroy();
        // the schedule goes on under the new number, and the main screen shows the last backup
        Set<String> alarmAccounts = new HashSet<String>();
        // Each scheduled alarm's intent carries accountName; gathering them into a set shows that
        // every alarm is for the new number.
        shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().forEach(alarm ->
            alarmAccounts.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("accountName")));
        assertEquals(Collections.singleton(NEW_NUMBER), alarmAccounts);
        // A new main screen still shows the success of the backup made under the old number.
        assertTrue(ClientTestSupport.screenText(ClientTestSupport.mainScreen()).contains(success));
    }
}
