/*
 * Keeps the sync schedule rule consistent between the server, the per-account preferences and the
 * alarm manager. Storing validates the incoming rule, or swaps in a random one, and uploads it.
 * The upload goes through WSG on tablets and through AM elsewhere, and only on success are the
 * prefs and alarms updated. Restoring fetches the rule from the same server. It may substitute a
 * random rule, and it reprograms alarms only when the rule differs from the stored one. The
 * restore-on-sync topic additionally forwards the stored rule to a storeSyncSchedule event after a
 * successful restore.
 */
package com.torsavio.sync.handler;

import com.torsavio.android.sync.alarm.AlarmEvent;
import com.torsavio.android.sync.alarm.AlarmManager;
import com.torsavio.commons.lang.LangUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.service.wsg.WsgService;
import com.torsavio.sync.utils.AlarmScheduleRuleCodec;
import com.torsavio.sync.utils.F1ScheduleRuleCodec;
import com.torsavio.sync.utils.ScheduleRule;

import java.util.Hashtable;

/**
 * Stores and restores the sync schedule rule and sets the matching alarms.
 */
public class DataclassConfigHandler extends AbstractAMHandler
{
	/**
	 * Handled the same way as sp/action/applyDataclassSettings.
	 */
	public static final String EVENT_STORE_SCHEDULE_RULE = DataclassConfigHandler.class.getName()
			+ "/store";
	/**
	 * Read from the service reference, not the event. When TRUE, a manual rule (-1) fetched from
	 * the server is kept instead of being replaced by a random one.
	 */
	public static final String PROPERTY_RESTORE_MANUAL_RULE = "restoreManualRule";
	public static final String EVENT_RESTORE_SCHEDULE_RULE = DataclassConfigHandler.class
			.getName() + "/restore";
	public static final String EVENT_RESTORE_SCHEDULE_ON_SYNC = DataclassConfigHandler.class
			.getName() + "/restoresync";

	public DataclassConfigHandler()
	{
		super("sp/action/dataclassSettings/complete");
	}

