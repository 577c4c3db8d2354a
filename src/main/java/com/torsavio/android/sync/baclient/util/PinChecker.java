/*
 * Runs PIN verification and PIN recovery for a screen that implements IPinCheck, calling the BA
 * sync manager through BASyncManagerClientHelper on AsyncTask threads and reporting back through
 * the host's callbacks. doPinCheck starts PinCheckerCheckPinTask. That task counts attempts in the
 * static retryCount, calls checkPin, and either reports success or builds an invalid-PIN dialog
 * with createDialog; the third failure offers a new account, PIN retrieval or cancel instead.
 * RetrievePINTask fetches the PIN with restorePIN and swaps in a result layout through
 * resetLayout. Every builder stores its dialog in the shared `dialog` field, which
 * CustomButtonClickListener later dismisses. destroy() must be called when the host goes away, to
 * cancel both tasks and unbind the helper.
 */
package com.torsavio.android.sync.baclient.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.activity.IPinCheck;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

public class PinChecker {
	public boolean checkPinResult = false;
	 public boolean accountExists = true;
	 
	   
	 /**
	  * Holds only the most recently built dialog; createDialog, createNewAccountDialog and the
	  * CREATE_ACCOUNT branch each overwrite it, and every CustomButtonClickListener branch
	  * dismisses whatever it holds at click time.
	  */
	 public Dialog dialog;
	 
     public static final int PIN_CHANGED_DIALOG = 10; 
	 public static final int MDN_CHANGED_DIALOG = 20;
	 public static final int FORGOT_PIN_DIALOG = 30;
	 public static final int PIN_SENT_DIALOG = 40;
	 /**
	  * Static, so the count is shared by every PinChecker instance; it is cleared by reset(),
	  * destroy(), the third-failure dialog and the TASK_COMPLETE and CREATE_ACCOUNT-cancel paths.
	  */
	 static int retryCount=0;
	 public static  int CURRENTLY_DISPLAYED_DIALOG = -1;
	 	 
	 private IPinCheck pinCheck;
	 Context context;
	 
	 /**
	  * An AsyncTask instance can be executed only once, so this field is replaced with a fresh
	  * RetrievePINTask after a cancel or an error before it is run again.
	  */
	 private RetrievePINTask retrievePinTask;
	 private BASyncManagerClientHelper baSrvcMgrClntHlpr;
	 /**
	  * Button-state codes given to CustomButtonClickListener; each selects one branch of its
	  * switch.
	  */
	 public final int VIEW_RESET=1;
	 private final int LAYOUT_RESET=2;
	 private final int TASK_COMPLETE=3;
	 private final int RETRIEVE_PIN=4;
	 private final int CREATE_ACCOUNT=5;
	 private final int TASK_CANCELLED=6;
	 /**
	  * Mirrors the PIN_RESTORE_AUTHORIZED preference (default true); when false, the RETRIEVE_PIN
	  * branch shows the failure layout instead of calling the service.
	  */
	 public Boolean pinRetrieve =true;
	 private View chnView;
	 public View pinRetrievalLayout =null;
	 
     public View forgetPinLL = null;
     private PinCheckerCheckPinTask mPinCheckerCheckPinTask;
		 
	public boolean isForgotPinLayout=false;
	public boolean isPinLayout=false;
	public boolean isPinRetreived=false;
     
	private ErrorDisplayer errorDisplayer;
	 
	/**
	 * 
	 *	Constructor
	 */
	public PinChecker(IPinCheck pincheck)
	{
		pinCheck = pincheck;

		// The helper created here is unbound in destroy(), so destroy() is the counterpart of this
		// constructor.
		context = pincheck.getContext();
		baSrvcMgrClntHlpr = new BASyncManagerClientHelper(context);
		errorDisplayer = new ErrorDisplayer(pinCheck.getActivity());
		retrievePinTask = new RetrievePINTask();
	}
	
	public void doPinCheck(String checkPin) {

		SharedPreferences baPreferences = context.getSharedPreferences(
				"BA_APP_PREFERENCES", Context.MODE_PRIVATE);
		pinRetrieve = baPreferences.getBoolean("PIN_RESTORE_AUTHORIZED", true);
		
		//The task reference is kept so that it can be cancelled in destroy().
		mPinCheckerCheckPinTask  = new PinCheckerCheckPinTask();
		
		// Passing true makes this attempt count toward retryCount.
		mPinCheckerCheckPinTask.execute(checkPin, true);
	}

