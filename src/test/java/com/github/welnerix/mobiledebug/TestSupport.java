/*
 * Writes content folders to disk and renders a manifest for one in the module's JSON shape, with
 * the folder's name as content id. It stages and commits a folder into a MobileDebugContentStore,
 * builds join descriptors from plain strings, and resets the process-wide launch state between
 * tests. Files are listed sorted, relative to the folder and with forward slashes, so manifest
 * order and paths don't depend on the platform.
 */
package com.github.welnerix.mobiledebug;

import static org.junit.Assert.assertThrows;

import org.junit.function.ThrowingRunnable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Content folders, manifests and generations as the stand-in server and the entry make them. */
final class TestSupport {
    static final String PROJECT = "proj-1";
    static final String PROFILE = "dev";
    static final String API = "7";

    private TestSupport() {}

    /** A content folder named contentId: the runtime metadata and one pak. */
    static File contentFolder(File parent, String contentId) throws IOException {
        File folder = new File(parent, contentId);
        write(new File(folder, "map_pak_version.json"), "{\"version\":3}");
        // The content id in the text makes paks of different folders differ in bytes and hash. For
        // abc the file is the 16-character prefix plus 300 spaces, 316 bytes.
        write(new File(folder, "paks/base.pak"), "pak bytes of " + contentId + " ".repeat(300));
        return folder;
    }

    static void write(File file, String text) throws IOException {
        // Missing parent folders are created first, so nested paths such as paks/base.pak can be
        // written directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String manifestJson(File folder, String profile) throws Exception {
        StringBuilder files = new StringBuilder();
        for (Path path : list(folder)) {
            File file = path.toFile();
            // The comma goes before every entry but the first. Paths are made relative to the
            // folder and the platform separator is swapped for '/', giving for example
            // paks/base.pak.
            files.append(files.length() == 0 ? "" : ",").append("{\"path\":\"")
                .append(folder.toPath().relativize(path).toString().replace(File.separatorChar, '/'))
                .append("\",\"size\":").append(file.length())
                .append(",\"sha256\":\"").append(MobileDebugContentStore.sha256File(file)).append("\"}");
        }
        return "{\"protocol_version\":1,\"content_id\":\"" + folder.getName() + "\",\"project_id\":\"" + PROJECT
            + "\",\"api_version\":\"" + API + "\",\"profile\":\"" + profile + "\",\"files\":[" + files + "]}";
    }

    static MobileDebugManifest manifestOf(File folder, String profile) throws Exception {
        return MobileDebugManifest.parse(manifestJson(folder, profile), folder.getName());
    }

    /** Stages a content folder into the store's Res and commits it, as the entry does. */
    static MobileDebugManifest commit(MobileDebugContentStore store, File folder) throws Exception {
        MobileDebugManifest manifest = manifestOf(folder, PROFILE);
        // Each file is copied under Res in the staging folder at its relative path. Runtime
        // metadata is then prepared and the staging committed with a minimal record holding only
        // the content id.
        File staging = store.beginStaging(manifest.contentId);
        for (Path path : list(folder)) {
            Path target = new File(staging, "Res").toPath().resolve(folder.toPath().relativize(path));
            // Files.copy neither creates parent folders nor overwrites by default, so the target's
            // folders are made first and the staging must not already hold the file.
            Files.createDirectories(target.getParent());
            Files.copy(path, target);
        }
        store.prepareRuntimeMetadata(staging, manifest);
        store.commit(manifest.contentId, staging, "{\"content_id\":\"" + manifest.contentId + "\"}", manifest);
        return manifest;
    }

    static MobileDebugJoin join(String contentId, String projectId, String apiVersion, String slot,
                                String expiresUtc) throws MobileDebugError {
        // slot is inserted unquoted, so callers pass a JSON literal such as 1, while the other
        // values are quoted as strings.
        return MobileDebugJoin.parse("{\"content_id\":\"" + contentId + "\",\"project_id\":\"" + projectId
            + "\",\"api_version\":\"" + apiVersion + "\",\"slot_id\":" + slot + ",\"expires_utc\":\"" + expiresUtc + "\"}");
    }

    /** Ends the process-wide launch state, as a new process would. */
    static void releaseLifecycle() throws Exception {
        // Reads the private static generation field by reflection and closes the retention it
        // holds, if any. It then nulls the field before resetForTests, so the next test starts
        // with no generation retained.
        Field field = MobileDebugLifecycle.class.getDeclaredField("generation");
        field.setAccessible(true);
        MobileDebugContentStore.GenerationRetention retention = (MobileDebugContentStore.GenerationRetention) field.get(null);
        if (retention != null)
            retention.close();
        field.set(null, null);
        MobileDebugLifecycle.resetForTests();
    }

    /** The code of the MobileDebugError that a step throws. */
    static String code(ThrowingRunnable step) {
        // Fails the test if the step throws nothing or an exception of another type; otherwise it
        // returns the error's code for comparison.
        return assertThrows(MobileDebugError.class, step).code();
    }

    private static List<Path> list(File folder) throws IOException {
        // walk yields the root and subfolders too, so only regular files are kept and sorted for a
        // stable order. try-with-resources closes the stream, which holds directory handles open.
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            return paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }
}
