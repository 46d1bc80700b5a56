/*
 * HTTP client for a mobile-debug service rooted at a normalized base URL. Each call builds its
 * JSON body by string concatenation with quoted values and sends it through `open`, which sets
 * timeouts, an Accept header and an optional bearer token. `requestJson` turns non-2xx responses
 * into `MobileDebugError`, using the server's `error_code` and `error_message` with
 * `http_<status>` fallbacks, and rejects empty bodies. `fetchJoin` and `fetchManifestByUri` handle
 * their own connections. `fetchJoin` returns HTTP outcomes as a `JoinResult` instead of throwing.
 * Every body is read through `readBody`, which caps it at 2 MiB, and each connection is
 * disconnected in a `finally` block.
 */
package com.github.welnerix.mobiledebug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Pair, resume, status, join, manifest, bootstrap, and log operations. */
public final class MobileDebugSessionClient {
    /**
     * Connect timeout is 8 s, read timeout is 20 s, and response bodies are limited to 2,097,152
     * bytes (2 MiB).
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int MAX_RESPONSE_BYTES = 2097152;
    private static final int READ_TIMEOUT_MS = 20000;

    /**
     * The final fields come from the pair or resume response. The trust fields stay empty unless
     * the response contains a `trust` object.
     */
    public static final class PairResult {
        public final String deviceSessionId;
        public final String deviceToken;
        public final String expiresUtc;
        public final String projectId;
        public final String contentId;
        public final String profile;
        public final String manifestUri;
        public final String joinUri;
        public String serverId = "";
        public String trustId = "";
        public String trustToken = "";
        public String trustExpiresUtc = "";

        PairResult(String session, String token, String expires, String project,
                   String content, String profile, String manifest, String join) {
            deviceSessionId = session;
            deviceToken = token;
            expiresUtc = expires;
            projectId = project;
            contentId = content;
            this.profile = profile;
            manifestUri = manifest;
            joinUri = join;
        }
    }

    /**
     * Covers the three join outcomes: ready (200 with a descriptor), waiting (202 with a state and
     * retry delay), or error (any other status, with a code and message).
     */
    public static final class JoinResult {
        public final int httpStatus;
        public final String state;
        public final long retryAfterMs;
        public final MobileDebugJoin descriptor;
        public final String errorCode;
        public final String errorMessage;

        JoinResult(int status, String state, long retry, MobileDebugJoin descriptor,
                   String error, String message) {
            httpStatus = status;
            this.state = state;
            retryAfterMs = retry;
            this.descriptor = descriptor;
            errorCode = error;
            errorMessage = message;
        }

        public boolean waiting() {
            return httpStatus == 202;
        }

        /**
         * Besides a 202, only a 410 carrying "join_expired" counts as still waiting
         * for attach; any other 410 error code does not.
         */
        public boolean waitingForAttach() {
            return waiting()
                || httpStatus == 410 && "join_expired".equals(errorCode);
        }

        public boolean ready() {
            // A 200 without a parsed descriptor does not count as ready.
            return httpStatus == 200 && descriptor != null;
        }
    }

    private final String baseUrl;

    public MobileDebugSessionClient(String baseUrl) throws MobileDebugError {
        // Normalization may throw, so a bad base URL fails at construction.
        this.baseUrl = MobileDebugContentClient.normalizeBaseUrl(baseUrl);
    }

    public PairResult pair(String pairingCode, String deviceId, String clientBuild,
                           String androidVersion) throws MobileDebugError {
        // Pairing defaults to not remembering the device.
        return pair(pairingCode, deviceId, clientBuild, androidVersion, false);
    }

    public PairResult pair(String pairingCode, String deviceId, String clientBuild,
                           String androidVersion, boolean rememberDevice) throws MobileDebugError {
        // The request body uses protocol version 1. String values go through `quote` and the
        // boolean is written as a literal.
        String body = "{\"protocol_version\":1,\"remember_device\":"
            + (rememberDevice ? "true" : "false")
            + ",\"pairing_code\":" + MobileDebugJson.quote(pairingCode)
            + ",\"device_id\":" + MobileDebugJson.quote(deviceId)
            + ",\"app_build\":" + MobileDebugJson.quote(clientBuild)
            + ",\"api_version\":" + MobileDebugJson.quote(androidVersion) + "}";
        Map<String, Object> json = requestJson(baseUrl + "/mobile-debug/v1/pair",
            "POST", body, null);
        return parsePair(json);
    }

    /** Start a new setup credential using a trusted-device credential. */
    public PairResult resume(String serverId, String trustId, String trustToken,
                             String deviceId, String clientBuild, String androidVersion)
        throws MobileDebugError {
        String body = "{\"protocol_version\":1"
            + ",\"server_id\":" + MobileDebugJson.quote(serverId)
            + ",\"trust_id\":" + MobileDebugJson.quote(trustId)
            + ",\"device_id\":" + MobileDebugJson.quote(deviceId)
            + ",\"app_build\":" + MobileDebugJson.quote(clientBuild)
            + ",\"api_version\":" + MobileDebugJson.quote(androidVersion) + "}";
        // The trust token is sent only as the bearer credential, never in the body.
        Map<String, Object> json = requestJson(baseUrl + "/mobile-debug/v1/resume",
            "POST", body, trustToken);
        return parsePair(json);
    }

