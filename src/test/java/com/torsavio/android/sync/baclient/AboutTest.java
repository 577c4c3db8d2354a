/*
 * Robolectric test that starts the about screen and checks that its version view reads the version
 * string resource followed by " 1.0.0".
 */
package com.torsavio.android.sync.baclient;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.torsavio.android.sync.baclient.activity.AboutBAApp;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsTheManifestVersion() {
        // setup() drives the activity through create, start and resume, so its views hold their
        // text before they are read.
        AboutBAApp about = Robolectric.buildActivity(AboutBAApp.class).setup().get();
        TextView version = (TextView) about.findViewById(R.id.version);
        assertEquals(about.getString(R.string.version) + " 1.0.0", version.getText().toString());
    }
}
