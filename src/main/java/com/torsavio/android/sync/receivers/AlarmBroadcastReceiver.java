/*
 * Turns this app's alarm broadcast, or the boot-completed broadcast, into a start request for this
 * package's sync service with the "sp/broadcast/alarm" action. It forwards an account name when
 * the incoming intent carries one.
 */
package com.torsavio.android.sync.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if ("com.torsavio.android.sync.service.impl.handler.ALARM_RECEIVED".equals(intent.getAction()) ||
                "android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            // Start sync service and pass in the account name if present
            Intent intentToSend = new Intent("com.torsavio.android.sync.rpc.ISyncManager").setPackage(context.getPackageName());

            intentToSend.putExtra("action",
                    "sp/broadcast/alarm");
            // The account name is optional; without it the service is started with the action
            // extra alone.
            if (intent.getExtras() != null && intent.getExtras().containsKey("accountName")) {
                intentToSend.putExtra("accountName",
                        intent.getExtras().getString("accountName"));
            }

            context.startService(intentToSend);
        }
    }
}
