package com.torsavio.android.sync.service.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.torsavio.android.sync.alarm.AlarmManager;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.sync.service.impl.handler.ServiceOperationsHandler;
import com.torsavio.android.sync.service.impl.handler.SessionHandler;
import com.torsavio.android.sync.service.impl.handler.SettingsHandler;
import com.torsavio.android.sync.service.impl.handler.WsgPostProvisionHandler;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.Framework;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.executor.ExecutorService;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.dsp.service.systeminfo.SystemInfo;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.handler.AuthErrorHandler;
import com.torsavio.sync.handler.ConfigHandler;
import com.torsavio.sync.handler.DataclassConfigHandler;
import com.torsavio.sync.handler.DataclassStatisticsHandler;
import com.torsavio.sync.handler.NotificationHandler;
import com.torsavio.sync.handler.ProvisionHandler;
import com.torsavio.sync.handler.RetryHandler;
import com.torsavio.sync.handler.VerificationHandler;
import com.torsavio.sync.handler.WsgProvisionHandler;
import com.torsavio.sync.service.am.AmService;
import com.torsavio.sync.service.session.AccountsSession;
import com.torsavio.sync.service.session.Session;
import com.torsavio.sync.service.wsg.WsgService;
import com.torsavio.sync.service.wsg.XMLHandler;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.transport.Transport;

import java.io.File;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The sync service: starts the event platform, registers every service and handler, and answers
 * each ISyncManager call with a SyncOperation on the matching topic. onStartCommand turns the
 * "action" extra of an intent (SMS, alarm) into an event with the other extras as properties.
 */
public class SyncService extends Service {
	private static final String TAG = "SyncService";
	private static final String SYSTEM_INFO_FILE_NAME = "system.properties";
	private static final String VERIFY = "sp/action/verify";
	private static final String RESET = "sp/action/reset";
	private static final String CHANGE_PIN = "sp/action/changePin";
	private static final String SYNC = "sp/action/sync";
	private static final String MODIFY_DEVICE_NUMBER = "sp/action/modifyDeviceNumber";
	private static final String CHECK_FOR_UPDATE = "sp/action/checkForUpdate";

	private Framework fFramework;
	private Preferences fSessionPrefs;
	private Vector fStarted = new Vector();

	@Override
	public void onCreate() {
		super.onCreate();
		fFramework = new Framework();
		fFramework.registerService(Context.class.getName(), this);
		fFramework.registerService(LogService.class.getName(), new LogService());
		fFramework.registerService(PreferencesService.class.getName(),
				new PreferencesService(new File(getFilesDir(), "prefs")));
		fFramework.registerService(ExecutorService.class.getName(), new ExecutorService());
		fFramework.registerService(AlarmManager.class.getName(), new AlarmManager(this));
		fFramework.registerService(Transport.class.getName(), new Transport());
		fFramework.registerService(XMLHandler.class.getName(), new XMLHandler());
		String version = getVersionName();
		fFramework.registerService(DeviceInformation.class.getName(), new DeviceInformation(version));

		Session session = new Session();
		fSessionPrefs = session.getPreferences();
		loadSessionDefaults(version);
		fFramework.registerService(Session.class.getName(), session);
		fFramework.registerService(AccountsSession.class.getName(), new AccountsSession());
		fFramework.addSystemInfo(session);
		fFramework.addSystemInfo(new SystemInfo() {
			public String getProperty(String key) {
				// the device's number and id as the telephony reports them now
				if ("phoneNumber".equals(key) || "device_mdn".equals(key)) {
					return getTelephony().getLine1Number();
				} else if ("device_id".equals(key)) {
					return getTelephony().getDeviceId();
				}
				return null;
			}
		});
		fFramework.setProperty("device_software_version", version);
		fFramework.setProperty("network_retries_count",
				Integer.toString(Session.DEFAULT_NETWORK_RETRIES_COUNT));

		try {
			registerHandlers();
		} catch (Exception e) {
			Log.e(TAG, "The platform could not be started", e);
		}
		fFramework.sendEvent(new Event("sp/action/session/load", null, new Hashtable()));
		// a fresh install answers with the device's own number and id
		if (!fSessionPrefs.containsProperty("phoneNumber")) {
			fSessionPrefs.putString("phoneNumber", getTelephony().getLine1Number());
		}
		if (!fSessionPrefs.containsProperty("device_id")) {
			fSessionPrefs.putString("device_id", getTelephony().getDeviceId());
		}
	}

