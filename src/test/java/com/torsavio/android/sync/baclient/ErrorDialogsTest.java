/*
 * Raises three kinds of error through one ErrorDisplayer on a live activity, in order, and checks
 * the dialog count, the parameter recorded for a number change and the caller's click listener.
 * The checks share the displayer, so the later ones read the latest dialog rather than a fixed
 * count.
 */
package com.torsavio.android.sync.baclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.torsavio.android.sync.baclient.activity.AboutBAApp;
import com.torsavio.android.sync.baclient.util.ErrorDisplayer;
import com.torsavio.android.sync.rpc.OperationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * The error dialogs that every screen shows through ErrorDisplayer.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorDialogsTest {

    @Test
    public void eachErrorShowsOneDialogWithTheCallersButton() {
        // AboutBAApp only hosts the dialogs: setup() takes it through create, start and resume so
        // they have a window to attach to.
        ErrorDisplayer errors = new ErrorDisplayer(Robolectric.buildActivity(AboutBAApp.class).setup().get());

        // code 6 before provisioning: one dialog
        int shown = ShadowDialog.getShownDialogs().size();
        errors.showErrorDialog(new BAException("Not eligible", 6));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        // code 15 with no account of this type on the device: the PIN is asked for
        OperationResult result = new OperationResult();
        // With code 15 the displayer reads MOBILE_DEVICE_NUMBER from the result's extras and
        // records in changeParam what it needs to ask for, here PIN.
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("MOBILE_DEVICE_NUMBER", "15550002222");
        result.setExtras(extras);
        errors.showErrorDialog(new BAException("MDN change", 15, result));
        assertEquals("PIN", errors.changeParam);

        // a plain exception's OK runs the caller's listener
        final boolean[] clicked = new boolean[1];
        errors.showErrorDialog(new Exception("Failed"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clicked[0] = true;
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog dispatches button clicks through a handler on the main looper, so the looper
        // must go idle before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(clicked[0]);
    }
}
