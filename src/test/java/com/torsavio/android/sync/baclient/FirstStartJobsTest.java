/*
 * Starts the app under Robolectric against a stub server and follows the first-run flows: BAMain
 * to Eula to the screen picked by what the server knows about the number, the add-account option
 * screens, switching the tracked account from the accounts list, and the account authenticator
 * bound as a service. setUp builds a new StubTestSupport for every test and tearDown stops it, so
 * each test starts from a new stub. The helpers accept, options and mainShown wrap launches and
 * waits that recur. Background work is awaited with ClientTestSupport.idleUntil, not fixed sleeps.
 */
package com.torsavio.android.sync.baclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.activity.AddAccountOptionsScreen;
import com.torsavio.android.sync.baclient.activity.BAAccountExists;
import com.torsavio.android.sync.baclient.activity.BAAccountsListScreen;
import com.torsavio.android.sync.baclient.activity.BAMain;
import com.torsavio.android.sync.baclient.activity.Eula;
import com.torsavio.android.sync.baclient.activity.LinkExistingAccount;
import com.torsavio.android.sync.baclient.activity.LinkedAccount;
import com.torsavio.android.sync.baclient.activity.MultipleAccount;
import com.torsavio.android.sync.baclient.activity.NewAccount;
import com.torsavio.android.sync.baclient.activity.RestoreAccount;
import com.torsavio.android.sync.baclient.service.AccountAuthenticatorService;
import com.torsavio.android.sync.motorolaflemingbaclient.R;
import com.torsavio.android.sync.utils.ContentProviderUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The first start, the choice of an account to add, the switch between accounts, and the
 * account authenticator that the system's account settings call.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartJobsTest {
    /**
     * Device number handed to StubTestSupport in every setUp.
     */
    private static final String NUMBER = "15550001111";
    /**
     * A second number for accounts the server holds apart from the device's own and can link to
     * NUMBER.
     */
    private static final String OTHER = "15550002222";

    /**
     * Gives access to the stub server through fServer; replaced in every setUp.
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

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so calls in a row return
     * successive launches.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Accepts the EULA and waits for the account check to hand over to the next screen. */
    private static Eula accept(Intent intent) throws Exception {
        // Each call builds a new Eula from the given intent, which lets one launch intent be
        // replayed under different server state.
        Eula eula = Robolectric.buildActivity(Eula.class, intent).setup().get();
        Button accept = (Button) eula.findViewById(R.id.panelCenterButton);
        // Waits for the screen to enable accept before clicking it.
        assertTrue(ClientTestSupport.idleUntil(() -> accept.isEnabled()));
        accept.performClick();
        // Waits for the next launch and also for the wake lock to be released, so the account
        // check's background work has ended before the caller goes on.
        assertTrue(ClientTestSupport.idleUntil(() -> shadowOf(eula).peekNextStartedActivity() != null
            && !ShadowPowerManager.getLatestWakeLock().isHeld()));
        return eula;
    }

    @Test
    public void firstStartRoutesByTheAccountsTheServerKnows() throws Exception {
        // With no account on the device, launching BAMain starts Eula first.
        BAMain main = Robolectric.buildActivity(BAMain.class).setup().get();
        Intent eula = shadowOf(main).getNextStartedActivity();
        assertEquals(Eula.class.getName(), eula.getComponent().getClassName());
        // With no server account for NUMBER, the check routes to MultipleAccount.
        assertEquals(MultipleAccount.class.getName(), next(accept(eula)));

        // Once the server holds NUMBER, the same intent routes to RestoreAccount instead.
        fDevice.fServer.createAccount(NUMBER, "1234");
        assertEquals(RestoreAccount.class.getName(), next(accept(eula)));

        fDevice.fServer.createAccount(OTHER, "5555");
        // With OTHER linked to NUMBER the route becomes LinkedAccount, and the linked number
        // travels in sent_MDN.
        fDevice.fServer.linkAccount(NUMBER, OTHER);
        Intent linked = shadowOf(accept(eula)).getNextStartedActivity();
        assertEquals(LinkedAccount.class.getName(), linked.getComponent().getClassName());
        assertEquals(OTHER, linked.getStringExtra("sent_MDN"));
    }

    /**
     * Launches AddAccountOptionsScreen with the extras it reads; BA_MOBILE_PHONE_NUMBER is left
     * out entirely when number is null, so the screen sees it as absent.
     */
    private static Activity options(boolean newAccountExist, String number) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAccountOptionsScreen.class)
            .putExtra("newAccountExist", newAccountExist);
        if (number != null) {
            intent.putExtra("BA_MOBILE_PHONE_NUMBER", number);
        }
        return Robolectric.buildActivity(AddAccountOptionsScreen.class, intent).setup().get();
    }

    /**
     * True once the preferences track the given account and the latest dialog has closed, which
     * marks the main screen's setup for that account as finished.
     */
    private boolean mainShown(String account) {
        Dialog latest = ShadowDialog.getLatestDialog();
        return account.equals(RuntimeEnvironment.getApplication().getSharedPreferences("BA_APP_PREFERENCES", 0)
            .getString("BA_TRACKED_ACCOUNT_NAME", null)) && latest != null && !latest.isShowing();
    }

    @Test
    public void addAccountChoicesLeadOnAndTheAccountsListSwitchesAccounts() throws Exception {
        // The left button must forward ReuseAccounts: its launch is peeked to check the extra,
        // then consumed by next.
        Intent reuse = new Intent(RuntimeEnvironment.getApplication(), MultipleAccount.class)
            .putExtra("ReuseAccounts", true);
        MultipleAccount multiple = Robolectric.buildActivity(MultipleAccount.class, reuse).setup().get();
        multiple.findViewById(R.id.panelLeftButton).performClick();
        assertTrue(shadowOf(multiple).peekNextStartedActivity().hasExtra("ReuseAccounts"));
        assertEquals(NewAccount.class.getName(), next(multiple));
        multiple.findViewById(R.id.panelRightButton).performClick();
        assertEquals(LinkExistingAccount.class.getName(), next(multiple));
        // With newAccountExist true the right button leads to LinkExistingAccount, and with false
        // to NewAccount.
        Activity yes = options(true, null);
        yes.findViewById(R.id.panelRightButton).performClick();
        assertEquals(LinkExistingAccount.class.getName(), next(yes));
        Activity newOne = options(false, null);
        newOne.findViewById(R.id.panelRightButton).performClick();
        assertEquals(NewAccount.class.getName(), next(newOne));
        // When a number is supplied, the left button returns RESULT_OK with that number in
        // BA_MOBILE_PHONE_NUMBER.
        Activity no = options(true, NUMBER);
        no.findViewById(R.id.panelLeftButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(no).getResultCode());
        assertEquals(NUMBER, shadowOf(no).getResultIntent().getStringExtra("BA_MOBILE_PHONE_NUMBER"));

        // two accounts on the device: its own, and one linked to it, mapped as the link maps it
        fDevice.provisionNewAccount(NUMBER, "1234");
        // OTHER is mapped in the content provider with the value the server returned when creating
        // it, then added to AccountManager under the app's account type, so the device holds two
        // accounts.
        ContentProviderUtils.createOrUpdateMappings(multiple.getContentResolver(), OTHER,
            fDevice.fServer.createAccount(OTHER, "5555"), null, false);
        AccountManager.get(multiple).addAccountExplicitly(
            new Account(OTHER, multiple.getString(R.string.account_type)), null, null);

        ActivityController<BAMain> controller = Robolectric.buildActivity(BAMain.class).setup();
        BAMain main = controller.get();
        // The main screen first settles on the device's own account before the menu is used.
        assertTrue(ClientTestSupport.idleUntil(() -> mainShown(NUMBER)));
        // Menu item 0 launches the accounts list; Robolectric starts nothing on its own, so the
        // screen is built here from that intent.
        main.onOptionsItemSelected(new RoboMenuItem(0));
        Intent list = shadowOf(main).getNextStartedActivity();
        BAAccountsListScreen screen = Robolectric.buildActivity(BAAccountsListScreen.class, list).setup().get();
        ListView rows = (ListView) screen.findViewById(R.id.BA_account_LV);
        // Rows are strings; the row containing the linkedAccount label is clicked, which sets the
        // list screen's result intent.
        for (int i = 0; i < rows.getCount(); i++) {
            if (((String) rows.getItemAtPosition(i)).contains(main.getString(R.string.linkedAccount))) {
                shadowOf(rows).performItemClick(i);
            }
        }
        // The result is delivered while main is paused, as on a device, and the status text is
        // checked only after resume.
        controller.pause();
        shadowOf(main).receiveResult(list, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        controller.resume();
        assertTrue(((TextView) main.findViewById(R.id.baMainAppStatusTV)).getText().toString()
            .contains(main.getString(R.string.linkedAccount)));
        // After the switch, OTHER becomes the tracked account once the main screen's setup ends.
        assertTrue(ClientTestSupport.idleUntil(() -> mainShown(OTHER)));
    }

    /** The account manager's side of the authenticator call. */
    private static class Response extends IAccountAuthenticatorResponse.Stub {
        /**
         * Last bundle passed to onResult; KEY_INTENT is read from it after each addAccount call.
         */
        Bundle fResult;
        /**
         * Last code passed to onError; stays 0 until an error is reported.
         */
        int fErrorCode;

        public void onResult(Bundle value) {
            fResult = value;
        }

        public void onRequestContinued() {
        }

        public void onError(int errorCode, String errorMessage) {
            fErrorCode = errorCode;
        }
    }

    @Test
    public void authenticatorOpensEulaOrTellsThatAnAccountExists() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted to the application before binding; the calls below go straight
        // to the authenticator binder, not through AccountManager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        // onBind with the authenticator action yields the binder, and asInterface wraps it for the
        // direct addAccount calls.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric
            .buildService(AccountAuthenticatorService.class).create().get().onBind(bind));
        String type = app.getString(R.string.account_type);
        Response response = new Response();
        authenticator.addAccount(response, type, null, null, new Bundle());
        // With no account of this type, the result is an intent for Eula that carries the
        // response, so Eula can answer it later.
        Intent eula = response.fResult.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(Eula.class.getName(), eula.getComponent().getClassName());
        assertNotNull(eula.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));

        // Once an account of the type exists, the same call returns an intent for BAAccountExists
        // instead.
        AccountManager.get(app).addAccountExplicitly(new Account(NUMBER, type), "1234", null);
        authenticator.addAccount(response, type, null, null, new Bundle());
        Intent exists = response.fResult.getParcelable(AccountManager.KEY_INTENT);
        BAAccountExists screen = Robolectric.buildActivity(BAAccountExists.class, exists).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.account_exists_error), ClientTestSupport.dialogMessage(dialog));
        // The neutral button closes the screen, and the held response then gets
        // ERROR_CODE_REMOTE_EXCEPTION through onError.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(ClientTestSupport.idleUntil(() -> screen.isFinishing()));
        assertEquals(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, response.fErrorCode);
    }
}
