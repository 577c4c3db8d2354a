/*
 * Runs the main-screen jobs of a provisioned phone against the stub server: changing the PIN, the
 * update check on sync, setting the evening schedule, pointing the session at other server URLs
 * from the debug panel and resetting it, and answering a PIN changed on the server. setUp
 * provisions NUMBER with PIN 1234 before every test, and tearDown stops the stub. Robolectric
 * starts no activity on its own, so each test builds the screens it needs from the launched
 * intents and hands results between them with receiveResult. Background work is awaited with
 * ClientTestSupport.idleUntil.
 */
package com.torsavio.android.sync.baclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.accounts.AccountManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.activity.BAMain;
import com.torsavio.android.sync.baclient.activity.ChangePinAuthenticate;
import com.torsavio.android.sync.baclient.activity.ChangePinNewPin;
import com.torsavio.android.sync.baclient.activity.DebugPanelActivity;
import com.torsavio.android.sync.baclient.activity.PinChanged;
import com.torsavio.android.sync.baclient.activity.SoftwareUpdateActivity;
import com.torsavio.android.sync.motorolaflemingbaclient.R;
import com.torsavio.android.sync.provider.Dataclasses;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import server.StubServer;

/**
 * The jobs of a phone whose account is provisioned, from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisionedJobsTest {
    private static final String NUMBER = "15550001111";

    private StubTestSupport fDevice;

    @Before
    public void setUp() throws Exception {
        fDevice = new StubTestSupport(NUMBER);
        fDevice.provisionNewAccount(NUMBER, "1234");
    }

    @After
    public void tearDown() {
        fDevice.stop();
    }

    @Test
    public void changePinOnTheServer() throws Exception {
        // a device with no mobile radio, and no Wi-Fi network either
        android.net.ConnectivityManager connectivity = RuntimeEnvironment.getApplication()
            .getSystemService(android.net.ConnectivityManager.class);
        // Mobile has no network info and Wi-Fi reports disconnected; even so, the test expects the
        // new PIN to reach the stub server.
        shadowOf(connectivity).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI,
            org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, false, android.net.NetworkInfo.State.DISCONNECTED));
        BAMain main = ClientTestSupport.mainScreen();
        // Menu item 2 launches ChangePinAuthenticate.
        main.onOptionsItemSelected(new RoboMenuItem(2));
        Intent authIntent = shadowOf(main).getNextStartedActivity();
        ChangePinAuthenticate auth = Robolectric.buildActivity(ChangePinAuthenticate.class, authIntent).setup().get();
        ((EditText) auth.findViewById(R.id.restorePinET)).setText("1234");
        ((Button) auth.findViewById(R.id.panelRightButton)).performClick();
        Intent newPinIntent = shadowOf(auth).getNextStartedActivity();
        ChangePinNewPin newPin = Robolectric.buildActivity(ChangePinNewPin.class, newPinIntent).setup().get();
        ((EditText) newPin.findViewById(R.id.pinET)).setText("5678");
        ((EditText) newPin.findViewById(R.id.pinConfirmET)).setText("5678");
        ((Button) newPin.findViewById(R.id.panelCenterButton)).performClick();
        // Results are chained by hand: ChangePinNewPin's goes to ChangePinAuthenticate, whose own
        // result then goes to main, after which the server holds the new PIN.
        Intent data = shadowOf(newPin).getResultIntent();
        shadowOf(auth).receiveResult(newPinIntent, Activity.RESULT_OK, data);
        shadowOf(main).receiveResult(authIntent, Activity.RESULT_OK, shadowOf(auth).getResultIntent());

        assertTrue(ClientTestSupport.idleUntil(() -> "5678".equals(fDevice.fServer.getPin(NUMBER))));
        assertTrue(ClientTestSupport.idleUntil(() -> ClientTestSupport.dialogShows(main.getString(R.string.pinSuccess))));
        // The client's stored PIN follows the change: the old one no longer checks and the new one
        // does.
        assertFalse(fDevice.fClient.checkPin("1234"));
        assertTrue(fDevice.fClient.checkPin("5678"));
    }

    @Test
    public void updateCheckOpensTheUpdateScreenOnlyWhenOneIsOffered() throws Exception {
        // With an update offered at status 2, the sync launches SoftwareUpdateActivity and passes
        // that status in failure.status.
        fDevice.fServer.offerUpdate(2, "127.0.0.1/update");
        BAMain main = ClientTestSupport.mainScreen();
        ((Button) main.findViewById(R.id.panelLeftButton)).performClick();
        assertTrue(ClientTestSupport.idleUntil(() -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && SoftwareUpdateActivity.class.getName().equals(next.getComponent().getClassName());
        }));
        Intent update = shadowOf(main).getNextStartedActivity();
        assertEquals(2, update.getIntExtra("failure.status", 0));
        SoftwareUpdateActivity screen = Robolectric.buildActivity(SoftwareUpdateActivity.class, update).setup().get();
        assertNotNull(screen.findViewById(R.id.updateTV));

        // With status 0 and no URL, the sync ends in success and no update screen is launched.
        fDevice.fServer.offerUpdate(0, null);
        BAMain again = ClientTestSupport.mainScreen();
        ((Button) again.findViewById(R.id.panelLeftButton)).performClick();
        String success = again.getString(R.string.sync_status_success);
        assertTrue(ClientTestSupport.idleUntil(() -> ClientTestSupport.screenText(again).contains(success)));
        Intent next = shadowOf(again).getNextStartedActivity();
        // next is null when nothing was launched at all, which also passes.
        assertTrue(next == null || !SoftwareUpdateActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    @Test
    public void eveningScheduleIsStoredUploadedAndShown() throws Exception {
        // Kept so the wait can tell the new rule from the old one.
        String before = storedRule();
        BAMain main = ClientTestSupport.mainScreen();
        // Menu item 1 opens the schedule choice; items are clicked by the enum's ordinal, so the
        // dialog's order must match SyncScheduleEnum.
        main.onOptionsItemSelected(new RoboMenuItem(1));
        AlertDialog schedule = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(schedule).clickOnItem(SyncScheduleEnum.EVERY_EVENING.ordinal());
        // the stored rule starts between 18:00 and 23:59, and the server has it
        assertTrue(ClientTestSupport.idleUntil(() -> !storedRule().equals(before)
            && storedRule().matches("D1 (1[89]|2[0-3])[0-5]\\d") && storedRule().equals(fDevice.fServer.getScheduleRule(NUMBER))));
        assertTrue(ClientTestSupport.idleUntil(() -> SyncScheduleEnum.EVERY_EVENING.getDescription().equals(
            ((TextView) main.findViewById(R.id.baMainNextUpdateValueTV)).getText().toString())));
        // and its alarm is set for that time of day
        int hour = Integer.parseInt(storedRule().substring(3, 5));
        int minute = Integer.parseInt(storedRule().substring(5, 7));
        // Any scheduled alarm whose trigger time, read in the default time zone, has that hour and
        // minute passes.
        assertTrue(ClientTestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class))
            .getScheduledAlarms().stream().anyMatch(alarm -> {
                java.util.Calendar at = java.util.Calendar.getInstance();
                at.setTimeInMillis(alarm.getTriggerAtMs());
                return at.get(java.util.Calendar.HOUR_OF_DAY) == hour && at.get(java.util.Calendar.MINUTE) == minute;
            })));

        // without the account's contacts settings row, the choice ends in an error dialog
        RuntimeEnvironment.getApplication().getContentResolver().delete(
            Dataclasses.DataclassSettings.CONTENT_URI, null, null);
        main.onOptionsItemSelected(new RoboMenuItem(1));
        // Picking a schedule after every DataclassSettings row is deleted ends in an error dialog
        // that names the account.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SyncScheduleEnum.EVERY_MORNING.ordinal());
        assertTrue(ClientTestSupport.idleUntil(() -> ClientTestSupport.dialogContains("No contacts settings for " + NUMBER)));
    }

    /**
     * Reads the schedule rule from NUMBER's contacts settings row.
     */
    private static String storedRule() {
        return Dataclasses.DataclassSettings.getByDataclassName(NUMBER,
            RuntimeEnvironment.getApplication().getContentResolver(), "contacts").getSyncScheduleRule();
    }

    @Test
    public void debugPanelUrlsReachTheSessionAndResetClearsIt() throws Exception {
        // A second stub server for the debug panel to point the session at; it is stopped in
        // finally whatever the outcome.
        StubServer other = new StubServer(0);
        other.start();
        try {
            // This server offers an update, so an update check against it shows whether the new
            // URLs took effect.
            other.offerUpdate(1, "127.0.0.1/update");
            // only the AM URL row is stored
            RuntimeEnvironment.getApplication().getContentResolver().delete(
                com.torsavio.android.sync.provider.Settings.SettingsTable.CONTENT_URI, "name=? or name=?",
                new String[] {"sync.url", "wsg.url"});
            DebugPanelActivity panel = Robolectric.buildActivity(DebugPanelActivity.class).setup().get();
            ListView items = (ListView) panel.findViewById(R.id.DebugPanelLV);
            // Row 2 of the panel opens the URL dialog, and row 0 further down resets the
            // application.
            shadowOf(items).performItemClick(2);
            android.app.Dialog urls = ShadowDialog.getLatestDialog();
            ((EditText) urls.findViewById(R.id.Am_urlET)).setText(other.getAmUrl());
            ((EditText) urls.findViewById(R.id.syncml_urlET)).setText(other.getSyncUrl());
            ((EditText) urls.findViewById(R.id.wsg_urlET)).setText(other.getWsgUrl());
            ((Button) urls.findViewById(R.id.panelLeftButton)).performClick();
            // The confirmation is accepted whether it shows as a plain dialog or as the message of
            // the latest alert.
            assertTrue(ClientTestSupport.idleUntil(() -> ClientTestSupport.dialogShows(panel.getString(R.string.syncUrlUpdated))
                || ShadowAlertDialog.getLatestAlertDialog() != null
                && ClientTestSupport.dialogMessage(ShadowAlertDialog.getLatestAlertDialog()).contains(panel.getString(R.string.syncUrlUpdated))));
            try {
                // The default server offers no update here, so a BAException with code 13 proves
                // the session now uses the other server.
                fDevice.fClient.doUpdatesCheck(null);
                fail("the other server offers an update");
            } catch (BAException offered) {
                assertEquals(13, offered.getErrorCode());
            }

            // Reset removes the account from AccountManager.
            shadowOf(items).performItemClick(0);
            assertTrue(ClientTestSupport.idleUntil(() -> ClientTestSupport.dialogShows(panel.getString(R.string.applicationReset))));
            assertEquals(0, AccountManager.get(panel).getAccountsByType(
                panel.getString(R.string.account_type)).length);
            // the session is back to its defaults: provisioning is possible again, at the default AM URL
            Map<String, Object> configuration = new HashMap<String, Object>();
            configuration.put("PIN", "1234");
            try {
                // Provisioning is allowed again but fails with code 5, since nothing answers at
                // the default AM URL.
                fDevice.fClient.createAccount(configuration);
                fail("the default AM URL has no server");
            } catch (BAException unreachable) {
                assertEquals(5, unreachable.getErrorCode());
            }
        } finally {
            other.stop();
        }
    }

    @Test
    public void pinChangedElsewhereIsAskedForAndKept() throws Exception {
        // The PIN is changed on the server alone, so the call that follows the schedule choice
        // ends in a launch of PinChanged.
        fDevice.fServer.setPin(NUMBER, "9999");
        BAMain main = ClientTestSupport.mainScreen();
        main.onOptionsItemSelected(new RoboMenuItem(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SyncScheduleEnum.EVERY_EVENING.ordinal());
        assertTrue(ClientTestSupport.idleUntil(() -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && PinChanged.class.getName().equals(next.getComponent().getClassName());
        }));
        ActivityController<PinChanged> controller = Robolectric.buildActivity(PinChanged.class, shadowOf(main).getNextStartedActivity())
            .setup();
        PinChanged screen = controller.get();
        // The right button is pressed once before the PIN is typed and again to submit it.
        screen.findViewById(R.id.panelRightButton).performClick();
        ((EditText) screen.findViewById(R.id.pinET)).setText("9999");
        screen.findViewById(R.id.panelRightButton).performClick();
        // The accepted PIN is stored under BA_PIN in the app's preferences.
        assertTrue(ClientTestSupport.idleUntil(() -> "9999".equals(screen.getSharedPreferences(
            "BA_APP_PREFERENCES", 0).getString("BA_PIN", null))));
        controller.destroy();
    }
}
