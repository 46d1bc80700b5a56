/*
 * Keeps one reporter per run that, once resumed, posts that run's captured logs to the session
 * every few seconds. prepare stops any previous reporter and builds a new one, whose single-thread
 * scheduler begins ticking upload at once. Ticks do nothing until resume sets active, and pause
 * clears it again. stop pauses and shuts the scheduler down. Each tick captures a snapshot, skips
 * it if empty or identical to the last body posted, and posts it. Certain error codes disable the
 * reporter for good.
 */
package com.github.welnerix.mobiledebug;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** One best-effort log reporter for the current run. */
final class MobileDebugLogReporter {
    /**
     * The one live reporter, replaced by prepare and returned by forRun only when the run
     * directories are equal.
     */
    private static MobileDebugLogReporter current;

    private final File run;
    private final MobileDebugSessionClient session;
    private final String token;
    private final MobileDebugLogSnapshot snapshot;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    private volatile boolean active;
    private volatile boolean unsupported;
    /**
     * Last body posted. Only upload, running on the worker thread, reads or writes it.
     */
    private String sent = "";

    static synchronized void prepare(File root, File run, MobileDebugSessionClient session, String token) {
        // Shuts down the old scheduler before a new reporter starts its own.
        if (current != null) current.stop();
        current = new MobileDebugLogReporter(root, run, session, token);
    }

    static synchronized MobileDebugLogReporter forRun(File run) {
        return current != null && current.run.equals(run) ? current : null;
    }

    private MobileDebugLogReporter(File root, File run, MobileDebugSessionClient session, String token) {
        this.run = run;
        this.session = session;
        this.token = token;
        snapshot = new MobileDebugLogSnapshot(root, run);
        // First tick runs at once, then 3 seconds after each tick ends. Ticks return early until
        // resume is called.
        worker.scheduleWithFixedDelay(this::upload, 0, 3, TimeUnit.SECONDS);
    }

    void resume() { active = true; }
    void pause() { active = false; }

    void stop() {
        pause();
        worker.shutdownNow();
    }

    private void upload() {
        if (!active || unsupported) return;
        try {
            String body = snapshot.capture(token);
            // active is checked again because pause may land while capture runs. An unchanged body
            // is not posted again.
            if (!active || body.trim().isEmpty() || body.equals(sent)) return;
            session.postLogs(token, run.getName(), body);
            sent = body;
        } catch (MobileDebugError error) {
            // These codes mark the reporter unsupported for the rest of its life, so every later
            // tick returns at once. Any other error is dropped and retried on the next tick.
            if ("not_found".equals(error.code()) || "http_404".equals(error.code())
                    || "device_token_invalid".equals(error.code())
                    || "device_token_required".equals(error.code())
                    || "device_token_expired".equals(error.code())
                    || "trusted_device_invalid".equals(error.code())
                    || "mobile_account_changed".equals(error.code()))
                unsupported = true;
        } catch (RuntimeException ignored) {}
    }
}
