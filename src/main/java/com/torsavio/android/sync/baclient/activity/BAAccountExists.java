/*
 * Shows one error dialog as soon as the screen opens, saying either that an account already exists
 * or that another app already holds one, picked by a boolean intent extra. When the extras carry
 * an account authenticator response, pressing OK reports an error through it and then the activity
 * finishes. This way the account manager caller gets a failure instead of waiting.
 */
package com.torsavio.android.sync.baclient.activity;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.baclient.util.DialogsKeyListener;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

public class BAAccountExists extends Activity
{
	/**
	 * Callback from the account manager; it stays null when the intent has no extras or no
	 * response entry.
	 */
	private AccountAuthenticatorResponse res;
	private boolean anotherApp = false;

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.ba_acc_exists_activity);
		BAUtility.setWindowTitle(getWindow());
		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			res = (AccountAuthenticatorResponse) extras.get(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
			// Read before showDialog below, because onCreateDialog uses this flag to choose the
			// message.
			anotherApp = extras.getBoolean("AnotherBAApp", false);
		}
		showDialog(BAConstants.ACCOUNT_EXISTS_ERROR_DLG_ID);
	}

	@Override
	protected Dialog onCreateDialog(int dlgId)
	{
		Dialog newDialog = null;
		final AlertDialog.Builder builder;

		switch (dlgId)
		{

		case BAConstants.ACCOUNT_EXISTS_ERROR_DLG_ID:
			builder = new AlertDialog.Builder(this);
			if (anotherApp)
				builder.setMessage(R.string.another_app_exists_error);
			else
				builder.setMessage(R.string.account_exists_error);
			// Made non-cancelable, so the OK handler is the way out of the dialog. That handler
			// reports the error when a response exists and finishes the activity.
			builder.setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{

					if (null != res)
					{
						res.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "errorMessage");
						System.out.println("Here is Res code" + res);
					}
					else
					{
						System.out.println("It is null");
					}
					finish();

				}
			});

			newDialog = builder.create();
			break;

		}

		if (newDialog != null)
			newDialog.setOnKeyListener(new DialogsKeyListener());

		return newDialog;
	}
}