    private PairResult parsePair(Map<String, Object> json) throws MobileDebugError {
        // The session id and URIs become "" when missing or not a string. The other fields go
        // through `MobileDebugManifest.stringField`.
        PairResult result = new PairResult(
            stringOrEmpty(json, "device_session_id"),
            MobileDebugManifest.stringField(json, "device_token"),
            MobileDebugManifest.stringField(json, "expires_utc"),
            MobileDebugManifest.stringField(json, "project_id"),
            MobileDebugManifest.stringField(json, "content_id"),
            MobileDebugManifest.stringField(json, "profile"),
            stringOrEmpty(json, "manifest_uri"), stringOrEmpty(json, "join_uri"));
        Object trust = json.get("trust");
        // Trust data is taken only when `trust` is a JSON object; any other value leaves the
        // defaults.
        if (trust instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, Object> object = (Map<String, Object>) trust;
            result.serverId = stringOrEmpty(object, "server_id");
            result.trustId = stringOrEmpty(object, "trust_id");
            result.trustToken = stringOrEmpty(object, "token");
            result.trustExpiresUtc = stringOrEmpty(object, "expires_utc");
        }
        return result;
    }

    public void postStatus(String deviceToken, String deviceId, String state,
                           String contentId, String clientBuild, int progress,
                           String errorCode, String errorMessage) throws MobileDebugError {
        // A null `contentId` is sent as "", while null error fields become JSON `null` literals.
        // `progress` is written as a bare number.
        String body = "{\"protocol_version\":1,\"state\":" + MobileDebugJson.quote(state)
            + ",\"content_id\":" + MobileDebugJson.quote(contentId == null ? "" : contentId)
            + ",\"app_build\":" + MobileDebugJson.quote(clientBuild)
            + ",\"loading_progress\":" + progress
            + ",\"error_code\":" + (errorCode == null ? "null" : MobileDebugJson.quote(errorCode))
            + ",\"error_message\":" + (errorMessage == null ? "null"
                : MobileDebugJson.quote(errorMessage)) + "}";
        // Although the result is discarded, an empty 2xx body still fails in `requestJson`.
        requestJson(baseUrl + "/mobile-debug/v1/devices/"
            + MobileDebugPaths.encodeSegment(deviceId) + "/status", "POST", body, deviceToken);
    }

