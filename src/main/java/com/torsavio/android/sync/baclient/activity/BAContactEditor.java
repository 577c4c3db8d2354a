/*
 * Sets a layout and shows a short toast with the text form of the launching intent. It can also
 * build an account-exists dialog whose OK button closes the activity. Any other dialog id yields
 * null.
 */
package com.torsavio.android.sync.baclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

public class BAContactEditor extends Activity
{
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.ba_acc_editor_activity);

		Toast.makeText(this, getIntent().toString(), Toast.LENGTH_SHORT).show();
	}

	@Override
	protected Dialog onCreateDialog(int dlgId)
	{
		Dialog newDialog = null;
		AlertDialog.Builder builder;

		switch (dlgId)
		{

		case BAConstants.ACCOUNT_EXISTS_ERROR_DLG_ID:
			builder = new AlertDialog.Builder(this);
			// Not cancelable, so the OK button, which finishes the activity, is the way to leave
			// the dialog.
			builder.setMessage(R.string.account_exists_error).setCancelable(false)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							finish();
						}
					});

			newDialog = builder.create();
			break;
		}
		return newDialog;
	}
}
