/*
 * Runs the client screens and the sync service together under Robolectric, on the main looper.
 * Each test first registers the client service for one phone number through ClientTestSupport. It
 * then builds a screen or a SyncService instance and polls with ClientTestSupport.idleUntil until
 * a condition holds, because binding and operations finish asynchronously. Server failures come
 * from pointing the AM URL at a closed port, or at a local HttpServer that answers 500 to
 * everything and counts the requests.
 */
package com.torsavio.android.sync.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torsavio.android.sync.baclient.ClientTestSupport;
import com.torsavio.android.sync.baclient.activity.BAMain;
import com.torsavio.android.sync.baclient.activity.NewAccount;
import com.torsavio.android.sync.baclient.activity.RestoreAccount;
import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.service.BASyncManagerService;
import com.torsavio.android.sync.motorolaflemingbaclient.R;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.ISyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The client reaching the sync service and one operation of each kind travelling the whole way.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceJobsTest {

    /**
     * The phone number under which every test registers the services and names the account.
     */
    private static final String NUMBER = "15550001111";

    @Test
    public void mainScreenBindsTheSyncServiceThroughTheClientService() throws Exception {
        BASyncManagerService client = ClientTestSupport.registerServices(NUMBER);
        Robolectric.buildActivity(BAMain.class).setup();
        // the client service, then the sync service through it
        assertTrue(ClientTestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication())
            .getBoundServiceConnections().size() == 2));
        // Idles for three seconds of wall time, since the condition turns true only at the
        // deadline; any late toast or provisioning has that long to appear before the checks below
        // expect none.
        long end = System.currentTimeMillis() + 3000;
        ClientTestSupport.idleUntil(() -> System.currentTimeMillis() > end);
        assertNull(ShadowToast.getTextOfLatestToast());
        // Binding both services is not enough for the client to count as provisioned.
        assertFalse(client.isSyncServiceProvisioned());
    }

    /**
     * Probes the binding by asking for a PIN: a non-null PIN counts as bound. Any exception, such
     * as one thrown while the service is still unbound, becomes false, so idleUntil can poll this
     * repeatedly.
     */
    private static boolean isSyncBound(BASyncManagerService client) {
        try {
            return client.generatePIN() != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void newAccountShowsAPinThatTheServiceGenerated() throws Exception {
        ClientTestSupport.registerServices(NUMBER);
        final NewAccount screen = Robolectric.buildActivity(NewAccount.class).setup().get();
        final TextView pinText = (TextView) screen.findViewById(R.id.eulaAutoPINTextTV);
        assertTrue(ClientTestSupport.idleUntil(() -> pinText.getVisibility() == View.VISIBLE));
        // With (?s) the dots also span line breaks, so the check passes when at least four digits
        // in a row appear anywhere in the text.
        assertTrue(pinText.getText().toString().matches("(?s).*\\d{4,8}.*"));
        assertTrue(screen.findViewById(R.id.panelCenterButton).isEnabled());
    }

    @Test
    public void restoreWithTheAmServerUnreachableShowsTheCommunicationError() throws Exception {
        BASyncManagerService client = ClientTestSupport.registerServices(NUMBER);
        int closedPort;
        // Port 0 picks a free port, and closing the socket at once leaves nothing listening there,
        // so the client's request fails to connect rather than getting an HTTP answer.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        applyAmUrl(client, "http://127.0.0.1:" + closedPort + "/am");

        ActivityController<RestoreAccount> controller = Robolectric.buildActivity(RestoreAccount.class).setup();
        RestoreAccount screen = controller.get();
        ((EditText) screen.findViewById(R.id.restorePinET)).setText("1234");
        ((Button) screen.findViewById(R.id.panelRightButton)).performClick();

        // The dialog is expected to show a code, a colon and the screen's communication-error
        // text, with 5 as the code.
        String expected = "5: " + screen.getString(R.string.EMSG_COMM_ERROR);
        assertTrue(ClientTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && expected.equals(ClientTestSupport.dialogMessage(ShadowAlertDialog.getLatestAlertDialog()))));
        controller.destroy();
    }

    /** As the debug panel does: the am.url row, then applySettings on the settings table. */
    private static void applyAmUrl(BASyncManagerService client, String url) throws Exception {
        ContentValues row = new ContentValues();
        row.put("name", "am.url");
        row.put("value", url);
        RuntimeEnvironment.getApplication().getContentResolver()
            .insert(Settings.SettingsTable.CONTENT_URI, row);
        Map<String, Object> configuration = new HashMap<String, Object>();
        configuration.put("PROVIDER_URI", Settings.SettingsTable.CONTENT_URI);
        // applySettings goes through to the sync service, so the call first waits until a PIN
        // request succeeds, which isSyncBound takes as the sync service being bound.
        assertTrue(ClientTestSupport.idleUntil(() -> isSyncBound(client)));
        client.applySettings(configuration);
        // the screens before this one bound the client service
        try {
            new BASyncManagerClientHelper(RuntimeEnvironment.getApplication()).getBASyncManager();
        } catch (BAException expected) {
            // The helper's failure is expected here; idling the main looper then runs whatever is
            // pending on it before the screen is built.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void storedSessionOutlivesTheService() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request is counted and answered with status 500 and no body, so only the count
        // shows whether the service reached the server.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            ISyncManager first = ISyncManager.Stub.asInterface(
                Robolectric.buildService(SyncService.class).create().get().onBind(null));
            Map<String, Object> urls = new HashMap<String, Object>();
            urls.put("am_connection_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/am");
            urls.put("accountName", NUMBER);
            // Only the first instance is given the server URL; its apply must end with code 0.
            IOperation apply = first.doApplySettings(urls);
            apply.start();
            assertEquals(0, apply.join().getCode());

            ISyncManager second = ISyncManager.Stub.asInterface(
                Robolectric.buildService(SyncService.class).create().get().onBind(null));
            // The second instance gets the account name but no URL.
            Map<String, Object> account = new HashMap<String, Object>();
            account.put("accountName", NUMBER);
            IOperation check = second.doCheckUpdates(account);
            check.start();
            check.join();
            // Exactly one request is expected across the apply and the check together; the check's
            // own code is not asserted, since the server answers 500 to everything.
            assertEquals(1, requests.get());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges, and the finally
            // block does this even when an assertion fails.
            server.stop(0);
        }
    }
}
