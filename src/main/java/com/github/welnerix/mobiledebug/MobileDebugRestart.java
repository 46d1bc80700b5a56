/*
 * Reads application meta-data to decide whether debug-only behaviour is enabled, and gates a cold
 * restart through a trampoline activity on that check.
 */
package com.github.welnerix.mobiledebug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Gates Recreate behind the debug flavor.
 */
public final class MobileDebugRestart {
    public static final String META_DATA_FLAG = "sce.mobile_debug";

    private MobileDebugRestart() {}

    /**
     * @return {@code true} only when the application meta-data sets
     * {@code sce.mobile_debug} to true.
     */
    public static boolean isDebugFlavor(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
            // Missing meta-data, a missing key or an unknown package all give false.
            return info.metaData != null && info.metaData.getBoolean(META_DATA_FLAG, false);
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /** Debuggable variants expose an operator-only entry only when explicitly enabled. */
    public static boolean isRuneClrOperatorEntry(Context context) {
        if (!isDebugFlavor(context)) return false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
            // All three must hold: the debug flavor, FLAG_DEBUGGABLE and the
            // "sce.runeclr.operator_entry" meta-data set to true.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && info.metaData != null
                && info.metaData.getBoolean("sce.runeclr.operator_entry", false);
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Recreate has cold-restart semantics: start the designated trampoline task,
     * finish the current task, then replace this process. Release builds are a no-op.
     */
    public static void coldRestart(Activity activity) {
        if (!isDebugFlavor(activity))
            return;
        Intent intent = new Intent(activity, MobileDebugRestartActivity.class);
        // NEW_TASK with CLEAR_TASK launches the trampoline in a fresh task. It is started before
        // finishAffinity and killProcess end this process.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
