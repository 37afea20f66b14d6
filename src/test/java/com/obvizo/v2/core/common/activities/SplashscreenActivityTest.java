/*
 * Checks under Robolectric that the app's launcher activity is SplashscreenActivity, that it runs
 * under GBApplication with that class's static context set, and that its title reads Obvizo.
 */
package com.obvizo.v2.core.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;

import com.obvizo.v2.GBApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashscreenActivityTest {

    @Test
    public void launcherOpensUnderTheApplication() {
        // The cast fails unless the manifest names GBApplication as the application class.
        GBApplication app = (GBApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashscreenActivity.class.getName(), launch.getComponent().getClassName());

        // setup() takes the activity through create, start and resume with the launch intent.
        Activity activity = Robolectric.buildActivity(SplashscreenActivity.class, launch).setup().get();
        assertSame(app, GBApplication.getAppContext());
        assertEquals("Obvizo", activity.getTitle().toString());
    }
}
