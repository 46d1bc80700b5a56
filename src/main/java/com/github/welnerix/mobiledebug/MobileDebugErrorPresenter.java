/*
 * Hands a diagnostic on: to the clipboard when the person asks for it, and to the app's
 * preferences, from which the entry screen shows the last one again.
 */
package com.github.welnerix.mobiledebug;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/** Copies and keeps the last diagnostic. */
public final class MobileDebugErrorPresenter {
    static final String PREFERENCES = "mobile_debug";
    private static final String LAST_DIAGNOSTIC = "last_diagnostic";

    private MobileDebugErrorPresenter() {}

    public static void copy(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("诊断信息", text));
    }

    public static void remember(Context context, String text) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(LAST_DIAGNOSTIC, text).apply();
    }

    /** The diagnostic kept by remember, or an empty text. */
    static String remembered(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(LAST_DIAGNOSTIC, "");
    }
}
