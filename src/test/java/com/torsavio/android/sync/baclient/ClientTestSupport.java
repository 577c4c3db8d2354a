/*
 * Static helpers shared by the Robolectric tests. The register methods build real service
 * instances and tell the shadow application to hand their binders to any bindService call for the
 * matching intent, so screens and the client service reach them as they would on a device.
 * idleUntil is the waiting step behind everything else: it alternates main-looper runs with short
 * sleeps, so work on other threads can finish. The dialog and screen readers only inspect views
 * and never change them.
 */
package com.torsavio.android.sync.baclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.torsavio.android.sync.baclient.activity.BAMain;
import com.torsavio.android.sync.baclient.activity.NewAccount;
import com.torsavio.android.sync.baclient.service.BASyncManagerService;
import com.torsavio.android.sync.motorolaflemingbaclient.R;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.service.impl.SyncService;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does the host's part for the client: registers the service binders that the screens bind, and
 * reads what a screen shows.
 */
public final class ClientTestSupport {

    /**
     * No instances are made; every member is static.
     */
    private ClientTestSupport() {
    }

    public static BASyncManagerService registerClientService() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate before the binder is taken, and every bind for this intent then
        // receives that one binder.
        BASyncManagerService service =
            Robolectric.buildService(BASyncManagerService.class).create().get();
        Intent intent = new Intent(app, BASyncManagerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
            new ComponentName(app, BASyncManagerService.class), service.onBind(intent));
        return service;
    }

    /**
     * Registers the client service and the sync service it binds, on a device with the number.
     */
    public static BASyncManagerService registerServices(String deviceNumber) {
        // The sync service is registered first, so its binder is in place before the client
        // service is created.
        registerSyncService(deviceNumber);
        return registerClientService();
    }

    /**
     * Registers the sync service on a device with the number.
     */
    public static SyncService registerSyncService(String deviceNumber) {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number(deviceNumber);
        shadowOf(telephony).setDeviceId("35" + deviceNumber);
        return registerSyncService();
    }

    public static SyncService registerSyncService() {
        Application app = RuntimeEnvironment.getApplication();
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        // The intent names the ISyncManager class as its action and the app's package.
        Intent intent = new Intent(ISyncManager.class.getName()).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
            new ComponentName(app, SyncService.class), service.onBind(intent));
        return service;
    }

    /**
     * Runs the main looper, as the device would, until the condition holds or 120 s have passed.
     */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        // The 120 s limit is wall-clock time; the method returns false on timeout, so callers wrap
        // it in assertTrue or test its result.
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            // Runs every task queued on the main looper, including results posted back from worker
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            // The 20 ms pause gives background threads time to run before the next pass.
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * The main screen, after its set-up task has had the time to reach the services.
     */
    public static BAMain mainScreen() throws Exception {
        BAMain main = Robolectric.buildActivity(BAMain.class).setup().get();
        long end = System.currentTimeMillis() + 3000;
        // Always waits the full 3 s: the condition only looks at the clock, so the screen's set-up
        // has that much time whatever it does.
        idleUntil(() -> System.currentTimeMillis() > end);
        return main;
    }

    /**
     * NewAccount as the user opens it, with Next pressed once the generated PIN shows.
     */
    public static NewAccount newAccountNext() throws Exception {
        NewAccount screen = Robolectric.buildActivity(NewAccount.class).setup().get();
        final Button next = (Button) screen.findViewById(R.id.panelCenterButton);
        // Next is polled until it is enabled; after 120 s an AssertionError fails the caller.
        if (!idleUntil(() -> next.isEnabled())) {
            throw new AssertionError("Next stays disabled");
        }
        next.performClick();
        return screen;
    }

    /** The latest alert dialog shows, with this message. */
    public static boolean dialogShows(String text) {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Exact match only, and only for a dialog still showing; a dialog without a message view
        // gives null, which never equals the text.
        return dialog != null && dialog.isShowing() && text.equals(dialogMessage(dialog));
    }

    /** The latest alert dialog shows, with a message that holds this text. */
    public static boolean dialogContains(String text) {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Substring match; a missing message view gives false.
        return dialog != null && dialog.isShowing() && dialogMessage(dialog) != null
            && dialogMessage(dialog).contains(text);
    }

    public static boolean deviceHasAccount(String name) {
        Application app = RuntimeEnvironment.getApplication();
        // Only accounts of the app's own account type are scanned, for an exact name match.
        for (android.accounts.Account account : android.accounts.AccountManager.get(app)
            .getAccountsByType(app.getString(com.torsavio.android.sync.motorolaflemingbaclient.R.string.account_type))) {
            if (account.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static String dialogMessage(android.app.AlertDialog dialog) {
        // android.R.id.message is an AlertDialog's standard message view; null is returned when
        // the dialog has none.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        // The walk starts from the window's decor view, so the title, the content and the buttons
        // are all included.
        appendText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void appendText(View view, StringBuilder text) {
        // A hidden or gone view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their text is collected as well; empty
        // texts are skipped, and each text gets its own line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in order, depth first, so the text follows the order of the
            // view tree.
            for (int i = 0; i < group.getChildCount(); i++) {
                appendText(group.getChildAt(i), text);
            }
        }
    }
}
