/*
 * Intercepts incoming SMS and, when a message matches the BuA markers, stops the broadcast and
 * hands the text to this package's sync service. getSasSms picks the text from the raw PDUs or
 * from a "parameters" extra, then isDeviceTabletType chooses the route. Non-tablet builds forward
 * the whole text as the SMS payload. Tablet builds split it into key-value pairs with
 * MessageParser and pass on only selected keys. The tablet flag is read once from a bundled
 * properties asset and kept in a static field shared by all receiver instances.
 */
package com.torsavio.android.sync.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.torsavio.android.sync.utils.MessageParser;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

public class SmsBroadcastReceiver extends BroadcastReceiver {

	private static final String SMS_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private static final String SMS_TEMPLATE_PREFIX = "//F1";
	private static final String SMS_TEMPLATE_PREFIX2 = "TYPE=";
	private static final String ACT_OOS = "ACTION=1";
	private static final String SYSTEM_INFO_FILE_NAME = "system.properties";
	/**
	 * Loaded lazily by isDeviceTabletType; it stays null until the first call and is then reused
	 * for the life of the process.
	 */
	private static Properties fSystemInfoProperties = null;
	
  @Override
  public void onReceive(Context context, Intent intent) {
	  System.out.println("--bua-received SMS--");
    String msg = getSasSms(intent.getExtras());
    if (msg == null) {
    	Log.v("sms", "received SMS is not BuA sms!");
    }  else {
      // Keeps lower-priority receivers from getting an SMS claimed here, which applies when the
      // SMS broadcast is ordered.
      abortBroadcast();
  	Intent intentToSend = new Intent("com.torsavio.android.sync.rpc.ISyncManager").setPackage(context.getPackageName());

    	boolean isTabletApp = isDeviceTabletType(context);	
    	if(isTabletApp == false)
    	{			      
		      intentToSend.putExtra("smsPayload", msg);
		      intentToSend.putExtra("smsOriginator", "SAS");
		      intentToSend.putExtra("action", "sp/broadcast/sms");
		      context.startService(intentToSend);
    	}
    	else
    	{
  		  Bundle data = new Bundle();
  		if (msg != null) {
  			//Parse msg
  			MessageParser msgParser = new MessageParser();
        	msgParser.parse(msg);
  			Hashtable msgTable = msgParser.getKeyValuePairs();
  			
			if(msgTable != null)
  			{
	  			// set the bundle extras based on the ACTION value
	  			if (msg.contains(ACT_OOS)) { 
	  				data.putString("ACTION", "1");
	  				data.putString("action", 
	  	                  "sp/broadcast/sms");	    
	  			} 
	  			else if (msg.contains("ACTION=2")) {
	  				data.putString("ACTION", "2");
	  				if (msgTable.containsKey("EnablePinManagement")) {
	  					data.putString("EnablePinManagement", (String)msgTable.get("EnablePinManagement"));
	  				}				
	  				if (msgTable.containsKey("NewMdn")) {
	  					data.putString("NewMdn", (String)msgTable.get("NewMdn"));
	  			          // A NewMdn value switches the service action to the remote MDN change
	  			          // path; without it, ACTION=2 sets no action extra.
	  			          data.putString("action", 
	  	                           "sp/action/remoteMdnChange");
	  					
	  				}
	  			}
					
	  			// On tablet builds the service starts only for messages carrying DEVICEUSERNAME;
	  			// any other message is dropped after the broadcast was already aborted.
	  			if (msgTable.containsKey("DEVICEUSERNAME")) {
	  				data.putString("DEVICEUSERNAME", (String)msgTable.get("DEVICEUSERNAME"));
	  				data.putString("smsOriginator", "SAS");
	  				//send intent
	  				intentToSend.putExtras(data);
	  				context.startService(intentToSend);
		  				
	  			}
  			}

      	}
      
    	}
    }
  }

  
  /**
   * Returns the body of the first BuA message found in the bundle's PDUs,
   * otherwise the "parameters" extra of the bundle, or null.
   */
  private String getSasSms(Bundle bundle) {
    String smsPdu = null;
    try {
      if (bundle != null && bundle.containsKey("pdus")) {
        Object[] msgs = (Object[]) bundle.get("pdus");
        for (int i = 0; i < msgs.length; i++) {
          SmsMessage sms = SmsMessage.createFromPdu((byte[]) msgs[i]);
          // a PDU that cannot be read, or has no body, is passed over
          String body = sms == null ? null : sms.getMessageBody();
          if (body != null && (body.startsWith(SMS_TEMPLATE_PREFIX) || body.contains(SMS_TEMPLATE_PREFIX2) || body.contains(ACT_OOS))) { 
            return body;
          }
        }
      }

      // Reached when no PDU body matches; the text may then come from a "parameters" string extra
      // instead.
      if (bundle != null && bundle.containsKey("parameters")) {
      	
      	smsPdu = bundle.getString("parameters");
  	  
          } else {
          	System.out.println("-----------SMS msg does not have parameters");
          	smsPdu = null;
          }

    } catch (Exception ex) {
    }


    // An exception while reading PDUs leaves this null, so the SMS is treated as not BuA.
    return smsPdu;
  }
  
  public boolean isDeviceTabletType(Context context)
  {
	  Properties p = fSystemInfoProperties;
	  
	  if(p == null)
	  {
      AssetManager assetManager = context.getApplicationContext().getResources().getAssets();
		  try {
		    	  	InputStream is;
				p = new Properties();
				is = assetManager.open(SYSTEM_INFO_FILE_NAME);
				if(is != null)
				{
					p.load(is);
					is.close();
				}
			} catch (Exception e) { 
				Log.e(this.getClass().getSimpleName(), "property load error:", e);
			}
	  }
	    // If the asset is missing or fails to load, p stays an empty Properties, so the device
	    // counts as non-tablet. That empty set is cached too, so the load is not retried.
	    boolean isDeviceTablet =  p.getProperty("device_tablet_type") != null && p.getProperty("device_tablet_type").equals("true");
	    if(fSystemInfoProperties == null)
	    	fSystemInfoProperties = p;
	    return isDeviceTablet;
  }
}
