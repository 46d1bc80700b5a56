/*
 * Robolectric tests drive the entry screen against an in-process MobileDebugServer that serves a
 * content folder "demo-1" under pairing code "1234". A fresh server is made before each test, and
 * afterwards it is stopped and the shared lifecycle released. The tests follow a full pair,
 * prepare and launch; a failing address; an entry that finishes at once; and engine log uploads
 * that are redacted and stop once the server refuses the token.
 */
package com.github.welnerix.mobiledebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class MobileDebugActivityTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private MobileDebugServer server;
    private File folder;

    @Before
    public void serve() throws Exception {
        folder = TestSupport.contentFolder(temp.getRoot(), "demo-1");
        // The port argument is 0; the tests reach the server only through server.address().
        server = new MobileDebugServer(folder, 0, "1234", TestSupport.PROJECT, TestSupport.PROFILE, TestSupport.API);
    }

    @After
    public void stop() throws Exception {
        server.stop();
        // MobileDebugLifecycle state is static, so without this release it would carry into the
        // next test.
        TestSupport.releaseLifecycle();
    }

    @Test
    public void startPairsPreparesContentAndLaunchesTheEngine() throws Exception {
        MobileDebugActivity entry = launchableEntry();
        // start returns the engine intent, or null when the run failed. The assertion message is
        // the status text, so a failure shows its code.
        Intent engine = MobileDebugRunExample.start(entry, server.address(), "1234");
        assertNotNull(String.valueOf(entry.status.getText()), engine);
        assertEquals(MobileDebugActivity.ACTION_LAUNCH_ENGINE, engine.getAction());
        String line = engine.getStringExtra(MobileDebugActivity.EXTRA_COMMAND_LINE);
        // The content id becomes the -server= value "mobiledebug-demo-1".
        assertEquals("mobiledebug-demo-1", MobileDebugLaunch.splitCommandLine(line).get("server"));
        assertTrue(new MobileDebugContentStore(entry.getFilesDir())
            .verify("demo-1", TestSupport.manifestOf(folder, TestSupport.PROFILE)));
        assertTrue(MobileDebugLifecycle.permitsNativeLaunch(line, entry.getFilesDir()));
        // The server must have seen exactly these three statuses, in this order.
        assertEquals(Arrays.asList("preparing", "waiting_join", "engine_launched"), server.statuses);
        String context = MobileDebugContentStore.readText(
            new File(MobileDebugLaunch.splitCommandLine(line).get("mobile_debug_context")));
        assertTrue(context.contains("\"content_id\":\"demo-1\""));
        // No token the server issued may appear in context.json.
        for (String token : server.tokens.keySet())
            assertFalse(context.contains(token));
    }

    @Test
    public void badAddressShowsItsCodeAndLaunchesNothing() {
        // This is kept before the activity is created, so onCreate must show it as the initial
        // status.
        MobileDebugErrorPresenter.remember(RuntimeEnvironment.getApplication(), "last failure");
        MobileDebugActivity entry = launchableEntry();
        assertEquals("last failure", entry.status.getText().toString());
        // This address must end the run with bad_url, start no activity and leave the lifecycle
        // IDLE.
        assertNull(MobileDebugRunExample.start(entry, "127.0.0.1:1", "1234"));
        assertTrue(entry.status.getText().toString().startsWith("bad_url: "));
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertEquals(MobileDebugLifecycle.State.IDLE, MobileDebugLifecycle.state());
    }

    @Test
    public void releaseBuildFinishesAtOnce() {
        // Without installHost from launchableEntry, onCreate finishes at once.
        assertTrue(Robolectric.buildActivity(MobileDebugActivity.class).setup().get().isFinishing());
    }

    @Test
    public void engineRunUploadsNewLogsRedactedUntilTheTokenIsRefused() throws Exception {
        MobileDebugActivity entry = launchableEntry();
        Intent engine = MobileDebugRunExample.start(entry, server.address(), "1234");
        String token = server.tokens.keySet().iterator().next();
        File log = new File(entry.getFilesDir(), "logs/game/engine.log");
        // The token appears twice, once after "Bearer" and once bare; neither may reach the
        // server.
        TestSupport.write(log, "connect Bearer " + token + "\nready " + token + "\n");
        Robolectric.buildActivity(MobileDebugEngineActivity.class, engine).setup();
        String uploaded = await(() -> server.logs.isEmpty() ? null : server.logs.get(0));
        assertTrue(uploaded, uploaded.startsWith("[game] ") && uploaded.contains("connect Bearer [redacted]"));
        assertFalse(uploaded.contains(token));

        // With the token removed, the next upload must be refused with 403.
        server.tokens.remove(token);
        TestSupport.write(log, "second pass\n");
        await(() -> server.requests.contains("POST /mobile-debug/v1/logs 403") ? "" : null);
        server.tokens.put(token, 2);
        // Even after the token is put back, the third pass must not be uploaded; after 4 seconds
        // only the first log is there.
        TestSupport.write(log, "third pass\n");
        Thread.sleep(4000);
        assertEquals(1, server.logs.size());
    }

    private static MobileDebugActivity launchableEntry() {
        MobileDebugRunExample.installHost(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(MobileDebugActivity.class).setup().get();
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 seconds), and returns the first non-null
     * value.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100; ++i) {
            T result = value.get();
            if (result != null)
                return result;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
