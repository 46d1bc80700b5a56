/*
 * STAND-IN for the host game's engine activity (its NativeActivity and renderer are a host program
 * that is not rebuilt here). The host declares it for MobileDebugActivity.ACTION_LAUNCH_ENGINE. It
 * only passes the JNI permit check, shows a plain surface and installs the progress overlay.
 */
package com.github.welnerix.mobiledebug;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public final class MobileDebugEngineActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String line = getIntent().getStringExtra(MobileDebugActivity.EXTRA_COMMAND_LINE);
        if (!MobileDebugLifecycle.permitsNativeLaunch(line, getFilesDir())) {
            finish();
            return;
        }
        View surface = new View(this);
        surface.setBackgroundColor(Color.BLACK);
        setContentView(surface);
        MobileDebugProgressOverlay.install(this, line);
    }
}
