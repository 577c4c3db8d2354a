/*
 * Forwards sync-pending and retry-pending broadcasts to a service in this same package. It passes
 * along the account name, a marker flag and the original intent. Other actions are ignored.
 */
package com.torsavio.android.sync.baclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SyncReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(final Context context, final Intent intent) 
	{
		if(intent.getAction().equalsIgnoreCase("com.torsavio.android.sync.notifications.ACTION_SYNC_PENDING")
				|| intent.getAction().equalsIgnoreCase("com.torsavio.android.sync.notifications.ACTION_RETRY_PENDING"))
		{	
			String acName = intent.getStringExtra("retryPendingAccountName");
			Log.d(getClass().getName(), "onReceive Invoked");
			Intent svcIntent = new Intent("com.torsavio.android.sync.baclient.service.ReceiverAction").setPackage(context.getPackageName());
			svcIntent.putExtra("SYNC_RECEIVER", true);
			svcIntent.putExtra("retryPendingAccountName", acName);
			// The whole triggering intent travels as a Parcelable extra, so the service can read
			// any of its fields.
			svcIntent.putExtra("OP_TRIGGER", intent);
			if(intent.hasExtra("com.torsavio.android.sync.extra.ACCOUNT_NAME"))
			{
				// Copied only when the broadcast carries it, so the service must handle its
				// absence.
				svcIntent.putExtra("com.torsavio.android.sync.extra.ACCOUNT_NAME", intent.getExtras().getString("com.torsavio.android.sync.extra.ACCOUNT_NAME"));
			}
			context.startService(svcIntent);
		}
	}
}
