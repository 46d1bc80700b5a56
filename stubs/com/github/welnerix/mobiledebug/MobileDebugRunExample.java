/*
 * RUN EXAMPLE: the host's part of one mobile-debug run, under Robolectric. It marks the app as the
 * debug flavor (the sce.mobile_debug meta-data of a debug build's manifest), registers the
 * stand-in engine activity for the launch action, opens the entry, enters the server address and
 * pairing code, presses start, then starts the engine with the intent the entry sent and prints
 * what the run produced. Against a running stand-in server:
 *
 * mvn -B test -Dtest=MobileDebugRunExample -Dmobiledebug.server=http://127.0.0.1:8765 -Dmobiledebug.code=123456
 */
package com.github.welnerix.mobiledebug;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public final class MobileDebugRunExample {
    @Test
    public void run() {
        installHost(RuntimeEnvironment.getApplication());
        MobileDebugActivity entry = Robolectric.buildActivity(MobileDebugActivity.class).setup().get();
        Intent engine = start(entry, System.getProperty("mobiledebug.server", ""),
            System.getProperty("mobiledebug.code", ""));
        System.out.println("== status\n" + entry.status.getText());
        if (engine == null)
            return;
        String line = engine.getStringExtra(MobileDebugActivity.EXTRA_COMMAND_LINE);
        System.out.println("== command line\n" + line);
        File generation = new File(new File(entry.getFilesDir(), "Update"),
            MobileDebugLaunch.splitCommandLine(line).get("server"));
        System.out.println("== generation " + generation);
        print(generation, "");
        MobileDebugEngineActivity activity =
            Robolectric.buildActivity(MobileDebugEngineActivity.class, engine).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== engine overlay\n" + texts(activity.getWindow().getDecorView()));
    }

    /** What a debug build of the host declares: the flavor meta-data and the engine activity. */
    static void installHost(Context context) {
        Bundle metaData = new Bundle();
        metaData.putBoolean(MobileDebugRestart.META_DATA_FLAG, true);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
            .applicationInfo.metaData = metaData;
        ComponentName engine = new ComponentName(context, MobileDebugEngineActivity.class);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(engine);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(engine,
            new IntentFilter(MobileDebugActivity.ACTION_LAUNCH_ENGINE));
    }

    /** Types the form, presses start and waits for the engine intent; null when the run failed. */
    static Intent start(MobileDebugActivity entry, String server, String code) {
        entry.server.setText(server);
        entry.code.setText(code);
        entry.start.performClick();
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(entry).getNextStartedActivity();
            if (started != null)
                return started;
            if (entry.start.isEnabled())
                return null;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    /** Every text shown under a view, one a line. */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    private static void print(File file, String indent) {
        System.out.println(indent + file.getName() + (file.isFile() ? " (" + file.length() + " bytes)" : "/"));
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                print(child, indent + "  ");
    }
}
