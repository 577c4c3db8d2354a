package com.torsavio.android.sync.baclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.service.BASyncManagerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part for the client: registers the service binders that the screens bind, and
 * reads what a screen shows.
 */
public final class ClientTestSupport {

    private ClientTestSupport() {
    }

    public static BASyncManagerService registerClientService() {
        Application app = RuntimeEnvironment.getApplication();
        BASyncManagerService service =
            Robolectric.buildService(BASyncManagerService.class).create().get();
        Intent intent = new Intent(app, BASyncManagerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
            new ComponentName(app, BASyncManagerService.class), service.onBind(intent));
        return service;
    }

    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        appendText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void appendText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendText(group.getChildAt(i), text);
            }
        }
    }
}