	private void registerHandlers() throws Exception {
		Hashtable post = new Hashtable();
		post.put(AbstractHandler.PROPERTY_POST_STAGE, Boolean.TRUE);
		Hashtable dataclassProperties = new Hashtable();
		dataclassProperties.put("restoreManualRule", Boolean.FALSE);

		AmService amService = new AmService();
		register(amService, new String[] {AmService.AM_EVENT_TRANSACTIONS_REQUEST,
				AmService.AM_EVENT_TRANSACTIONS_CANCEL}, null, null);
		WsgService wsgService = new WsgService();
		register(wsgService, new String[] {WsgService.WSG_EVENT_TRANSACTIONS_REQUEST,
				WsgService.WSG_EVENT_TRANSACTIONS_CANCEL}, null, null);

		register(new SessionHandler(), new String[] {"sp/action/session/store",
				"sp/action/session/load", "sp/action/getAccounts"}, null, null);
		register(new SettingsHandler(), new String[] {"sp/action/applySettings",
				"sp/action/storeSyncSchedule", "sp/action/updateSettingsMDN",
				"sp/action/removeAccount", "sp/action/undoSettings"}, null, null);

		// pre-stage on the operations that an MDN change concerns, main handler of verify
		register(new VerificationHandler(), new String[] {VERIFY, RESET, CHANGE_PIN, SYNC,
				MODIFY_DEVICE_NUMBER, CHECK_FOR_UPDATE}, "verificationHandlerPid", null);
		register(new ConfigHandler(), new String[] {CHANGE_PIN, RESET, "sp/action/requestPIN"},
				null, null);
		register(new ProvisionHandler(), new String[] {"sp/action/prov",
				"sp/action/checkAccount"}, null, null);
		register(new WsgProvisionHandler(), new String[] {"sp/action/wsgProvision",
				"sp/action/checkMDN"}, null, null);
		register(new WsgPostProvisionHandler(), new String[] {"sp/action/wsgProvision",
				"sp/action/checkMDN"}, null, null);
		register(new DataclassConfigHandler(), new String[] {"sp/action/applyDataclassSettings",
				DataclassConfigHandler.class.getName() + "/store",
				DataclassConfigHandler.class.getName() + "/restore",
				DataclassConfigHandler.class.getName() + "/restoresync"}, null, dataclassProperties);
		register(new ServiceOperationsHandler(), new String[] {"sp/action/checkForUpdate",
				"sp/action/updateOperation", "sp/action/cancel", "sp/action/clientSync",
				"sp/broadcast/alarm", "sp/action/remoteMdnChange", "sp/action/createToken",
				"sp/action/updateLinkAccount", "sp/action/removeAccountAssociation",
				"sp/action/wsg/modifyEndpoints"}, null, null);

		// the sync chain: stages before and after the main handler
		RetryHandler retryHandler = new RetryHandler();
		AuthErrorHandler authErrorHandler = new AuthErrorHandler();
		NotificationHandler notificationHandler = new NotificationHandler();
		register(retryHandler, new String[] {SYNC}, RetryHandler.class.getName() + "/pre_retry", null);
		register(authErrorHandler, new String[] {SYNC}, AuthErrorHandler.class.getName() + "/pre_sync", null);
		register(notificationHandler, new String[] {SYNC, "sp/broadcast/c2dm", "sp/broadcast/sms",
				"sp/broadcast/alarmNotification"}, null, null);
		register(authErrorHandler, new String[] {SYNC}, AuthErrorHandler.class.getName() + "/post_sync", post);
		register(retryHandler, new String[] {SYNC}, RetryHandler.class.getName() + "/post_retry", post);
		register(new DataclassStatisticsHandler(), new String[] {SYNC,
				"sp/action/updateItemsCountDataclassStatistics"}, null, post);
	}

	private void register(EventHandler handler, String[] topics, String pid, Hashtable properties)
			throws Exception {
		// a handler registered for several stages starts once
		if (!fStarted.contains(handler)) {
			fStarted.addElement(handler);
			((BundleActivator) handler).start(fFramework);
		}
		fFramework.registerHandler(handler, topics, pid != null ? pid : handler.getClass().getName(),
				properties);
	}

