/*
 * Opens the system contact editor for an existing or new contact while this app's account type is
 * briefly blanked on the raw contacts involved. onStart requires an account of the app's type. It
 * then takes the id from the intent or inserts a placeholder raw contact, and passes that id to
 * EditContactsTask with request code 1 or 2. The task blanks matching account types, starts the
 * editor for a result, waits two seconds and restores the types. onActivityResult deletes a
 * cancelled placeholder and finishes, and onDestroy deletes one still pending.
 */
package com.torsavio.android.sync.baclient.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

import java.util.Vector;

public class EditBAContactActivity extends Activity {

	private static final String TAG = EditBAContactActivity.class
			.getSimpleName();
	/**
	 * The inner task and the dialog listener use this Activity reference, because inside them this
	 * would name the inner object.
	 */
	EditBAContactActivity ctx = this;
	private static final int EDIT_CONTACT = 1;
	private static final int CREATE_CONTACT = 2;
	/**
	 * Holds the raw contact id being edited or created. A value of 0 means no flow has started,
	 * which onStart checks and onActivityResult restores before finishing.
	 */
	private long contactId = 0;
	/**
	 * Set only after onStart inserts a placeholder, so onDestroy knows to delete it;
	 * onActivityResult clears it to prevent that deletion.
	 */
	private boolean blackNewContactAdded = false;
	private BASyncManagerClientHelper baSrvcMgrClntHlpr;
	private static final int NO_ACCOUNT_DLG = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.out.println("Oncreate");
		// Asks the helper for the sync manager at once and ignores any BAException; onDestroy
		// releases it through unbindBASyncManager.
		baSrvcMgrClntHlpr = new BASyncManagerClientHelper(this);
		try {
			baSrvcMgrClntHlpr.getBASyncManager();
		} catch (BAException e) {
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The flow starts once: returning from the editor runs onStart again before
		// onActivityResult.
		if (contactId > 0) {
			return;
		}

		// check if account exists or not.
		AccountManager am = AccountManager.get(getApplicationContext());
		Account[] baAccounts = am.getAccountsByType(getString(R.string.account_type));
		// With no account of the app's type, the non-cancelable dialog is shown and its OK button
		// finishes the activity, so no contact is touched.
		if(baAccounts == null || (baAccounts != null && baAccounts.length == 0))
		{
			showDialog(NO_ACCOUNT_DLG);
			return;
		}
		Intent intent = getIntent();
		String action = intent.getAction();

		if (Intent.ACTION_EDIT.equals(action)) {
			// editing existing - basically convert baclient acc type contacts
			// and black out other acc type contacts for adding new contact
			Uri data = intent.getData();
			// Only a positive parsed id starts the task; otherwise contactId stays unset and the
			// next onStart repeats the checks.
			contactId = ContentUris.parseId(data);

			if (contactId > 0) {
				// start EditContactsTask
				new EditContactsTask().execute(contactId, (long) 1);
			}
		} else if (Intent.ACTION_INSERT.equals(action)) {
			// new contact - black out other acc type contacts for adding new
			// contact

			// create a dummy contact and add to list
			ContentValues values = new ContentValues();
			values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, ctx
					.getString(R.string.account_type));
			values.put(ContactsContract.RawContacts.ACCOUNT_NAME, ctx
					.getString(R.string.account_name));
			// The placeholder gives the editor a contact to open. Its id becomes contactId, and
			// request code 2 marks the run as a creation so that a cancel deletes it.
			Uri personUri = getContentResolver()
					.insert(ContactsContract.RawContacts.CONTENT_URI, values);
			blackNewContactAdded = true;

			contactId = ContentUris.parseId(personUri);

			// start EditContactsTask
			new EditContactsTask().execute(contactId, (long) 2);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		System.out.println("========= reqCode=" + reqCode + ", resCode="
				+ resCode + ", contactID=" + contactId);

		// Only a cancelled creation deletes the placeholder; a saved creation or any edit keeps
		// the raw contact. Both fields are reset afterwards so onDestroy does not delete the saved
		// contact.
		if (reqCode == CREATE_CONTACT && resCode == RESULT_CANCELED
				&& contactId > 0) {
			Uri delUri = ContentUris.withAppendedId(
					ContactsContract.RawContacts.CONTENT_URI, contactId);

			getContentResolver().delete(delUri, null, null);

		}
		contactId = 0;
		blackNewContactAdded = false;
		finish();

	}

	private class EditContactsTask extends AsyncTask<Long, Void, Void> {

