/*
 * Keeps numbered content generations under the canonical "Update" folder of internal storage. Each
 * generation is a directory named after its content id, holding a Res tree, a JSON marker and an
 * optional copy of runtime metadata. A caller builds content in a staging directory from
 * beginStaging and fills Res. If the manifest lists the metadata file, prepareRuntimeMetadata
 * copies it next; commit then renames staging into place. retainVerified counts open retentions
 * per content id in state shared by every store on the same canonical root; commit and cleanup
 * consult those counts under one shared lock, so held generations are never replaced or deleted.
 */
package com.github.welnerix.mobiledebug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Local storage of mobile debug content generations. */
public final class MobileDebugContentStore {

    /**
     * A generation lives in updateRoot under this prefix plus its content id, e.g.
     * "mobiledebug-abc". Staging names begin with a dot, so they never match this prefix.
     */
    public static final String GENERATION_PREFIX = "mobiledebug-";
    public static final String STAGING_PREFIX = ".mobiledebug-staging-";
    /**
     * Written into the generation root by commit; its "content_id" string must equal the id in the
     * directory name for the generation to count.
     */
    public static final String MARKER_NAME = "mobile_debug_content.json";
    public static final String RES_DIR_NAME = "Res";
    /**
     * Manifest path (relative to Res) of the one file that is also copied into the generation root
     * itself.
     */
    public static final String RUNTIME_METADATA_ENTRY = "map_pak_version.json";

    /**
     * Maps a canonical update-root path to its shared state, guarded by synchronizing on the map.
     * Weak references let unused state be collected; cleared entries are pruned on each
     * construction.
     */
    private static final Map<String, WeakReference<RootState>> ROOTS = new HashMap<String, WeakReference<RootState>>();
    /**
     * Canonical form of internalStorageRoot/Update, used as the ROOTS key and as the parent that
     * isDirectChild checks against.
     */
    private final File updateRoot;
    private final RootState rootState;

    /** Active-consumer state is shared per canonical update root within the JVM. */
    private static final class RootState {
        /**
         * Lock for verify, commit, retain, cleanup and retention close across every store instance
         * that resolved to the same root.
         */
        final Object gate = new Object();
        /**
         * Content id to its open-retention record; an id is present only while at least one
         * retention for it is open.
         */
        final Map<String, Held> held = new HashMap<String, Held>();
    }

    private static final class Held {
        final MobileDebugManifest manifest;
        /**
         * Number of open retentions for this id; starts at 1 for the retention that created the
         * record, and the record is removed when it drops to 0.
         */
        int count;
        Held(MobileDebugManifest manifest) {
            this.manifest = manifest;
            this.count = 1;
        }
    }

    /** Keeps one verified generation from being replaced or cleaned up until closed. */
    public static final class GenerationRetention implements AutoCloseable {
        private final RootState root;
        public final String contentId;
        public final File generationDirectory;
        private final MobileDebugManifest manifest;
        /**
         * Read and written only under root.gate, so a second close is a no-op and never decrements
         * the shared count twice.
         */
        private boolean closed;

        private GenerationRetention(RootState root, String contentId, File generationDirectory, MobileDebugManifest manifest) {
            this.root = root;
            this.contentId = contentId;
            this.generationDirectory = generationDirectory;
            this.manifest = manifest;
        }

        boolean isActive() {
            synchronized (root.gate) {
                return !closed;
            }
        }

        /**
         * Two retentions match when they share the same root state object, the same id and equal
         * manifest facts; the directory field is not compared.
         */
        boolean sameSelection(GenerationRetention retained) {
            return root == retained.root
                    && contentId.equals(retained.contentId)
                    && sameManifest(manifest, retained.manifest);
        }

        @Override
        public void close() {
            synchronized (root.gate) {
                if (closed)
                    return;
                Held held = root.held.get(contentId);
                // A missing record while this retention is still open means the shared count is
                // out of step, so close fails instead of silently passing.
                if (held == null)
                    throw new IllegalStateException("generation_retention_owner_missing");
                if (--held.count == 0)
                    root.held.remove(contentId);
                closed = true;
            }
        }
    }