	/**
	 * Session defaults: the keys of assets/system.properties, then the device's model and version.
	 */
	private void loadSessionDefaults(String version) {
		Properties defaults = new Properties();
		try {
			InputStream is = getAssets().open(SYSTEM_INFO_FILE_NAME);
			defaults.load(is);
			is.close();
		} catch (Exception e) {
			Log.e(TAG, "No " + SYSTEM_INFO_FILE_NAME, e);
		}
		Enumeration keys = defaults.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			fSessionPrefs.putString(key, defaults.getProperty(key));
		}
		fSessionPrefs.putBoolean(Session.DEVICE_TABLET_TYPE,
				"true".equals(defaults.getProperty(Session.DEVICE_TABLET_TYPE)));
		fSessionPrefs.putString(Session.PLATFORM, "android");
		fSessionPrefs.putString(Session.DEVICE_MODEL, Build.MODEL);
		fSessionPrefs.putString(Session.DEVICE_BASE_MODEL, Build.DEVICE);
		fSessionPrefs.putString(Session.DEVICE_NAME, Build.MODEL);
		fSessionPrefs.putString(Session.CLIENT_VERSION, version);
	}

	private String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	private TelephonyManager getTelephony() {
		return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle extras = intent != null ? intent.getExtras() : null;
		if (extras != null && extras.getString("action") != null) {
			final Hashtable props = new Hashtable();
			for (String key : extras.keySet()) {
				if (!"action".equals(key) && extras.get(key) != null) {
					props.put(key, extras.get(key));
				}
			}
			final String topic = extras.getString("action");
			// handlers may reach the network: not on the main thread
			new Thread(new Runnable() {
				public void run() {
					fFramework.sendEvent(new Event(topic, null, props));
				}
			}).start();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return fSyncManager;
	}

	private IOperation operation(String topic, Map params) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (params != null) {
			// a Hashtable takes no null values
			Iterator iterator = params.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				if (entry.getKey() != null && entry.getValue() != null) {
					parameters.put(entry.getKey().toString(), entry.getValue());
				}
			}
		}
		String queue = (String) parameters.get("accountName");
		return new SyncOperation(fFramework, topic, parameters,
				queue != null ? queue : SyncOperation.QUEUE_NAME);
	}

	private final ISyncManager.Stub fSyncManager = new ISyncManager.Stub() {

		public IOperation doSynchronize(Map params, ISyncProgressListener listener) {
			Map parameters = params != null ? new HashMap(params) : new HashMap();
			Intent trigger = (Intent) parameters.remove("OP_TRIGGER");
			if (trigger != null) {
				parameters.put("com.torsavio.android.sync.extra.SYNC_TYPE", Integer.valueOf(
						trigger.getIntExtra("com.torsavio.android.sync.extra.SYNC_TYPE", 0)));
				if ("com.torsavio.android.sync.notifications.ACTION_RETRY_PENDING".equals(trigger.getAction())) {
					parameters.put("retryEnabled", Boolean.TRUE);
				}
			}
			return operation(SYNC, parameters);
		}

		public IOperation doApplySettings(Map params) {
			return operation("sp/action/applySettings", params);
		}

		public IOperation doChangePin(Map params) {
			return operation(CHANGE_PIN, params);
		}

		public IOperation doUpdateNativeMDN(Map params) {
			return operation(MODIFY_DEVICE_NUMBER, params);
		}

		public IOperation doRequestPin(Map params) {
			return operation("sp/action/requestPIN", params);
		}

		public IOperation doProvision(Map params) {
			return operation("sp/action/prov", params);
		}

		public IOperation doWsgProvision(Map params) {
			return operation("sp/action/wsgProvision", params);
		}

		public IOperation doUpdateExistingAccountAssociation(Map params) {
			return operation("sp/action/updateLinkAccount", params);
		}

		public IOperation doRemoveAccountAssociation(Map params) {
			return operation("sp/action/removeAccountAssociation", params);
		}

		public IOperation doCheckUpdates(Map params) {
			return operation(CHECK_FOR_UPDATE, params);
		}

		public IOperation doCheckAccount(Map params) {
			return operation("sp/action/checkMDN", params);
		}

		public IOperation doUndoSettings(Map params) {
			return operation("sp/action/undoSettings", params);
		}

		public IOperation doResetApp(Map params) {
			return operation(RESET, params);
		}

		public IOperation doUpdateApp(Map params) {
			return operation("sp/action/updateOperation", params);
		}

		public IOperation doRemoveAccount(Map params) {
			return operation("sp/action/removeAccount", params);
		}

		public IOperation doCreateAssociateAccountToken(Map params) {
			return operation("sp/action/createToken", params);
		}

		public IOperation doModifyAttribues(Map params) {
			return operation("sp/action/wsg/modifyEndpoints", params);
		}

		public IOperation doRetrieveAttribues(Map params) {
			return operation("sp/action/wsg/modifyEndpoints", params);
		}

		public String[] getDataclassStatistics(boolean recalculate, String accountName) {
			return null;
		}

		public String doGeneratePIN() {
			// four to eight digits, as the PIN format asks
			return String.format("%04d", new SecureRandom().nextInt(10000));
		}
	};
}
