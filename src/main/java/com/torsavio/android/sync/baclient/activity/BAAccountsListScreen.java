/*
 * Lists every account of this app's account type and returns the one the user taps to the calling
 * activity. Two arrays are filled in the same order: one holds the raw account names and the other
 * the strings shown in the list. Because of that, a tapped row position indexes straight back to
 * the raw name. Accounts that BAUtility does not report as native get a linked-account suffix. A
 * service helper is created on start and unbound when the screen is destroyed.
 */
package com.torsavio.android.sync.baclient.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

public class BAAccountsListScreen extends Activity
{
	private ListView ba_accounts_lv;
	private ArrayAdapter<String> arrayAdapter;
	Context context = this;
	/**
	 * Raw account names, index-aligned with baAccountsDispList; these are the values handed back
	 * to the caller.
	 */
	private String baAccountsList[];
	private String baAccountsDispList[];
	private BASyncManagerClientHelper baSrvcMgrClntHlpr;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		baSrvcMgrClntHlpr = new BASyncManagerClientHelper(this);
		BAUtility.setWindowTitle(this.getWindow());
		setContentView(R.layout.ba_accounts_list_screen);
		AccountManager am = AccountManager.get(this.getApplicationContext());
		Account[] baAccounts = am.getAccountsByType(getString(R.string.account_type));
		String account_name;
		boolean isMBAAccount;

		if (baAccounts != null)
		{
			baAccountsDispList = new String[baAccounts.length];
			baAccountsList = new String[baAccounts.length];
			for (int ii = 0; ii < baAccounts.length; ii++)
			{
				baAccountsList[ii] = baAccounts[ii].name;
				account_name = BAUtility.changeMDNtoDisplay(baAccounts[ii].name);
				isMBAAccount = BAUtility.isNativeAccount(this.getApplicationContext(), baAccounts[ii].name);

				if (!isMBAAccount)
				{
					// The suffix is added only to the shown text, e.g. a display form X becomes "X
					// (label)". baAccountsList keeps the plain name that is returned.
					baAccountsDispList[ii] = account_name + " (" + getString(R.string.linkedAccount) + ")";
				}
				else
				{
					baAccountsDispList[ii] = account_name;
				}
			}
		}

		ba_accounts_lv = (ListView) findViewById(R.id.BA_account_LV);
		arrayAdapter = new ArrayAdapter<String>(this, R.layout.custom_list_item, baAccountsDispList);
		ba_accounts_lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				Intent mdnIntent = new Intent();
				// arg2 is the tapped row position. It is a valid index here because the adapter
				// was built from baAccountsDispList, which has the same order and length as this
				// array.
				String mdn = baAccountsList[arg2];
				mdnIntent.putExtra("BA_MOBILE_PHONE_NUMBER", mdn);
				BAAccountsListScreen.this.setResult(RESULT_OK, mdnIntent);
				finish();
			}
		});
		ba_accounts_lv.setAdapter(arrayAdapter);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Any failure while unbinding is swallowed so destruction always completes.
			baSrvcMgrClntHlpr.unbindBASyncManager();
		}
		catch (Throwable t)
		{
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		BAUtility.clearTopActivities(context);
	}
}
