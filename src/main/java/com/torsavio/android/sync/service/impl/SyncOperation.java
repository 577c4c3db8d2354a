/*
 * Wraps one framework event as a remote operation that clients can start, cancel, observe and
 * join. The constructor copies the parameters, takes a partial wake lock, fills in the account
 * name and picks an executor queue. start() queues the operation; the executor then calls
 * taskStarted, run, and finally taskExecuted or taskFailed. run sends the event and turns the
 * event's result into an OperationResult. fOperationState moves 0→1→2→4, with 3 marking a cancel,
 * and join blocks until completion calls notify. For the "sp/action/sync" topic, per-account
 * preferences record whether a sync is in progress.
 */
package com.torsavio.android.sync.service.impl;

import android.content.Context;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.torsavio.android.sync.rpc.ErrorCodes;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.IOperationObserver;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.executor.ExecutorListener;
import com.torsavio.dsp.service.executor.ExecutorService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.session.AccountsSession;
import com.torsavio.sync.service.session.Session;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class SyncOperation extends IOperation.Stub implements Runnable, ExecutorListener {
	public static final String QUEUE_NAME = "rpcOperation";
	
	private static final String ACCOUNT_NAME = "accountName";
	private String accountName;
	
	public static final String EXTRAS_PREFIX = "failure.";
	/**
	 * One of the whitelisted property keys that run copies from the event result into the
	 * operation's extras.
	 */
	private static final String KEY_RESULT_0 = "results_0";

	private BundleContext fContext;
	private RemoteCallbackList<IOperationObserver> fCallbacks;
	
    private String fAccountQueue;
	private static final String TAG = "DSP";
	private String fEventTopic;
	private Hashtable fProps;
	// 0: not started, 1: waiting to start, 2: running, 3: cancel pending, 4: complete
	private int fOperationState;
	private OperationResult fResult;
	/**
	 * Set in the constructor and nulled by releaseLock, so a second release does nothing.
	 */
	private PowerManager.WakeLock fWakeLock;

	public SyncOperation(BundleContext context, String type, Map<String, Object> parameters, String accountQueue)
			{
		fContext = context;
		// Hashtable rejects null keys and values, so a parameter map holding either throws here,
		// before the wake lock is taken.
		fProps = parameters != null ? new Hashtable(parameters) : null;
		// The lock is held from construction, before start, until taskExecuted or taskFailed runs,
		// or until cancel is called in a state other than 1 or 2.
		acquireLock();
		fEventTopic = type;
		fOperationState = 0;
		fResult = new OperationResult();
		// getResult returns this initial result with code 1 until run or taskFailed replaces
		// fResult.
		fResult.setCode(1);
	
		// Fall back to the stored phone number as the account name.
		Session session = (Session) fContext
				.getService(Session.class.getName());
		Preferences prefs = session.getPreferences();

		// The phone number is used only when the caller gave no accountName. A null or empty
		// number leaves the account unset, and run then reports DEVICE_MDN_NOT_FOUND.
		if (fProps == null || !fProps.containsKey("accountName")) {
			if (fProps == null) {
				fProps = new Hashtable();
			}
			String mdnString = prefs.getString("phoneNumber",null);
			if (mdnString != null && !mdnString.equals("")) {
				fProps.put("accountName", mdnString);
			}
		}

		// Take the account name from fProps, if it exists. The account name identifies the account.
		if (fProps.containsKey(ACCOUNT_NAME)) {
			accountName = (String)fProps.get(ACCOUNT_NAME);
		}

		// Tablet type unit, use single queue.
		if(prefs.getBoolean("device_tablet_type", false)) {
			fAccountQueue = QUEUE_NAME;
		} else {
			fAccountQueue = accountQueue;			
		}
	}

	@Override
	public OperationResult getResult() throws RemoteException {
		return fResult;
	}

	@Override
	public int getState() throws RemoteException {
		return fOperationState;
	}

	@Override
	public synchronized OperationResult join() throws RemoteException {
		// State 0 (never started) and state 4 return at once. States 1 to 3 wait for the notify in
		// taskExecuted or taskFailed. An interrupt just returns whatever result is current.
		if (fOperationState != 4 && fOperationState != 0) {
			try {
				wait();
			} catch (InterruptedException e) {}
		}
		return getResult();
	}

	@Override
	public synchronized void cancel() throws RemoteException {
		
		// Reset the in-progress markers of the account.
		if ("sp/action/sync".equals(fEventTopic)) {
			AccountsSession session = (AccountsSession) fContext.getService(AccountsSession.class.getName());
			Preferences prefs = session.getAccountPreferences(fContext, accountName);
			prefs.putInt("smsEventInProgress" , -1);
			prefs.putInt("syncTypeInProgress", -1);
		}
		
		// A waiting operation is only marked 3, so run skips the event and reports code 2. A
		// running one also broadcasts a cancel event so the handler can stop, and run then reports
		// whatever that event returns.
		if (fOperationState == 1) {
			Log.i(TAG, "Cancelling operation in waiting state: " + fEventTopic);
			fOperationState = 3;
		} else if (fOperationState == 2) {
			Log.i(TAG, "Cancelling operation: " + fEventTopic);
			fOperationState = 3;
			Event event = new Event("sp/action/cancel", null,
					null);
			fContext.sendEvent(event);
		} else {
			Log.i(TAG,
					"Cancel operation ignored. Operation is not in runnable state: "
							+ fEventTopic);
			releaseLock();
		}
	}

	@Override
	public synchronized void start() throws RemoteException {
		// The state is set to 1 before queuing so that taskStarted can advance it to 2. A cancel
		// that lands in between leaves 3, because taskStarted only advances from 1.
		fOperationState = 1;

		ExecutorService mgr = (ExecutorService) fContext.getService(ExecutorService.class.getName());
		mgr.execute(this, this, fAccountQueue);
	}

	public void run() {
		
		ServiceReference ref = fContext
		.getServiceReference(DeviceInformation.class.getName());
		if (ref != null) {
			DeviceInformation deviceInfo = (DeviceInformation) (ref.getService());
			String sdkVersion = deviceInfo.getSoftwareVersion();
			Log.i(TAG,"SyncOperation sdkVersion: " + sdkVersion);
		}
		
		fResult = new OperationResult();
		// The account check comes before the cancel check, so a cancelled operation with no
		// account still reports code 3.
		if (accountName == null) {
			System.out.println("---------MDN NOT FOUND-------------------");
			fResult.setCode(3);
			fResult.setData(ErrorCodes.DEVICE_MDN_NOT_FOUND);
		} else if (fOperationState == 3) {
			Log.i(TAG, "Operation canceled without start: " + fEventTopic);
			fResult.setCode(2);
		} else {
			Log.i(TAG, "Starting operation: " + fEventTopic);
		
			// Properties are passed to the subsystem handling the event.
			Event event = new Event(fEventTopic, null, fProps);
			fContext.sendEvent(event);

			Event results = event.getResult();

			// The event outcome maps to a result code: succeeded gives 0, failed gives 3 with the
			// exception logged, and anything else is treated as cancelled with 2.
			if (results.getOperationResult() == Event.RESULT_SUCCEEDED) {
				fResult.setCode(0);
			} else if (Event.RESULT_FAILED == results
					.getOperationResult()) {
				fResult.setCode(3);
				Exception exception = (Exception) results
						.getPropertyByName("exception");
				Log.e(TAG, "Exception during SyncOperation: " + fEventTopic, exception);
			} else {
				Log.i(TAG, "Operation canceled: " + fEventTopic);
				fResult.setCode(2);
			}

			Object data = results.getData();

			// When the event carries no data, the "resultCode" property is used instead, and it
			// may also be null.
			fResult
					.setData(data != null ? data : results
							.getPropertyByName("resultCode"));

			// Only whitelisted keys are copied into the extras. For example, {failure.http=500,
			// foo=x} becomes {failure.http=500}.
			Hashtable props = results.getProperties();
			if (props != null) {
				Map<String,Object> resultProps = new HashMap<String,Object>();
				Iterator iterator = props.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry element = (Map.Entry) iterator.next();
					Log.i(TAG, "-----Sync---Operation Putting in result - Key -" + element.getKey().toString());
	
					if (element.getKey().equals(KEY_RESULT_0)) {
						resultProps.put(KEY_RESULT_0, element.getValue());
					} else if (element.getKey().equals(Event.RETRY_AFTER_TIME)) {
						resultProps.put((String) Event.RETRY_AFTER_TIME, element.getValue());
					} else if (element.getKey().toString().startsWith(EXTRAS_PREFIX)) {
						resultProps.put(element.getKey().toString(), element.getValue());
					} else if (element.getKey().toString().equals(ACCOUNT_NAME)){
						resultProps.put(ACCOUNT_NAME, element.getValue());
					} else if (element.getKey().toString().equals("MOBILE_DEVICE_NUMBER")){
						resultProps.put("MOBILE_DEVICE_NUMBER", element.getValue());
					}
				}
				fResult.setExtras(resultProps);
			}
		}
	}

	/**
	 * Order matters here: the state is set first so that join sees 4, then observers hear
	 * completion, then the waiter is woken, and only then is the wake lock dropped.
	 */
	public synchronized void taskExecuted() {
		fOperationState = 4;
		fireCompleted();
		notify();
		releaseLock();
	}

	/**
	 * Any result that run built is discarded and replaced by an UNKNOWN_ERROR failure.
	 */
	public synchronized void taskFailed(Exception e) {
		fOperationState = 4;
		fResult = new OperationResult();
		fResult.setCode(3);
		fResult.setData(ErrorCodes.UNKNOWN_ERROR);
		Log.e(TAG, "taskFailed: " + fEventTopic, e);
		fireCompleted();
		notify();
		releaseLock();
	}

	/**
	 * Observers are called outside the monitor, and only the state change is synchronized.
	 */
	public void taskStarted() {
		fireCommunicating();
		synchronized (this) {
			if (fOperationState == 1) {
				fOperationState = 2;
			}
		}
	}

	public void setObserver(IOperationObserver observer)
			throws RemoteException {
		Log.i(TAG, "setting IOperationObserver: "
				+ (observer == null ? "NULL" : observer.getClass().getName()));
		// The list is created on first registration, so the fire methods skip broadcasting when no
		// observer was ever set.
		if (fCallbacks == null) {
			fCallbacks = new RemoteCallbackList<IOperationObserver>();
		}
		fCallbacks.register(observer);
	}

	private void fireCommunicating() {
		Log.i(TAG, "firing COMMUNICATING event " + fEventTopic);
		
		// Marks the account's sync as in progress with value 1. fireCompleted and cancel reset it
		// to -1.
		if("sp/action/sync".equals(fEventTopic)) {
			AccountsSession session = (AccountsSession) fContext.getService(AccountsSession.class.getName());
			Preferences prefs = session.getAccountPreferences(fContext, accountName);
			prefs.putInt("syncTypeInProgress", 1);
		}
		
		if (fCallbacks != null) {
			// Every beginBroadcast must be matched by finishBroadcast, which is why that call sits
			// in finally. A RemoteException from one observer is printed, and the remaining
			// observers are still called.
			int n = fCallbacks.beginBroadcast();
			try {
				for (int i = 0; i < n; i++) {
					try {
						fCallbacks.getBroadcastItem(i).communicating(this);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} finally {
				fCallbacks.finishBroadcast();
			}
		}
	}

	private void fireCompleted() {
		Log.i(TAG, "firing COMPLETED event " + fEventTopic);
		
		// Account has completed Sync. Reset the event progress counter.
		if("sp/action/sync".equals(fEventTopic)) {
			AccountsSession session = (AccountsSession) fContext.getService(AccountsSession.class.getName());
			Preferences prefs = session.getAccountPreferences(fContext, accountName);
			prefs.putInt("smsEventInProgress" , -1);
			prefs.putInt("syncTypeInProgress", -1);				
		}
		
		if (fCallbacks != null) {
			int n = fCallbacks.beginBroadcast();
			try {
				for (int i = 0; i < n; i++) {
					try {
						fCallbacks.getBroadcastItem(i).completed(this);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} finally {
				fCallbacks.finishBroadcast();
			}
		}
	}

	private void acquireLock() {
		// The Android Context is obtained as a framework service rather than passed in.
		Context context = (Context) fContext.getService(Context.class.getName());
		PowerManager pMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen may turn off.
		fWakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "syncOperationLock");
		fWakeLock.acquire();
	}

	private void releaseLock() {
		if (fWakeLock != null) {
			fWakeLock.release();
			fWakeLock = null;
		}
	}
}