    /**
     * Verifies a generation and keeps it from being replaced or deleted until the
     * returned retention is closed.
     */
    public GenerationRetention retainVerified(String contentId, MobileDebugManifest manifest) throws MobileDebugError {
        synchronized (rootState.gate) {
            // Called only to validate the id; an unsafe id throws bad_content_id before any map or
            // disk access.
            generationName(contentId);
            if (manifest == null || !contentId.equals(manifest.contentId))
                throw new MobileDebugError("content_mismatch", "Retention manifest does not match the local generation");
            Held held = rootState.held.get(contentId);
            // Every open retention for one id must carry the same manifest facts, so a second
            // caller with a different manifest is refused even before the disk is checked.
            if (held != null && !sameManifest(held.manifest, manifest))
                throw new MobileDebugError("generation_in_use", "Active generation has different manifest facts");
            // Verifying and incrementing under the same lock keeps commit and cleanup from
            // changing the directory between the check and the count.
            if (!verifyLocked(contentId, manifest))
                throw new MobileDebugError("content_not_ready",
                        "Content generation is missing or corrupted; prepare it again");
            GenerationRetention retention = new GenerationRetention(rootState, contentId, generationDir(contentId), manifest);
            if (held == null)
                rootState.held.put(contentId, new Held(manifest));
            else
                held.count = Math.addExact(held.count, 1);
            return retention;
        }
    }

    /**
     * Compares the scalar manifest fields, then matches file entries by path, so order does not
     * matter: [a, b] equals [b, a] when each path has the same size and hash.
     */
    private static boolean sameManifest(MobileDebugManifest left, MobileDebugManifest right) {
        if (left.protocolVersion != right.protocolVersion
                || !left.contentId.equals(right.contentId)
                || !left.projectId.equals(right.projectId)
                || !left.apiVersion.equals(right.apiVersion)
                || !left.profile.equals(right.profile)
                || left.files.size() != right.files.size())
            return false;
        Map<String, MobileDebugManifest.Entry> byPath = new HashMap<String, MobileDebugManifest.Entry>();
        for (MobileDebugManifest.Entry entry : left.files)
            byPath.put(entry.path, entry);
        for (MobileDebugManifest.Entry entry : right.files) {
            MobileDebugManifest.Entry other = byPath.get(entry.path);
            if (other == null || other.size != entry.size || !other.sha256.equals(entry.sha256))
                return false;
        }
        return true;
    }

    /**
     * Canonicalizing means two spellings of one storage path share one RootState and therefore one
     * lock and one retention map. The directory itself is not created here.
     */
    public MobileDebugContentStore(File internalStorageRoot) {
        try {
            updateRoot = new File(internalStorageRoot, "Update").getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot resolve local mobile content root", e);
        }
        synchronized (ROOTS) {
            // Drops entries whose state has been collected before looking up or adding this root.
            Iterator<Map.Entry<String, WeakReference<RootState>>> iterator = ROOTS.entrySet().iterator();
            while (iterator.hasNext())
                if (iterator.next().getValue().get() == null)
                    iterator.remove();
            String key = updateRoot.getPath();
            WeakReference<RootState> reference = ROOTS.get(key);
            RootState existing = reference == null ? null : reference.get();
            if (existing == null) {
                existing = new RootState();
                ROOTS.put(key, new WeakReference<RootState>(existing));
            }
            rootState = existing;
        }
    }

    public File updateRoot() {
        return updateRoot;
    }

    /**
     * Every path built from a content id passes through this check first, so callers get
     * bad_content_id rather than a path outside updateRoot.
     */
    public String generationName(String contentId) throws MobileDebugError {
        if (!MobileDebugPaths.isSafeContentId(contentId))
            throw new MobileDebugError("bad_content_id", "Invalid content_id");
        return GENERATION_PREFIX + contentId;
    }

    public File generationDir(String contentId) throws MobileDebugError {
        return new File(updateRoot, generationName(contentId));
    }

    public File generationResDir(String contentId) throws MobileDebugError {
        return new File(generationDir(contentId), RES_DIR_NAME);
    }

