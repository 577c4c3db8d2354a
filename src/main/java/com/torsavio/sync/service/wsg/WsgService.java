/*
 * Bundle activator and event handler that runs WSG transactions. A request event builds a
 * WsgConnectionInfo from the session preferences and a WsgManager around the Transport and
 * XMLHandler services. It then runs a WsgTask synchronously and stores its result on the event. A
 * cancel event records a token and cancels every running task whose token matches, or all of them
 * when no id is given. After a task finishes, a URL the server reported as permanently moved is
 * sent out in an applySettings event. fTasks, fIsCanceling and fCancelToken are shared between the
 * request and cancel paths.
 */
package com.torsavio.sync.service.wsg;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.session.AccountsSession;
import com.torsavio.sync.service.session.Session;
import com.torsavio.syncml.sdk.transport.Transport;
import com.torsavio.syncml.sdk.transport.WsgConnectionInfo;

import java.util.Hashtable;
import java.util.Vector;

public class WsgService implements BundleActivator, EventHandler {

	/**
	 * Also used as the event property key that carries the session id into WsgManager.
	 */
	public static final String AM_PREF_SESSION_ID = "amSessionID";
	public static final String WSG_PREFIX_ATTRIBUTES_RESULT = "attribute_result";
	public static final String WSG_PREFIX_TRANSACTION_RESULT = "results_";
	public static final String WSG_PREF_ASSOCIATED_ACCOUNT_MDN = "associatedAccountMdn";
	public static final String WSG_PREF_DEVICE_ACCOUNT_MDN = "deviceAccount";
	public static final String WSG_PREF_INCORRECT_TRANSACTION_INDEX = "incorrectOperationIndex";
	public static final int WSG_TASK_CHECK_USER = 1;
	public static final int WSG_TASK_CREATE_TOKEN = 2;
	public static final int WSG_TASK_CREATE_DEVICE = 3;
	public static final int WSG_TASK_GET_DEVICE_ATTRIBUTES = 4;
	public static final int WSG_TASK_REMOVE_ACCOUNT_ASSOCIATION = 5;
	public static final int WSG_TASK_MODIFY_ACCOUNT_PROPERTIES = 6;
	public static final String WSG_EVENT_TRANSACTIONS_REQUEST = WsgService.class.getName() + "/req";
	public static final String WSG_EVENT_TRANSACTIONS_CANCEL = WsgService.class.getName() + "/cancel";
	public static final String WSG_EVENT_TRANSACTIONS_RESPONSE = WsgService.class.getName() + "/resp";
	public static final int WSG_TASK_GET_ACCOUNT_PU = 7;

	private BundleContext fBundleContext;
	private Preferences fSessionPrefs;
	private Preferences fAccountPrefs;
	private LogService fLogService;
	private Vector fTasks;
	/**
	 * Set by a cancel event and cleared at the start of each request. A task is cancelled on
	 * arrival only if a cancel lands between that reset and the check after it is queued.
	 */
	private boolean fIsCanceling;
	/**
	 * Compared by reference with task tokens, so a cancel must carry the very same id object that
	 * the request carried.
	 */
	private Object fCancelToken;

	@Override
	public void start(BundleContext aBundleContext) throws Exception {
		this.fBundleContext = aBundleContext;
		this.fTasks = new Vector();

		// Services are looked up by class name.
		Session session = (Session) aBundleContext.getService(Session.class.getName()); 
		this.fSessionPrefs = session.getPreferences();
		this.fLogService = (LogService) aBundleContext.getService(LogService.class.getName());
	}

	@Override
	public void stop(BundleContext aBundleContext) throws Exception {
		// empty
	}

