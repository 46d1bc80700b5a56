/*
 * Tests the store that keeps committed content generations on the device. Each generation is a
 * directory named "mobiledebug-" plus the content id, with the runtime metadata file at its top
 * and the content under Res. The tests check four things. Verify follows the files' bytes. Commit
 * needs the runtime metadata prepared in staging. A retention blocks both replacing and cleaning
 * its generation until it is closed. Reusable Res directories are listed newest first, and only
 * while a generation's marker names its own id.
 */
package com.github.welnerix.mobiledebug;

import static com.github.welnerix.mobiledebug.TestSupport.code;
import static com.github.welnerix.mobiledebug.TestSupport.commit;
import static com.github.welnerix.mobiledebug.TestSupport.contentFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;

public class MobileDebugContentStoreTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void committedGenerationVerifiesUntilAFileChanges() throws Exception {
        MobileDebugContentStore store = new MobileDebugContentStore(temp.newFolder("files"));
        MobileDebugManifest manifest = commit(store, contentFolder(temp.getRoot(), "abc"));
        File generation = store.generationDir("abc");
        assertEquals("mobiledebug-abc", generation.getName());
        // The metadata file sits at the generation's top level, while the pak sits under Res with
        // its manifest path.
        assertTrue(new File(generation, "map_pak_version.json").isFile());
        assertTrue(new File(generation, "Res/paks/base.pak").isFile());
        assertTrue(store.verify("abc", manifest));
        // The same manifest fails under another id, so verify is bound to the id as well as the
        // files.
        assertFalse(store.verify("abd", manifest));
        // Changing one file's bytes is enough to make the committed generation fail verification.
        TestSupport.write(new File(generation, "Res/paks/base.pak"), "changed");
        assertFalse(store.verify("abc", manifest));
    }

    @Test
    public void runtimeMetadataMustBeCopiedBeforeCommit() throws Exception {
        MobileDebugContentStore store = new MobileDebugContentStore(temp.newFolder("files"));
        MobileDebugManifest manifest = TestSupport.manifestOf(contentFolder(temp.getRoot(), "abc"), TestSupport.PROFILE);
        // Staging is begun but nothing is copied into it, so preparing metadata and committing are
        // both refused.
        File staging = store.beginStaging("abc");
        assertEquals("runtime_metadata_missing", code(() -> store.prepareRuntimeMetadata(staging, manifest)));
        assertEquals("runtime_metadata_missing", code(() -> store.commit("abc", staging, "{\"content_id\":\"abc\"}", manifest)));
        assertEquals("bad_content_id", code(() -> store.beginStaging("../abc")));
        // A folder that did not come from beginStaging is refused with commit_failed even though
        // the metadata check would apply.
        assertEquals("commit_failed", code(() -> store.commit("abc", temp.newFolder("elsewhere"), "{}", manifest)));
    }

    @Test
    public void retentionHoldsAGenerationAgainstReplacementAndCleanup() throws Exception {
        MobileDebugContentStore store = new MobileDebugContentStore(temp.newFolder("files"));
        File folders = temp.newFolder("content");
        MobileDebugManifest old = commit(store, contentFolder(folders, "old"));
        commit(store, contentFolder(folders, "mid"));
        commit(store, contentFolder(folders, "new"));
        commit(store, contentFolder(folders, "active"));
        // Modification times order the generations old < mid < new; active also has staging begun
        // below.
        store.generationDir("old").setLastModified(1000);
        store.generationDir("mid").setLastModified(2000);
        store.generationDir("new").setLastModified(3000);
        store.beginStaging("active");

        // While "old" is retained, committing different bytes under that id or retaining it with
        // another manifest both fail with generation_in_use.
        MobileDebugContentStore.GenerationRetention retention = store.retainVerified("old", old);
        File changed = contentFolder(temp.newFolder("v2"), "old");
        TestSupport.write(new File(changed, "paks/base.pak"), "other bytes");
        assertEquals("generation_in_use", code(() -> commit(store, changed)));
        assertEquals("generation_in_use",
            code(() -> store.retainVerified("old", TestSupport.manifestOf(changed, TestSupport.PROFILE))));

        // With old held, cleanup keeps active, the newest other generation (new) and the retained
        // old; only mid's directory disappears, and the returned count here is 3.
        assertEquals(3, store.cleanup("active"));
        assertEquals(Arrays.asList("mobiledebug-active", "mobiledebug-new", "mobiledebug-old"), names(store));
        retention.close();
        // Closing a second time throws nothing.
        retention.close();
        // Once released, old is removed as well, and the count is 1.
        assertEquals(1, store.cleanup("active"));
        assertEquals(Arrays.asList("mobiledebug-active", "mobiledebug-new"), names(store));
    }

    @Test
    public void reusableResDirectoriesNeedTheirOwnMarker() throws Exception {
        MobileDebugContentStore store = new MobileDebugContentStore(temp.newFolder("files"));
        commit(store, contentFolder(temp.getRoot(), "a"));
        commit(store, contentFolder(temp.getRoot(), "b"));
        store.generationDir("a").setLastModified(1000);
        store.generationDir("b").setLastModified(2000);
        // b has the later modification time, so its Res comes first.
        assertEquals(Arrays.asList(store.generationResDir("b"), store.generationResDir("a")), store.reusableResDirectories());
        // Overwriting b's marker with content_id "a" removes b's Res from the reusable list.
        TestSupport.write(new File(store.generationDir("b"), MobileDebugContentStore.MARKER_NAME), "{\"content_id\":\"a\"}");
        assertEquals(Arrays.asList(store.generationResDir("a")), store.reusableResDirectories());
    }

    private static java.util.List<String> names(MobileDebugContentStore store) {
        // The update root holds the generation directories; they are sorted so the comparison does
        // not depend on listing order.
        String[] names = store.updateRoot().list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
