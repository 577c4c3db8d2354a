/*
 * Converts schedule rule strings to ScheduleRule objects and back, recognizing manual "U" and the
 * daily form with a 1 to 3 digit interval and a 24-hour time.
 */
package com.torsavio.sync.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The schedule rule strings: "D<days> HHMM" (daily, e.g. "D1 0630") and "U" (manual).
 */
public class F1ScheduleRuleCodec {
	/**
	 * Hours run 00 to 23 and minutes 00 to 59. matches() requires the whole string, so "D1 2400"
	 * or "D1 0630 " gives rule 0.
	 */
	private static final Pattern DAILY = Pattern.compile("D(\\d{1,3}) ([01]\\d|2[0-3])([0-5]\\d)");

	/**
	 * A string of neither form gives a rule 0, which is not a valid schedule.
	 */
	public static ScheduleRule decode(String rule) {
		if ("U".equals(rule)) {
			return new ScheduleRule(ScheduleRule.RULE_MANUAL, 0, 0, 0);
		}
		Matcher daily = DAILY.matcher(rule);
		if (daily.matches()) {
			return new ScheduleRule(ScheduleRule.RULE_DAILY, Integer.parseInt(daily.group(1)),
					Integer.parseInt(daily.group(2)), Integer.parseInt(daily.group(3)));
		}
		return new ScheduleRule(0, 0, 0, 0);
	}

	public static String encode(ScheduleRule rule) {
		if (rule.getRule() == ScheduleRule.RULE_MANUAL) {
			return "U";
		}
		// Every non-manual rule is written in daily form; e.g. ScheduleRule(2, 1, 6, 5) gives "D1
		// 0605".
		return "D" + rule.get(1) + " " + twoDigits(rule.get(2)) + twoDigits(rule.get(3));
	}

	private static String twoDigits(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}
}
