/*
 * Shows a software-update prompt whose form depends on the "failure.status" extra. An optional
 * update gets Cancel and OK buttons, and a mandatory one gets only OK. OK opens the update URL
 * through ACTION_VIEW and finishes with RESULT_OK. Cancel finishes with RESULT_CANCELED. onCreate
 * must read status and updateUrl before displayUpdateStatus wires the buttons, because both
 * handlers use those fields. onCreateDialog builds an error alert for a failed launch, plus
 * several spinner progress dialogs that all share the lProgressDialog field.
 */
package com.torsavio.android.sync.baclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.baclient.util.DialogsKeyListener;
import com.torsavio.android.sync.baclient.util.ErrorDisplayer;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

public class SoftwareUpdateActivity extends Activity 
{
	
	/**
	 * Set only in onCreate from the launching intent. A value other than UPDATE_OPTIONAL or
	 * UPDATE_MANDATORY leaves no layout set and no button wired.
	 */
	private Integer status = 0;
	private Context context;
	
    private ErrorDisplayer errorDisplayer;
    private ProgressDialog lProgressDialog;	
    private Dialog d = null;

	private String updateUrl = "";

	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		errorDisplayer = new ErrorDisplayer(this);
		context = this;
		
		// getExtras() must be non-null, so the launching intent has to carry extras. Bundle.getInt
		// returns 0 when "failure.status" is absent.
		status = getIntent().getExtras().getInt("failure.status");
	    updateUrl= getIntent().getExtras().getString("failure.updUrl");
		
		    // contains() searches the whole string. For example, "host/path" becomes the protocol
		    // string followed by "host/path", while a URL that already holds the protocol string
		    // anywhere is left as it is.
		    if (!updateUrl.contains(getString ( R.string.httpProtocolString)))
		    	updateUrl = getString ( R.string.httpProtocolString)  + updateUrl;
		    
