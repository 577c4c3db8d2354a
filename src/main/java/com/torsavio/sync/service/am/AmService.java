/*
 * Handles both the request topic and the cancel topic in one handleEvent. A request builds an
 * AMManager from the session preferences and the registered Transport, wraps it in an AmTask, and
 * keeps the task in fTasks while it runs on the caller's thread. The task's response then becomes
 * the event's result. Because dispatch holds no lock, a cancel event sent from another thread can
 * find the running task in fTasks and stop it.
 */
package com.torsavio.sync.service.am;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.session.AccountsSession;
import com.torsavio.sync.service.session.Session;
import com.torsavio.syncml.sdk.am.AMManager;
import com.torsavio.syncml.sdk.transport.Transport;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs account management (AM) transactions. A request event carries the transaction type
 * (Integer) or types (Vector of Integer) as data and the parameters as properties; the task runs
 * synchronously inside handleEvent and its response event becomes the result. A cancel event
 * stops the running task whose "id" is the same object, or every task when it has no "id".
 */
public class AmService implements BundleActivator, EventHandler {

    /**
     * Each topic is derived from the class name, e.g. com.torsavio.sync.service.am.AmService/req.
     */
    public static final String AM_EVENT_TRANSACTIONS_REQUEST = AmService.class.getName() + "/req";
    public static final String AM_EVENT_TRANSACTIONS_RESPONSE = AmService.class.getName() + "/resp";
    public static final String AM_EVENT_TRANSACTIONS_CANCEL = AmService.class.getName() + "/cancel";

    private BundleContext fBundleContext;
    private Preferences fSessionPrefs;
    private LogService fLogService;
    /**
     * Holds the tasks now running inside handleEvent, which the cancel branch scans.
     */
    private Vector fTasks;

    @Override
    public void start(BundleContext aBundleContext) throws Exception {
        this.fBundleContext = aBundleContext;
        this.fTasks = new Vector();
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
        if (AM_EVENT_TRANSACTIONS_REQUEST.equals(aEvent.getTopic())) {
            // Integer.MIN_VALUE is logged at debug level.
            this.fLogService.log(Integer.MIN_VALUE, "AmService: AM transaction start");

            Transport transport = (Transport) this.fBundleContext.getService(Transport.class.getName());
            if (transport == null) {
                // Without a transport the event is answered at once with result code 17.
                Hashtable result = new Hashtable();
                result.put("resultCode", new Integer(17));
                aEvent.setResult(new Event(AM_EVENT_TRANSACTIONS_RESPONSE, null, result, Event.RESULT_FAILED));
                return;
            }

            // A cancel must carry this very object as its "id" to stop this task; a task given a
            // fresh token is reached only by a cancel without an id.
            Object uniqueToken = aEvent.getPropertyByName("id");
            if (uniqueToken == null) {
                uniqueToken = new Object();
            }

            // With no stored URL, null is passed to AMManager.
            String url = this.fSessionPrefs.getString(Session.AM_CONNECTION_URL, null);
            String encoding = this.fSessionPrefs.getString(Session.AM_CONNECTION_ENCODING, Session.DEFAULT_AM_CONNECTION_ENCODING);
            this.fLogService.log(Integer.MIN_VALUE, "AmService: connection url " + url);
            AMManager manager = new AMManager(transport, url, encoding);
            // Retries, delay and timeout come from the session preferences, with the Session
            // defaults used when a value is unset or unparsable.
            manager.setConnectionProperties(
                    this.fSessionPrefs.getInt(Session.NETWORK_RETRIES_COUNT_AS_INT, Session.DEFAULT_NETWORK_RETRIES_COUNT),
                    this.fSessionPrefs.getInt(Session.NETWORK_RETRY_DELAY_AS_INT, Session.DEFAULT_NETWORK_RETRY_DELAY),
                    this.fSessionPrefs.getInt(Session.CONNECTION_NETWORK_TIMEOUT_AS_INT, Session.DEFAULT_NETWORK_TIMEOUT));

            // The event's data, an Integer or a Vector of Integer, tells AmTask which transactions
            // to run.
            AmTask task = new AmTask(this, aEvent.getProperties(), uniqueToken, aEvent.getData(), manager);
            this.fTasks.addElement(task);
            // execute runs synchronously, so the response is ready when handleEvent returns.
            aEvent.setResult(task.execute());
            this.fTasks.removeElement(task);

        } else if (AM_EVENT_TRANSACTIONS_CANCEL.equals(aEvent.getTopic())) {
            this.fLogService.log(Integer.MIN_VALUE, "AmService: AM transaction cancelling");
            Object uniqueToken = aEvent.getPropertyByName("id");
            // Locks the Vector, whose own add and remove calls use the same lock, so the list
            // cannot change during the scan.
            synchronized (this.fTasks) {
                for (int i = this.fTasks.size() - 1; i >= 0; i--) {
                    AmTask task = (AmTask) this.fTasks.elementAt(i);
                    // Tokens are compared by identity; no id cancels every task.
                    if (uniqueToken == null || uniqueToken == task.getUniqueToken()) {
                        task.cancel();
                    }
                }
            }
        }
    }

    /**
     * The preferences of the account, named "Session_" + account name.
     */
    protected Preferences getAccountPreferences(String accountName) {
        AccountsSession accountsSession = (AccountsSession) this.fBundleContext.getService(AccountsSession.class.getName());
        // The node is named from the account name, as the method comment says; a null name is
        // passed on as it is.
        return accountsSession.getAccountPreferences(this.fBundleContext, accountName);
    }

    protected Preferences getSessionPreferences() {
        // Returns the same session node that start loaded and that the connection settings above
        // are read from.
        return this.fSessionPrefs;
    }

    protected LogService getlogService() {
        return this.fLogService;
    }
}
