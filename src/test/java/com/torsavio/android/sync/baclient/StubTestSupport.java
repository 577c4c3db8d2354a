package com.torsavio.android.sync.baclient;

import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.service.BASyncManagerService;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import server.StubServer;

/**
 * A device with the given number whose app points at a stub server on a free port.
 */
public final class StubTestSupport {
    public final StubServer fServer;
    public final BASyncManagerService fClient;

    public StubTestSupport(String deviceNumber) throws Exception {
        fServer = new StubServer(0);
        fServer.start();
        fClient = ClientTestSupport.registerServices(deviceNumber);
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
        android.accounts.AccountManager.get(app).addAccountExplicitly(account, pin, null);
        android.content.ContentResolver.setIsSyncable(account, android.provider.ContactsContract.AUTHORITY, 1);
        android.content.ContentResolver.setSyncAutomatically(account, android.provider.ContactsContract.AUTHORITY, true);
        app.getSharedPreferences("BA_APP_PREFERENCES", 0).edit().putString("BA_PIN", pin)
            .putBoolean("BA_EULA_ACCEPTED", true).commit();
    }

    public void stop() {
        fServer.stop();
    }
}
