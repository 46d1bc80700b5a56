/*
 * Robolectric tests for the progress overlay drawn over an activity during a debug run. The
 * overlay reads files in the run directory named by the bootstrap line. Each step writes a file
 * and then advances the main looper by 500 ms before reading the visible text. The tests check the
 * progress messages, a failure diagnostic that shows run_id but never the token, and the copy and
 * return buttons. Nothing is installed unless the host is installed and the context lies directly
 * in a run folder under mobile_debug/runs.
 */
package com.github.welnerix.mobiledebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MobileDebugProgressOverlayTest {
    private ActivityController<Activity> controller;
    private Activity activity;
    private File run;

    @Before
    public void create() {
        controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        // The run folder r1 under the app's files directory, where the bootstrap line's context
        // and join paths point.
        run = new File(activity.getFilesDir(), "mobile_debug/runs/r1");
    }

    @Test
    public void showsReceiptsThenTheFailureDiagnostic() throws Exception {
        MobileDebugRunExample.installHost(activity);
        // Both files carry the same token so the test can check that it never reaches the screen.
        TestSupport.write(new File(run, "context.json"), "{\"run_id\":\"r1\",\"content_id\":\"abc\",\"device_token\":\"tok-secret\"}");
        TestSupport.write(new File(run, "join.json"), "{\"slot_id\":1,\"token\":\"tok-secret\"}");
        MobileDebugProgressOverlay.install(activity, line(run));
        controller.start().resume();
        View root = activity.getWindow().getDecorView();
        // Before resources.json exists, the overlay shows its initialising message.
        assertTrue(poll(root).contains("正在初始化调试引擎…"));
        TestSupport.write(new File(run, "resources.json"), "{\"state\":\"loading\",\"message\":\"正在加载资源 3/10\"}");
        assertTrue(poll(root).contains("正在加载资源 3/10"));
        // A connecting state leaves no text at all.
        TestSupport.write(new File(run, "resources.json"), "{\"state\":\"connecting\"}");
        assertEquals("", poll(root));

        TestSupport.write(new File(run, "join-error.json"),
            "{\"code\":\"join_refused\",\"stage\":\"join\",\"message\":\"slot is full\",\"token\":\"tok-secret\"}");
        String shown = poll(root);
        // The diagnostic shows the code, the message and a "run_id = r1" line, yet must not show
        // the token from any file.
        assertTrue(shown, shown.contains("join_refused") && shown.contains("slot is full") && shown.contains("run_id = r1"));
        assertFalse(shown.contains("tok-secret"));
        find(root, "复制诊断信息").performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text is a prefix of what is shown, and the error presenter remembers it.
        assertTrue(shown.startsWith(copied));
        assertEquals(copied, MobileDebugErrorPresenter.remembered(activity));
        find(root, "返回手机调试入口").performClick();
        // The return button starts MobileDebugActivity.
        assertEquals(MobileDebugActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void installsNothingForReleaseOrAContextOutsideTheRuns() throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Before installHost, install adds nothing. After it, a context outside the runs folder or
        // one level deeper is also refused.
        MobileDebugProgressOverlay.install(activity, line(run));
        MobileDebugRunExample.installHost(activity);
        MobileDebugProgressOverlay.install(activity, line(new File(activity.getFilesDir(), "elsewhere/r1")));
        MobileDebugProgressOverlay.install(activity, line(new File(run, "deeper")));
        assertEquals(0, content.getChildCount());
        MobileDebugProgressOverlay.install(activity, line(run));
        // Only the run folder itself gets the overlay, as a single child of the content view.
        assertEquals(1, content.getChildCount());
    }

    private static String line(File run) throws MobileDebugError {
        return MobileDebugLaunch.buildBootstrapCommandLine(MobileDebugLaunchTest.bootstrap("http://h"),
            new File(run, "context.json").getPath(), new File(run, "join.json").getPath());
    }

    /** The overlay's text after its next poll. */
    private static String poll(View root) {
        // Advancing 500 ms of main-looper time lets the overlay's next poll run before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return MobileDebugRunExample.texts(root);
    }

    /**
     * Depth-first search for a TextView whose text equals the given string; returns null if there
     * is none.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
