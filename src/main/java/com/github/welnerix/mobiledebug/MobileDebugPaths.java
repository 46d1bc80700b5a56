/*
 * Rules for the names that reach disk and URLs: content ids, which become a directory name
 * "mobiledebug-<id>", a URL segment and a -server= value, and manifest entry paths, which are
 * relative "/"-separated paths that must stay under their base directory.
 */
package com.github.welnerix.mobiledebug;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Content id and relative path checks and URL encoding. */
public final class MobileDebugPaths {
    private static final String HEX = "0123456789ABCDEF";

    private MobileDebugPaths() {}

    /** Letters, digits, '.', '_' and '-', non-empty and not starting with '.'. */
    public static boolean isSafeContentId(String contentId) {
        return contentId != null && contentId.matches("[A-Za-z0-9._-]+") && !contentId.startsWith(".");
    }

    /** Percent-encodes the UTF-8 bytes of one path segment or query value. */
    public static String encodeSegment(String value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || "-._~".indexOf(c) >= 0)
                out.append((char) c);
            else
                out.append('%').append(HEX.charAt(c >>> 4)).append(HEX.charAt(c & 0xF));
        }
        return out.toString();
    }

    /** Encodes each segment of a checked relative path, keeping the slashes. */
    public static String encodeRelativePath(String path) throws MobileDebugError {
        StringBuilder out = new StringBuilder();
        for (String segment : segments(path)) {
            if (out.length() > 0)
                out.append('/');
            out.append(encodeSegment(segment));
        }
        return out.toString();
    }

    /** The file at a checked relative path under baseDir. */
    public static File resolveUnder(File baseDir, String path) throws MobileDebugError {
        File file = baseDir;
        for (String segment : segments(path))
            file = new File(file, segment);
        return file;
    }

    /** Refuses an empty, absolute or backslashed path and any empty, "." or ".." segment. */
    private static String[] segments(String path) throws MobileDebugError {
        if (path == null || path.isEmpty() || path.startsWith("/") || path.indexOf('\\') >= 0)
            throw new MobileDebugError("bad_path", "Invalid relative path: " + path);
        String[] segments = path.split("/", -1);
        for (String segment : segments)
            if (segment.isEmpty() || segment.equals(".") || segment.equals(".."))
                throw new MobileDebugError("bad_path", "Invalid relative path: " + path);
        return segments;
    }
}
