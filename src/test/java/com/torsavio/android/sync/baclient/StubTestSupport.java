/*
 * Assembles a simulated device for end-to-end tests: the stub contacts provider under the platform
 * contacts authority, a StubServer, and the sync and client services obtained through
 * ClientTestSupport, with the client's connection settings pointed at the server. The
 * constructor's order matters, since the server URLs exist only once it has started and the
 * settings are applied only after the client answers generatePIN. provisionNewAccount then lays
 * down what a finished sign-up leaves behind, deliverStartedServices feeds queued start intents
 * into the two services, and stop must run after each test to release the server.
 */
package com.torsavio.android.sync.baclient;

import static org.robolectric.Shadows.shadowOf;

import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.service.BASyncManagerService;

import android.content.Intent;
import android.provider.ContactsContract;

import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.service.impl.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import contacts.ContactsProviderStub;
import server.StubServer;

/**
 * A device with the given number and a contacts provider, whose app points at a stub server on
 * a free port.
 */
public final class StubTestSupport {
    public final StubServer fServer;
    public final BASyncManagerService fClient;
    public final SyncService fSyncService;

    public StubTestSupport(String deviceNumber) throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // Port 0 lets the server take any free port, so the URLs are read from it after start
        // rather than built from a constant.
        fServer = new StubServer(0);
        fServer.start();
        fSyncService = ClientTestSupport.registerSyncService(deviceNumber);
        fClient = ClientTestSupport.registerClientService();
        // A BAException counts as not ready yet instead of failing setup; the result of idleUntil
        // is not checked, so setup goes on even if no PIN ever appears.
        ClientTestSupport.idleUntil(() -> {
            try {
                return fClient.generatePIN() != null;
            } catch (BAException e) {
                return false;
            }
        });
        Map<String, Object> urls = new HashMap<String, Object>();
        urls.put("am_connection_url", fServer.getAmUrl());
        urls.put("wsg_connection_url", fServer.getWsgUrl());
        urls.put("sm_connection_url", fServer.getSyncUrl());
        urls.put("accountName", deviceNumber);
        fClient.applySettings(urls);
        // as the screens before the one under test did, the client service is bound
        try {
            // Any exception other than BAException leaves the constructor; the catch only hands
            // control to idleUntil with a condition that is already true.
            new BASyncManagerClientHelper(RuntimeEnvironment.getApplication()).getBASyncManager();
        } catch (BAException expected) {
            ClientTestSupport.idleUntil(() -> true);
        }
    }

    /**
     * Provisions a new account for the device number, as NewAccount and its task do.
     */
    public void provisionNewAccount(String number, String pin) throws Exception {
        Map<String, Object> configuration = new HashMap<String, Object>();
        configuration.put("PIN", pin);
        configuration.put("ALLOW_PIN_REQUEST", Boolean.TRUE);
        fClient.createAccount(configuration);
        android.content.Context app = RuntimeEnvironment.getApplication();
        android.accounts.Account account = new android.accounts.Account(number,
            app.getString(com.torsavio.android.sync.motorolaflemingbaclient.R.string.account_type));
        // The PIN doubles as the platform account's password, and the preference commit is
        // synchronous, so screens built right after see BA_PIN and the accepted EULA.
        android.accounts.AccountManager.get(app).addAccountExplicitly(account, pin, null);
        android.content.ContentResolver.setIsSyncable(account, android.provider.ContactsContract.AUTHORITY, 1);
        android.content.ContentResolver.setSyncAutomatically(account, android.provider.ContactsContract.AUTHORITY, true);
        app.getSharedPreferences("BA_APP_PREFERENCES", 0).edit().putString("BA_PIN", pin)
            .putBoolean("BA_EULA_ACCEPTED", true).commit();
    }

    /**
     * Hands the intents that the program started for the sync service or the client service to
     * their onStartCommand, as the device does.
     * @return the intents handed to the client service
     */
    public List<Intent> deliverStartedServices() {
        List<Intent> client = new ArrayList<Intent>();
        Intent intent;
        // Each call removes one intent, so the loop drains the queue; intents with any other
        // action are consumed and dropped, and sync-service intents are not part of the returned
        // list.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (ISyncManager.class.getName().equals(intent.getAction())) {
                fSyncService.onStartCommand(intent, 0, 1);
            } else if ("com.torsavio.android.sync.baclient.service.ReceiverAction".equals(intent.getAction())) {
                fClient.onStartCommand(intent, 0, 1);
                client.add(intent);
            }
        }
        return client;
    }

    public void stop() {
        fServer.stop();
    }
}
