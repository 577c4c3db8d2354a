/*
 * Runs a debug screen whose list either resets the app, shows name and version information, or
 * edits three server URLs. A reset removes every account of the app's account type and then calls
 * the sync service's resetApp. A URL edit reads the current values from the settings provider into
 * a dialog, checks them, writes the changed ones back and applies them through the sync service.
 * Both service tasks run in the background, re-enable Wi-Fi afterwards, and on failure show an
 * error whose dismissal disables Wi-Fi and starts the same task again. The list swaps between two
 * adapters, and the back key moves between them. The URL apply task and onActivityResult share the
 * error displayer's current-task marker.
 */
package com.torsavio.android.sync.baclient.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.baclient.util.DialogsKeyListener;
import com.torsavio.android.sync.baclient.util.ErrorDisplayer;
import com.torsavio.android.sync.motorolaflemingbaclient.R;
import com.torsavio.android.sync.provider.Settings;

import java.util.HashMap;
import java.util.Map;

public class DebugPanelActivity extends Activity {

	/**
	 * Kept as the Context for the background tasks' dialogs, where a bare this would be the inner
	 * task object.
	 */
	Context c = this;

	private final static int DIALOG_SYNC_URL_EDIT = 1;
	private final static int DIALOG_SETTINGS_APPLIED = 2;
	private final static int DIALOG_INVALID_URL = 3;
	private final static int DIALOG_RESET_DONE = 4;
	
	private String[] generalSettingsAdapterListItem;
	private ArrayAdapter<String> generalSettingsAdapter;
	private String[] notificationAdapterKeyListItem;
	private String[] notificationAdapterValueListItem;
	private ArrayAdapter<String> informationAdapter;
	private Button syncNowButton;
	private BASyncManagerClientHelper baSrvcMgrClntHlpr;
	private ErrorDisplayer errorDisplayer; 
	
	private ListView debug_panel_lv; 
	private TextView debug_panel_title; 

	 /**
	  * Acts on the clicked row's position alone, whichever string array onCreate loaded: 0 starts
	  * a reset, 1 shows the information rows, 2 opens the URL dialog.
	  */
	 private AdapterView.OnItemClickListener debugPanelItemListener = new AdapterView.OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