	protected void handleEventInternal(Event event, ServiceReference serviceReference) throws Exception
	{
		if ("sp/action/applyDataclassSettings".equals(event.getTopic())
				|| EVENT_STORE_SCHEDULE_RULE.equals(event.getTopic()))
		{
			storeScheduleRule(event);
		}
		else if (EVENT_RESTORE_SCHEDULE_RULE.equals(event.getTopic()))
		{
			restoreScheduleRule(event, Boolean.TRUE.equals(serviceReference
					.getProperty(PROPERTY_RESTORE_MANUAL_RULE)));
		}
		else if (EVENT_RESTORE_SCHEDULE_ON_SYNC.equals(event.getTopic()))
		{
			restoreScheduleRule(event, Boolean.TRUE.equals(serviceReference
					.getProperty(PROPERTY_RESTORE_MANUAL_RULE)));
			
			// Runs after restoreScheduleRule, which may just have written a new rule into the
			// prefs, so the forwarded rule is the current one.
			if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED)
			{
				storeRetrievedSyncScheduleinDatabase(event);
			}
		}
	}

	/**
	 * Sends the rule held in the account prefs, which may be null, together with the account name.
	 * The result of the sent event is not checked.
	 */
	private void storeRetrievedSyncScheduleinDatabase(Event event)
	{	
		String syncSchedule  = getStoredSyncSchedule(event);
		String accountName = getAccountName(event);

		Hashtable properties = new Hashtable();
		properties.put("syncScheduleRule", syncSchedule);
		properties.put("accountName", accountName);

		Event storeSyncScheduleToDatabase = new Event("sp/action/storeSyncSchedule", null,
				properties);
		fContext.sendEvent(storeSyncScheduleToDatabase);
	}

	private void restoreScheduleRule(Event event, boolean restoreManualRule) throws SyncplatformServiceException
	{
		String syncScheduleRule = null;
		// On tablets the rule comes from the WSG device attribute sync.schedule rather than from
		// AM.
		if (fPreferences.getBoolean("device_tablet_type", false) == true)
		{
			Event wsgEvent = new Event();
			wsgEvent.setTopic(WsgService.WSG_EVENT_TRANSACTIONS_REQUEST);
			// The WSG outcome is copied onto the incoming event so the caller sees it.
			Hashtable result = runWsgOperationForResult(wsgEvent, WsgService.WSG_TASK_GET_DEVICE_ATTRIBUTES, event.getProperties());
			event.setResult(wsgEvent.getResult());
			
			if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED)
			{
				checkAmResultNotNull(result);

				// If attribute_result or its sync.schedule key is absent, the rule stays null.
				if (result.containsKey("attribute_result"))
				{
					Hashtable attTable = (Hashtable)result.get("attribute_result");
					if (attTable.containsKey("sync.schedule"))
					{
						syncScheduleRule = (String)attTable.get("sync.schedule");
					}
					fLogService.log(Integer.MIN_VALUE, "DataclassConfigHandler|SCHEDULE: Schedule rule from server: "
							+ syncScheduleRule);
				}
			}
		}
		else
		{
			// AM operation code 32; the rule is read from the amSchedule entry.
			Hashtable resultMap = runAMOperationForResult(event, 32,
					event.getProperties());
	
			if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED)
			{
				checkAmResultNotNull(resultMap);

				syncScheduleRule = (String) resultMap.get("amSchedule");
				fLogService.log(Integer.MIN_VALUE, "DataclassConfigHandler|SCHEDULE: Schedule rule from server: "
						+ syncScheduleRule);
			}
		}

		// Only the plain restore topic fills a missing server rule with a random one. On
		// restore-on-sync, a missing rule leaves prefs and alarms as they are.
		if (EVENT_RESTORE_SCHEDULE_RULE.equals(event.getTopic()))
		{
			// Create random rule only for event EVENT_RESTORE_SCHEDULE_RULE
			if (syncScheduleRule == null)
			{
				syncScheduleRule = getRandomScheduleRule();
			}
		}

		// A case-insensitive match with the stored rule skips everything, so alarms are not
		// rebuilt needlessly. A null stored rule never matches.
		if ((syncScheduleRule != null) && (!isScheduleRuleSame(syncScheduleRule, event)))
		{
			ScheduleRule scheduleRule = F1ScheduleRuleCodec.decode(syncScheduleRule);
			// The rule is replaced by a random one if it fails isValidScheduleRule. A manual rule
			// is also replaced unless manual restoration was requested.
			if (isGenerateManualRule(restoreManualRule, scheduleRule) || !isValidScheduleRule(scheduleRule))
			{
				syncScheduleRule = getRandomScheduleRule();
			}
			setScheduleRuleAlarm(syncScheduleRule, getAccountName(event));
		}
	}

	private String getAccountName(Event event)
	{
		String accountName;
		if (event.getProperties() != null && event.getProperties().containsKey("accountName"))
		{
			accountName = (String) event.getPropertyByName("accountName");
		}
		else
			accountName = fContext.getProperty("phoneNumber");

		return accountName;
	}

	private String getStoredSyncSchedule(Event event)
	{
		return readFromAccountsPrefs("scheduleRule", getAccountName(event));
	}

	private boolean isScheduleRuleSame(String syncScheduleRule, Event event)
	{
		return syncScheduleRule.equalsIgnoreCase(getStoredSyncSchedule(event));
	}

	/**
	 * True only for a rule whose getRule() is -1 when manual restoration was not asked for.
	 */
	private boolean isGenerateManualRule(boolean restoreManualRule, ScheduleRule scheduleRule)
	{
		return (restoreManualRule == false) && (scheduleRule.getRule() == -1);
	}

	/**
	 * The account comes only from the event property, with no phoneNumber fallback. A missing or
	 * invalid rule is replaced by a random one before upload, and both branches then store the
	 * same way.
	 */
	private void storeScheduleRule(Event event) throws SyncplatformServiceException
	{
		String syncScheduleRule = (String) event
				.getPropertyByName("syncScheduleRule");

		String accountName = (String) event.getPropertyByName(
				"accountName");

		if ((syncScheduleRule == null)
				|| (!isValidScheduleRule(F1ScheduleRuleCodec.decode(syncScheduleRule))))
		{
			syncScheduleRule = getRandomScheduleRule();
			storeScheduleRule(event, syncScheduleRule, accountName);
		}
		else
		{
			storeScheduleRule(event, syncScheduleRule, accountName);
		}
	}

	/*
	 * Used when a schedule rule is invalid or not present.
	 */
	private String getRandomScheduleRule()
	{
		// The fixed 2 and 1 match the values isValidScheduleRule looks for. The last argument is a
		// value from LangUtils.nextRandom().
		ScheduleRule scheduleRule = new ScheduleRule(2, 1, 0, LangUtils.nextRandom());

		String scheduleRuleStr = F1ScheduleRuleCodec.encode(scheduleRule);

		fLogService.log(Integer.MIN_VALUE, "DataclassConfigHandler|SCHEDULE: new random schedule rule: "
				+ scheduleRuleStr);
		return scheduleRuleStr;
	}

	private boolean isValidScheduleRule(ScheduleRule scheduleRule)
	{
		// Valid when positions 0 and 1 hold 2 and 1, or when the rule value is -1 (manual).
		return (((2 == scheduleRule.get(0)) && (1 ==  scheduleRule.get(1))) || (scheduleRule.getRule() == -1));
	}

	private void storeScheduleRule(Event event, String syncScheduleRule, String accountName)
			throws SyncplatformServiceException
	{
		fLogService.log(Integer.MIN_VALUE,
				"DataclassConfigHandler|SCHEDULE: Uploading schedule rule: " + syncScheduleRule);
		// A null or blank rule fails with code 2 before anything is sent.
		if ((syncScheduleRule == null) || (syncScheduleRule.trim().length() == 0))
		{
			throw new SyncplatformServiceException(
					2,
					"Sync schedule rule is invalid or missing");
		}

		// Both branches put entries into the property table, so it must exist first.
		if (event.getProperties() == null)
		{
			event.setProperties(new Hashtable());
		}
		
		if (fPreferences.getBoolean("device_tablet_type", false) == true)
		{
			// The rule is sent as a modify table keyed sync.schedule in a WSG request with code 6.
			Hashtable modfiyTable = new Hashtable();
			modfiyTable.put("sync.schedule", syncScheduleRule);
			event.getProperties().put("accountName", accountName);
			event.getProperties().put("modify_hashtable", modfiyTable);
			
			Event wsgEvent = new Event(WsgService.WSG_EVENT_TRANSACTIONS_REQUEST, new Integer(6), event.getProperties());
			fContext.sendEvent(wsgEvent);
			event.setResult(wsgEvent.getResult());
		}
		else
		{
			// AM operation code 31, with the rule under amSchedule.
			event.getProperties().put("amSchedule", syncScheduleRule);
			runAMOperationForResult(event, 31, event.getProperties());
		}

		// Prefs and alarms change only after the server accepted the rule.
		if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED)
		{
			setScheduleRuleAlarm(syncScheduleRule, accountName);
		}
	}

	private void setScheduleRuleAlarm(String syncScheduleRule, String accountName)
	{
		fLogService.log(Integer.MIN_VALUE, "DataclassConfigHandler|SCHEDULE: setScheduleRuleAlarm " + syncScheduleRule);

		// The prefs are written before the alarms, so the stored rule is updated even if no
		// AlarmManager service is present.
		writeIntoAccountsPrefs("scheduleRule", syncScheduleRule, accountName);
		/*
		 * Convert the sync schedule rule to alarm events, except for the
		 * manual rule "U"
		 */
		if (!"U".equals(syncScheduleRule))
		{
			// The rule string is decoded into a ScheduleRule, then turned into the account's alarm
			// events. The fallback alarm in the other branch fires after 2419200000 ms, which is
			// 28 × 86400000 ms.
			ScheduleRule rule = F1ScheduleRuleCodec.decode(syncScheduleRule);
			setAlarm(AlarmScheduleRuleCodec.decode(rule, accountName), accountName);
		}
		else
		{
			/*
			 * For the manual rule "U", the alarm starts in four weeks and
			 * uses a 24 hour interval
			 */
			setAlarm(new AlarmEvent[] { new AlarmEvent(System.currentTimeMillis()
					+ 2419200000L,
					86400000L, accountName) }, accountName);
		}
	}

	/**
	 * The account name serves as the alarm id. Old alarms under that id are removed before new
	 * ones are added, a null array only clears them, and nothing happens if no AlarmManager
	 * service is found.
	 */
	private void setAlarm(AlarmEvent[] alarm, String alarmId)
	{
		AlarmManager alarmManager = (AlarmManager) fContext.getService(AlarmManager.class.getName());
		if (alarmManager != null)
		{
			alarmManager.removeAlarm(alarmId);
			if (alarm != null)
			{
				alarmManager.addAlarm(alarmId, alarm);
			}
		}
	}
}
