/*
 * Lets the user choose between creating a new account (NewAccount) and linking an existing one
 * (LinkExistingAccount), and passes on the phone number that the chosen flow returns. Both child
 * screens are started with MULTIPLE_ACCOUNT_REQUEST, and onActivityResult copies
 * BA_MOBILE_PHONE_NUMBER into this screen's own OK result and then finishes. The launch extras
 * launchFromSetup, ReuseAccounts and allow_link_account are read from the starting intent and
 * decide which extras go on to the children. When allow_link_account is set and the only account
 * is already linked, the link button first asks whether to keep that account's contacts.
 */
package com.torsavio.android.sync.baclient.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

/*
 * An activity with 2 buttons: create a new account or link an existing one
 * 
 */
public class MultipleAccount extends Activity {

	private boolean isLaunchFromSetup;
	private Button leftBtn;
	private Button rightBtn;
	private BASyncManagerClientHelper baSrvcMgrClntHlpr;
	/**
	 * Set to the activity itself so the anonymous listeners below can use it as a Context.
	 */
	Context context = this;
	private ListView multipleAccount_lv;
	private ArrayAdapter<String> arrayAdapter;
	/**
	 * True only when the starting intent carries allow_link_account; it enables the
	 * retain-contacts dialog on the link button.
	 */
	private boolean allowLinkAccount= false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.baSrvcMgrClntHlpr = new BASyncManagerClientHelper(MultipleAccount.this);
		setContentView(R.layout.multiple_account);
		BAUtility.setWindowTitle(this.getWindow());
		leftBtn = (Button) findViewById(R.id.panelLeftButton);
		leftBtn.setText(R.string.create_new_account_btn);
		leftBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {

				Intent newAccIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, context, NewAccount.class);
				if (isLaunchFromSetup) {
					newAccIntent.putExtra("launchFromSetup", true);
				}
				// ReuseAccounts is passed on only to NewAccount; the link path never forwards it.
				if (getIntent().hasExtra("ReuseAccounts")) {
					newAccIntent.putExtra("ReuseAccounts", true);
				}
				startActivityForResult(newAccIntent, BAConstants.MULTIPLE_ACCOUNT_REQUEST);
			}
		});
		
		// The click listeners read isLaunchFromSetup when they are clicked, so setting it after
		// the left listener is registered still takes effect.
		if( getIntent() != null && getIntent().hasExtra("launchFromSetup")){
			System.out.println("MULTIPLE ACC :" + getIntent());
			isLaunchFromSetup = true;
		}
		
		if( getIntent().hasExtra("allow_link_account")){
			allowLinkAccount = true;
		}
		
		rightBtn = (Button) findViewById(R.id.panelRightButton);
		rightBtn.setText(R.string.link_account_btn);
		rightBtn.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				// The dialog path needs all three conditions, for example allow_link_account set,
				// exactly one account, and that account linked; in any other case the link screen
				// opens directly.
				if( allowLinkAccount && BAUtility.getAccountsCount(context)==1 &&  BAUtility.doesLinkedAccountExists(context) ) {
					showDialog(BAConstants.ALLOW_RETAIN_LINK_CONTACTS_DLG);
				} else {
					Intent linkAccIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, context, LinkExistingAccount.class);
					if (isLaunchFromSetup) {
						linkAccIntent.putExtra("launchFromSetup", true);
					}
					startActivityForResult(linkAccIntent, BAConstants.MULTIPLE_ACCOUNT_REQUEST);
				}
			}
		});
	}

	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from a child started here is handled, and it must carry extras holding
		// BA_MOBILE_PHONE_NUMBER; any other result leaves this screen open so the user can choose
		// again.
		if(requestCode == BAConstants.MULTIPLE_ACCOUNT_REQUEST && resultCode == Activity.RESULT_OK ){
			Intent mdnIntent = new Intent();
			mdnIntent.putExtra("BA_MOBILE_PHONE_NUMBER", data.getExtras().getString("BA_MOBILE_PHONE_NUMBER"));
			setResult(RESULT_OK, mdnIntent);
			finish();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any error from unbinding is swallowed so that destruction carries on.
		try {
			baSrvcMgrClntHlpr.unbindBASyncManager();
		} catch (Throwable tr) {}
	}

	@Override
	 protected Dialog onCreateDialog(int id){
		AlertDialog alertDialog = null;
		switch (id) {
			// Only the retain-contacts dialog is built here; any other id returns null.
			case BAConstants.ALLOW_RETAIN_LINK_CONTACTS_DLG:
				AlertDialog.Builder builder = new AlertDialog.Builder( this );
		        builder.setTitle(R.string.app_name);
		        builder.setMessage(R.string.retain_linked_account_contacts);
		        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	// Choosing No removes the linked account, matched by name among this app's
		            	// account type, stopping at the first match; the removal isn't awaited
		            	// before the link screen starts, and that screen gets no
		            	// allow_link_account extra.
		            	String accountName = BAUtility.getLinkedAccount( context );
		            	if( accountName != null ) {
			            	AccountManager am = AccountManager.get( context );
			            	Account[] baAccounts = am.getAccountsByType(getString(R.string.account_type));
		        			for (int i = 0; i < baAccounts.length; i++) {
		        				if( accountName.equals(baAccounts[i].name) ) {
		        					am.removeAccount(baAccounts[i],null,null);
		        					break;
		        				}
		        			}
		            	}
		            	dialog.dismiss();
		            	Intent linkExistingAccountIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, context, LinkExistingAccount.class);
		            	startActivityForResult(linkExistingAccountIntent, BAConstants.MULTIPLE_ACCOUNT_REQUEST);
		            }
		        } );
		        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		            // Choosing Yes keeps the existing account and tells LinkExistingAccount,
		            // through allow_link_account, that linking alongside it is allowed.
		            public void onClick(DialogInterface dialog, int id) {
		            	dialog.dismiss();
		            	Intent linkExistingAccountIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, context, LinkExistingAccount.class);
		            	linkExistingAccountIntent.putExtra( "allow_link_account", true);
		            	startActivityForResult(linkExistingAccountIntent, BAConstants.MULTIPLE_ACCOUNT_REQUEST);
		            }
		        } );		        
		        alertDialog = builder.create();
		}
		return alertDialog;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs only when the activity is recreated from saved state, not on a first launch.
		BAUtility.clearTopActivities( context );
	}
}
