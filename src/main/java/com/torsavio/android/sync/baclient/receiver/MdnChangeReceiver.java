/*
 * Handles a mobile-number change broadcast by moving contact data from the old account name to the
 * new one. It renames matching rows in the contacts Settings and RawContacts tables. When a
 * password is supplied, it adds the new account and turns on automatic contacts sync for it. It
 * then removes the old account, and the removal callback records a flag in shared preferences. ctx
 * is assigned in onReceive before removal starts, so the callback can reach preferences.
 */
package com.torsavio.android.sync.baclient.receiver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.ContactsContract;

public class MdnChangeReceiver extends BroadcastReceiver {

	Context ctx;

	/**
	 * Runs once account removal finishes and sets "removeAccountCallback" without reading the
	 * future's result.
	 */
	private AccountManagerCallback mCallback = new AccountManagerCallback() {
		
		@Override
		public void run(AccountManagerFuture future) {
			SharedPreferences prefs = ctx.getSharedPreferences(
					"BA_APP_PREFERENCES", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("removeAccountCallback", true);
			editor.commit();
		}
	};
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ctx=context;
		if (intent.getAction().equalsIgnoreCase("com.torsavio.android.sync.service.ACTION_MDN_CHANGE")) /* check if the MDN change is triggered*/
		{
			String newAccount = intent.getStringExtra("MOBILE_DEVICE_NUMBER");
			String oldAccount = intent.getStringExtra("OLD_MOBILE_DEVICE_NUMBER");
			String passwd = intent.getStringExtra("PARAM_PASSWORD");
			String accountType = intent.getStringExtra("PARAM_ACCOUNT_TYPE");
			
		    ContentResolver cr = context.getContentResolver();

			ContentValues cv = new ContentValues();
			cv.put(ContactsContract.Settings.ACCOUNT_NAME, newAccount);
			// The selection binds oldAccount, so only rows of the old account are renamed.
			cr.update(ContactsContract.Settings.CONTENT_URI,cv, "account_name=?",new String[] {oldAccount});

			ContentValues cv2 = new ContentValues();
			cv2.put(ContactsContract.RawContacts.ACCOUNT_NAME, newAccount);
			cr.update(ContactsContract.RawContacts.CONTENT_URI,cv2, "account_name=?",new String[] {oldAccount});
			
			AccountManager am = AccountManager.get(context);
			// Without a password, no new account is created, but the old one is still removed
			// below.
			if(passwd!=null){
				Account account = new Account(newAccount,accountType);
				am.addAccountExplicitly(account, passwd, null);
				ContentResolver.setSyncAutomatically(account,"com.android.contacts",true);
			}
			
			Account oldAcc = new Account(oldAccount,accountType);
			am.removeAccount(oldAcc,mCallback, null);
		}
	}	
}
