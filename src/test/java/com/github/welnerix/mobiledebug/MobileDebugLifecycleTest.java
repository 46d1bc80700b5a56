/*
 * Tests the process-wide lifecycle. It decides what to do on each entry and tracks which owner
 * holds a retained generation through native launch. Its methods are called statically and its
 * state outlives a test, so release() resets it through TestSupport.releaseLifecycle after each
 * one. The tests trace entry decisions through IDLE, waiting-join and preparing. They show that
 * native launch is permitted only after the retaining owner begins it for that content id, and
 * that failure releases the retention unless the engine has already launched.
 */
package com.github.welnerix.mobiledebug;

import static com.github.welnerix.mobiledebug.MobileDebugLifecycle.Decision.IGNORE;
import static com.github.welnerix.mobiledebug.MobileDebugLifecycle.Decision.RESTART;
import static com.github.welnerix.mobiledebug.MobileDebugLifecycle.Decision.START_NOW;
import static com.github.welnerix.mobiledebug.TestSupport.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.github.welnerix.mobiledebug.MobileDebugContentStore.GenerationRetention;
import com.github.welnerix.mobiledebug.MobileDebugLifecycle.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class MobileDebugLifecycleTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Any object serves as an owner; fresh objects are used below to check that a different owner
     * is refused.
     */
    private final Object owner = new Object();
    private File files;
    private File folder;
    private MobileDebugContentStore store;
    private MobileDebugManifest manifest;

    @Before
    public void commit() throws Exception {
        files = temp.newFolder("files");
        store = new MobileDebugContentStore(files);
        folder = TestSupport.contentFolder(temp.getRoot(), "abc");
        manifest = TestSupport.commit(store, folder);
    }

    @After
    public void release() throws Exception {
        TestSupport.releaseLifecycle();
    }

    @Test
    public void entryDecisionsFollowTheState() throws Exception {
        // An entry with false starts at once and leaves the state IDLE. An entry with true also
        // starts, and after it a plain entry is ignored.
        assertEquals(START_NOW, MobileDebugLifecycle.onEntry(false));
        assertEquals(State.IDLE, MobileDebugLifecycle.state());
        assertEquals(START_NOW, MobileDebugLifecycle.onEntry(true));
        assertEquals(IGNORE, MobileDebugLifecycle.onEntry(false));
        MobileDebugLifecycle.markWaitingJoin();
        // While waiting for a join, a true entry asks for a restart, and a repeat is ignored.
        // Preparing then leaves RESTART_PENDING, in which no generation may be retained.
        assertEquals(RESTART, MobileDebugLifecycle.onEntry(true));
        assertEquals(IGNORE, MobileDebugLifecycle.onEntry(true));
        MobileDebugLifecycle.markPreparing();
        assertEquals(State.RESTART_PENDING, MobileDebugLifecycle.state());
        try (GenerationRetention retention = store.retainVerified("abc", manifest)) {
            assertEquals("restart_required", code(() -> MobileDebugLifecycle.retainGeneration(owner, retention)));
        }
    }

    @Test
    public void nativeLaunchNeedsTheRetainedGeneration() throws Exception {
        GenerationRetention retention = MobileDebugLaunchPreflight.verifyAndRetain(manifest, "abc", TestSupport.PROJECT,
            TestSupport.PROFILE, TestSupport.API, TestSupport.join("abc", TestSupport.PROJECT, TestSupport.API, "0",
                MobileDebugLaunchPreflightTest.LATER), store, System.currentTimeMillis());
        String line = MobileDebugLaunch.buildBootstrapCommandLine(MobileDebugLaunchTest.bootstrap("http://h"),
            "/r/context.json", "/r/join.json");
        MobileDebugLifecycle.retainGeneration(owner, retention);
        // Retaining alone does not permit the native launch; beginNativeLaunch must come first.
        assertFalse(MobileDebugLifecycle.permitsNativeLaunch(line, files));
        assertEquals("generation_owner_invalid", code(() -> MobileDebugLifecycle.beginNativeLaunch(new Object(), "abc")));
        // Beginning needs the same owner and the retained content id, and anything else gives
        // generation_owner_invalid.
        assertEquals("generation_owner_invalid", code(() -> MobileDebugLifecycle.beginNativeLaunch(owner, "abd")));
        MobileDebugLifecycle.beginNativeLaunch(owner, "abc");
        // Once begun, the line is accepted only with the same files directory and the generation
        // mobiledebug-abc.
        assertTrue(MobileDebugLifecycle.permitsNativeLaunch(line, files));
        assertFalse(MobileDebugLifecycle.permitsNativeLaunch(line, temp.newFolder("other")));
        assertFalse(MobileDebugLifecycle.permitsNativeLaunch(line.replace("mobiledebug-abc", "mobiledebug-abd"), files));
        // A second begin needs a restart. Once the engine has launched, aborting returns false and
        // markFailed keeps ENGINE_LAUNCHED, so the next entry restarts.
        assertEquals("restart_required", code(() -> MobileDebugLifecycle.beginNativeLaunch(owner, "abc")));
        assertFalse(MobileDebugLifecycle.abortBeforeNative(owner));
        MobileDebugLifecycle.markFailed(owner);
        assertEquals(State.ENGINE_LAUNCHED, MobileDebugLifecycle.state());
        assertEquals(RESTART, MobileDebugLifecycle.onEntry(false));
    }

    @Test
    public void retainRefusesOtherOwnersAndFailureReleases() throws Exception {
        GenerationRetention first = store.retainVerified("abc", manifest);
        // A null owner is refused before anything is held.
        assertEquals("generation_owner_invalid", code(() -> MobileDebugLifecycle.retainGeneration(null, first)));
        MobileDebugLifecycle.retainGeneration(owner, first);
        // The same owner may retain again, while another owner gets generation_in_use.
        MobileDebugLifecycle.retainGeneration(owner, store.retainVerified("abc", manifest));
        try (GenerationRetention foreign = store.retainVerified("abc", manifest)) {
            assertEquals("generation_in_use", code(() -> MobileDebugLifecycle.retainGeneration(new Object(), foreign)));
        }
        // Failing before native launch returns to IDLE and releases the generation. The retain
        // with another manifest on the next line succeeds only because of that, and the old
        // retention is then no longer accepted.
        MobileDebugLifecycle.markFailed(owner);
        assertEquals(State.IDLE, MobileDebugLifecycle.state());
        store.retainVerified("abc", TestSupport.manifestOf(folder, "other")).close();
        assertEquals("generation_owner_invalid", code(() -> MobileDebugLifecycle.retainGeneration(owner, first)));
    }
}
