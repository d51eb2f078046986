/*
 * Stand-in for the engine's Android player activity, which can't be had here. It is a plain
 * android.app.Activity with only what Schedule1UnityActivity uses: onCreate passes the engine
 * command line (intent extra "unity") through updateUnityCommandLineArguments and shows one
 * plain view where the game would be. No engine runs.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);
        // The real activity sets a UnityPlayer view as content and requests focus for it; this
        // stub does neither.
        View game = new View(this);
        game.setBackgroundColor(Color.BLACK);
        setContentView(game);
    }

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
