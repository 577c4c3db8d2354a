/*
 * Registers a single authenticator for the account framework: onCreate builds it once and onBind
 * hands its binder to the system. The only operation with behaviour is addAccount, which answers
 * with an intent for the system to launch instead of creating the account itself. The chosen
 * activity receives the caller's response so it can report the outcome when its flow ends. Every
 * other authenticator operation returns null and does nothing.
 */
package com.torsavio.android.sync.baclient.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.torsavio.android.sync.baclient.activity.BAAccountExists;
import com.torsavio.android.sync.baclient.activity.Eula;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

/**
 * The account authenticator of the BA account type. Adding an account from the system's account
 * settings opens the EULA flow with the caller's response, or BAAccountExists when the device
 * already has a BA account.
 */
public class AccountAuthenticatorService extends Service {

    private Authenticator fAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once per service instance, so every bind is served by the same authenticator and
        // binder.
        fAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return fAuthenticator.getIBinder();
    }

    public static class Authenticator extends AbstractAccountAuthenticator {
        private final Context fContext;

        public Authenticator(Context context) {
            super(context);
            fContext = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
            // Counts every account of the type, whoever asks, so any second add goes to
            // BAAccountExists and a device holds at most one account of this type through this
            // path.
            Account[] accounts = AccountManager.get(fContext).getAccountsByType(
                fContext.getString(R.string.account_type));
            Intent intent = new Intent(fContext,
                accounts.length > 0 ? BAAccountExists.class : Eula.class);
            // The response travels inside the intent so the launched activity can answer the
            // account manager directly.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle result = new Bundle();
            // A bundle holding KEY_INTENT tells the account manager to start that activity rather
            // than treat the account as added.
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // The remaining operations return null without touching the response.
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) {
            return null;
        }
    }
}
