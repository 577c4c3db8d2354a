/*
 * Computes the first firing time of a daily rule and pairs it with its repeat period in a single
 * AlarmEvent.
 */
package com.torsavio.sync.utils;

import com.torsavio.android.sync.alarm.AlarmEvent;

import java.util.Calendar;

/**
 * Turns a daily schedule rule into the alarm that carries it out.
 */
public class AlarmScheduleRuleCodec {

	/**
	 * @return one alarm at the next local time get(2):get(3), repeating every get(1) days
	 */
	public static AlarmEvent[] decode(ScheduleRule rule, String accountName) {
		Calendar first = Calendar.getInstance();
		first.set(Calendar.HOUR_OF_DAY, rule.get(2));
		first.set(Calendar.MINUTE, rule.get(3));
		first.set(Calendar.SECOND, 0);
		first.set(Calendar.MILLISECOND, 0);
		// A time at or before now moves to the next day; e.g. "D1 0130" read at 08:00 first fires
		// tomorrow at 01:30, with the period in long milliseconds.
		if (first.getTimeInMillis() <= System.currentTimeMillis()) {
			first.add(Calendar.DAY_OF_MONTH, 1);
		}
		return new AlarmEvent[] { new AlarmEvent(first.getTimeInMillis(), rule.get(1) * 86400000L, accountName) };
	}
}
