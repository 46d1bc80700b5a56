/*
 * The entry screen of the mobile-debug flavor. It pairs with the debug server, prepares the
 * content generation, waits for the join, writes the run's receipts and hands the engine its
 * command line. Each step is shown on the status text and reported to the server; the work runs
 * on its own thread, and any MobileDebugError ends the run as "code: message".
 */
package com.github.welnerix.mobiledebug;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.welnerix.BuildConfig;

import java.io.File;
import java.util.UUID;

/** Pairs, prepares content, waits for the join and launches the engine. */
public final class MobileDebugActivity extends Activity {
    /** Declared by the host's engine activity, which receives the line as EXTRA_COMMAND_LINE. */
    public static final String ACTION_LAUNCH_ENGINE = "com.github.welnerix.mobiledebug.LAUNCH_ENGINE";
    /**
     * The value is the line from buildBootstrapCommandLine, with the operator arguments added when
     * the operator field was shown.
     */
    public static final String EXTRA_COMMAND_LINE = "mobile_debug_command_line";

    /**
     * The views are package-private; the test reads status directly to check what a run showed.
     */
    EditText server;
    EditText code;
    CheckBox remember;
    /**
     * This stays null unless isRuneClrOperatorEntry holds. begin then passes null extras, and run
     * skips withOperatorArguments.
     */
    EditText operator;
    Button start;
    TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A build that is not the debug flavor finishes before any view is built or any lifecycle
        // call is made.
        if (!MobileDebugRestart.isDebugFlavor(this)) {
            finish();
            return;
        }
        // onEntry decides whether this entry may go on. RESTART hands off to coldRestart, IGNORE
        // finishes, and any other result builds the form.
        switch (MobileDebugLifecycle.onEntry(false)) {
        case RESTART:
            MobileDebugRestart.coldRestart(this);
            return;
        case IGNORE:
            finish();
            return;
        default:
            break;
        }
        // Converts 20 density-independent pixels to pixels. For example, density 2.0 gives 40, and
        // the cast truncates any fraction.
        int padding = (int) (getResources().getDisplayMetrics().density * 20);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(padding, padding, padding, padding);
        server = new EditText(this);
        server.setHint("服务器地址（http://主机:端口）");
        form.addView(server);
        code = new EditText(this);
        code.setHint("配对码");
        form.addView(code);
        remember = new CheckBox(this);
        remember.setText("记住此设备");
        form.addView(remember);
        if (MobileDebugRestart.isRuneClrOperatorEntry(this)) {
            operator = new EditText(this);
            operator.setHint("操作员参数");
            form.addView(operator);
        }
        start = new Button(this);
        start.setText("开始调试");
        start.setOnClickListener((view) -> begin());
        form.addView(start);
        status = new TextView(this);
        // Selectable text lets the person copy a shown "code: message" or the remembered
        // diagnostic.
        status.setTextIsSelectable(true);
        // Shows the diagnostic kept by MobileDebugErrorPresenter.remember, or an empty text when
        // none was kept.
        status.setText(MobileDebugErrorPresenter.remembered(this));
        form.addView(status);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
    }

    private void begin() {
        // Only the failure path in run re-enables the button. After a successful launch it stays
        // disabled, so one screen starts at most one engine.
        start.setEnabled(false);
        // The inputs are read here on the UI thread because run works on a background thread and
        // must not touch the views.
        String address = server.getText().toString().trim();
        String pairing = code.getText().toString().trim();
        boolean keep = remember.isChecked();
        String extras = operator == null ? null : operator.getText().toString().trim();
        // Pairing, downloads, polling and file writes all run on this thread. Every view change
        // goes back through show or runOnUiThread.
        new Thread(() -> run(address, pairing, keep, extras), "mobile-debug-entry").start();
    }

    private void run(String address, String pairing, boolean keep, String extras) {
        SharedPreferences preferences = getSharedPreferences(MobileDebugErrorPresenter.PREFERENCES, MODE_PRIVATE);
        // The device id is created once and kept in the same preferences file as the last
        // diagnostic, so later pairs and resumes present the same id.
        String deviceId = preferences.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", deviceId).apply();
        }
        String build = String.valueOf(BuildConfig.BINARY_VERSION);
        MobileDebugSessionClient session = null;
        String token = null;
        String contentId = null;
        try {
            MobileDebugLifecycle.markPreparing();
            show("正在配对…");
            session = new MobileDebugSessionClient(address);
            // An empty code with a stored trust_id resumes the stored trust, using "" for any
            // missing server_id or trust_token. Otherwise it pairs with the code, and keep asks to
            // be remembered.
            MobileDebugSessionClient.PairResult pair = pairing.isEmpty() && preferences.contains("trust_id")
                ? session.resume(preferences.getString("server_id", ""), preferences.getString("trust_id", ""),
                    preferences.getString("trust_token", ""), deviceId, build, Build.VERSION.RELEASE)
                : session.pair(pairing, deviceId, build, Build.VERSION.RELEASE, keep);
            // Trust is saved only when the server returned a non-empty trustId, so a pairing
            // without one leaves earlier stored trust untouched.
            if (pair.trustId.length() > 0)
                preferences.edit().putString("server_id", pair.serverId).putString("trust_id", pair.trustId)
                    .putString("trust_token", pair.trustToken).apply();
            // token and contentId live outside the try so the catch can report the failure. Before
            // the token is set, a failure is only shown, not reported.
            token = pair.deviceToken;
            contentId = pair.contentId;
            session.postStatus(token, deviceId, "preparing", contentId, build, 0, null, null);

            show("正在获取内容清单…");
            MobileDebugManifest manifest = session.fetchManifestByUri(token, pair.manifestUri, pair.profile);
            MobileDebugContentStore store = new MobileDebugContentStore(getFilesDir());
            // When the store already verifies this manifest, nothing is downloaded. Otherwise each
            // file goes into a staging Res tree, then metadata is prepared, the staging is
            // committed with a small JSON naming the content id, and cleanup runs for that id.
            if (!store.verify(manifest.contentId, manifest)) {
                File staging = store.beginStaging(manifest.contentId);
                File res = new File(staging, MobileDebugContentStore.RES_DIR_NAME);
                MobileDebugContentClient content = new MobileDebugContentClient(address, token);
                int index = 0;
                for (MobileDebugManifest.Entry entry : manifest.files) {
                    // step is a fresh final string on each pass, so the progress callback shows
                    // it. The count is 1-based, for example "(2/5)".
                    String step = "正在下载 (" + ++index + "/" + manifest.files.size() + ") " + entry.path;
                    content.downloadFile(manifest.contentId, entry, MobileDebugPaths.resolveUnder(res, entry.path),
                        store.reusableResDirectories(),
                        (done, total) -> show(step + "：" + (total == 0 ? 100 : done * 100 / total) + "%"), null);
                }
                store.prepareRuntimeMetadata(staging, manifest);
                store.commit(manifest.contentId, staging,
                    "{\"content_id\":" + MobileDebugJson.quote(manifest.contentId) + "}", manifest);
                store.cleanup(manifest.contentId);
            }

            MobileDebugBootstrap bootstrap = session.fetchBootstrap(token, manifest);
            MobileDebugLifecycle.markWaitingJoin();
            session.postStatus(token, deviceId, "waiting_join", contentId, build, 100, null, null);
            show("内容已就绪，正在等待加入…");
            MobileDebugSessionClient.JoinResult join = session.fetchJoin(token, deviceId);
            // Polls until the server stops saying wait, sleeping retryAfterMs between tries, with
            // no cap on tries. An interrupt ends the run as cancelled.
            while (join.waiting()) {
                try {
                    Thread.sleep(join.retryAfterMs);
                } catch (InterruptedException e) {
                    throw new MobileDebugError("cancelled", "Waiting for the join was interrupted");
                }
                join = session.fetchJoin(token, deviceId);
            }
            // A wait that ended without being ready fails with the server's own code and message.
            if (!join.ready())
                throw new MobileDebugError(join.errorCode, join.errorMessage);

            MobileDebugContentStore.GenerationRetention retention = MobileDebugLaunchPreflight.verifyAndRetain(
                manifest, pair.contentId, pair.projectId, pair.profile, bootstrap.apiVersion,
                join.descriptor, store, System.currentTimeMillis());
            // If the lifecycle refuses the retention, it is closed here before the error is
            // rethrown, so it is not left held.
            try {
                MobileDebugLifecycle.retainGeneration(this, retention);
            } catch (MobileDebugError error) {
                retention.close();
                throw error;
            }

            // Each run gets its own directory under files/mobile_debug/runs, named by the start
            // time in milliseconds.
            String runId = "run-" + System.currentTimeMillis();
            File run = new File(getFilesDir(), "mobile_debug/runs/" + runId);
            File context = new File(run, "context.json");
            File joinFile = new File(run, "join.json");
            // context.json carries only identifying fields, each quoted through
            // MobileDebugJson.quote. No token is written into it.
            MobileDebugContentStore.writeText(context, "{\"run_id\":" + MobileDebugJson.quote(runId)
                + ",\"device_session_id\":" + MobileDebugJson.quote(pair.deviceSessionId)
                + ",\"content_id\":" + MobileDebugJson.quote(manifest.contentId)
                + ",\"project_id\":" + MobileDebugJson.quote(pair.projectId)
                + ",\"profile\":" + MobileDebugJson.quote(pair.profile)
                + ",\"api_version\":" + MobileDebugJson.quote(bootstrap.apiVersion)
                + ",\"server\":" + MobileDebugJson.quote(bootstrap.server) + "}");
            // join.json is the descriptor text exactly as the server sent it.
            MobileDebugContentStore.writeText(joinFile, join.descriptor.text);
            String line = MobileDebugLaunch.buildBootstrapCommandLine(bootstrap, context.getPath(), joinFile.getPath());
            if (extras != null)
                line = MobileDebugLaunch.withOperatorArguments(line, extras);

            // The log reporter and beginNativeLaunch are set up before the intent is sent, so both
            // are in place when the engine starts.
            MobileDebugLogReporter.prepare(getFilesDir(), run, session, token);
            MobileDebugLifecycle.beginNativeLaunch(this, manifest.contentId);
            Intent engine = new Intent(ACTION_LAUNCH_ENGINE).setPackage(getPackageName())
                .putExtra(EXTRA_COMMAND_LINE, line);
            MobileDebugLifecycle.markEngineLaunched();
            session.postStatus(token, deviceId, "engine_launched", contentId, build, 100, null, null);
            show("引擎已启动");
            // engine_launched is marked and reported before startActivity is queued on the UI
            // thread.
            runOnUiThread(() -> startActivity(engine));
        } catch (MobileDebugError error) {
            // On any MobileDebugError the lifecycle is marked failed, the server gets the code and
            // message if a token exists, the screen shows "code: message", and the button comes
            // back.
            MobileDebugLifecycle.markFailed(this);
            if (session != null && token != null) {
                try {
                    session.postStatus(token, deviceId, "failed", contentId, build, 0, error.code(), error.getMessage());
                } catch (MobileDebugError ignored) {
                    // The failure is already shown; the report is best effort.
                }
            }
            show(error.code() + ": " + error.getMessage());
            runOnUiThread(() -> start.setEnabled(true));
        }
    }

    /**
     * Posts to the UI thread, so run may call it from its own thread.
     */
    private void show(String text) {
        runOnUiThread(() -> status.setText(text));
    }
}
