/*
 * The content manifest that the server publishes for one content id: the ids it belongs to and
 * every file of the Res tree with its size and lowercase SHA-256. The field readers are shared
 * with the session client's answers.
 */
package com.github.welnerix.mobiledebug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A parsed content manifest. */
public final class MobileDebugManifest {
    /** One file, its path relative to Res. */
    public static final class Entry {
        public final String path;
        public final long size;
        public final String sha256;

        Entry(String path, long size, String sha256) {
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    public final int protocolVersion;
    public final String contentId;
    public final String projectId;
    public final String apiVersion;
    public final String profile;
    public final List<Entry> files;

    private MobileDebugManifest(int protocolVersion, String contentId, String projectId,
                                String apiVersion, String profile, List<Entry> files) {
        this.protocolVersion = protocolVersion;
        this.contentId = contentId;
        this.projectId = projectId;
        this.apiVersion = apiVersion;
        this.profile = profile;
        this.files = files;
    }

    /** A null or empty expected content id accepts any. */
    public static MobileDebugManifest parse(String json, String expectedContentId) throws MobileDebugError {
        Map<String, Object> map = MobileDebugJson.parseObject(json);
        String contentId = stringField(map, "content_id");
        if (expectedContentId != null && expectedContentId.length() > 0 && !contentId.equals(expectedContentId))
            throw new MobileDebugError("content_mismatch",
                "Manifest content_id " + contentId + " does not match " + expectedContentId);
        if (!(map.get("files") instanceof List<?>))
            throw new MobileDebugError("bad_manifest", "Manifest files must be a list");
        List<Entry> files = new ArrayList<>();
        for (Object item : (List<?>) map.get("files")) {
            if (!(item instanceof Map<?, ?>))
                throw new MobileDebugError("bad_manifest", "Manifest file entry must be an object");
            @SuppressWarnings("unchecked")
            Map<String, Object> file = (Map<String, Object>) item;
            String path = stringField(file, "path");
            long size = longField(file, "size", -1);
            String sha256 = stringField(file, "sha256");
            if (size < 0 || !sha256.matches("[0-9a-f]{64}"))
                throw new MobileDebugError("bad_manifest", "Invalid size or sha256 for " + path);
            files.add(new Entry(path, size, sha256));
        }
        return new MobileDebugManifest((int) longField(map, "protocol_version", 1), contentId,
            stringField(map, "project_id"), stringField(map, "api_version"),
            stringField(map, "profile"), Collections.unmodifiableList(files));
    }

    /** A required non-empty string. */
    public static String stringField(Map<String, Object> map, String name) throws MobileDebugError {
        Object value = map.get(name);
        if (!(value instanceof String) || ((String) value).isEmpty())
            throw new MobileDebugError("bad_field", "Missing or empty string field " + name);
        return (String) value;
    }

    /** A missing or null field gives the default; anything but a number fails. */
    public static long longField(Map<String, Object> map, String name, long defaultValue) throws MobileDebugError {
        Object value = map.get(name);
        if (value == null)
            return defaultValue;
        if (!(value instanceof Number))
            throw new MobileDebugError("bad_field", "Field " + name + " must be a number");
        return ((Number) value).longValue();
    }
}
