/*
 * Checks the platform rules that the sync service's operations rest on, mostly without the client
 * screens. platform() builds an event Framework holding the services that handlers look up by
 * class name. Tests register handlers on topics, send events, and read the outcome from the
 * event's result or from the session preferences, which the handlers and the test share. Other
 * tests drive SyncService against a local HttpServer to map AM answers to error codes, check the
 * PIN and schedule-rule codecs, and queue SyncOperations under one queue name to watch their
 * order, states and cancelling.
 */
package com.torsavio.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.torsavio.android.sync.alarm.AlarmEvent;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.service.impl.SyncOperation;
import com.torsavio.android.sync.service.impl.SyncService;
import com.torsavio.dsp.framework.Framework;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.executor.ExecutorService;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.handler.ConfigHandler;
import com.torsavio.sync.handler.NotificationHandler;
import com.torsavio.sync.handler.RetryHandler;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.service.session.AccountsSession;
import com.torsavio.sync.service.session.Session;
import com.torsavio.sync.utils.AlarmScheduleRuleCodec;
import com.torsavio.sync.utils.F1ScheduleRuleCodec;
import com.torsavio.sync.utils.ScheduleRule;
import com.torsavio.sync.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The rules that the sync service's operations rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformRulesTest {

    /**
     * Each call gives a new Framework holding the application context, a log, the session and
     * accounts session, an executor, and preferences kept at the path prefs under the app's files
     * directory. Handlers started on it reach these through getService with the class name.
     */
    private static Framework platform() {
        Framework framework = new Framework();
        Context context = RuntimeEnvironment.getApplication();
        framework.registerService(Context.class.getName(), context);
        framework.registerService(LogService.class.getName(), new LogService());
        framework.registerService(Session.class.getName(), new Session());
        framework.registerService(AccountsSession.class.getName(), new AccountsSession());
        framework.registerService(PreferencesService.class.getName(),
            new PreferencesService(new File(context.getFilesDir(), "prefs")));
        framework.registerService(ExecutorService.class.getName(), new ExecutorService());
        return framework;
    }

    @Test
    public void handlerBaseMapsFailuresAndRunsOnlyPostStagesAfterThem() throws Exception {
        Framework framework = platform();
        // This is a framework property; after the failed event the test expects 7 to appear in the
        // session as network_retries_count_int, and takes that as the sign that the post stage
        // ran.
        framework.setProperty("network_retries_count", "7");
        ConfigHandler config = new ConfigHandler();
        RetryHandler retry = new RetryHandler();
        config.start(framework);
        retry.start(framework);
        Hashtable post = new Hashtable();
        // A registration carrying PROPERTY_POST_STAGE true is a post stage; the test below expects
        // it to run even after an earlier stage failed, while the pre stage is skipped.
        post.put(AbstractHandler.PROPERTY_POST_STAGE, Boolean.TRUE);
        String[] topic = {"sp/action/changePin"};
        // The three registrations share one topic. The same RetryHandler instance is registered
        // twice: under a pre_retry name without properties, and under a post_retry name with the
        // post-stage flag.
        framework.registerHandler(config, topic, "config", null);
        framework.registerHandler(retry, topic, RetryHandler.class.getName() + "/pre_retry", null);
        framework.registerHandler(retry, topic, RetryHandler.class.getName() + "/post_retry", post);
        Preferences session = ((Session) framework.getService(Session.class.getName())).getPreferences();
        // NeedRetry is set before sending so that the later check can tell whether it changed; it
        // is expected still true after the failed event.
        session.putBoolean("NeedRetry", true);

        // not provisioned: the handler's exception becomes the failed result
        Event event = new Event("sp/action/changePin", null, new Hashtable());
        framework.sendEvent(event);
        // The session is not yet provisioned, so the handler throws. The base handler turns that
        // exception into a failed result with resultCode 1 and keeps the exception itself under
        // the exception property.
        assertEquals(Event.RESULT_FAILED, event.getResult().getOperationResult());
        assertEquals(Integer.valueOf(1), event.getResult().getPropertyByName("resultCode"));
        assertTrue(event.getResult().getPropertyByName("exception") instanceof SyncplatformServiceException);
        // the pre stage was skipped, the post stage ran
        assertTrue(session.getBoolean("NeedRetry", false));
        assertEquals(7, session.getInt("network_retries_count_int", 0));

        // provisioned, with a new PIN of the wrong format
        session.putBoolean("phProvisionState", true);
        Hashtable props = new Hashtable();
        props.put("NEW_PIN", "12a4");
        event = new Event("sp/action/changePin", null, props);
        framework.sendEvent(event);
        assertEquals(Integer.valueOf(12), event.getResult().getPropertyByName("resultCode"));
    }

    @Test
    public void pushesBecomeSyncAndNumberChangeRequests() throws Exception {
        Framework framework = platform();
        NotificationHandler notifications = new NotificationHandler();
        notifications.start(framework);
        framework.registerHandler(notifications, new String[] {"sp/broadcast/sms"}, "notifications", null);
        final Vector<Event> requests = new Vector<Event>();
        // Records every event published on the two request topics, in order, so the test can see
        // what the notification handler turned each push into.
        framework.registerHandler(new EventHandler() {
            public void handleEvent(Event event, ServiceReference reference) {
                requests.add(event);
            }
        }, new String[] {"sp/action/clientSync", "sp/action/remoteMdnChange"}, "requests", null);

        // a phone that has no number stored yet asks for a sync that names no account
        framework.sendEvent(new Event("sp/broadcast/sms", null, new Hashtable()));
        // An SMS push with no properties, sent while no number is stored, produces exactly one
        // clientSync request whose SYNC_TYPE extra is 3.
        assertEquals(1, requests.size());
        assertEquals("sp/action/clientSync", requests.get(0).getTopic());
        assertEquals(Integer.valueOf(3), requests.get(0).getPropertyByName("com.torsavio.android.sync.extra.SYNC_TYPE"));

        // a tablet's property-change push with a new number is a number-change request
        ((Session) framework.getService(Session.class.getName())).getPreferences()
            .putBoolean("device_tablet_type", true);
        // With the tablet flag set in the session, a push with ACTION "2" and a NewMdn value is
        // published as a remoteMdnChange request that carries that number unchanged.
        Hashtable push = new Hashtable();
        push.put("ACTION", "2");
        push.put("NewMdn", "15550002222");
        framework.sendEvent(new Event("sp/broadcast/sms", null, push));
        assertEquals(2, requests.size());
        assertEquals("sp/action/remoteMdnChange", requests.get(1).getTopic());
        assertEquals("15550002222", requests.get(1).getPropertyByName("NewMdn"));
    }

    @Test
    public void pinFormatIsFourToEightDigits() {
        // Both ends of the range are accepted and one digit fewer or more is refused, as are a
        // non-digit and null.
        assertTrue(Utils.isPinFormatValid("1234"));
        assertTrue(Utils.isPinFormatValid("12345678"));
        assertFalse(Utils.isPinFormatValid("123"));
        assertFalse(Utils.isPinFormatValid("123456789"));
        assertFalse(Utils.isPinFormatValid("12a4"));
        assertFalse(Utils.isPinFormatValid(null));
    }

    @Test
    public void scheduleRulesAndTheirAlarms() {
        // "D1 1830" decodes to a rule whose first two fields are 2 and 1, and encoding that rule
        // gives back the same text.
        ScheduleRule evening = F1ScheduleRuleCodec.decode("D1 1830");
        assertEquals(2, evening.get(0));
        assertEquals(1, evening.get(1));
        assertEquals("D1 1830", F1ScheduleRuleCodec.encode(evening));
        // "U" decodes to a rule whose getRule() is -1.
        assertEquals(-1, F1ScheduleRuleCodec.decode("U").getRule());
        // The fourth field, 1000005, is not an HHMM time, yet the encoded text must still end in a
        // valid 24-hour time of four digits, so the encoder has to bring it into range.
        assertTrue(F1ScheduleRuleCodec.encode(new ScheduleRule(2, 1, 0, 1000005))
            .matches("D1 ([01]\\d|2[0-3])[0-5]\\d"));

        // The daily rule becomes one alarm that repeats every 86400000 ms (24 × 60 × 60 × 1000)
        // and is first set to 18:30 local time.
        AlarmEvent[] alarms = AlarmScheduleRuleCodec.decode(evening, "15550001111");
        assertEquals(1, alarms.length);
        assertEquals(86400000L, alarms[0].getInterval());
        Calendar first = Calendar.getInstance();
        first.setTime(alarms[0].getInitialDate());
        assertEquals(18, first.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, first.get(Calendar.MINUTE));
        // The first alarm must lie after now and at most one day ahead: run before 18:30 it is
        // today's, run after it is tomorrow's.
        long ahead = first.getTimeInMillis() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 86400000L);
    }

    @Test
    public void amResultsBecomeErrorCodes() throws Exception {
        // A one-element array lets each loop pass change the reply that the handler lambda reads
        // on the next request.
        final String[] reply = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // "HTTP nnn" sends only that status with no body (length -1); any other text is sent
            // as the body of a 200 answer.
            if (reply[0].startsWith("HTTP ")) {
                exchange.sendResponseHeaders(Integer.parseInt(reply[0].substring(5)), -1);
            } else {
                byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            ISyncManager service = ISyncManager.Stub.asInterface(
                Robolectric.buildService(SyncService.class).create().get().onBind(null));
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("accountName", "15550001111");
            params.put("am_connection_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/am");
            // The apply stores the server URL and the account in the service before the checks;
            // its result is not asserted.
            IOperation apply = service.doApplySettings(params);
            apply.start();
            apply.join();

            // Each pair holds the server's reply and the error code expected as the operation's
            // result data, and every one of them ends the operation with code 3. For example,
            // "result=99" gives 7, while "HTTP 500" gives 500 itself.
            String[][] cases = {{"result=1", "24"}, {"result=2", "22"}, {"result=3", "6"},
                {"result=4", "23"}, {"result=5", "20"}, {"result=6", "19"}, {"result=11", "21"},
                {"result=12", "27"}, {"result=99", "7"}, {"HTTP 403", "31"}, {"HTTP 503", "8"},
                {"HTTP 500", "500"}};
            for (String[] c : cases) {
                reply[0] = c[0];
                IOperation check = service.doCheckUpdates(params);
                check.start();
                // c[0], passed as the assertion message, names the failing case.
                assertEquals(c[0], 3, check.join().getCode());
                assertEquals(c[0], Integer.valueOf(c[1]), check.getResult().getData());
            }
            // A result of 0 with status 0 ends the check with code 0.
            reply[0] = "result=0&status=0";
            IOperation check = service.doCheckUpdates(params);
            check.start();
            assertEquals(0, check.join().getCode());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void operationsWaitTheirTurnAndCancel() throws Exception {
        Framework framework = platform();
        // running opens when the first handler call begins; release keeps that call blocked until
        // the test has checked the states and cancelled.
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch running = new CountDownLatch(1);
        final AtomicInteger cancels = new AtomicInteger();
        framework.registerHandler(new EventHandler() {
            public void handleEvent(Event event, ServiceReference reference) {
                running.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Each released run ends with a succeeded result, which join reports as code 0.
                event.setResult(new Event(null, null, new Hashtable(), Event.RESULT_SUCCEEDED));
            }
        }, new String[] {"sp/action/test"}, "test", null);
        // Counts the events published on sp/action/cancel.
        framework.registerHandler(new EventHandler() {
            public void handleEvent(Event event, ServiceReference reference) {
                cancels.incrementAndGet();
            }
        }, new String[] {"sp/action/cancel"}, "cancel", null);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("accountName", "15550001111");
        // The three operations share the queue name "q", so they run one after another, in the
        // order they were started.
        SyncOperation first = new SyncOperation(framework, "sp/action/test", params, "q");
        SyncOperation second = new SyncOperation(framework, "sp/action/test", params, "q");
        SyncOperation third = new SyncOperation(framework, "sp/action/test", params, "q");
        // The states seen in this test are 0 before start, 2 while running, 1 while waiting in the
        // queue, 3 once cancelled while waiting, and 4 once finished.
        assertEquals(0, first.getState());
        first.start();
        second.start();
        third.start();
        running.await();
        assertEquals(2, first.getState());
        assertEquals(1, second.getState());

        // Cancelling an operation that is still queued sends no cancel event; cancelling the
        // running one sends exactly one.
        second.cancel();
        assertEquals(3, second.getState());
        assertEquals(0, cancels.get());
        first.cancel();
        assertEquals(1, cancels.get());
        release.countDown();

        // The first handler still sets success after its cancel, so first ends with code 0.
        // Second, cancelled while queued, joins with code 2. Third runs once first is released and
        // succeeds.
        assertEquals(0, first.join().getCode());
        assertEquals(4, first.getState());
        assertEquals(2, second.join().getCode());
        assertEquals(0, third.join().getCode());

        // a parameter without a value is refused before the device is kept awake
        params.put("PIN", null);
        try {
            // A null value makes the constructor throw NullPointerException from Hashtable; the
            // latest wake lock must then not be held, so the failure leaves no lock behind.
            new SyncOperation(framework, "sp/action/test", params, "q");
            fail("Hashtable takes no null value");
        } catch (NullPointerException expected) {
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }
}
