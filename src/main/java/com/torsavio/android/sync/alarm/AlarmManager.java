/*
 * Each add sets the alarm on the system service and records it, and each remove cancels both the
 * system alarm and the record, so the store follows what this class last set. Every path builds
 * its PendingIntent through getOperation from the id and interval alone, which is how a later
 * cancel or re-set reaches an alarm set earlier. All public methods synchronize on the instance,
 * so a move or restore never interleaves with another change.
 */
package com.torsavio.android.sync.alarm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.torsavio.android.sync.receivers.AlarmBroadcastReceiver;

import java.util.Iterator;
import java.util.Map;

/**
 * Sets the alarms of the accounts on the Android alarm service. An alarm broadcasts ALARM_RECEIVED
 * with the extra "accountName" = its id to AlarmBroadcastReceiver. An id has at most one alarm
 * per interval (one-shot alarms of an id replace each other). The alarms set are kept in the
 * shared preferences "alarms" (key id + "/" + interval, value first time), so restoreAlarms can
 * set them again after a reboot.
 */
public class AlarmManager {
	public static final String ACTION_ALARM_RECEIVED = "com.torsavio.android.sync.service.impl.handler.ALARM_RECEIVED";

	private Context fContext;
	private SharedPreferences fAlarms;

	public AlarmManager(Context context) {
		fContext = context;
		fAlarms = context.getSharedPreferences("alarms", Context.MODE_PRIVATE);
	}

	public synchronized void addAlarm(String id, AlarmEvent[] alarms) {
		for (int i = 0; i < alarms.length; i++) {
			addAlarm(id, alarms[i]);
		}
	}

	public synchronized void addAlarm(String id, AlarmEvent alarm) {
		long first = alarm.getInitialDate().getTime();
		setAlarm(id, first, alarm.getInterval());
		// The stored value is the original first time, never the next one; restoreAlarms works out
		// the next time from it each run, so the record stays valid however often it is restored.
		fAlarms.edit().putLong(id + "/" + alarm.getInterval(), first).commit();
	}

	public synchronized void removeAlarm(String id) {
		// Each stored key of the id carries its interval after the slash; for example, key
		// "acc/3600000" with id "acc" yields 3600000, and that alarm is cancelled and unrecorded.
		Iterator keys = fAlarms.getAll().keySet().iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			if (key.startsWith(id + "/")) {
				removeAlarm(id, Long.parseLong(key.substring(id.length() + 1)));
			}
		}
	}

	/**
	 * Removes the alarm of the id with the interval of the given one.
	 */
	public synchronized void removeAlarm(String id, AlarmEvent alarm) {
		removeAlarm(id, alarm.getInterval());
	}

	/**
	 * Moves the alarms of an id to another id, each set again at its next time.
	 */
	public synchronized void moveAlarms(String id, String newId) {
		Iterator entries = fAlarms.getAll().entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			String key = (String) entry.getKey();
			if (key.startsWith(id + "/")) {
				removeAlarm(id, Long.parseLong(key.substring(id.length() + 1)));
				// The new key keeps the slash and interval of the old one, so "old/600" becomes
				// "new/600" with the same first time.
				fAlarms.edit().putLong(newId + key.substring(id.length()), ((Long) entry.getValue()).longValue()).commit();
			}
		}
		// Re-sets every stored alarm, not only the moved ones; the moved records get their system
		// alarms here, at their next time.
		restoreAlarms();
	}

	/**
	 * Sets the stored alarms again; a repeating alarm moves to its next time, a one-shot alarm
	 * whose time has passed is dropped.
	 */
	public synchronized void restoreAlarms() {
		long now = System.currentTimeMillis();
		Iterator entries = fAlarms.getAll().entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			String key = (String) entry.getKey();
			int slash = key.lastIndexOf('/');
			String id = key.substring(0, slash);
			long interval = Long.parseLong(key.substring(slash + 1));
			long first = ((Long) entry.getValue()).longValue();
			if (interval > 0) {
				if (first < now) {
					// Moves to the first multiple of the interval strictly after now, e.g. first
					// 1000, interval 600, now 2500: (1500 / 600 + 1) * 600 = 1800, giving 2800;
					// with now 2200 it also gives 2800, since the step is always at least one
					// interval.
					first += ((now - first) / interval + 1) * interval;
				}
				setAlarm(id, first, interval);
			} else if (first >= now) {
				setAlarm(id, first, interval);
			} else {
				fAlarms.edit().remove(key).commit();
			}
		}
	}

	private void removeAlarm(String id, long interval) {
		PendingIntent operation = getOperation(id, interval);
		getAlarmService().cancel(operation);
		// Cancelling the PendingIntent itself, not only the alarm, means a later getOperation for
		// this id and interval builds a new one.
		operation.cancel();
		fAlarms.edit().remove(id + "/" + interval).commit();
	}

	private void setAlarm(String id, long first, long interval) {
		if (interval > 0) {
			// The system repeats the alarm itself; setting it again with an equal PendingIntent
			// replaces the earlier alarm, which lets restoreAlarms run any number of times without
			// adding duplicates.
			getAlarmService().setRepeating(android.app.AlarmManager.RTC_WAKEUP, first, interval, getOperation(id, interval));
		} else {
			getAlarmService().set(android.app.AlarmManager.RTC_WAKEUP, first, getOperation(id, interval));
		}
	}

	private PendingIntent getOperation(String id, long interval) {
		Intent intent = new Intent(ACTION_ALARM_RECEIVED);
		intent.setClass(fContext, AlarmBroadcastReceiver.class);
		// the data tells the alarms of the ids and intervals apart
		intent.setData(Uri.fromParts("alarm", id, String.valueOf(interval)));
		intent.putExtra("accountName", id);
		// FLAG_UPDATE_CURRENT returns the existing PendingIntent for an equal intent with its
		// extras refreshed, so set and cancel both address the same alarm.
		return PendingIntent.getBroadcast(fContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private android.app.AlarmManager getAlarmService() {
		return (android.app.AlarmManager) fContext.getSystemService(Context.ALARM_SERVICE);
	}
}
