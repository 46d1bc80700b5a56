/*
 * Tests the launch preflight. It checks a committed manifest against the expected content id,
 * project, profile and API version, and optionally against a join record. On success,
 * verifyAndRetain returns a retention on the checked generation. Setup commits content "abc" into
 * a fresh store. The tests show that an open retention blocks a retain with another manifest, that
 * each mismatch has its own error code, and that each join refusal releases the retention it would
 * have taken.
 */
package com.github.welnerix.mobiledebug;

import static com.github.welnerix.mobiledebug.TestSupport.API;
import static com.github.welnerix.mobiledebug.TestSupport.PROFILE;
import static com.github.welnerix.mobiledebug.TestSupport.PROJECT;
import static com.github.welnerix.mobiledebug.TestSupport.code;
import static com.github.welnerix.mobiledebug.TestSupport.join;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class MobileDebugLaunchPreflightTest {
    /**
     * A far-future expiry, so joins built with it are never expired at now.
     */
    static final String LATER = "2099-01-01T00:00:00Z";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private MobileDebugContentStore store;
    private File folder;
    private MobileDebugManifest manifest;
    /**
     * One instant per test, so every expiry check in it uses the same clock value.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void commit() throws Exception {
        store = new MobileDebugContentStore(temp.newFolder("files"));
        folder = TestSupport.contentFolder(temp.getRoot(), "abc");
        manifest = TestSupport.commit(store, folder);
    }

    @Test
    public void verifyAndRetainHoldsTheCheckedGeneration() throws Exception {
        try (MobileDebugContentStore.GenerationRetention retention = MobileDebugLaunchPreflight.verifyAndRetain(
                manifest, "abc", PROJECT, PROFILE, API, join("abc", PROJECT, API, "3", LATER), store, now)) {
            assertEquals(store.generationDir("abc"), retention.generationDirectory);
            // A manifest with another profile differs from the committed one, so retaining it
            // fails while the preflight's retention is open.
            assertEquals("generation_in_use", code(() -> store.retainVerified("abc", TestSupport.manifestOf(folder, "other"))));
        }
        // After the try block closes the retention, a plain verify with no join still passes.
        MobileDebugLaunchPreflight.verify(manifest, "abc", PROJECT, PROFILE, API, null, store, now);
    }

    @Test
    public void refusalsOfExpectationsAndContent() throws Exception {
        assertEquals("content_mismatch", code(() -> verifyAndRetain("abd", PROJECT, PROFILE, API, null)));
        assertEquals("project_mismatch", code(() -> verifyAndRetain("abc", "other", PROFILE, API, null)));
        assertEquals("profile_mismatch", code(() -> verifyAndRetain("abc", PROJECT, "other", API, null)));
        assertEquals("api_version_mismatch", code(() -> verifyAndRetain("abc", PROJECT, PROFILE, "8", null)));
        // A null manifest, or one whose content was never committed, gives content_not_ready.
        assertEquals("content_not_ready", code(() -> MobileDebugLaunchPreflight.verify(null, "", "", "", "", null, store, now)));
        MobileDebugManifest missing = TestSupport.manifestOf(TestSupport.contentFolder(temp.newFolder("x"), "xyz"), PROFILE);
        assertEquals("content_not_ready", code(() -> MobileDebugLaunchPreflight.verify(missing, "", "", "", "", null, store, now)));
        // Renaming the metadata file's path in the manifest leaves no map_pak_version.json entry,
        // which the preflight refuses.
        MobileDebugManifest noMetadata = MobileDebugManifest.parse(TestSupport.manifestJson(folder, PROFILE)
            .replace("\"map_pak_version.json\"", "\"meta.json\""), "abc");
        assertEquals("runtime_metadata_required", code(() -> MobileDebugLaunchPreflight.verify(noMetadata, "", "", "", "", null, store, now)));
    }

    @Test
    public void joinRefusalsCloseTheRetention() throws Exception {
        // Each row holds the expected code, then the join's content id, project, API version, slot
        // and expiry. 3000000000 is above the 32-bit int maximum 2147483647, and "null" is not a
        // number, so both give bad_slot like -1.
        String[][] cases = {
            {"device_content_mismatch", "abd", PROJECT, API, "1", LATER},
            {"project_mismatch", "abc", "other", API, "1", LATER},
            {"api_version_mismatch", "abc", PROJECT, "8", "1", LATER},
            {"join_expired", "abc", PROJECT, API, "1", "2000-01-01T00:00:00Z"},
            {"bad_slot", "abc", PROJECT, API, "-1", LATER},
            {"bad_slot", "abc", PROJECT, API, "3000000000", LATER},
            {"bad_slot", "abc", PROJECT, API, "null", LATER},
        };
        MobileDebugManifest other = TestSupport.manifestOf(folder, "other");
        for (String[] c : cases) {
            MobileDebugJoin join = join(c[1], c[2], c[3], c[4], c[5]);
            assertEquals(c[0], code(() -> verifyAndRetain("abc", PROJECT, PROFILE, API, join)));
            // A retain with a different manifest succeeds only if nothing holds the generation, so
            // this proves the refused call released its retention; it is closed at once.
            store.retainVerified("abc", other).close();
        }
    }

    private MobileDebugContentStore.GenerationRetention verifyAndRetain(String contentId, String projectId,
            String profile, String apiVersion, MobileDebugJoin join) throws MobileDebugError {
        return MobileDebugLaunchPreflight.verifyAndRetain(manifest, contentId, projectId, profile, apiVersion, join, store, now);
    }
}
