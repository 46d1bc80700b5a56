/*
 * Shows a full-screen panel over the activity's content, but only when the debug-flavor check
 * passes and the command line carries `mobile_debug` and a `mobile_debug_context` path whose
 * parent folder sits directly under `files/mobile_debug/runs`. `Controller` builds the views,
 * registers for lifecycle callbacks and polls receipt files in that run folder every 500 ms on the
 * main looper. Each poll reads `join-error.json` first, then `resources.json` until that file
 * reports `connecting`; at that point the panel hides, but `join-error.json` is still checked on
 * every poll. A receipt failure, or a receipt that cannot be read, switches the panel to a
 * monospace diagnostic with copy and back buttons and ends polling. Resume restarts polling, stop
 * cancels it, pause and resume are passed to the log reporter, and destroy tears everything down.
 */
package com.github.welnerix.mobiledebug;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Full-surface progress panel kept above NativeActivity's renderer while the run's
 * local receipts report loading.  It does not interpret engine internals; it only
 * polls the receipts written into the run directory and shows a diagnostic on failure.
 */
public final class MobileDebugProgressOverlay {
    private MobileDebugProgressOverlay() {
    }

    public static void install(
        Activity activity,
        String commandLine) {
        if (!MobileDebugRestart.isDebugFlavor(activity)) {
            return;
        }
        Map<String, String> args = MobileDebugLaunch.splitCommandLine(commandLine);
        String contextPath = args.get("mobile_debug_context");
        // Only the presence of the `mobile_debug` key is checked, not its value.
        if (contextPath == null || !args.containsKey("mobile_debug")) {
            return;
        }
        // The run folder is the context file's parent; a bare name such as "context.json" has no
        // parent, so `run` is null and is rejected below.
        File run = new File(contextPath).getParentFile();
        try {
            File runs = new File(activity.getFilesDir(), "mobile_debug/runs").getCanonicalFile();
            // Canonical paths keep the run folder a direct child of `runs`. For example,
            // `.../runs/abc/context.json` gives run `abc`, whose parent is `runs`, so it is
            // accepted. A context path that resolves elsewhere through `..` or a link fails the
            // comparison.
            if (run == null || !runs.equals(run.getCanonicalFile().getParentFile())) {
                return;
            }
        } catch (IOException rejected) {
            // If canonicalization fails, no overlay is installed.
            return;
        }
        new Controller(activity, run).start();
    }

    private static final class Controller implements Application.ActivityLifecycleCallbacks {
        final Activity activity;
        final File run;
        final MobileDebugLogReporter logs;
        /**
         * Posting to the main looper keeps `tick` and all view updates on the UI thread.
         */
        final Handler handler = new Handler(Looper.getMainLooper());
        final LinearLayout panel;
        final TextView text;
        final ProgressBar progress;
        final Button copy;
        final Button back;
        /**
         * A single `Runnable` instance lets `removeCallbacks` cancel any pending poll before a new
         * one is posted.
         */
        final Runnable poll = this::tick;
        /**
         * `connecting` becomes true once resources report it, and after that `resources.json` is
         * no longer read. `failed` latches after the first shown failure. `closed` is set on
         * destroy.
         */
        boolean connecting;
        boolean failed;
        boolean closed;
        String diagnostic = "";

