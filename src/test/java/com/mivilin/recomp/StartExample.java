/*
 * Runs the path from the launcher to the game under Robolectric and prints what a user would see
 * instead of asserting anything.
 */
package com.mivilin.recomp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command: Robolectric hosts the app and starts LauncherActivity, the texts on
 * its screen are printed, Play is pressed, and the game activity starts with the intent that Play
 * sent while the native stand-in's log is printed as it comes. The plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Storage is mounted first because setup() takes the launcher through create, start and
        // resume in one call.
        Schedule1UnityActivityTest.mountStorage();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        System.out.println("== Launcher screen\n" + LauncherActivityTest.screen(launcher));

        System.out.println("== Play pressed");
        // The log is redirected only at this point, so output from the Play press onward is
        // printed and the launcher's setup is not.
        ShadowLog.stream = System.out;
        LauncherActivityTest.press(launcher, R.string.btn_play);
        // Robolectric records the started intent without launching anything, so the game activity
        // is built by hand from it.
        Intent play = shadowOf(launcher).getNextStartedActivity();
        Schedule1UnityActivity game = Robolectric.buildActivity(Schedule1UnityActivity.class, play).setup().get();
        System.out.println("== Started " + game.getClass().getSimpleName()
                + " with engine command line: " + game.getIntent().getStringExtra("unity"));
    }
}
