/*
 * Builds the event platform once in onCreate and wires the app into it. Shared services are
 * registered first, then each handler is started once and registered for its topics, some of them
 * as pre, main and post stages of the sync topic. Work then arrives two ways: intents to
 * onStartCommand, whose "action" extra becomes a topic sent on a new thread, and binder calls on
 * fSyncManager, most of which wrap their parameters into a SyncOperation for a topic. fFramework
 * is the one state all paths share, and Android runs onCreate before onStartCommand or onBind.
 */
package com.torsavio.android.sync.service.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.torsavio.android.sync.alarm.AlarmManager;
import com.torsavio.android.sync.glue.dao.AndroidDBMapping;
import com.torsavio.android.sync.glue.database.AndroidDatabase;
import com.torsavio.android.sync.glue.database.AndroidDatabaseFactory;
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
import com.torsavio.sync.service.sync.SyncManager;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.database.DatabaseFactory;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.versit.VersitCodecContactGroup;
import com.torsavio.syncml.sdk.datacodecs.versit.VersitCodecContacts;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.transport.Transport;

import java.io.File;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * The sync service: starts the event platform, registers every service and handler, and answers
 * each ISyncManager call with a SyncOperation on the matching topic. onStartCommand turns the
 * "action" extra of an intent (SMS, alarm) into an event with the other extras as properties.
 */
public class SyncService extends Service {
	private static final String TAG = "SyncService";
	/**
	 * These topics are used both to register handlers and by the binder calls below; a handler
	 * only sees events whose topic string it was registered for.
	 */
	private static final String VERIFY = "sp/action/verify";
	private static final String RESET = "sp/action/reset";
	private static final String CHANGE_PIN = "sp/action/changePin";
	private static final String SYNC = "sp/action/sync";
	private static final String MODIFY_DEVICE_NUMBER = "sp/action/modifyDeviceNumber";
	private static final String CHECK_FOR_UPDATE = "sp/action/checkForUpdate";

	private Framework fFramework;
	/**
	 * Handlers already started by register. contains compares with equals, so a handler instance
	 * registered several times is started only once.
	 */
	private Vector fStarted = new Vector();
	/**
	 * One instance serves the general operation topics and is also the main handler of the SYNC
	 * chain, registered under pid SYNC.
	 */
	private ServiceOperationsHandler fOperations = new ServiceOperationsHandler();