	        // Runs last because the button handlers read status and updateUrl when clicked.
	        displayUpdateStatus();
		
   }
       
    /**
     * Picks the layout and wording from status and keeps a reference to the button that acts as
     * OK. It then attaches one shared handler to that button, which launches the URL.
     */
    public void displayUpdateStatus()
    {
    	// Stays null when status matches neither constant, so the OK wiring below is skipped.
    	Button btnRight = null;
    	if(status == BAConstants.UPDATE_OPTIONAL)
    	{    		
    		setContentView(R.layout.update);
    		BAUtility.setWindowTitle(getWindow());
    		btnRight = (Button) findViewById(R.id.panelRightButton);
    		Button btnLeft = (Button) findViewById(R.id.panelLeftButton);
    		((TextView) findViewById(R.id.updateTV)).setText(R.string.optional_update);
    		btnLeft.setText(R.string.cancelLabel);
    		btnLeft.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					Intent data = new Intent();
					// Copies the status back under the "status" key so the caller can tell which
					// prompt was cancelled.
					if(status == BAConstants.UPDATE_OPTIONAL) {
						data.putExtra("status", BAConstants.UPDATE_OPTIONAL);
					}
					else if(status == BAConstants.UPDATE_MANDATORY){
						data.putExtra("status", BAConstants.UPDATE_MANDATORY);
					}
					setResult(Activity.RESULT_CANCELED, data);
					finish();
				}
			});
    	}
    	else if(status == BAConstants.UPDATE_MANDATORY)
    	{    
    		setContentView(R.layout.update_mandatory);
    		// The mandatory layout uses its centre button as the only action, and that button
    		// becomes OK.
    		btnRight = (Button) findViewById(R.id.panelCenterButton);
    		((TextView) findViewById(R.id.updateTV)).setText(R.string.mandatory_update);
    		System.out.println(" updateTV : ");
    	}
    	
    	
    	if(btnRight != null)
    	{
    		btnRight.setClickable(true);
            btnRight.setText(R.string.ok);
            btnRight.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		System.out.println("========= software update ");
            		try
                    {
                    	if(updateUrl != null) {
                    		// ACTION_VIEW hands the URL to whatever app handles it, for example a
                    		// browser. If no activity can handle it, startActivity throws, the
                    		// catch below runs, and the activity stays open.
                    		Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                    		startActivity(appIntent);
                    		Intent data = new Intent();
    						// The key here is "Status", while the cancel path uses "status". A
    						// caller must read the key that matches the result code.
    						data.putExtra("Status", status);
    						setResult(Activity.RESULT_OK, data);
    						finish();
                    	}
                    }
            		catch(Exception e) {
            			e.printStackTrace();
                        // showDialog routes to onCreateDialog with this id, which shows the
                        // non-cancelable failure alert. The user can then press OK again.
                        showDialog(BAConstants.UPDATE_FAILED_DLG_ID);
            		}
            	}
            });
    	}
    	
    }
    
    public void checkStatusandDisplay()
    {
    }
    
    
    @Override
    protected void onStart() {
        super.onStart();    
        setTitle(R.string.app_name);
    }
    
    /**
     * Any progress dialog already showing is dismissed first. The failure id returns its alert
     * directly, and ids 1 to 4 build a new spinner into lProgressDialog. Any other id returns
     * whatever lProgressDialog already holds, which may be null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        
    	dismissProgressDialog();
    	AlertDialog.Builder lBuilder1;
        
        switch(id) {
        case BAConstants.UPDATE_FAILED_DLG_ID:
        	lBuilder1 = new AlertDialog.Builder(this);
        	// Not cancelable, so only its positive button closes it.
        	lBuilder1.setCancelable(false);
        	lBuilder1.setTitle(R.string.errorDialogTitle);
        	lBuilder1.setMessage(getString(R.string.EMSG_UPDATE_FAILED));
        	lBuilder1.setPositiveButton(getString(R.string.centerButtonDefaultText), new DialogInterface.OnClickListener() {

        		public void onClick(DialogInterface dialog, int id) {
        			dialog.dismiss();
        		}
        	});
        	return lBuilder1.create();
        	
        // Cases 1 to 4 build the same cancellable spinner and differ only in their message text.
        case 1:
            lProgressDialog = new ProgressDialog(this);
            lProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            lProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancelLabel), new DialogInterface.OnClickListener() {
                public void onClick ( DialogInterface dialog, int whichButton)
                {
                	lProgressDialog.dismiss();
                }
            });
            // hide the first child of the dialog's top layout
            ViewGroup vg = (ViewGroup) lProgressDialog.getWindow()     
            .getDecorView();     
            // Assumes the decor view's first child is a LinearLayout. Any other layout makes this
            // cast throw ClassCastException.
            LinearLayout ll = (LinearLayout) vg.getChildAt(0);     
            ll.getChildAt(0).setVisibility(View.GONE);
            lProgressDialog.setMessage(getString(R.string.connecting_BackupManagerLabel));
            break;
            
        case 2:
            lProgressDialog = new ProgressDialog(this);
            lProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            lProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancelLabel), new DialogInterface.OnClickListener() {
                public void onClick ( DialogInterface dialog, int whichButton)
                {
                	lProgressDialog.dismiss();
                }
            });
               vg = (ViewGroup) lProgressDialog.getWindow()     
            .getDecorView();     
            ll = (LinearLayout) vg.getChildAt(0);
            ll.getChildAt(0).setVisibility(View.GONE);
            // The two strings are joined with a newline so they show on separate lines.
            lProgressDialog.setMessage(getString(R.string.dialog_sending_contacts)+"\n"+getString(R.string.dialog_items_s));
            break;
        
        case 3:
            lProgressDialog = new ProgressDialog(this);
            lProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            lProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancelLabel), new DialogInterface.OnClickListener() {
                public void onClick ( DialogInterface dialog, int whichButton)
                {
                	lProgressDialog.dismiss();
                }
            });
               vg = (ViewGroup) lProgressDialog.getWindow()     
            .getDecorView();     
            ll = (LinearLayout) vg.getChildAt(0);
            ll.getChildAt(0).setVisibility(View.GONE);
            lProgressDialog.setMessage(getString(R.string.dialog_receiving_contacts)+"\n"+getString(R.string.dialog_items_x));
           break;          
            
        case 4:
        	lProgressDialog = new ProgressDialog(this);
        	lProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	lProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancelLabel), new DialogInterface.OnClickListener() {
        		public void onClick ( DialogInterface dialog, int whichButton)
        		{
        			lProgressDialog.dismiss();
        		}
        	});
        	vg = (ViewGroup) lProgressDialog.getWindow()     
        	.getDecorView();     
        	ll = (LinearLayout) vg.getChildAt(0);
        	ll.getChildAt(0).setVisibility(View.GONE);
        	lProgressDialog.setMessage(getString(R.string.dialog_finalizing));
        	break;

       }
        
        // Applied to whichever progress dialog was just built, so the back key cannot close it and
        // only the Cancel button or the key listener can.
        if( null != lProgressDialog )
        {
            lProgressDialog.setOnKeyListener(new DialogsKeyListener());
            lProgressDialog.setCancelable(false);
        }

        return lProgressDialog;
    }
    
    
    
    
    /**
     * Used before any dialog is built, so a new dialog never stacks over a running spinner.
     */
    private void dismissProgressDialog() {
        if ( lProgressDialog != null )
            lProgressDialog.dismiss();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * For an optional update, back finishes without setResult, so the caller gets RESULT_CANCELED
     * with no data.
     */
    public void onBackPressed() {
    	// a mandatory update cannot be left with the back key
    	if(status!=BAConstants.UPDATE_MANDATORY)
    		super.onBackPressed();
    }
    
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so context is already set when the activity is rebuilt from saved
		// state.
		BAUtility.clearTopActivities(context);
	}
    
    
    
}
