/*
 * Names the client build in a diagnostic: the package with its build type, and the app's version
 * with the binary version it was built as.
 */
package com.github.welnerix.mobiledebug;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.github.welnerix.BuildConfig;

/** The "客户端" line of a diagnostic. */
public final class MobileDebugApkIdentity {
    private MobileDebugApkIdentity() {}

    public static String environment(Context context) {
        return context.getPackageName() + " (" + BuildConfig.BUILD_TYPE + ")";
    }

    @SuppressWarnings("deprecation")
    public static String version(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return info.versionName + " (" + info.versionCode + ") / " + BuildConfig.BINARY_VERSION;
    }
}