	@Override
	public void onCreate() {
		super.onCreate();
		fFramework = new Framework();
		// The service registers itself as the Context that other services and handlers can look
		// up.
		fFramework.registerService(Context.class.getName(), this);
		fFramework.registerService(LogService.class.getName(), new LogService());
		fFramework.registerService(PreferencesService.class.getName(),
				new PreferencesService(new File(getFilesDir(), "prefs")));
		fFramework.registerService(ExecutorService.class.getName(), new ExecutorService());
		fFramework.registerService(AlarmManager.class.getName(), new AlarmManager(this));
		fFramework.registerService(Transport.class.getName(), new Transport());
		fFramework.registerService(XMLHandler.class.getName(), new XMLHandler());
		// An empty string when the package info cannot be found. It serves both as
		// DeviceInformation's version and as the device_software_version property.
		String version = getVersionName();
		fFramework.registerService(DeviceInformation.class.getName(), new DeviceInformation(version));
		fFramework.registerService(SettingsStorage.class.getName(),
				new SettingsStorage(new File(getFilesDir(), "lss")));
		fFramework.registerService(ContentCodec.class.getName(), new VersitCodecContacts());
		fFramework.registerService(VersitCodecContactGroup.class.getName(), new VersitCodecContactGroup());
		fFramework.registerService(AndroidDBMapping.class.getName(), new AndroidDBMapping(this));
		// The framework is passed as the factory's BundleContext, and Configuration gets the same
		// factory instance that is registered as a service.
		DatabaseFactory databaseFactory = new AndroidDatabaseFactory(fFramework);
		fFramework.registerService(DatabaseFactory.class.getName(), databaseFactory);
		fFramework.registerService(Configuration.class.getName(), new Configuration(databaseFactory));

		Session session = new Session();
		session.getPreferences();
		fFramework.registerService(Session.class.getName(), session);
		fFramework.registerService(AccountsSession.class.getName(), new AccountsSession());
		fFramework.addSystemInfo(session);
		fFramework.addSystemInfo(new SystemInfo() {
			public String getProperty(String key) {
				// the device's number and id as the telephony reports them now
				if ("phoneNumber".equals(key) || "device_mdn".equals(key)) {
					// Both keys map to one line-1 number, which may be null when the telephony
					// service does not report it.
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
		// Sent only after registerHandlers, once SessionHandler and SettingsHandler, both
		// registered for this topic, are in place.
		fFramework.sendEvent(new Event("sp/action/session/load", null, new Hashtable()));
	}

	private void registerHandlers() throws Exception {
		Hashtable post = new Hashtable();
		// Marks a registration as a post stage; it is passed only to the after-main registrations
		// of the sync chain.
		post.put(AbstractHandler.PROPERTY_POST_STAGE, Boolean.TRUE);
		Hashtable dataclassProperties = new Hashtable();
		// Given only to DataclassConfigHandler's registration.
		dataclassProperties.put("restoreManualRule", Boolean.FALSE);

		// AmService and WsgService are registered as handlers for their request and cancel topics,
		// so register also starts them.
		AmService amService = new AmService();
		register(amService, new String[] {AmService.AM_EVENT_TRANSACTIONS_REQUEST,
				AmService.AM_EVENT_TRANSACTIONS_CANCEL}, null, null);
		WsgService wsgService = new WsgService();
		register(wsgService, new String[] {WsgService.WSG_EVENT_TRANSACTIONS_REQUEST,
				WsgService.WSG_EVENT_TRANSACTIONS_CANCEL}, null, null);

		register(new SyncManager(), new String[] {SyncManager.SM_EVENT_START_SYNC,
				SyncManager.SM_EVENT_CANCEL_SYNC}, null, null);

		register(new SessionHandler(), new String[] {"sp/action/session/store",
				"sp/action/session/load", "sp/action/getAccounts"}, null, null);
		// Kept in a variable because it is registered again below as a post stage of SYNC.
		SettingsHandler settingsHandler = new SettingsHandler();
		register(settingsHandler, new String[] {"sp/action/session/load", "sp/action/applySettings",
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
		// the provider rows of a provisioned account, after either provisioning
		register(new WsgPostProvisionHandler(), new String[] {"sp/action/prov",
				"sp/action/wsgProvision", "sp/action/checkMDN"}, null, null);
		register(new DataclassConfigHandler(), new String[] {"sp/action/applyDataclassSettings",
				DataclassConfigHandler.class.getName() + "/store",
				DataclassConfigHandler.class.getName() + "/restore",
				DataclassConfigHandler.class.getName() + "/restoresync"}, null, dataclassProperties);
		// "sp/action/checkForUpdate" is the same string as CHECK_FOR_UPDATE, for which
		// VerificationHandler is also registered.
		register(fOperations, new String[] {"sp/action/checkForUpdate",
				"sp/action/updateOperation", "sp/action/cancel", "sp/action/clientSync",
				"sp/broadcast/alarm", "sp/action/remoteMdnChange", "sp/action/createToken",
				"sp/action/updateLinkAccount", "sp/action/removeAccountAssociation",
				"sp/action/wsg/modifyEndpoints", "sp/action/wsg/retrieveEndpoints"}, null, null);

		// the sync chain: stages before and after the main handler
		RetryHandler retryHandler = new RetryHandler();
		AuthErrorHandler authErrorHandler = new AuthErrorHandler();
		NotificationHandler notificationHandler = new NotificationHandler();
		// Each chain handler that appears twice gets a distinct pid per stage, e.g. RetryHandler
		// as .../pre_retry and .../post_retry, while fStarted keeps it from being started twice.
		register(retryHandler, new String[] {SYNC}, RetryHandler.class.getName() + "/pre_retry", null);
		register(authErrorHandler, new String[] {SYNC}, AuthErrorHandler.class.getName() + "/pre_sync", null);
		register(notificationHandler, new String[] {SYNC, "sp/broadcast/c2dm", "sp/broadcast/sms",
				"sp/broadcast/alarmNotification"}, null, null);
		// Here fOperations, already registered above under its class name, joins the chain under
		// pid SYNC.
		register(fOperations, new String[] {SYNC}, SYNC, null);
		register(authErrorHandler, new String[] {SYNC}, AuthErrorHandler.class.getName() + "/post_sync", post);
		register(retryHandler, new String[] {SYNC}, RetryHandler.class.getName() + "/post_retry", post);
		register(new DataclassStatisticsHandler(), new String[] {SYNC,
				"sp/action/updateItemsCountDataclassStatistics"}, null, post);
		// settingsHandler is registered again as well, as a post stage under the same pid SYNC as
		// the main handler.
		register(settingsHandler, new String[] {SYNC}, SYNC, post);
	}

	private void register(EventHandler handler, String[] topics, String pid, Hashtable properties)
			throws Exception {
		// a handler registered for several stages starts once
		if (!fStarted.contains(handler)) {
			// The cast that follows requires every handler to be a BundleActivator; otherwise a
			// ClassCastException ends registerHandlers.
			fStarted.addElement(handler);
			((BundleActivator) handler).start(fFramework);
		}
		// A null pid falls back to the class name. fOperations' first registration therefore has
		// ServiceOperationsHandler's class name as its pid, and its SYNC registration has pid
		// SYNC.
		fFramework.registerHandler(handler, topics, pid != null ? pid : handler.getClass().getName(),
				properties);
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
		// With START_STICKY, Android may restart the service with a null intent. That, or an
		// intent without an "action" string, does nothing.
		Bundle extras = intent != null ? intent.getExtras() : null;
		if (extras != null && extras.getString("action") != null) {
			final Hashtable props = new Hashtable();
			for (String key : extras.keySet()) {
				// "action" becomes the topic, not a property. Null values are skipped because a
				// Hashtable rejects them.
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
		// Every client gets the same stub, and its methods run on binder threads.
		return fSyncManager;
	}

	private IOperation operation(String topic, Map params) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (params != null) {
			// a Hashtable takes no null values
			Iterator iterator = params.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				// Keys become strings through toString, so e.g. an Integer key 1 becomes "1".
				if (entry.getKey() != null && entry.getValue() != null) {
					parameters.put(entry.getKey().toString(), entry.getValue());
				}
			}
		}
		// An accountName parameter, which must be a String or the cast fails, is passed as the
		// queue name; without it SyncOperation.QUEUE_NAME is used.
		String queue = (String) parameters.get("accountName");
		return new SyncOperation(fFramework, topic, parameters,
				queue != null ? queue : SyncOperation.QUEUE_NAME);
	}

	private final ISyncManager.Stub fSyncManager = new ISyncManager.Stub() {

		public IOperation doSynchronize(Map params, final ISyncProgressListener listener) {
			// Copied so the puts and remove below never change the caller's map.
			Map parameters = params != null ? new HashMap(params) : new HashMap();
			if (listener != null) {
				// Adapts the SDK's ProgressListener to the remote listener. It passes on only the
				// context name and, where present, the total or the progress; communicating, luid,
				// change and the per-kind counts are not forwarded.
				parameters.put("syncProgressListener", new ProgressListener() {
					public void communicating() {
					}

					public void receivedChangesEstimation(String contextName, int totalChanges,
							int adds, int deletes, int moves, int replaces) {
						// A listener whose process is gone only gets logged, so the sync itself
						// keeps running.
						try {
							listener.receivedChangesEstimation(contextName, totalChanges);
						} catch (RemoteException e) {
							Log.w(TAG, "Progress listener gone", e);
						}
					}

					public void receivingItem(String contextName, String luid, int change) {
						try {
							listener.receivingItem(contextName);
						} catch (RemoteException e) {
							Log.w(TAG, "Progress listener gone", e);
						}
					}

					public void sendingItem(String contextName, String luid, int change) {
						try {
							listener.sendingItem(contextName);
						} catch (RemoteException e) {
							Log.w(TAG, "Progress listener gone", e);
						}
					}

					public void stateChanged(int progress) {
						try {
							listener.stateChanged(progress);
						} catch (RemoteException e) {
							Log.w(TAG, "Progress listener gone", e);
						}
					}
				});
			}
			// The trigger intent is taken out so it does not travel as a parameter. Its SYNC_TYPE
			// extra defaults to 0, and only the retry-pending action turns retryEnabled on.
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

		// Sent on MODIFY_DEVICE_NUMBER, for which only VerificationHandler is registered above.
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

		// Sent as "sp/action/checkMDN", for which WsgProvisionHandler and WsgPostProvisionHandler
		// are registered.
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
			return operation("sp/action/wsg/retrieveEndpoints", params);
		}

		public String[] getDataclassStatistics(boolean recalculate, String accountName) {
			// Answered synchronously on the binder thread, not through an operation. A fresh
			// contacts database is opened, asked and closed in finally; any failure yields null,
			// and a failing close is only logged.
			AndroidDatabase database = null;
			try {
				database = (AndroidDatabase) ((DatabaseFactory) fFramework.getService(
						DatabaseFactory.class.getName())).getDatabase("contacts", accountName);
				return database.getDataclassStatistics(recalculate, accountName);
			} catch (Exception e) {
				Log.e(TAG, "No statistics for " + accountName, e);
				return null;
			} finally {
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
						Log.e(TAG, "Closing the contacts database", e);
					}
				}
			}
		}

		// nextInt(10000) yields 0 to 9999 and %04d pads it, so 42 becomes "0042" and every PIN has
		// exactly four digits.
		public String doGeneratePIN() {
			// four to eight digits, as the PIN format asks
			return String.format("%04d", new SecureRandom().nextInt(10000));
		}
	};
}