		@Override
		public Void doInBackground(Long... params) {
			long discRawContactId1 = 0;
			long discRawContactId2 = 0;
			// Looks for an aggregation exception naming this raw contact on either side; only the
			// first row's pair is used.
			String where = ContactsContract.AggregationExceptions.RAW_CONTACT_ID1
					+ "="
					+ params[0]
					+ " or "
					+ ContactsContract.AggregationExceptions.RAW_CONTACT_ID2
					+ "=" + params[0];
			System.out.println("----- where clause1->" + where);
			Cursor ca = ctx.getContentResolver().query(
					ContactsContract.AggregationExceptions.CONTENT_URI, null,
					where, null, null);
			if (ca.moveToNext()) {
				discRawContactId1 = ca
						.getLong(ca
								.getColumnIndexOrThrow(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1));
				discRawContactId2 = ca
						.getLong(ca
								.getColumnIndexOrThrow(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2));
			}
			ca.close();

			// With no exception row the pair falls back to the given id and 0. For example, id 5
			// gives "_id in (5, 0)", while a row (5, 9) gives "_id in (5, 9)".
			if (discRawContactId1 == 0) {
				discRawContactId1 = params[0];
			}

			where = ContactsContract.RawContacts._ID + " in ("
					+ discRawContactId1 + ", " + discRawContactId2 + ")";
			System.out.println("----- where clause2->" + where);

			Cursor baContact = ctx.getContentResolver().query(
					ContactsContract.RawContacts.CONTENT_URI, null, where,
					null, null);

			Vector<Long> baContactIds = new Vector<Long>(2);
			while (baContact.moveToNext()) {
				long ctId = baContact.getLong(baContact
						.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
				long rawCtId = baContact.getLong(baContact
						.getColumnIndex(ContactsContract.RawContacts._ID));
				String acctype = baContact
						.getString(baContact
								.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));

				// params[0] is overwritten with each row's aggregate contact id, so the last row
				// returned decides which contact the editor opens.
				params[0] = ctId;

				// Only rows of the app's account type are remembered and blanked; rows of other
				// types are left as they are.
				if ((acctype != null)
						&& acctype.equals(ctx
								.getString(R.string.account_type))) {
					// blackout all other contact entries
					// update the ones which are set with the BA account type
					baContactIds.add(rawCtId);

					ContentValues cv = new ContentValues();
					cv.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "");

					ctx.getContentResolver().update(
							ContactsContract.RawContacts.CONTENT_URI, cv,
							ContactsContract.RawContacts._ID + "=" + rawCtId,
							null);
				}
			}
			baContact.close();

			Intent intentView = null;
			// The editor opens the aggregate contact rather than the raw contact. Request code 1
			// or 2 comes from params[1] and is compared against CREATE_CONTACT in
			// onActivityResult.
			Uri uri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, params[0]);
			intentView = new Intent(Intent.ACTION_EDIT, uri);
			ctx.startActivityForResult(intentView, params[1].intValue()); // EDIT_CONTACT
																			// or
																			// CREATE_CONTACT

			try {
				Thread.sleep(2000); // Required. otherwise we don't reach
									// edit-contact screen and settings are
									// reset before that.
			} catch (Exception e) {
			}

			// Runs after the fixed wait whether or not the editor has closed, putting the app's
			// account type back on every remembered raw contact.
			for (Long rawCtId : baContactIds) {
				// reset to the original acc_type
				ContentValues cv = new ContentValues();
				cv.put(ContactsContract.RawContacts.ACCOUNT_TYPE, ctx
						.getString(R.string.account_type));

				ctx.getContentResolver().update(
						ContactsContract.RawContacts.CONTENT_URI, cv,
						ContactsContract.RawContacts._ID + "=" + rawCtId, null);
			}
			return (Void) null;
		}

		@Override
		public void onPostExecute(Void param) {

		}
	}
	
	 /**
	  * Only NO_ACCOUNT_DLG is built; it cannot be cancelled and its OK button finishes the
	  * activity. Any other id returns null.
	  */
	 protected Dialog onCreateDialog(int id) {
			Dialog dialog;
		 		switch (id) {
	            case NO_ACCOUNT_DLG: {
	                AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                builder.setMessage(R.string.account_not_exist_error );
	                builder.setCancelable(false)
	                       .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog, int id) {
	                                ctx.finish();
	                           }
	                       });
	                dialog =  builder.create();
	                break;
	        	}
	        	default:
	            dialog = null;
       		}
	        return dialog;
	 }

		@Override
		protected void onDestroy() {
			super.onDestroy();
			System.out.println(" -------------destryoed----------");
			// Covers destruction before onActivityResult ran, so the placeholder is not left
			// behind. Throwables are swallowed so that the unbind below still runs.
			try {
				// delete dummy new created contact if any
				if (blackNewContactAdded && contactId > 0) {
					Uri delUri = ContentUris.withAppendedId(
							ContactsContract.RawContacts.CONTENT_URI, contactId);
	
					getContentResolver().delete(delUri, null, null);
					blackNewContactAdded = false;
					contactId = 0;
					System.out.println(" -------------destryoed-deleted");
				}
			} catch (Throwable t) {
				// don't care if exception occurs, just destroy
			}

		try {
			baSrvcMgrClntHlpr.unbindBASyncManager();
		} catch (Throwable t) {
		}

	}

}
