/*
 * Launches BAMain as on a fresh install and checks that it forwards to the Eula screen. It then
 * builds Eula from the forwarded intent and prints the screen's visible text to standard output,
 * before checking the accept button and wording.
 */
package com.torsavio.android.sync.baclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.activity.BAMain;
import com.torsavio.android.sync.baclient.activity.Eula;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void freshInstallRoutesToEula() {
        ClientTestSupport.registerClientService();
        BAMain main = Robolectric.buildActivity(BAMain.class).setup().get();
        // getNextStartedActivity removes the intent from the shadow's queue; reusing it to build
        // Eula gives that screen whatever extras BAMain put on it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Eula.class.getName(), next.getComponent().getClassName());

        Eula eula = Robolectric.buildActivity(Eula.class, next).setup().get();
        String screen = ClientTestSupport.screenText(eula);
        System.out.println("--- screen of " + eula.getClass().getSimpleName() + " ---\n" + screen);
        Button accept = (Button) eula.findViewById(R.id.panelCenterButton);
        assertEquals(eula.getString(R.string.eulaAcceptButtonText), accept.getText().toString());
        // The match is on literal English text, so it holds only while the resources in use
        // contain that word.
        assertTrue(screen.contains("agree"));
    }
}