	@Override
	public void handleEvent(Event aEvent, ServiceReference aServiceReference) {
		if (WSG_EVENT_TRANSACTIONS_REQUEST.equals(aEvent.getTopic())) {
			this.fIsCanceling = false;

			this.fLogService.log(Integer.MIN_VALUE, "WsgService: WSG transaction start");

			Transport transport = (Transport) this.fBundleContext.getService(Transport.class.getName());

			// Without a Transport service, a failed response Event with resultCode 17 becomes the
			// result, and no task runs.
			if (transport == null) {
				Hashtable result = new Hashtable();
				result.put("resultCode", new Integer(17));
				Event response = new Event(WSG_EVENT_TRANSACTIONS_RESPONSE, null, result, Event.RESULT_FAILED);
				aEvent.setResult(response);
			} else {
				Object uniqueToken = null;
				String sessionId = null;
				if (aEvent.getProperties() != null){
					uniqueToken = aEvent.getProperties().get("id");
					sessionId = (String) aEvent.getProperties().get(AM_PREF_SESSION_ID);
				}
				if (uniqueToken == null) {
					// A fresh Object can never equal a cancel event's id, so a request sent
					// without an id can only be cancelled by a cancel that also has no id.
					uniqueToken = new Object();
				}

				WsgConnectionInfo connInfo = new WsgConnectionInfo();
				// Read for every request, so a URL saved after a permanent move takes effect on
				// the next request.
				connInfo.setUrl(this.fSessionPrefs.getString("wsg_connection_url", null));
				this.fLogService.log(Integer.MIN_VALUE, "WSG-Service: connection url " + connInfo.getUrl());
				XMLHandler xmlHandler = (XMLHandler) this.fBundleContext.getService(XMLHandler.class.getName());
				WsgManager manager = new WsgManager(transport, connInfo, sessionId, xmlHandler);

				int retries = this.fSessionPrefs.getInt("network_retries_count_int", 3);
				int timeout = this.fSessionPrefs.getInt("network_timeout_int", 110);
				int delay = this.fSessionPrefs.getInt("network_retry_delay_int", 5);
			
				// The argument order is retries, delay, timeout, which is not the order the values
				// are read above.
				manager.setConnectionProperties(retries, delay, timeout);
				WsgTask task = new WsgTask(this, aEvent.getProperties(), uniqueToken, aEvent.getData(), manager);
				this.fTasks.addElement(task);
				// Only a cancel with this request's id, or with none, reaches its task.
				if (this.fIsCanceling && (this.fCancelToken == null || this.fCancelToken == uniqueToken)) {
					task.cancel();
				}
				// Blocks until the task finishes, and the task stays in fTasks until then so that
				// concurrent cancel events can reach it.
				aEvent.setResult(task.execute());
				
				this.fTasks.removeElement(task);
						
				// persist the new url when the server reported a permanent move
				if(connInfo != null){
					if(this.fSessionPrefs != null){
						if(connInfo.getUrl() != null) {
							// Only a 301 from the server sets the moved flag, and WsgManager
							// already updated connInfo's URL before setting it.
							if(connInfo.isMoved()){
								updateWSGUrlSettings(connInfo.getUrl());
							}
						}
					}
				}
				
			}

		} else if (WSG_EVENT_TRANSACTIONS_CANCEL.equals(aEvent.getTopic())) {
			// A null id means the cancel applies to every running task.
			Object uniqueToken = aEvent.getPropertyByName("id");
			this.fCancelToken = uniqueToken;
			this.fIsCanceling = true;
			this.fLogService.log(Integer.MIN_VALUE, "WsgService: WSG transaction cancelling");
			synchronized (this.fTasks) {
				// Walks the list from the end, and skips tasks whose token is not the same object
				// as the cancel id.
				for (int i = this.fTasks.size() - 1; i >= 0; i--) {
					WsgTask task = (WsgTask) this.fTasks.elementAt(i);
					if (uniqueToken != null && uniqueToken != task.getUniqueToken()) {
						continue;
					}
					task.cancel();
				} // for
			} // synchronized
		}
	}
	
	/**
	 * Publishes the new base URL with updateURL set to true as an sp/action/applySettings event.
	 * The returned result is read but its value is not used.
	 */
	private void updateWSGUrlSettings(String wsgBaseUrl) {
		
	    //Set the obtained serverURL to the Preferences setting
	    Hashtable aProperties = new Hashtable();
	    aProperties.put("wsg_connection_url", wsgBaseUrl);
	    aProperties.put("updateURL", new Boolean(true));				

	    Event eventToSend= new Event("sp/action/applySettings", null, aProperties);
	    this.fBundleContext.sendEvent(eventToSend);
	    eventToSend.getResult();
	}

	protected Preferences getSessionPreferences() {
		return this.fSessionPrefs;
	}

	protected LogService getlogService() {
		return this.fLogService;
	}

	/**
	 * A null account name falls back to the bundle's "phoneNumber" property. The result is also kept in
	 * fAccountPrefs.
	 */
	protected Preferences getAccountPreferences(String accountName) {
		// Both branches fetch the AccountsSession service and differ only in where the account
		// name comes from.
		AccountsSession accountsSession = null;
		if (accountName != null)
		{
			accountsSession = (AccountsSession) this.fBundleContext.getService(AccountsSession.class.getName());
			this.fAccountPrefs = accountsSession.getAccountPreferences(this.fBundleContext, accountName);
		}
		else
		{
			accountName = this.fBundleContext.getProperty("phoneNumber");
			accountsSession = (AccountsSession) this.fBundleContext.getService(AccountsSession.class.getName());
			this.fAccountPrefs = accountsSession.getAccountPreferences(this.fBundleContext, accountName);
		}
		return this.fAccountPrefs;
	}

}
