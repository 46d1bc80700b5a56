/*
 * The trampoline that a cold restart starts in a fresh task: it opens the entry screen in the new
 * process and finishes.
 */
package com.github.welnerix.mobiledebug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Starts MobileDebugActivity and finishes. */
public final class MobileDebugRestartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MobileDebugActivity.class));
        finish();
    }
}