	public void destroy() {
		if (retrievePinTask != null) {
			retrievePinTask.cancel(true);
			retrievePinTask = null;
		}
		
		if ( mPinCheckerCheckPinTask != null ) {
			mPinCheckerCheckPinTask.cancel(true);
			mPinCheckerCheckPinTask = null;
		}

		// Clearing the host makes a pending error dialog's dismiss listener return without
		// starting another check.
		pinCheck = null;
		retryCount = 0;
		try {
			baSrvcMgrClntHlpr.unbindBASyncManager();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void reset()
	{
		retryCount = 0;
	}
	
	public void dismissDialog()
	{
		if(dialog != null)
		{
			dialog.dismiss();
		}
	}

	/**
	 * Takes the PIN String and a Boolean saying whether the attempt counts. It returns "1" on a
	 * match, "0" on a mismatch or when retries are exhausted, and "-1" when the service threw; the
	 * error dialog handles that case.
	 */
	private class PinCheckerCheckPinTask extends AsyncTask<Object, Void, String> {
		ProgressDialog checkingPinDialog;
		boolean checkPinResponse =false;
		boolean retryCountToBeIncr = true;
		int result=0;
		String pinToCheck = null;
		
		@Override
		protected void onPreExecute() {
			checkingPinDialog = ProgressDialog.show(context,
				null, context.getString(R.string.checkingPin),
				true, false, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						// When the task is cancelled, AsyncTask skips onPostExecute, so neither a
						// result dialog nor a success callback follows.
						cancel(true);
					}
				});

			checkingPinDialog.setOnKeyListener(new DialogsKeyListener());
			

		}
		
		public String doInBackground(Object... params) {
			pinToCheck=(String) params[0];
			retryCountToBeIncr = (Boolean) params[1];
			// With more than three counted attempts, the task returns "0" without contacting the
			// service, so the host is shown a failure dialog again.
			if (retryCount > 3) {
				Log.d("Pin Retry", "3 retries over...");
				return String.valueOf(result);
			}
			

			if(retryCountToBeIncr)
			{
				retryCount++;
			}
			try {
				// The first attempt is always checked with the server
				if(retryCount == 1)
				{
					pinRetrieve = true;
				}

				checkPinResponse = baSrvcMgrClntHlpr
				   .getBASyncManager().checkPin(pinToCheck);
				if(checkPinResponse) {
					result = 1;
				}
				else
				{
					result = 0;
				}
				// Wi-Fi is re-enabled through the service after every completed check, and the
				// exception path does the same.
				baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);
				
				
			} catch (final BAException bae1) {
				Log.e("ba ", "//////////execption");

				try {
					baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);
				} catch (BAException e) {
					e.printStackTrace();
				}
				// doInBackground runs off the main thread, so the error dialog is posted to the UI
				// thread, and only if the task was not cancelled.
				if (!isCancelled())
				{
					pinCheck.getActivity().runOnUiThread(new Runnable(){
						public void run() {
							errorDisplayer.showErrorDialog(bae1, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									errorDisplayer.getErrorDialog().dismiss();
									// The positive button abandons the check and finishes the host
									// with RESULT_CANCELED.
									pinCheck.getActivity().setResult(Activity.RESULT_CANCELED);
									pinCheck.getActivity().finish();
								}
							}, new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialogInterface) {
									// The cancel button finishes the screen; no new check follows.
									if (pinCheck == null || pinCheck.getActivity().isFinishing()) {
										return;
									}
									try {
										// Wi-Fi is switched off before retrying and switched back
										// on when the retried check completes.
										baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(false);
										} catch (Exception e) {
											e.printStackTrace();
										}
									// A new task is needed because this one has already run;
									// passing false retries the same PIN without counting it
									// against retryCount.
									mPinCheckerCheckPinTask = new PinCheckerCheckPinTask();
									mPinCheckerCheckPinTask.execute(pinToCheck, false);
								}
							});
						}
					});
				}
				
				// With -1, onPostExecute only dismisses the progress dialog, leaving the error
				// dialog to drive the retry.
				result = -1;
			}
			return String.valueOf(result);
		}
		
		@Override
		public void onPostExecute(String res) {
			if (checkingPinDialog.isShowing()) {
				checkingPinDialog.dismiss();
			}
			// "0" builds the invalid-PIN or retries-exhausted dialog and hands it to the host; "1"
			// re-reads the preference and reports success; "-1" falls through with nothing to do.
			int result = Integer.parseInt(res);
				if (result == 0) {
					// Pin check unsuccessful
					createDialog();
					pinCheck.showDialog(dialog);
				} else if (result == 1) {
					// Pin check success
					SharedPreferences baPreferences = context.getSharedPreferences(
							"BA_APP_PREFERENCES", Context.MODE_PRIVATE);
					pinRetrieve = baPreferences.getBoolean("PIN_RESTORE_AUTHORIZED", true);	
					pinCheck.onCorrectPinEntered();
				}
		}

	}		

	/**
	 * Synchronous counterpart of PinCheckerCheckPinTask with the same counting rules; it returns 1
	 * or 0, leaves BAException from the service to the caller, and touches neither dialogs nor
	 * Wi-Fi.
	 */
	public int pinCheckerCheckPin(String pinToCheck,Boolean retryCountToBeIncr) throws BAException {
		int result = 0;
	
		SharedPreferences baPreferences = context.getSharedPreferences(
					"BA_APP_PREFERENCES", Context.MODE_PRIVATE);
		pinRetrieve = baPreferences.getBoolean("PIN_RESTORE_AUTHORIZED", true);
		if (retryCount > 3) {
			Log.d("Pin Retry", "3 retries over...");
			return result;
		}
		
		boolean checkPinResponse =false;

		if(retryCountToBeIncr)
		{
			retryCount++;
		}

		// The first attempt is always checked with the server
		if(retryCount == 1)
		{
			pinRetrieve = true;
		}

		checkPinResponse = baSrvcMgrClntHlpr
		   .getBASyncManager().checkPin(pinToCheck);
		if(checkPinResponse) {
			SharedPreferences baPrefs = context.getSharedPreferences(
					"BA_APP_PREFERENCES", Context.MODE_PRIVATE);
			pinRetrieve = baPrefs.getBoolean("PIN_RESTORE_AUTHORIZED", true);
			result = 1;
		}
		return result;
	}


	public void createDialog() {
	  // Example: failed counted checks 1 and 2 get the plain invalid-PIN dialog with an OK button
	  // (VIEW_RESET). The third sees retryCount == 3, gets the three-choice dialog, and zeroes the
	  // count so the next round starts fresh.
	  if(PinChecker.retryCount==3){
		AlertDialog.Builder lBuilder = new AlertDialog.Builder(context);
		lBuilder.setCancelable(false);
		PinChecker.retryCount =0;			        		                
	    lBuilder.setMessage(R.string.pinretryfailed)
	          .setCancelable(false)
	          .setPositiveButton(R.string.newAccountActivityLabel,  new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int id) {
	        	  // Dialog callbacks forward to CustomButtonClickListener with a null View, which
	        	  // its onClick never reads.
	        	  new CustomButtonClickListener(CREATE_ACCOUNT).onClick(null);
	              }
	          })
	          .setNeutralButton(R.string.retrieveLabel,  new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) 
              {
            	new CustomButtonClickListener(RETRIEVE_PIN).onClick(null);
              }
          })
	          .setNegativeButton( R.string.cancelLabel, new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int id) 
	              {
	            	  
		               new CustomButtonClickListener(TASK_CANCELLED).onClick(null);
	              }
	          });	
	    dialog = lBuilder.create();
	    
	  } else {
		AlertDialog.Builder lBuilder = new AlertDialog.Builder(context);
	    lBuilder.setMessage(R.string.invalidPin)
	          .setCancelable(false)
	          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int id) {
	        	  new CustomButtonClickListener(VIEW_RESET).onClick(null);
	              }
	          });	
	    dialog = lBuilder.create();
	  }
	  }
	
	/**
	 * Built and shown immediately with show(), then stored in `dialog`; the forgot-PIN button also
	 * passes it to the host's showDialog.
	 */
	public void createNewAccountDialog() {
		AlertDialog.Builder lBuilder = new AlertDialog.Builder(context);
		lBuilder.setTitle(R.string.attention);
	    lBuilder.setMessage(R.string.newSignUp)
	          .setCancelable(false)
	          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int id) {
	        			  pinCheck.onNewAccount();
	        			  
	        			  dialog.dismiss();
	              }
	          })
	          .setNegativeButton( R.string.cancelLabel, new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int id) {
	            	  dialog.dismiss();
	              }
	          });	
	    dialog = lBuilder.show();
	}	
	
	/**
	 * Inflates the forgot-PIN view once and reuses it, marking it as the current screen through
	 * the two layout flags.
	 */
	public View getForgetPinLL()
	{
		if(forgetPinLL == null)
		{
			initializeForgetUserView();
		}
		isForgotPinLayout = true;
		isPinLayout =false;
		return forgetPinLL;
	}
	
	/**
	 * A null PIN means retrieval returned nothing, so the failure layout with a cancel button is
	 * shown; otherwise the PIN is appended to the text view. Either way the layout replaces the
	 * host's content through resetLayout.
	 */
	public void createPinRetreivalResultLayout(String pinRetrieved)
	{
		if(pinRetrieved==null){  			
  			pinRetrievalLayout = LayoutInflater.from(context).inflate(R.layout.pinretrieval_failed, null);
  			pinRetrievalLayout.findViewById(R.id.panelCenterButton).setOnClickListener(new View.OnClickListener(){
  				public void onClick(View v){
  					pinCheck.onPinCancelled();
  				}
  			});	
  			isPinLayout =true;
  			isPinRetreived = false;
  			pinCheck.resetLayout(pinRetrievalLayout); 			
  		}
  		else{
  		   pinRetrievalLayout = LayoutInflater.from(context).inflate(R.layout.pin_retrievedscreen, null);
  		   TextView tx = (TextView) pinRetrievalLayout.findViewById(R.id.TextView01);
  		   tx.append("  "+ pinRetrieved);
  		   
 			pinRetrievalLayout.findViewById(R.id.panelCenterButton).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					isPinLayout =false;
					isForgotPinLayout = false;
					pinCheck.onPinRetreivedOk();
				}
			});	
			isPinLayout =true;
			isPinRetreived = true;
 			pinCheck.resetLayout(pinRetrievalLayout); 

  		}
	}
	
	public void initializeForgetUserView() {
			
		forgetPinLL = LayoutInflater.from(context).inflate(R.layout.forgot_pin_screen, null);
		
		Button leftButton = (Button) forgetPinLL.findViewById(R.id.panelLeftButton);
		leftButton.setText("New Account");
		leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createNewAccountDialog();
				pinCheck.showDialog(dialog);
			}
		});
		
		Button rightButton = (Button) forgetPinLL.findViewById(R.id.panelRightButton);
		rightButton.setText(R.string.ok);
		
		rightButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){			
	               try {				
	            	   // Running the same task twice throws IllegalStateException, and in that
	            	   // case the previously built result layout is shown again instead.
	            	   retrievePinTask.execute();	        	   
				} catch (IllegalStateException isx) {				
					isPinLayout =true;
					pinCheck.resetLayout(pinRetrievalLayout);
				}				
			}
		});
	}
	
	/**
	 * Returns the BAException raised by restorePIN, or null on success, and keeps the retrieved
	 * PIN in pinRetrieved for onPostExecute.
	 */
	public class RetrievePINTask extends AsyncTask<Void, Void, BAException> {

		String pinRetrieved =null;
		   
		 ProgressDialog retrievingPinDialog;
		   @Override
		   protected void onPreExecute() {
			   	retrievingPinDialog = ProgressDialog.show(context,
					null, context.getString(R.string.retrievePin),
					true, false, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialogInterface) {
							cancel(true);
							// The cancelled instance cannot be executed again, so a fresh one
							// takes its place.
							retrievePinTask = new RetrievePINTask();
						}
					});

			   retrievingPinDialog.setOnKeyListener(new DialogsKeyListener());
		   }

		   @Override
		   protected BAException doInBackground(Void... args) {
			   BAException result = null;
			   try {
				   pinRetrieved = baSrvcMgrClntHlpr.getBASyncManager().restorePIN();
			   } catch (BAException baex) {
				   baex.printStackTrace();
				   result = baex;
			   }
			   
	           return result;
		   }

		   @Override
		   protected void onPostExecute(BAException result) {
			   try {
				   baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);
			   } catch (BAException ex) {
				   ex.printStackTrace();
			   }

			   if (retrievingPinDialog.isShowing()) {
				   retrievingPinDialog.dismiss();
			   }
			   
			   if (result == null) {
				   createPinRetreivalResultLayout(pinRetrieved);
			   }			   
			   else {
		           
					try {
						baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);
					} catch (BAException e) {
						e.printStackTrace();
					}
					// The replacement must exist before the dismiss listener executes it; each
					// error dismissal disables Wi-Fi and runs retrieval again.
					retrievePinTask = new RetrievePINTask();
		            
		            errorDisplayer.showErrorDialog(result, null, 
		            		new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialogInterface) {							
									try {
										baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(false);
									} catch (BAException e) {
										e.printStackTrace();
									}
									retrievePinTask.execute();
								}
			        		});
			   }
	   }
	}
	
	/**
	 * The branch is fixed at construction, and onClick ignores its View argument.
	 */
	private class CustomButtonClickListener implements android.view.View.OnClickListener
	{
		int buttonState;

		CustomButtonClickListener(int bs)
		{
			buttonState = bs; 
		}

		public void onClick(View v) {
			switch(buttonState)
			{
			case VIEW_RESET :
				dialog.dismiss();
				Log.i("Dismiss dialog","dialog");
		        pinCheck.reset();
		        break;                
		    case LAYOUT_RESET :
		    	dialog.dismiss();
		    	pinCheck.resetLayout(chnView);
		    	break;
		    case TASK_COMPLETE :
		    	dialog.dismiss();
		    	PinChecker.retryCount =0;
		    	//CONTINUE WITH SUCCESS LOGIN
        		isPinLayout =false;
        		isForgotPinLayout = false;
        		pinCheck.onPinRetreivedOk();
        		break;
		    case RETRIEVE_PIN :
		    	// When retrieval is not authorized, the service is never called; the failure
		    	// layout is shown and its button cancels the flow.
		    	if (!pinRetrieve) {
  					dialog.dismiss();
  					View view = LayoutInflater.from(context).inflate(R.layout.pinretrieval_failed, null);
  					view.findViewById(R.id.panelCenterButton).setOnClickListener(new CustomButtonClickListener(TASK_CANCELLED));		
  						
  					isPinRetreived = false;
  					pinCheck.resetLayout(view); 
  					break;
  				}
		    	dialog.dismiss();
				try {				
	            	   retrievePinTask.execute();	        	   
				} catch (IllegalStateException isx) {				
					pinCheck.resetLayout(pinRetrievalLayout);
				}		    	
		    	break;
		    // Replaces `dialog` with a sign-up confirmation. Its positive button starts a new
		    // account, and its negative button resets the count and continues as though a PIN had
		    // been retrieved.
		    case CREATE_ACCOUNT :
		    	dialog.dismiss();
				
				AlertDialog.Builder lBuilder = new AlertDialog.Builder(context);
				lBuilder.setCancelable(false);
				lBuilder.setTitle(context.getString(R.string.attention));
			    lBuilder.setMessage(context.getString(R.string.newSignUp))
			          .setPositiveButton(context.getString(R.string.newAccountActivityLabel), new DialogInterface.OnClickListener() {
			              public void onClick(DialogInterface dialog, int id) {
			        			  pinCheck.onNewAccount();
			              }
			          })
			          .setNegativeButton( R.string.cancelLabel, new DialogInterface.OnClickListener() {
			              public void onClick(DialogInterface dialog, int id) {
			            	  dialog.dismiss();
			            	  //CONTINUE WITH SUCCESS LOGIN
			            	  PinChecker.retryCount =0;
			            		isPinLayout =false;
			            		isForgotPinLayout = false;
			            		pinCheck.onPinRetreivedOk();
			              }
			          });	
			    dialog = lBuilder.create();
		    	pinCheck.showDialog(dialog);
		    	break;	  
		    case TASK_CANCELLED :		    	
		    	dialog.dismiss();
		    	pinCheck.onPinCancelled();
		    	break;	    	
			}
		}
	}

}
