package com.mivilin.recomp;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command: Robolectric hosts the app and starts the game activity with its
 * extras, and the native stand-in's log is printed as it comes. The plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Schedule1UnityActivityTest.mountStorage();
        File dataDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Schedule1UnityActivity.class)
                .putExtra("s1_dll", new File(dataDir, "GameAssembly.dll").getPath())
                .putExtra("s1_data", new File(dataDir, "Schedule I_Data").getPath())
                .putExtra("s1_mp_name", "Example");
        Schedule1UnityActivity game = Robolectric.buildActivity(Schedule1UnityActivity.class, intent).setup().get();
        System.out.println("Started " + game.getClass().getSimpleName()
                + " with engine command line: " + game.getIntent().getStringExtra("unity"));
    }
}