    /** Generation `Res` directories with a matching marker, most recently modified first. */
    public List<File> reusableResDirectories() {
        List<File> result = new ArrayList<File>();
        File[] children = updateRoot.listFiles();
        if (children == null)
            return result;
        Arrays.sort(children, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return Long.compare(right.lastModified(), left.lastModified());
            }
        });
        for (File directory : children) {
            String name = directory.getName();
            // Skips staging and other entries, and anything reached through a symbolic link or a
            // name that canonicalizes elsewhere.
            if (!name.startsWith(GENERATION_PREFIX) || !isDirectChild(directory))
                continue;
            String contentId = name.substring(GENERATION_PREFIX.length());
            File res = new File(directory, RES_DIR_NAME);
            if (MobileDebugPaths.isSafeContentId(contentId)
                    && markerMatches(directory, contentId)
                    && res.isDirectory())
                result.add(res);
        }
        return result;
    }

    /** Quick presence check; does not verify the content. */
    public boolean hasGenerationPresence(String contentId) {
        // An invalid id is reported as absent rather than thrown.
        try {
            File generation = generationDir(contentId);
            return new File(generation, MARKER_NAME).isFile()
                    && new File(generation, RES_DIR_NAME).isDirectory();
        } catch (MobileDebugError error) {
            return false;
        }
    }

    /**
     * Returns the first manifest entry whose path is exactly map_pak_version.json, or null for a
     * null manifest or when no entry has that path.
     */
    public static MobileDebugManifest.Entry runtimeMetadataEntry(MobileDebugManifest manifest) {
        if (manifest == null)
            return null;
        for (MobileDebugManifest.Entry entry : manifest.files)
            if (RUNTIME_METADATA_ENTRY.equals(entry.path))
                return entry;
        return null;
    }

    /**
     * Copies Res/map_pak_version.json to the staging root and checks the copy against the manifest.
     */
    public void prepareRuntimeMetadata(File staging, MobileDebugManifest manifest) throws MobileDebugError {
        MobileDebugManifest.Entry metadata = runtimeMetadataEntry(manifest);
        // Without a metadata entry there is nothing to copy, and commit will not require the root
        // copy either.
        if (metadata == null)
            return;
        // The entry's path equals RUNTIME_METADATA_ENTRY here, so this is
        // staging/Res/map_pak_version.json.
        File source = new File(new File(staging, RES_DIR_NAME), metadata.path);
        if (!source.isFile())
            throw new MobileDebugError("runtime_metadata_missing", "Staging is missing Res/" + RUNTIME_METADATA_ENTRY);
        File target = new File(staging, RUNTIME_METADATA_ENTRY);
        try {
            copyFile(source, target);
        } catch (IOException e) {
            throw new MobileDebugError("runtime_metadata_failed", "Cannot write generation metadata: " + e.getMessage());
        }
        // The copy is checked by size, then SHA-256, against the manifest, so a short or altered
        // write fails here rather than at commit.
        if (target.length() != metadata.size || !metadata.sha256.equals(sha256File(target)))
            throw new MobileDebugError("runtime_metadata_failed", "Copied runtime metadata does not match the manifest");
    }

    /**
     * A missing file or wrong length returns false before any hashing; a hashing error also yields
     * false.
     */
    private boolean runtimeMetadataMatches(File generation, MobileDebugManifest.Entry metadata) {
        File target = new File(generation, RUNTIME_METADATA_ENTRY);
        if (!target.isFile() || target.length() != metadata.size)
            return false;
        try {
            return metadata.sha256.equals(sha256File(target));
        } catch (MobileDebugError e) {
            return false;
        }
    }

    /**
     * Truncates the target; the nested finally blocks close the output first, then the input, even
     * when copying fails.
     */
    private static void copyFile(File source, File target) throws IOException {
        InputStream input = new FileInputStream(source);
        try {
            OutputStream output = new FileOutputStream(target, false);
            try {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = input.read(buffer)) > 0)
                    output.write(buffer, 0, count);
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }

    /**
     * Takes the shared lock so verification does not overlap a commit or cleanup touching the same
     * generation.
     */
    public boolean verify(String contentId, MobileDebugManifest manifest) {
        synchronized (rootState.gate) {
            return verifyLocked(contentId, manifest);
        }
    }

    /**
     * Checks in order: id agreement, marker content, Res presence, then each manifest file by size
     * before hash, then the root metadata copy. Any MobileDebugError, such as an unresolvable
     * entry path or an unreadable file, turns into false.
     */
    private boolean verifyLocked(String contentId, MobileDebugManifest manifest) {
        if (manifest == null || !manifest.contentId.equals(contentId))
            return false;
        try {
            File generation = generationDir(contentId);
            File marker = new File(generation, MARKER_NAME);
            if (!marker.isFile()) return false;
            Object markerValue = MobileDebugJson.parseObject(readText(marker)).get("content_id");
            if (!(markerValue instanceof String) || !contentId.equals(markerValue))
                return false;
            File res = new File(generation, RES_DIR_NAME);
            if (!res.isDirectory()) return false;
            for (MobileDebugManifest.Entry entry : manifest.files) {
                // Entry paths are resolved through MobileDebugPaths rather than joined directly,
                // so its rules on allowed paths apply to every manifest entry.
                File file = MobileDebugPaths.resolveUnder(res, entry.path);
                if (!file.isFile() || file.length() != entry.size || !entry.sha256.equals(sha256File(file)))
                    return false;
            }
            MobileDebugManifest.Entry metadata = runtimeMetadataEntry(manifest);
            return metadata == null || runtimeMetadataMatches(generation, metadata);
        } catch (MobileDebugError error) {
            return false;
        }
    }

    /**
     * Validates the id and creates updateRoot if needed, then makes a fresh staging directory with
     * its Res folder. It runs without the shared lock.
     */
    public File beginStaging(String contentId) throws MobileDebugError {
        generationName(contentId);
        ensureUpdateRoot();
        // The name joins the id, the current time in hex and a random hex number, e.g.
        // ".mobiledebug-staging-abc-<time>-<random>", so repeated stagings of one id get distinct
        // directories.
        String name = STAGING_PREFIX + contentId + "-"
                + Long.toHexString(System.currentTimeMillis())
                + "-" + Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE));
        File staging = new File(updateRoot, name);
        File res = new File(staging, RES_DIR_NAME);
        if (!res.isDirectory() && !res.mkdirs())
            throw new MobileDebugError("staging_failed", "Cannot create staging directory " + res);
        return staging;
    }

    /**
     * Writes the marker into staging and moves staging into place, unless the existing
     * generation already verifies against the manifest.
     *
     * @return true when staging was installed as the generation
     */
    public boolean commit(String contentId, File staging, String contentJson,
                          MobileDebugManifest manifest) throws MobileDebugError {
        synchronized (rootState.gate) {
            return commitLocked(contentId, staging, contentJson, manifest);
        }
    }

    private boolean commitLocked(String contentId, File staging, String contentJson,
                                 MobileDebugManifest manifest) throws MobileDebugError {
        // Only a staging directory sitting directly in updateRoot is accepted, which keeps the
        // later renames inside one directory.
        if (!isDirectChild(staging) || !staging.getName().startsWith(STAGING_PREFIX))
            throw new MobileDebugError("commit_failed", "Commit requires this local store's staging directory");
        if (!new File(staging, RES_DIR_NAME).isDirectory())
            throw new MobileDebugError("commit_failed", "Staging directory has no Res folder");
        // The marker goes in before installation, so the installed generation always carries it;
        // any earlier marker in staging is overwritten.
        writeText(new File(staging, MARKER_NAME), contentJson);
        MobileDebugManifest.Entry runtimeMetadata = runtimeMetadataEntry(manifest);
        // When the manifest lists the metadata file, its root copy must already exist and match,
        // as produced by prepareRuntimeMetadata.
        if (runtimeMetadata != null && !runtimeMetadataMatches(staging, runtimeMetadata))
            throw new MobileDebugError("runtime_metadata_missing",
                    "Staging must contain " + RUNTIME_METADATA_ENTRY + " copied from Res");

        File generation = generationDir(contentId);
        Held activeHolder = rootState.held.get(contentId);
        // While a retention is open, a commit with a null manifest or different manifest facts is
        // refused before any disk change.
        if (activeHolder != null && (manifest == null || !sameManifest(activeHolder.manifest, manifest)))
            throw new MobileDebugError("generation_in_use", "Cannot change active generation manifest facts");
        // An existing generation whose marker names this id and that fully verifies is kept;
        // staging is deleted and false is returned, even when the generation is retained.
        if (generation.isDirectory() && markerMatches(generation, contentId)) {
            if (manifest != null && verifyLocked(contentId, manifest)) {
                deleteRecursively(staging);
                return false;
            }
            // A retained generation is never replaced.
            if (activeHolder != null)
                throw new MobileDebugError("generation_in_use", "Cannot replace a retained generation, including damaged content");
        } else if (activeHolder != null) {
            // A retained id whose directory is missing or carries no matching marker is also left
            // untouched.
            throw new MobileDebugError("generation_in_use", "Cannot replace a retained generation, including damaged content");
        }

        // Replacement renames the old directory aside, renames staging into place, and renames the
        // old one back if that second step fails.
        if (generation.exists()) {
            // The aside name still starts with the generation prefix, e.g.
            // "mobiledebug-abc.old-<time>", so a copy left behind is seen again by cleanup.
            File obsolete = new File(updateRoot, generation.getName() + ".old-" + Long.toHexString(System.currentTimeMillis()));
            if (!generation.renameTo(obsolete))
                throw new MobileDebugError("commit_failed", "Cannot move the previous generation aside");
            if (!staging.renameTo(generation)) {
                if (!obsolete.renameTo(generation))
                    throw new MobileDebugError("commit_restore_failed", "Cannot install the new generation and the previous one was moved to " + obsolete);
                throw new MobileDebugError("commit_failed", "Cannot move staging content into the generation");
            }
            // The deletion result is ignored; the new generation is already installed at this
            // point.
            deleteRecursively(obsolete);
        } else if (!staging.renameTo(generation)) {
            throw new MobileDebugError("commit_failed", "Cannot move staging content into " + generation);
        }
        return true;
    }

    /** Deletes all staging directories. */
    public int cleanupStaging() {
        synchronized (rootState.gate) {
            return cleanupStagingLocked();
        }
    }

    /**
     * Staging directories are not tracked, so every direct child with the staging prefix is
     * removed; the count includes only complete deletions.
     */
    private int cleanupStagingLocked() {
        File[] children = updateRoot.listFiles();
        if (children == null)
            return 0;
        int removed = 0;
        for (File child : children)
            if (child.isDirectory() && child.getName().startsWith(STAGING_PREFIX) && isDirectChild(child) && deleteRecursively(child))
                removed++;
        return removed;
    }

    /**
     * Deletes staging directories and older generations, keeping the active one,
     * the most recent other one and any retained ones.
     */
    public int cleanup(String activeContentId) {
        synchronized (rootState.gate) {
            return cleanupLocked(activeContentId);
        }
    }

    /**
     * A null or invalid active id leaves no generation excluded as active. Staging directories are
     * removed first, then older generations are pruned.
     */
    private int cleanupLocked(String activeContentId) {
        File[] children = updateRoot.listFiles();
        if (children == null)
            return 0;
        String active = "";
        if (activeContentId != null)
            try {
                active = generationName(activeContentId);
            } catch (MobileDebugError ignored) { }
        int removed = 0;
        List<File> generations = new ArrayList<File>();
        for (File child : children) {
            if (!child.isDirectory())
                continue;
            String name = child.getName();
            if (name.startsWith(STAGING_PREFIX)) {
                if (isDirectChild(child) && deleteRecursively(child))
                    removed++;
            } else if (name.startsWith(GENERATION_PREFIX) && !name.equals(active)
                    && new File(child, MARKER_NAME).isFile()) {
                generations.add(child);
            }
        }
        // Newest first by lastModified, so index 0 is the most recent non-active generation.
        generations.sort(new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return Long.compare(right.lastModified(), left.lastModified());
            }
        });
        // Keep the most recent one and any retained generations.
        for (int i = 0; i < generations.size(); ++i)
            if (i == 0) {
                continue;
            }
            else {
                // Stripping the prefix yields the id used as the key for retention records.
                String contentId = generations.get(i).getName().substring(GENERATION_PREFIX.length());
                if (!rootState.held.containsKey(contentId)
                        && isDirectChild(generations.get(i))
                        && deleteRecursively(generations.get(i))) removed++;
            }
        return removed;
    }

    /**
     * A missing marker, unreadable file, parse failure or non-string content_id all yield false.
     */
    private boolean markerMatches(File generation, String contentId) {
        File marker = new File(generation, MARKER_NAME);
        if (!marker.isFile())
            return false;
        try {
            Object value = MobileDebugJson.parseObject(readText(marker)).get("content_id");
            return value instanceof String && contentId.equals(value);
        } catch (MobileDebugError error) {
            return false;
        }
    }

    /**
     * The canonical path must equal the absolute path, which rejects symbolic links and "." or
     * ".." parts. For example, Update/../Update/x canonicalizes differently, so it fails. The
     * parent must also be updateRoot itself.
     */
    private boolean isDirectChild(File child) {
        try {
            File canonical = child.getCanonicalFile();
            return canonical.equals(child.getAbsoluteFile())
                    && canonical.getParentFile().equals(updateRoot);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Creates the whole path when absent; fails only if it still is not a directory afterwards.
     */
    private void ensureUpdateRoot() throws MobileDebugError {
        if (!updateRoot.isDirectory() && !updateRoot.mkdirs())
            throw new MobileDebugError("storage_failed", "Cannot create " + updateRoot);
    }

    /**
     * Deletes children depth-first and stops at the first failure, returning false and leaving the
     * rest. A null or nonexistent file counts as success.
     */
    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) return true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) if (!deleteRecursively(child)) return false;
        }
        return file.delete();
    }

    /**
     * Streams the file in 64 KiB blocks and returns the digest as 64 lower-case hex characters;
     * open or read failures become storage_failed.
     */
    public static String sha256File(File file) throws MobileDebugError {
        InputStream input = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            input = new FileInputStream(file);
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) > 0)
                digest.update(buffer, 0, count);
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new MobileDebugError("sha256_unavailable", "SHA-256 is not available: " + e.getMessage());
        } catch (IOException e) {
            throw new MobileDebugError("storage_failed", "Cannot hash " + file + ": " + e.getMessage());
        } finally {
            if (input != null) try { input.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Each byte becomes two characters, high nibble first. Example: byte 0xAB is -85 signed,
     * masked to 171, giving 10 then 11, i.e. "ab".
     */
    public static String toHex(byte[] bytes) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; ++i) {
            int value = bytes[i] & 0xFF;
            result[i * 2] = alphabet[value >>> 4];
            result[i * 2 + 1] = alphabet[value & 0xF];
        }
        return new String(result);
    }

    /**
     * Creates missing parent directories, replaces any existing content with the UTF-8 bytes of
     * text, and ignores close errors.
     */
    static void writeText(File file, String text) throws MobileDebugError {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new MobileDebugError("storage_failed", "Cannot create " + parent);
        OutputStream output = null;
        try {
            output = new FileOutputStream(file, false);
            output.write(text.getBytes("UTF-8"));
            output.flush();
        } catch (UnsupportedEncodingException e) {
            throw new MobileDebugError("storage_failed", "UTF-8 unavailable: " + e.getMessage());
        } catch (IOException e) {
            throw new MobileDebugError("storage_failed", "Cannot write " + file + ": " + e.getMessage());
        } finally {
            if (output != null) try { output.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Reads the entire file into memory and decodes it as UTF-8.
     */
    static String readText(File file) throws MobileDebugError {
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) > 0)
                out.write(buffer, 0, count);
            return new String(out.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MobileDebugError("storage_failed", "UTF-8 unavailable: " + e.getMessage());
        } catch (IOException e) {
            throw new MobileDebugError("storage_failed", "Cannot read " + file + ": " + e.getMessage());
        } finally {
            if (input != null) try { input.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Discards the boolean result of deleteRecursively.
     */
    private static void deleteQuietly(File file) {
        deleteRecursively(file);
    }
}
