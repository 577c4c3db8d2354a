/*
 * Immutable value holding an alarm's first time, in milliseconds since the epoch, and its repeat
 * interval. AlarmManager reads both through getInitialDate and getInterval to set and store the
 * alarm.
 */
package com.torsavio.android.sync.alarm;

import java.util.Date;

/**
 * One alarm of an account: the first time it goes off and the interval after which it repeats
 * (0 for a one-shot alarm).
 */
public class AlarmEvent {
	private long fFirstMillis;
	private long fIntervalMillis;
	private String fId;

	public AlarmEvent(long firstMillis, long intervalMillis, String id) {
		fFirstMillis = firstMillis;
		fIntervalMillis = intervalMillis;
		fId = id;
	}

	public Date getInitialDate() {
		return new Date(fFirstMillis);
	}

	public long getInterval() {
		return fIntervalMillis;
	}
}
