/*
 * Holds a rule code, an interval and a normalized time of day in a four-element array read by
 * index.
 */
package com.torsavio.sync.utils;

/**
 * A sync schedule: get(0) is the rule (2 daily, -1 manual), get(1) the interval in days, get(2)
 * and get(3) the hour and minute of the day.
 */
public class ScheduleRule {
	public static final int RULE_MANUAL = -1;
	public static final int RULE_DAILY = 2;

	private int[] fValues;

	/**
	 * The time is hour * 60 + minute taken modulo one day, so any minute count (e.g. a random
	 * number) gives a valid time of day.
	 */
	public ScheduleRule(int rule, int interval, int hour, int minute) {
		// Long arithmetic avoids overflow. E.g. hour 25 gives 01:00, and hour -1 with minute 0
		// gives -60, then 1380, which is 23:00.
		long time = ((hour * 60L + minute) % 1440 + 1440) % 1440;
		fValues = new int[] { rule, interval, (int) (time / 60), (int) (time % 60) };
	}

	public int get(int index) {
		return fValues[index];
	}

	public int getRule() {
		return fValues[0];
	}
}
