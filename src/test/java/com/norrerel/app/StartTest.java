/*
 * Checks that the launcher intent resolves to MainHomeActivity, that starting it loads the H5
 * index page, and that resume and pause reach the analytics agent and store the time the app went
 * to the background.
 */
package com.norrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norrerel.core.Public;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void launcherOpensTheHomePage() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.norrerel.app");
        assertEquals(MainHomeActivity.class.getName(), launch.getComponent().getClassName());
        // events is static and lives across tests, so it is emptied first.
        MobclickAgent.events.clear();
        ActivityController<MainHomeActivity> controller = Robolectric.buildActivity(MainHomeActivity.class, launch).create().start();
        MainHomeActivity activity = controller.get();
        // create and start alone are enough to load the page.
        assertEquals(Public.HOST_H5 + "/index.html", shadowOf(activity.fragmentWebView.webView).getLastLoadedUrl());

        // Only this one resume and pause may reach the agent, so the list holds exactly these two
        // entries.
        controller.postCreate(null).resume().visible();
        controller.pause();
        assertEquals("[onResume:MainHomeActivity, onPause:MainHomeActivity]", MobclickAgent.events.toString());
        // Pausing stores a time made of a four-digit year, month and day, then hours, minutes and
        // seconds.
        assertTrue(Public.getSp(activity).get("applicationDidEnterBackground", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }
}
