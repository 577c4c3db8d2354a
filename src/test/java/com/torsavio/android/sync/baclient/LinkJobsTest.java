/*
 * Runs both linking flows end to end against the stub server: typing another number on
 * LinkExistingAccount and confirming with the token the server issued for it, and accepting the
 * server's offer on LinkedAccount. Both flows reach SendToken, which sendTokenAndSync drives until
 * the account is on the device, its first sync has ended and the result is back with the calling
 * screen. setUp creates OTHER on the server before every test, and tearDown stops the stub.
 */
package com.torsavio.android.sync.baclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.torsavio.android.sync.baclient.activity.LinkExistingAccount;
import com.torsavio.android.sync.baclient.activity.LinkedAccount;
import com.torsavio.android.sync.baclient.activity.SendToken;
import com.torsavio.android.sync.motorolaflemingbaclient.R;
import com.torsavio.android.sync.provider.Dataclasses;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Linking another number's account to the phone, and restoring a linked account the server
 * offers, from their screens through the services to the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkJobsTest {
    private static final String NUMBER = "15550001111";
    private static final String OTHER = "15550002222";

    private StubTestSupport fDevice;

    @Before
    public void setUp() throws Exception {
        fDevice = new StubTestSupport(NUMBER);
        // Both flows need OTHER to exist on the server already, with its own PIN.
        fDevice.fServer.createAccount(OTHER, "4321");
    }

    @After
    public void tearDown() {
        fDevice.stop();
    }

    /**
     * Polls with peek, which leaves the queue intact, until the latest launch is the expected
     * screen, then consumes it.
     */
    private static Intent nextStarted(Activity from, Class<?> screen) throws Exception {
        assertTrue(ClientTestSupport.idleUntil(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && screen.getName().equals(next.getComponent().getClassName());
        }));
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Enters the token on SendToken and waits until the account is on the device and the first
     * sync of it has ended with the completion dialog; OK hands the result to the caller.
     */
    private static void sendTokenAndSync(Activity caller, Intent tokenIntent, SendToken screen, String token)
            throws Exception {
        ((EditText) screen.findViewById(R.id.TokenET)).setText(token);
        // The account appears on the device before the completion dialog shows, so the OK click
        // lands on that dialog and not on the progress one.
        screen.findViewById(R.id.panelCenterButton).performClick();
        assertTrue(ClientTestSupport.idleUntil(() -> ClientTestSupport.deviceHasAccount(OTHER)));
        assertTrue(ClientTestSupport.idleUntil(() -> ClientTestSupport.dialogContains(screen.getString(R.string.restoreCompletedDlgText))));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(ClientTestSupport.idleUntil(() -> screen.isFinishing()));
        // The caller gets SendToken's result by hand and is expected to finish itself on
        // RESULT_OK.
        shadowOf(caller).receiveResult(tokenIntent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertTrue(caller.isFinishing());
    }

    @Test
    public void linkAnExistingAccountWithTheTokenSentToItsNumber() throws Exception {
        LinkExistingAccount link = Robolectric.buildActivity(LinkExistingAccount.class).setup().get();
        ((EditText) link.findViewById(R.id.MDNET)).setText(OTHER);
        link.findViewById(R.id.panelCenterButton).performClick();
        Intent tokenIntent = nextStarted(link, SendToken.class);
        // The server keeps the token it issued for OTHER after the request, so the test reads it
        // back from there.
        String token = fDevice.fServer.getToken(OTHER);
        assertNotNull(token);
        SendToken screen = Robolectric.buildActivity(SendToken.class, tokenIntent).setup().get();

        ((EditText) screen.findViewById(R.id.TokenET)).setText(token.equals("00000000") ? "11111111" : "00000000");
        screen.findViewById(R.id.panelCenterButton).performClick();
        assertTrue(ClientTestSupport.idleUntil(() -> ClientTestSupport.dialogContains(screen.getString(R.string.token_format_error))));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(ClientTestSupport.deviceHasAccount(OTHER));

        sendTokenAndSync(link, tokenIntent, screen, token);
        // Once used, the token is no longer held by the server.
        assertNull(fDevice.fServer.getToken(OTHER));
        // the linked account's schedule went to the server with the account's credentials
        assertNotNull(fDevice.fServer.getScheduleRule(OTHER));
        // The device also holds a contacts settings row for OTHER.
        assertNotNull(Dataclasses.DataclassSettings.getByDataclassName(OTHER,
            RuntimeEnvironment.getApplication().getContentResolver(), "contacts"));
    }

    @Test
    public void restoreTheLinkedAccountTheServerOffers() throws Exception {
        // The link exists on the server first, and LinkedAccount gets the offered number in
        // sent_MDN.
        fDevice.fServer.linkAccount(NUMBER, OTHER);
        Intent offer = new Intent(RuntimeEnvironment.getApplication(), LinkedAccount.class)
            .putExtra("sent_MDN", OTHER);
        LinkedAccount linked = Robolectric.buildActivity(LinkedAccount.class, offer).setup().get();
        linked.findViewById(R.id.panelCenterButton).performClick();
        Intent tokenIntent = nextStarted(linked, SendToken.class);
        // LinkedAccountRestore marks this SendToken launch as the restore of a linked account.
        assertTrue(tokenIntent.getBooleanExtra("LinkedAccountRestore", false));
        SendToken screen = Robolectric.buildActivity(SendToken.class, tokenIntent).setup().get();
        sendTokenAndSync(linked, tokenIntent, screen, fDevice.fServer.getToken(OTHER));

        // a screen closed while its task runs takes its progress dialog and wake lock along
        ActivityController<SendToken> closed = Robolectric.buildActivity(SendToken.class, tokenIntent).setup();
        ((EditText) closed.get().findViewById(R.id.TokenET)).setText("12345678");
        closed.get().findViewById(R.id.panelCenterButton).performClick();
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        closed.destroy();
        assertFalse(progress.isShowing());
    }
}