        Controller(
            Activity activity,
            File run) {
            this.activity = activity;
            this.run = run;
            // `logs` may be null; every use below checks for that.
            logs = MobileDebugLogReporter.forRun(run);
            panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setGravity(Gravity.CENTER);
            // Converts 20 dp to pixels with the screen density.
            int padding = (int) (activity.getResources().getDisplayMetrics().density * 20);
            panel.setPadding(padding, padding, padding, padding);
            panel.setBackgroundColor(Color.rgb(32, 34, 38));
            text = new TextView(activity);
            text.setTextColor(Color.WHITE);
            text.setTextSize(17);
            text.setText("正在初始化调试引擎…");
            text.setTextIsSelectable(true);
            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.addView(text);
            // Height 0 with weight 1 gives the scrolling text all the space left over by the
            // progress bar and buttons.
            panel.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            progress = new ProgressBar(activity);
            panel.addView(progress);
            copy = new Button(activity);
            copy.setText("复制诊断信息");
            copy.setVisibility(View.GONE);
            copy.setOnClickListener(
                (view) -> MobileDebugErrorPresenter.copy(activity, diagnostic));
            panel.addView(copy);
            back = new Button(activity);
            back.setText("返回手机调试入口");
            back.setVisibility(View.GONE);
            // Marks the engine as launched before opening the entry activity.
            back.setOnClickListener((view) -> {
                MobileDebugLifecycle.markEngineLaunched();
                activity.startActivity(new Intent(activity, MobileDebugActivity.class));
            });
            panel.addView(back);
            // `addContentView` puts the panel over the content the activity already shows.
            activity.addContentView(panel, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        }

        /**
         * Callbacks are registered before the first poll is queued, so resume and stop events
         * after `start` are seen.
         */
        void start() {
            activity.getApplication().registerActivityLifecycleCallbacks(this);
            handler.post(poll);
        }

        /**
         * Returns null when the receipt is missing. A file over 65,536 bytes throws before it is
         * read, so oversized receipts are never parsed.
         */
        Map<String, Object> read(String name) throws MobileDebugError {
            File file = new File(run, name);
            if (!file.isFile()) return null;
            if (file.length() > 64 * 1024L) {
                throw new MobileDebugError("diagnostic_too_large",
                    "诊断回执超过大小限制：" + name);
            }
            return MobileDebugJson.parseObject(MobileDebugContentStore.readText(file));
        }

        void showFailure(Map<String, Object> failure) {
            // Only the first failure is displayed; later calls return without touching the text.
            if (failed) return;
            Map<String, Object> context = null;
            Map<String, Object> joinContext = null;
            // Context and join receipts are read best effort. If `context.json` throws,
            // `join.json` is not read and both stay null for formatting.
            try {
                context = read("context.json");
                joinContext = read("join.json");
            } catch (MobileDebugError ignored) {
                // Keep the receipt that already identifies the first hard failure.
            }
            diagnostic = MobileDebugDiagnostic.format(failure, context, joinContext);
            try {
                diagnostic = "客户端："
                    + MobileDebugApkIdentity.environment(activity) + " / "
                    + MobileDebugApkIdentity.version(activity) + "\n" + diagnostic;
            } catch (Exception ignored) {
                // The APK identity is optional relative to preserving the engine failure.
            }
            // `failed` is set before the UI changes, so every later `tick` returns early and
            // polling stops.
            failed = true;
            MobileDebugErrorPresenter.remember(activity, diagnostic);
            text.setText(diagnostic);
            text.setTextSize(13);
            text.setTypeface(Typeface.MONOSPACE);
            progress.setVisibility(View.GONE);
            copy.setVisibility(View.VISIBLE);
            back.setVisibility(View.VISIBLE);
            // The panel may have been hidden after `connecting`, so it is shown again and raised
            // above any later content.
            panel.setVisibility(View.VISIBLE);
            panel.bringToFront();
        }

        void tick() {
            if (closed || failed || activity.isFinishing() || activity.isDestroyed()) return;
            try {
                Map<String, Object> error = read("join-error.json");
                if (error != null) {
                    showFailure(error);
                    return;
                }
                // The `state` field selects the branch: `failed` shows the failure, `connecting`
                // hides the panel, and any other state shows `message` (printed as "null" when
                // absent).
                if (!connecting) {
                    Map<String, Object> resources = read("resources.json");
                    if (resources != null) {
                        if ("failed".equals(resources.get("state"))) {
                            showFailure(resources);
                            return;
                        } else if ("connecting".equals(resources.get("state"))) {
                            connecting = true;
                            panel.setVisibility(View.GONE);
                        } else {
                            text.setText(String.valueOf(resources.get("message")));
                        }
                    }
                }
            } catch (MobileDebugError receiptError) {
                // A receipt read error is turned into a failure map with stage
                // `diagnostic_receipt`, so it is displayed like any other failure.
                HashMap<String, Object> synthetic = new HashMap<>();
                synthetic.put("code", receiptError.code());
                synthetic.put("stage", "diagnostic_receipt");
                synthetic.put("message", receiptError.getMessage());
                showFailure(synthetic);
                return;
            }
            // Polling continues every 500 ms until a failure, close, or finishing activity stops
            // it.
            handler.postDelayed(poll, 500);
        }

        @Override
        public void onActivityResumed(Activity target) {
            if (target == activity && !closed) {
                if (logs != null) logs.resume();
                if (!failed) {
                    // The pending poll is removed before posting, so resuming never leaves two
                    // poll chains running.
                    handler.removeCallbacks(poll);
                    handler.post(poll);
                }
            }
        }

        @Override
        public void onActivityPaused(Activity target) {
            if (target == activity && logs != null) logs.pause();
        }

        @Override
        public void onActivityDestroyed(Activity target) {
            if (target != activity) return;
            closed = true;
            if (logs != null) logs.stop();
            handler.removeCallbacks(poll);
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }

        @Override public void onActivityCreated(Activity target, Bundle state) {}
        @Override public void onActivityStarted(Activity target) {}
        @Override public void onActivityStopped(Activity target) {
            // Stop cancels polling; the next resume posts it again.
            if (target == activity) handler.removeCallbacks(poll);
        }
        @Override public void onActivitySaveInstanceState(Activity target, Bundle state) {}
    }
}
