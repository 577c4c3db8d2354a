/*
 * Robolectric tests of account creation, restore by PIN and PIN recovery, each driving a real
 * screen against a stub server for one phone number. Screens finish their work on other threads,
 * so every check polls through ClientTestSupport.idleUntil, which runs the main looper until the
 * condition holds. Each test that builds a RestoreAccount destroys its controller at the end, and
 * the stub device is stopped after every test.
 */
package com.torsavio.android.sync.baclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Button;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.activity.NewAccount;
import com.torsavio.android.sync.baclient.activity.RestoreAccount;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The account jobs of the phone, from their screens through the services to the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String NUMBER = "15550001111";

    /**
     * A fresh stub server and client for NUMBER, created before and stopped after each test, so no
     * account carries over between tests.
     */
    private StubTestSupport fDevice;

    @Before
    public void setUp() throws Exception {
        fDevice = new StubTestSupport(NUMBER);
    }

    @After
    public void tearDown() {
        fDevice.stop();
    }

    @Test
    public void newAccountIsProvisionedOnTheDeviceAndTheServer() throws Exception {
        // Opens NewAccount and presses Next once the generated PIN shows; the account is then made
        // in the background, and the checks below wait for it.
        NewAccount screen = ClientTestSupport.newAccountNext();
        assertTrue(ClientTestSupport.idleUntil(() -> ClientTestSupport.deviceHasAccount(NUMBER)));
        // Both sides must hold the account: the server stub, the client's provisioning and a
        // schedule rule stored on the server.
        assertTrue(fDevice.fServer.hasAccount(NUMBER));
        assertTrue(fDevice.fClient.isSyncServiceProvisioned());
        assertNotNull(fDevice.fServer.getScheduleRule(NUMBER));
        // the first backup follows, and the screen closes
        assertTrue(ClientTestSupport.idleUntil(() -> screen.isFinishing()));
    }

    /**
     * Types the PIN into the restore field, presses the right panel button to send it, and returns
     * the same screen.
     */
    private RestoreAccount enterRestorePin(RestoreAccount screen, String pin) {
        ((EditText) screen.findViewById(R.id.restorePinET)).setText(pin);
        ((Button) screen.findViewById(R.id.panelRightButton)).performClick();
        return screen;
    }

    @Test
    public void restoreOwnAccountWithItsPin() throws Exception {
        // The server account exists first, with PIN 4321, so that the restore has an account to
        // match.
        fDevice.fServer.createAccount(NUMBER, "4321");
        ActivityController<RestoreAccount> controller = Robolectric.buildActivity(RestoreAccount.class).setup();
        RestoreAccount screen = controller.get();
        enterRestorePin(screen, "4321");
        assertTrue(ClientTestSupport.idleUntil(() -> ClientTestSupport.deviceHasAccount(NUMBER)));
        assertTrue(ClientTestSupport.idleUntil(() -> fDevice.fClient.isSyncServiceProvisioned()));
        String completed = screen.getString(R.string.restoreCompletedDlgText);
        // Success is read from the newest alert dialog, whose message must contain the completed
        // text rather than equal it.
        assertTrue(ClientTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && ClientTestSupport.dialogMessage(ShadowAlertDialog.getLatestAlertDialog()).contains(completed)));
        controller.destroy();
    }

    @Test
    public void wrongRestorePinsAreRefusedAndTheThirdEndsTheTries() throws Exception {
        fDevice.fServer.createAccount(NUMBER, "4321");
        ActivityController<RestoreAccount> controller = Robolectric.buildActivity(RestoreAccount.class).setup();
        RestoreAccount screen = controller.get();
        String invalid = screen.getString(R.string.invalidPin);
        // Two wrong PINs: each must bring up the invalid PIN dialog, which is closed with its
        // positive button before the next try.
        for (int i = 0; i < 2; i++) {
            enterRestorePin(screen, "1111");
            assertTrue(ClientTestSupport.idleUntil(() -> ClientTestSupport.dialogShows(invalid)));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // The third wrong PIN must end the tries with the retry-failed dialog.
        enterRestorePin(screen, "1111");
        String failed = screen.getString(R.string.pinretryfailed);
        assertTrue(ClientTestSupport.idleUntil(() -> ClientTestSupport.dialogShows(failed)));
        // Checked once, without polling, right after the dialog has shown.
        assertFalse(ClientTestSupport.deviceHasAccount(NUMBER));
        controller.destroy();
    }

    @Test
    public void forgotPinScreenShowsThePinFromTheServer() throws Exception {
        fDevice.fServer.createAccount(NUMBER, "4321");
        ActivityController<RestoreAccount> controller = Robolectric.buildActivity(RestoreAccount.class).setup();
        RestoreAccount screen = controller.get();
        ((Button) screen.findViewById(R.id.panelLeftButton)).performClick();
        ((Button) screen.findViewById(R.id.panelRightButton)).performClick();
        // After the left and then the right panel button are pressed, polls until TextView01
        // exists and its text ends with the PIN the server holds.
        assertTrue(ClientTestSupport.idleUntil(() -> screen.findViewById(R.id.TextView01) != null
            && ((TextView) screen.findViewById(R.id.TextView01)).getText().toString().endsWith("4321")));
        controller.destroy();
    }
}
