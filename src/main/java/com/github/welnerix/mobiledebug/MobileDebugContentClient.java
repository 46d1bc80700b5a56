/*
 * Fetches a content manifest over HTTP and downloads the listed files, accepting a file only when
 * its byte count and lowercase SHA-256 hex match the manifest entry. Instances hold just the
 * normalized base URL and bearer token, which every request built by open shares. The caller
 * fetches the manifest first and then calls downloadFile per entry. The source-list overload tries
 * local copies and falls back to the network overload, which resumes from an existing partial file
 * and deletes that file whenever an attempt does not finish verified.
 */
package com.github.welnerix.mobiledebug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Plain HTTP client for the mobile-debug content API:
 *   GET /mobile-debug/v1/content/<content_id>/manifest
 *   GET /mobile-debug/v1/content/<content_id>/files/<path>
 *
 * Every downloaded file is checked against the manifest size and sha256.
 * {@link #downloadFile} resumes a partial file via HTTP Range when the server
 * answers 206 Partial Content with the expected Content-Range.
 */
public final class MobileDebugContentClient {
    /**
     * Placed between the base URL, which never ends in a slash, and the encoded content id.
     */
    public static final String API_PREFIX = "/mobile-debug/v1/content/";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * 65536 bytes per read, shared by local copies, downloads, hashing and manifest reads.
     */
    private static final int COPY_BUFFER = 64 * 1024;
    /**
     * 262144 bytes between intermediate onProgress calls during a network download.
     */
    private static final long PROGRESS_STEP = 256 * 1024;
    /**
     * 8388608 bytes; readAll fails with manifest_too_large beyond this.
     */
    private static final int MAX_MANIFEST_BYTES = 8 * 1024 * 1024;

    /** Optional cancellation hook polled during transfers. */
    public interface Cancellation {
        /**
         * Polled once per chunk read, so a cancel takes effect at the next chunk boundary, not
         * mid-read.
         */
        boolean isCancelled();
    }

    /**
     * Called on the downloading thread; done never exceeds total for a successful download.
     */
    public interface Progress {
        /** Reports the bytes done out of the total size of the file. */
        void onProgress(long done, long total);
        /** Optional callback with the byte count of each chunk received from the network. */
        default void onNetworkBytes(long n) {}
    }

    private final String baseUrl;
    /**
     * Trimmed; an empty token means open sends no Authorization header.
     */
    private final String token;

    /**
     * The base URL is validated here, so a bad address fails at construction rather than on the
     * first request.
     */
    public MobileDebugContentClient(String baseUrl, String token) throws MobileDebugError {
        this.baseUrl = normalizeBaseUrl(baseUrl);
        this.token = token == null ? "" : token.trim();
    }

    public String baseUrl() {
        return baseUrl;
    }

    public static String normalizeBaseUrl(String raw) throws MobileDebugError {
        if (raw == null) {
            throw new MobileDebugError("bad_url", "Server address is empty");
        }
        String url = raw.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new MobileDebugError("bad_url", "Server address must start with http:// or https://");
        }
        if (url.length() <= "https://".length()) {
            throw new MobileDebugError("bad_url", "Server address has no host");
        }
        // Only commas and spaces are rejected; other characters pass through unchanged.
        if (url.indexOf(',') >= 0 || url.indexOf(' ') >= 0) {
            throw new MobileDebugError("bad_url", "Server address must not contain spaces or commas");
        }
        return url;
    }

    public String manifestUrl(String contentId) throws MobileDebugError {
        if (!MobileDebugPaths.isSafeContentId(contentId)) {
            throw new MobileDebugError("bad_content_id", "Invalid content_id");
        }
        return baseUrl + API_PREFIX + MobileDebugPaths.encodeSegment(contentId) + "/manifest";
    }

    /**
     * Only the content id is checked by isSafeContentId here; the relative path is passed to
     * encodeRelativePath.
     */
    public String fileUrl(String contentId, String relativePath) throws MobileDebugError {
        if (!MobileDebugPaths.isSafeContentId(contentId)) {
            throw new MobileDebugError("bad_content_id", "Invalid content_id");
        }
        return baseUrl + API_PREFIX + MobileDebugPaths.encodeSegment(contentId)
                + "/files/" + MobileDebugPaths.encodeRelativePath(relativePath);
    }

    /**
     * Requires exactly HTTP 200; the body is capped by MAX_MANIFEST_BYTES, decoded as UTF-8 and
     * parsed against the requested content id. The connection is disconnected on every path.
     */
    public MobileDebugManifest fetchManifest(String contentId, Cancellation cancellation) throws MobileDebugError {
        String url = manifestUrl(contentId);
        HttpURLConnection conn = null;
        try {
            conn = open(url, -1L, false);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new MobileDebugError("manifest_http",
                        "Manifest request failed with HTTP " + code);
            }
            byte[] body = readAll(conn.getInputStream(), MAX_MANIFEST_BYTES, cancellation);
            return MobileDebugManifest.parse(new String(body, "UTF-8"), contentId);
        } catch (MobileDebugError e) {
            throw e;
        } catch (IOException e) {
            throw new MobileDebugError("manifest_io", "Manifest request failed: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Copies the entry from the first source directory holding a file of the right
     * size and sha256; otherwise downloads it. The source files are never mutated.
     * Returns true only when no network transfer was needed.
     */
    public boolean downloadFile(String contentId,
                                MobileDebugManifest.Entry entry,
                                File toFile,
                                List<File> verifiedSources,
                                Progress progress,
                                Cancellation cancellation) throws MobileDebugError {
        // An empty source list goes straight to the network download.
        for (File base : verifiedSources) {
            if (cancellation != null && cancellation.isCancelled()) {
                throw new MobileDebugError("cancelled", "Download cancelled");
            }
            File source = MobileDebugPaths.resolveUnder(base, entry.path);
            // The cheap length test skips a source before any bytes are copied or hashed.
            if (!source.isFile() || source.length() != entry.size) {
                continue;
            }
            File parent = toFile.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new MobileDebugError("storage_failed", "Cannot create " + parent);
            }
            MessageDigest digest = newDigest();
            // Stays -1 if opening or reading fails, so the acceptance test below can never pass
            // for that source.
            long copied = -1;
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(toFile, false)) {
                byte[] buf = new byte[COPY_BUFFER];
                copied = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (cancellation != null && cancellation.isCancelled()) {
                        throw new MobileDebugError("cancelled", "Download cancelled");
                    }
                    out.write(buf, 0, n);
                    digest.update(buf, 0, n);
                    copied += n;
                    // A source that grew after the length check stops the copy early; the size
                    // test below then rejects it.
                    if (copied > entry.size) {
                        break;
                    }
                }
            } catch (IOException ignored) {
                copied = -1;
            } catch (MobileDebugError e) {
                toFile.delete();
                throw e;
            }
            // Both the exact byte count and the hash must match; progress is then reported as
            // fully done.
            if (copied == entry.size && entry.sha256.equals(toHex(digest.digest()))) {
                if (progress != null) {
                    progress.onProgress(entry.size, entry.size);
                }
                return true;
            }
            // The rejected copy must be removed, otherwise the network overload would treat it as
            // a partial file and resume after its bytes.
            if (toFile.exists() && !toFile.delete()) {
                throw new MobileDebugError("storage_failed", "Cannot reset cached file " + toFile);
            }
        }
        // toFile now serves as the part file; any leftover was deleted above, so this starts from
        // byte 0 unless it existed before the loop.
        downloadFile(contentId, entry, toFile, progress, cancellation);
        return false;
    }

    /**
     * Resumes from partFile's current length when possible. On return the file is complete and
     * verified; on any failure it has been deleted.
     */
    public void downloadFile(String contentId,
                             MobileDebugManifest.Entry entry,
                             File partFile,
                             Progress progress,
                             Cancellation cancellation) throws MobileDebugError {
        File parent = partFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new MobileDebugError("storage_failed", "Cannot create " + parent);
        }
        // A zero-length entry needs no request. The file is recreated empty and its hash must
        // still equal the manifest value.
        if (entry.size == 0) {
            if (partFile.exists() && !partFile.delete()) {
                throw new MobileDebugError("storage_failed", "Cannot reset file " + partFile);
            }
            try (FileOutputStream empty = new FileOutputStream(partFile, false)) {
                // Opening the stream creates the zero-byte file.
            } catch (IOException e) {
                throw new MobileDebugError("storage_failed",
                        "Cannot create empty file " + partFile + ": " + e.getMessage());
            }
            if (!entry.sha256.equals(MobileDebugContentStore.sha256File(partFile))) {
                partFile.delete();
                throw new MobileDebugError("sha256_mismatch", "sha256 mismatch for empty file " + entry.path);
            }
            if (progress != null) {
                progress.onProgress(0L, 0L);
            }
            return;
        }

        // The existing length is the resume offset, e.g. a 300000-byte part file for a
        // 1000000-byte entry requests "bytes=300000-".
        long offset = partFile.isFile() ? partFile.length() : 0L;
        // A part file longer than the entry cannot be a prefix of it, so it is discarded and the
        // download restarts from byte 0.
        if (offset > entry.size) {
            if (!partFile.delete()) {
                throw new MobileDebugError("storage_failed", "Cannot reset oversized file " + partFile);
            }
            offset = 0L;
        }
        // Already full length: only the hash is checked, and verify deletes the file on mismatch,
        // so no request is made.
        if (offset == entry.size) {
            verify(entry, partFile);
            return;
        }

        String url = fileUrl(contentId, entry.path);
        HttpURLConnection conn = null;
        // -1 tells open not to send a Range header.
        long resumeFrom = offset > 0 ? offset : -1L;
        boolean completed = false;
        try {
            conn = open(url, resumeFrom, true);
            int code = conn.getResponseCode();
            boolean appending = false;
            long written = 0;
            // 206 is honoured only when a range was requested; written starts at the offset so
            // size and progress count the whole file.
            if (code == HttpURLConnection.HTTP_PARTIAL && offset > 0) {
                appending = true;
                written = offset;
                // The range must start exactly at the offset and end at the last byte of the
                // entry, or appending would corrupt the file.
                if (!contentRangeMatches(conn.getHeaderField("Content-Range"), offset, entry.size)) {
                    throw new MobileDebugError("range_mismatch",
                            "Invalid Content-Range for " + entry.path);
                }
            } else if (code == HttpURLConnection.HTTP_OK) {
                // New or unsupported Range request; rewrite from byte 0.
                written = 0;
            } else if (code == 416 && offset > 0) {
                if (!partFile.delete()) {
                    throw new MobileDebugError("storage_failed", "Cannot reset file " + partFile);
                }
                throw new MobileDebugError("range_restart",
                        "Server rejected the resume range; retry the download");
            } else {
                throw new MobileDebugError("file_http",
                        "File request failed with HTTP " + code + " for " + entry.path);
            }

            MessageDigest digest = newDigest();
            // The bytes already on disk are hashed first so the final digest covers the whole
            // file, not just the appended tail.
            if (appending) {
                digestExisting(partFile, digest);
            }
            InputStream in = conn.getInputStream();
            // Opened without append on HTTP 200, which truncates any stale partial content.
            OutputStream out = new FileOutputStream(partFile, appending);
            try {
                byte[] buf = new byte[COPY_BUFFER];
                long lastProgress = written;
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (cancellation != null && cancellation.isCancelled()) {
                        throw new MobileDebugError("cancelled", "Download cancelled");
                    }
                    out.write(buf, 0, n);
                    digest.update(buf, 0, n);
                    if (progress != null) {
                        progress.onNetworkBytes(n);
                    }
                    written += n;
                    // Stops as soon as the stream overruns the entry, without reading the rest.
                    if (written > entry.size) {
                        throw new MobileDebugError("size_mismatch",
                                "Server sent more bytes than declared for " + entry.path);
                    }
                    // With 65536-byte chunks and a 1000000-byte entry, reports fire at 262144,
                    // 524288 and 786432, then once more after the checks below.
                    if (progress != null && written - lastProgress >= PROGRESS_STEP) {
                        progress.onProgress(written, entry.size);
                        lastProgress = written;
                    }
                }
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            // Catches a stream that ended early, e.g. 900000 of 1000000 bytes.
            if (written != entry.size) {
                throw new MobileDebugError("size_mismatch",
                        "Expected " + entry.size + " bytes but received " + written
                                + " for " + entry.path);
            }
            if (!toHex(digest.digest()).equals(entry.sha256)) {
                throw new MobileDebugError("sha256_mismatch", "sha256 mismatch for " + entry.path);
            }
            if (progress != null) {
                progress.onProgress(written, entry.size);
            }
            // Set only after size and hash both pass, so the finally block keeps the file.
            completed = true;
        } catch (MobileDebugError e) {
            throw e;
        } catch (IOException e) {
            throw new MobileDebugError("file_io",
                    "Download failed for " + entry.path + ": " + e.getMessage());
        } finally {
            // Disconnecting on every path releases the connection even when a check above threw.
            if (conn != null) {
                conn.disconnect();
            }
            // Any failure discards the partial file.
            if (!completed) {
                partFile.delete();
            }
        }
    }

    // e.g. "bytes 42-99/100"
    private static boolean contentRangeMatches(String header, long expectedStart, long total) {
        if (header == null) {
            return false;
        }
        String h = header.trim();
        if (!h.startsWith("bytes ")) {
            return false;
        }
        String spec = h.substring("bytes ".length()).trim();
        int slash = spec.indexOf('/');
        // A missing slash or an empty range part before it fails.
        if (slash <= 0) {
            return false;
        }
        String bytes = spec.substring(0, slash).trim();
        String totalField = spec.substring(slash + 1).trim();
        int dash = bytes.indexOf('-');
        // A range with no start digits, such as "-99", fails here before parsing.
        if (dash <= 0) {
            return false;
        }
        try {
            long start = Long.parseLong(bytes.substring(0, dash).trim());
            long end = Long.parseLong(bytes.substring(dash + 1).trim());
            if (start != expectedStart || end != total - 1) {
                return false;
            }
            return totalField.equals("*") || Long.parseLong(totalField) == total;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Hashes the whole file. A mismatch deletes it so the next attempt starts from byte 0, and
     * read errors become file_io.
     */
    private void verify(MobileDebugManifest.Entry entry, File file) throws MobileDebugError {
        try {
            MessageDigest digest = newDigest();
            digestExisting(file, digest);
            if (!toHex(digest.digest()).equals(entry.sha256)) {
                file.delete();
                throw new MobileDebugError("sha256_mismatch", "sha256 mismatch for " + entry.path);
            }
        } catch (IOException e) {
            throw new MobileDebugError("file_io", "Cannot verify " + entry.path + ": " + e.getMessage());
        }
    }

    /**
     * Only configures the request; it is sent when the caller first reads the response code. Range
     * is added only for binary requests with a positive start.
     */
    private HttpURLConnection open(String url, long rangeFrom, boolean binary) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestMethod("GET");
        if (token.length() > 0) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (binary) {
            conn.setRequestProperty("Accept", "application/octet-stream");
            if (rangeFrom > 0) {
                conn.setRequestProperty("Range", "bytes=" + rangeFrom + "-");
            }
        } else {
            conn.setRequestProperty("Accept", "application/json");
        }
        return conn;
    }

    /**
     * The running total is checked before writing, so a chunk that crosses the limit is never
     * buffered. The stream is closed in every case.
     */
    private static byte[] readAll(InputStream in, int limit, Cancellation cancellation)
            throws IOException, MobileDebugError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[COPY_BUFFER];
        int total = 0;
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                if (cancellation != null && cancellation.isCancelled()) {
                    throw new MobileDebugError("cancelled", "Request cancelled");
                }
                total += n;
                if (total > limit) {
                    throw new MobileDebugError("manifest_too_large",
                            "Manifest exceeds " + limit + " bytes");
                }
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Used both to seed a resume digest and to verify a finished file.
     */
    private static void digestExisting(File file, MessageDigest digest) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[COPY_BUFFER];
            int n;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
        }
    }

    /**
     * A fresh digest per use, because a MessageDigest keeps state and resets after digest().
     */
    private static MessageDigest newDigest() throws MobileDebugError {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new MobileDebugError("sha256_unavailable",
                    "SHA-256 is not available: " + e.getMessage());
        }
    }

    /**
     * Produces lowercase hex, and entry.sha256 is compared with equals, so manifest hashes must be
     * lowercase. Example: byte 0xAB gives "ab".
     */
    private static String toHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        final char[] alphabet = "0123456789abcdef".toCharArray();
        for (int i = 0; i < bytes.length; ++i) {
            // Masking prevents sign extension: byte -85 becomes 171, so the high nibble is 10 and
            // the low nibble is 11.
            int b = bytes[i] & 0xff;
            hex[i * 2] = alphabet[b >>> 4];
            hex[i * 2 + 1] = alphabet[b & 0xf];
        }
        return new String(hex);
    }
}
