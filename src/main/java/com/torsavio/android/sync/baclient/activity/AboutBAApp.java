/*
 * Shows the app's installed version name after a localized label and closes when its single panel
 * button is pressed.
 */
package com.torsavio.android.sync.baclient.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.motorolaflemingbaclient.R;



public class AboutBAApp extends Activity {
	
	TextView versionTv;
	Button centerButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.about_ba_app);
            BAUtility.setWindowTitle(getWindow());
            setTitle(R.string.app_name);
            
 
            	 // The checked exception from getPackageInfo is caught and printed, which leaves
            	 // the version view unchanged and lets the rest of onCreate still wire up the
            	 // button.
            	 try {
 					PackageManager packageManager = getPackageManager();
 					PackageInfo packageInfo = packageManager.getPackageInfo(
 							getPackageName(), 0);
 					versionTv = (TextView) findViewById(R.id.version);
 					versionTv.setText(getText(R.string.version) + " "+ packageInfo.versionName);
             	
            	}
             catch (Exception e) {
				e.printStackTrace();
			}

             centerButton = (Button) findViewById(R.id.panelCenterButton11111);
             centerButton.setEnabled(true);


             // The button only finishes the activity and sets no result, so a caller that used
             // startActivityForResult receives RESULT_CANCELED.
             centerButton.setOnClickListener(new Button.OnClickListener() {
                     public void onClick(View v) {
                      AboutBAApp.this.finish();
                     }
             });
             
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    		// Runs only when the activity is recreated from saved state, after onStart.
    		super.onRestoreInstanceState(savedInstanceState);
    		BAUtility.clearTopActivities(this);
    }
   

}