    public JoinResult fetchJoin(String deviceToken, String deviceId) throws MobileDebugError {
        String url = baseUrl + "/mobile-debug/v1/join?device_id="
            + MobileDebugPaths.encodeSegment(deviceId);
        HttpURLConnection connection = null;
        try {
            connection = open(url, "GET", deviceToken);
            int status = connection.getResponseCode();
            byte[] rawBody = readBody(connection, status);
            String text = new String(rawBody, "UTF-8");
            // A 200 always parses the body as the join descriptor, with state "ready".
            if (status == 200) {
                MobileDebugJoin descriptor = MobileDebugJoin.parse(text);
                return new JoinResult(status, "ready", 0, descriptor, null, null);
            }
            Map<String, Object> json = text.length() == 0 ? null
                : MobileDebugJson.parseObject(text);
            // A 202 uses `retry_after_ms` (default 1000). A 202 with an empty body falls through
            // and gets error `join_http_202` and message "Join request failed", yet `waiting()` is
            // still true.
            if (status == 202 && json != null) {
                return new JoinResult(status, stringOrEmpty(json, "state"),
                    MobileDebugManifest.longField(json, "retry_after_ms", 1000),
                    null, null, null);
            }
            // For example, a 410 with `{"error_code":"join_expired"}` makes `waitingForAttach`
            // true, and an empty-bodied 500 gives `join_http_500`. Unlike `requestJson`, a body
            // without `error_message` leaves the message empty.
            String error = json == null ? "join_http_" + status : stringOrEmpty(json, "error_code");
            String message = json == null ? "Join request failed" : stringOrEmpty(json, "error_message");
            if (error.length() == 0) error = "join_http_" + status;
            return new JoinResult(status, "", 0, null, error, message);
        } catch (MobileDebugError error) {
            // `MobileDebugError` is rethrown as is; only other I/O failures are wrapped as
            // `join_io`.
            throw error;
        } catch (IOException error) {
            throw new MobileDebugError("join_io", "Join request failed: " + error.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Fetches and parses the manifest at the given URI, resolved against the base URL when relative. */
    public MobileDebugManifest fetchManifestByUri(String deviceToken, String uri,
                                                  String expectedProfile) throws MobileDebugError {
        String absolute = absolute(uri);
        HttpURLConnection connection = null;
        try {
            connection = open(absolute, "GET", deviceToken);
            int status = connection.getResponseCode();
            // The body is read before the status check, so the size cap also applies to error
            // responses.
            byte[] body = readBody(connection, status);
            if (status != 200) {
                throw new MobileDebugError("manifest_http",
                    "Manifest request failed with HTTP " + status);
            }
            MobileDebugManifest manifest = MobileDebugManifest.parse(new String(body, "UTF-8"), null);
            // The profile must match only when a non-empty expected profile is given.
            if (expectedProfile != null && expectedProfile.length() > 0 && !manifest.profile.equals(expectedProfile))
                throw new MobileDebugError("profile_mismatch",
                    "Manifest profile " + manifest.profile + " does not match " + expectedProfile);
            return manifest;
        } catch (MobileDebugError error) {
            throw error;
        } catch (IOException error) {
            throw new MobileDebugError("manifest_io",
                "Manifest request failed: " + error.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public MobileDebugBootstrap fetchBootstrap(String deviceToken, MobileDebugManifest manifest)
        throws MobileDebugError {
        return MobileDebugBootstrap.parse(
            requestJson(baseUrl + "/mobile-debug/v1/bootstrap", "GET", null, deviceToken),
            manifest);
    }

    void postLogs(String deviceToken, String runId, String text) throws MobileDebugError {
        String body = "{\"run_id\":" + MobileDebugJson.quote(runId)
            + ",\"text\":" + MobileDebugJson.quote(text) + "}";
        // The 65,536-byte limit applies to the whole UTF-8 JSON body, including quotes and
        // escapes, and is checked before any connection is opened.
        if (body.getBytes(StandardCharsets.UTF_8).length > 65536) {
            throw new MobileDebugError("log_snapshot_too_large", "Log snapshot exceeds transport limit");
        }
        requestJson(baseUrl + "/mobile-debug/v1/logs", "POST", body, deviceToken);
    }

    private Map<String, Object> requestJson(String url, String method, String body,
        String bearer) throws MobileDebugError {
        HttpURLConnection connection = null;
        try {
            connection = open(url, method, bearer);
            // Redirects are turned off only for the logs endpoint, matched by exact URL.
            if (url.equals(baseUrl + "/mobile-debug/v1/logs")) {
                connection.setInstanceFollowRedirects(false);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] encoded = body.getBytes("UTF-8");
                // The fixed length is the UTF-8 byte count, not the character count, so multi-byte
                // text is framed correctly.
                connection.setFixedLengthStreamingMode(encoded.length);
                OutputStream output = connection.getOutputStream();
                output.write(encoded);
                output.close();
            }
            int status = connection.getResponseCode();
            byte[] rawBody = readBody(connection, status);
            String text = new String(rawBody, "UTF-8");
            Map<String, Object> json = text.length() == 0 ? null
                : MobileDebugJson.parseObject(text);
            // For example, a 401 with `{"error_code":"bad_token"}` and no message throws
            // `bad_token` with message "HTTP 401".
            if (status < 200 || status >= 300) {
                String error = json == null ? "http_" + status : stringOrEmpty(json, "error_code");
                String message = json == null ? "HTTP " + status : stringOrEmpty(json, "error_message");
                if (error.length() == 0) error = "http_" + status;
                if (message.length() == 0) message = "HTTP " + status;
                throw new MobileDebugError(error, message);
            }
            // A successful status with an empty body is a protocol error, so callers always
            // receive a non-null map.
            if (json == null) throw new MobileDebugError("protocol_body", "Empty response from " + url);
            return json;
        } catch (MobileDebugError error) {
            throw error;
        } catch (IOException error) {
            throw new MobileDebugError("http_io", "Request failed: " + error.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private HttpURLConnection open(String url, String method, String bearer) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        // No Authorization header is sent when the bearer is null or empty.
        if (bearer != null && bearer.length() > 0) {
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        return connection;
    }

    private String absolute(String uri) throws MobileDebugError {
        if (uri == null || uri.length() == 0) throw new MobileDebugError("bad_uri", "Empty URI");
        if (uri.startsWith("http://") || uri.startsWith("https://")) return uri;
        // Absolute http(s) URIs pass unchanged, and both "/m" and "m" become the base URL followed
        // by "/m".
        return uri.charAt(0) == '/' ? baseUrl + uri : baseUrl + "/" + uri;
    }

    private static byte[] readBody(HttpURLConnection connection, int status)
        throws IOException, MobileDebugError {
        // Statuses of 400 and above read the error stream, which may be null; a null stream gives
        // an empty body.
        InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (input == null) return new byte[0];
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            int total = 0;
            while ((read = input.read(buffer)) > 0) {
                total += read;
                // The total is checked before each write: exactly 2,097,152 bytes are accepted,
                // and one more byte throws `response_too_large`.
                if (total > MAX_RESPONSE_BYTES) {
                    throw new MobileDebugError("response_too_large",
                        "Response exceeds " + MAX_RESPONSE_BYTES + " bytes");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            // Errors from closing the stream are ignored, so they cannot replace the returned body
            // or an earlier exception.
            try { input.close(); } catch (IOException ignored) {}
        }
    }

    private static String stringOrEmpty(Map<String, Object> json, String name) {
        Object value = json.get(name);
        // Numbers, nulls, nested objects and missing keys all read as "".
        return value instanceof String ? (String) value : "";
    }
}