	            switch (position) {
	            case 0:
	            	ResetApplicationTask resetAppTask = new ResetApplicationTask();
	            	resetAppTask.execute();
	            	
	                break;

	            case 1:
	                displayInformationItems();
	                break;
	            case 2:
	                showDialog(DIALOG_SYNC_URL_EDIT);
	                break;
	            }

	        }
	    };

	    
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.debug_panel_layout);
	        
	        BAUtility.setWindowTitle(getWindow());
	        
	        baSrvcMgrClntHlpr = new BASyncManagerClientHelper(this);
	        errorDisplayer = new ErrorDisplayer(this);
	        
	        debug_panel_lv = (ListView) findViewById(R.id.DebugPanelLV); 
	        debug_panel_title = (TextView) findViewById(R.id.DebugPanelTitleTV); 
            // A missing extras bundle leaves this false, so a normal launch shows the full debug
            // list.
            boolean isResetReceiver = false;
	        // Testing if this panel was invoked by the reset receiver or normally from
	        // the application
	        Bundle extras = getIntent().getExtras();
	        if (extras != null) {
	            isResetReceiver = extras.getBoolean("RESET_RECEIVER");
	        }
	        
	        if (isResetReceiver) {
	            // If it was invoked by the reset receiver, only the reset option should appear
	            generalSettingsAdapterListItem = getResources().getStringArray(
	                    R.array.ResetPanelItems);
	        } else {
	            // If it was invoked by the normal way, we continue with the normal operation
	            generalSettingsAdapterListItem = getResources().getStringArray(
	                    R.array.DebugPanelItems);
	        }
	        // Keys and values pair up by position: key 0 shows the app name and key 1 shows the
	        // version built below.
	        notificationAdapterKeyListItem = getResources().getStringArray(R.array.Information_keys);
	        
	        String appvalues[] = new String[2]; 
	        
	        appvalues[0] = getResources().getString(
                    R.string.appName);

	        
	        // getting the version of our application 
	        try {
	            PackageInfo peInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	            // For a versionName of 2.1 this yields "BA 2.1"; if the package lookup fails, the
	            // value stays empty instead of null.
	            appvalues[1] = "BA " + peInfo.versionName;
	        } catch (PackageManager.NameNotFoundException e) {
	            Log.i(getClass().getSimpleName(), e.getMessage());
	            appvalues[1] = "";
	        }

        
	        generalSettingsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
	                generalSettingsAdapterListItem);
	        informationAdapter = new NotificationArrayAdapter(this,
	                R.layout.debug_panel_information_list_items, R.id.information_key_TV,
	                R.id.information_value_TV, notificationAdapterKeyListItem, appvalues);

	        // Starts on the settings list, so onBackPressed's first press finishes unless the
	        // information rows are showing.
	        displaySettingsItems();

	    }
	    /**
	     * Clears the click listener so the information rows do nothing when tapped; onBackPressed
	     * returns to the settings list.
	     */
	    private void displayInformationItems() {
	        debug_panel_lv.setAdapter(informationAdapter);
	        debug_panel_lv.setOnItemClickListener(null);
	        debug_panel_lv.setDivider(null);
	    }

	    private void displaySettingsItems() {

	        debug_panel_lv.setAdapter(generalSettingsAdapter);
	        debug_panel_lv.setOnItemClickListener(debugPanelItemListener);
	    }

	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	        // Only results of the MDN- or PIN-change requests that come back OK are handled here;
	        // anything else is ignored.
	        if ((requestCode == BAConstants.MDN_CHANGED_REQUEST || requestCode == BAConstants.PIN_CHANGED_REQUEST)
	                && (resultCode == RESULT_OK)) {
	            // Reads the marker that ApplyUrlSettingsTask leaves behind. Only APPLY_SETTINGS leads
	            // to a new apply, this time with the PIN from the preferences.
	            switch (errorDisplayer.CURRENT_SERVICE_TASK) {
	                case ErrorDisplayer.APPLY_SETTINGS:
	                    SharedPreferences settingsSrvcMgrClnt = getSharedPreferences("BA_APP_PREFERENCES",
	                            MODE_PRIVATE);
	                    // The re-apply gets the PIN saved under BA_PIN; an unset PIN yields "",
	                    // which the apply task treats as no PIN.
	                    String updatedPin = settingsSrvcMgrClnt.getString("BA_PIN", "");
	                    ApplyUrlSettingsTask applyUrlSettingsTask = new ApplyUrlSettingsTask();
	                    applyUrlSettingsTask.execute(updatedPin);
	                    break;
	            }
	        }
	    }

	/**
	 * Managed dialogs are built once and then reused by showDialog, so the URL fields are filled
	 * from the provider when the dialog is first created.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
		case DIALOG_SYNC_URL_EDIT:
			d = new Dialog(this);

			d.requestWindowFeature(Window.FEATURE_NO_TITLE);

			d.setContentView(R.layout.debug_panel_change_url);

			final EditText amUrlET = (EditText) d.findViewById(R.id.Am_urlET);
			final EditText syncMlUrlET = (EditText) d
					.findViewById(R.id.syncml_urlET);
		    final EditText wsgUrlET = (EditText) d
                    .findViewById(R.id.wsg_urlET);
			
			Cursor cursor = getContentResolver().query(Settings.SettingsTable.CONTENT_URI,
					new String[] { "value" },
					"name= ? or name = ? or name = ? ",
					new String[] { "am.url", "sync.url", "wsg.url" } , null);

			// A managed cursor is closed by the activity, so only the empty-cursor branch closes
			// it here.
			if (cursor != null && cursor.getCount() > 0) {
				
			    startManagingCursor(cursor);
				
				// Rows are mapped to fields by position: first to AM, second to SyncML, third to
				// WSG. The query has no sort order, so the mapping follows the provider's row
				// order. The cursor advances only past a non-null value, so a null value or a
				// missing row leaves that field and every later field empty.
				cursor.moveToFirst();

				// Each step reads the current row and advances only if the value is present, so
				// the three checks walk at most three rows.
				if(!cursor.isAfterLast() && cursor.getString(0) != null){
					amUrlET.setText(cursor.getString(0));
					cursor.moveToNext();
				}
					
				if(!cursor.isAfterLast() && cursor.getString(0) != null){
					syncMlUrlET.setText(cursor.getString(0));
					cursor.moveToNext();
				}
				if(!cursor.isAfterLast() && cursor.getString(0) != null){
                    wsgUrlET.setText(cursor.getString(0));
                    cursor.moveToNext();
                }
			} else if (cursor != null) {
				cursor.close();
			}

			((Button) d.findViewById(R.id.panelLeftButton)).setText(R.string.ok);
			// A final copy lets the click handlers below hide and re-show this same dialog.
			final Dialog dialog = d; 
			((Button) d.findViewById(R.id.panelLeftButton))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							final String amUrl = amUrlET.getText().toString();
							
							final String syncMlUrl = syncMlUrlET.getText()
									.toString();
							final String wsgUrl = wsgUrlET.getText()
                                    .toString();

							
							// Checking user input has the correct
					          // specification.  If it doesn't, an error dialog is shown
		                     if((	amUrl.length()==0 && syncMlUrl.length() ==0) 
		                              || !((amUrl.length() == 0 || amUrl.contains(getString(R.string.httpProtocolString)) || amUrl.contains(getString(R.string.httpsProtocolString))) &&
		                                (syncMlUrl.length() == 0 || syncMlUrl.contains(getString(R.string.httpProtocolString)) || syncMlUrl.contains(getString(R.string.httpsProtocolString))) &&
		                                (wsgUrl.contains(getString(R.string.httpProtocolString)) || wsgUrl.contains(getString(R.string.httpsProtocolString))) )        ) {
		                          // The dialog is hidden behind the alert, and the alert's OK
		                          // shows it again. Because it is the same dialog object, the
		                          // typed text is still there.
		                          dialog.dismiss();
		                          new AlertDialog.Builder(amUrlET.getContext())
	                              .setTitle(R.string.incorrectUrls )
	                              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                                 public void onClick(DialogInterface alert, int  which) {
	                                     dialog.show();
	                                 }
	                              }).create().show();
							
		                     }else{
		                    	 // An empty AM or SyncML field is passed as null, so updateURL
		                    	 // leaves that stored setting unchanged. The two cannot both be
		                    	 // empty at this point.
		                    	 if(amUrl.length()==0) {
		                    		 dialog.dismiss();
		                    		 
		                    		    updateURL(null, syncMlUrl, wsgUrl );
		                    	 }else if(syncMlUrl.length() ==0 ){
		                    		 dialog.dismiss();
		                        
		                    		 updateURL( amUrl , null, wsgUrl);
		                    	 }else{		                    		 
		                    		 dialog.dismiss();
		                    		 updateURL( amUrl , syncMlUrl, wsgUrl);

		                    	 }
		                     }

						}
					});
			((Button) d.findViewById(R.id.panelRightButton))
					.setText(R.string.cancelLabel);
			((Button) d.findViewById(R.id.panelRightButton))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Uses dismissDialog so the activity keeps managing the dialog for the
							// next showDialog.
							dismissDialog(DIALOG_SYNC_URL_EDIT);

						}
					});

			d.setOnKeyListener(new DialogsKeyListener());

			break;

		case DIALOG_SETTINGS_APPLIED:
			// Cannot be cancelled, so it stays until OK is pressed.
			d = new AlertDialog.Builder(this).setTitle(
					R.string.syncUrlConfirmation).setMessage(
					R.string.syncUrlUpdated).setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						// Nothing to do on OK
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setOnKeyListener(new DialogsKeyListener()).setCancelable(
					false).create();
			break;
		default:
			// Any other id falls through to the default Activity handling.
			d = super.onCreateDialog(id);
		}

		return d;
	}

	
	
	/**
	 * Writes each non-null URL to the settings provider before applying. The empty PIN string sent
	 * to the apply task means no PIN goes into the configuration.
	 */
	private void updateURL( String amUrl, String syncMlUrl, String wsgUrl ){
		// commit new urls
		Log.v("am", "url: "+  amUrl);
        Log.v("syncml", "url: "+  syncMlUrl);
        Log.v("WSG", "url: "+  wsgUrl);
        
        if(amUrl != null) updateSetting(getContentResolver(), "am.url", amUrl);
        if(syncMlUrl != null ) updateSetting(getContentResolver(), "sync.url" ,  syncMlUrl);
        if(wsgUrl != null ) updateSetting( getContentResolver(),  "wsg.url", wsgUrl);
        ApplyUrlSettingsTask applyUrlSettingsTask = new ApplyUrlSettingsTask();
        applyUrlSettingsTask.execute("");
	}
	/**
	 * Updates the row with this name through updateSettingByName, setting the value with type "0"
	 * and dirty "1".
	 */
	private void updateSetting( ContentResolver cr, String settingType, String value ){
	    
	        ContentValues cv = new ContentValues();
	        cv.put( "name", settingType);
	        cv.put( "value", value );
	        cv.put("type", "0");
	        cv.put("dirty", "1");
	        
	        Settings.SettingsTable.updateSettingByName(cr, settingType, cv);
	        
	}
	   /**
	    * Returns any BAException as the result instead of throwing it, so onPostExecute can report
	    * the failure on the UI thread.
	    */
	   private class ResetApplicationTask extends AsyncTask<Void, Void, BAException> {

	        ProgressDialog resetingAppDialog;

	        @Override
	        protected void onPreExecute() {

	            AccountManager am = AccountManager.get(getApplicationContext());
	            // Account removal is started for each account of the app's type; AccountHandler
	            // ignores the outcome, so the reset does not wait for or check these removals.
	            Account baAccounts[] = am.getAccountsByType(getString(R.string.account_type));

	            if (baAccounts != null && baAccounts.length > 0) {
	                for (int i = 0; i < baAccounts.length; i++) {
	                    am.removeAccount(baAccounts[i], new AccountHandler(), new Handler());
	                }
	            }

	            // An indeterminate, non-cancelable progress dialog stays up until onPostExecute
	            // dismisses it.
	            resetingAppDialog = ProgressDialog.show(c, null, c.getString(R.string.resetingApp), true,
	                    false);
	            resetingAppDialog.setOnKeyListener(new DialogsKeyListener());
	        }

	        @Override
	        protected BAException doInBackground(Void... params) {

	            BAException result = null;
	            try {
	                baSrvcMgrClntHlpr.getBASyncManager().resetApp();
	            } catch (BAException e) {
	                result = e;
	            }
	            return result;
	        }

	        @Override
	        protected void onPostExecute(BAException result) {

	            if (resetingAppDialog.isShowing()) {
	                resetingAppDialog.dismiss();
	            }

	            try {
	                // Wi-Fi is switched on after every attempt, whether the reset succeeded or
	                // failed.
	                baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);
	            } catch (BAException e) {
	                e.printStackTrace();
	            }

	            if (result == null) {
	                AlertDialog.Builder builder = new AlertDialog.Builder(c);
	                builder.setMessage(R.string.applicationReset).setCancelable(false)
	                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int id) {
	                                dialog.dismiss();
	                            }
	                        });
	                AlertDialog alert = builder.create();
	                alert.show();
	            } else {
	                errorDisplayer.showErrorDialog(result, null, new DialogInterface.OnDismissListener() {

	                    @Override
	                    public void onDismiss(DialogInterface arg0) {
	                        try {
	                            // Dismissing the error turns Wi-Fi off and starts a fresh reset,
	                            // including another account sweep. This repeats for as long as
	                            // resetApp keeps failing and the error is dismissed. Any exception
	                            // in this path is only printed.
	                            baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(false);
	                            new ResetApplicationTask().execute();
	                        } catch (Exception e) {
	                            e.printStackTrace();
	                        }
	                    }
	                });
	            }
	        }
	    }
	    /**
	     * An empty callback: account removal results are neither read nor acted on.
	     */
	    private class AccountHandler implements AccountManagerCallback {
	        @Override
	        public void run(AccountManagerFuture arg0) {
	        }
	    }
	   /**
	    * Applies the URL settings through the sync service with an optional PIN. The PIN is kept
	    * in a field so a retry after an error can reuse it.
	    */
	   private class ApplyUrlSettingsTask extends AsyncTask<String, Void, BAException> {

       ProgressDialog updatingSyncUrlDialog;
       String updatePin = null;

       @Override
       protected void onPreExecute() {

           updatingSyncUrlDialog = ProgressDialog.show(c, null, c.getString(R.string.updatingSyncUrl), true, false);
           updatingSyncUrlDialog.setOnKeyListener(new DialogsKeyListener());
       }

       @Override
       protected BAException doInBackground(String... updatePinString) {

           BAException result = null;

           // An empty string means no PIN. A null passed in by a retry also leaves updatePin null,
           // because "".equals(null) is false.
           if ("".equals(updatePinString[0])) {
               updatePin = null;
           } else {
               updatePin = updatePinString[0];
           }

           // The service receives the settings provider URI under PROVIDER_URI and, only if a PIN
           // was given, the PIN under PIN.
           Map<String, Object> configuration = new HashMap<String, Object>();
           configuration.put("PROVIDER_URI", Settings.SettingsTable.CONTENT_URI);
           if (updatePin != null) {
               configuration.put("PIN", updatePin);
           }

           try {
               // The marker is set before the call and reset to NO_TASK only after it returns. A
               // BAException therefore leaves APPLY_SETTINGS in place for onActivityResult to read
               // when the error flow starts the MDN or PIN screen.
               errorDisplayer.CURRENT_SERVICE_TASK = ErrorDisplayer.APPLY_SETTINGS;
               baSrvcMgrClntHlpr.getBASyncManager().applySettings(configuration);
               errorDisplayer.CURRENT_SERVICE_TASK = ErrorDisplayer.NO_TASK;
           } catch (BAException e) {
               result = e;
           }
           return result;
       }

       @Override
       protected void onPostExecute(BAException result) {

           if (updatingSyncUrlDialog.isShowing()) {
               updatingSyncUrlDialog.dismiss();
           }

           try {
               baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);
           } catch (BAException e) {
               e.printStackTrace();
           }

           // Success shows the managed confirmation dialog; failure goes to the error displayer.
           if (result == null) {
               showDialog(DIALOG_SETTINGS_APPLIED);
           } else {
               errorDisplayer.showErrorDialog(result, null, new DialogInterface.OnDismissListener() {

                   @Override
                   public void onDismiss(DialogInterface arg0) {

                       try {
                           baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(false);
                       } catch (Exception e) {
                           e.printStackTrace();
                       }
                       // The retry runs after the error is dismissed and reuses this attempt's
                       // PIN, so a PIN taken from preferences is sent again.
                       ApplyUrlSettingsTask applyUrlSettingsTask = new ApplyUrlSettingsTask();
                       applyUrlSettingsTask.execute(updatePin);
                   }
               });
           }
       }
   }
	
	   
	   /**
	    * Binds each key string to the first text view through ArrayAdapter, and sets the matching
	    * entry of values on the row layout's second child.
	    */
	   public class NotificationArrayAdapter extends ArrayAdapter<String> {
	        private String[] values;

	        public NotificationArrayAdapter(Context context, int resource, int textViewResourceId1,
	                int textViewResourceId2, String[] objects1, String[] objects2) {
	            // The adapter's count comes from the key array, so there is one row per key.
	            super(context, resource, textViewResourceId1, objects1);
	            values = objects2;
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            View v = convertView;

	            if (v == null) {

	                // The value text is set only when a row view is first created; a recycled
	                // convertView is returned as it is.
	                v = super.getView(position, null, parent);
	                // Assumes the row layout's root is a RelativeLayout whose child at index 1 is
	                // the value TextView.
	                TextView infoValue = (TextView) ((RelativeLayout) v).getChildAt(1);
	                infoValue.setText(values[position]);

	            }
	            return v;
	        }

	    }

	    @Override
	    protected void onDestroy() {

	        super.onDestroy();
	        // Runs after super.onDestroy. Any Throwable from unbinding the sync service is
	        // swallowed, so destruction always completes.
	        try {
	            baSrvcMgrClntHlpr.unbindBASyncManager();
	        } catch (Throwable t) {
	            // Unbind failures are ignored while the activity is destroyed
	        }
	    }

	    @Override
	    public void onBackPressed() {

	        // Compares adapter identity: from the information rows back goes to the settings list,
	        // and from the settings list it closes the activity.
	        if (debug_panel_lv.getAdapter().equals(informationAdapter)) {
	            displaySettingsItems();
	        } else if (debug_panel_lv.getAdapter().equals(generalSettingsAdapter)) {
	            finish();
	        }

	    }

	
	
}
