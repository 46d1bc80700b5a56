/*
 * STAND-IN for the game tools' mobile-debug server, which is outside this project. It serves the
 * files of one folder (the content id is the folder's name) under /mobile-debug/v1/ to
 * MobileDebugSessionClient and MobileDebugContentClient: pair, resume, status, join, manifest,
 * files with Range, bootstrap and logs. JDK only; it binds to 127.0.0.1 and prints each request.
 * A refused credential is answered 403, not 401: the JDK's HttpURLConnection, which the module
 * uses off Android, drops the body of a 401 to a streamed POST, and with it the error code.
 *
 * java stubs/com/github/welnerix/mobiledebug/MobileDebugServer.java \
 *     <content-dir> <port> <pairing-code> <project-id> <profile> <api-version>
 */
package com.github.welnerix.mobiledebug;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MobileDebugServer {
    private static final String PREFIX = "/mobile-debug/v1/";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** What was served, for the tests that drive the module's clients against it. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final List<String> statuses = Collections.synchronizedList(new ArrayList<>());
    final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    /** Issued device token to the number of join polls it made. */
    final Map<String, Integer> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> trusts = new ConcurrentHashMap<>();

    private final HttpServer http;
    private final File content;
    private final String contentId;
    private final String pairingCode;
    private final String projectId;
    private final String profile;
    private final String apiVersion;

    public MobileDebugServer(File content, int port, String pairingCode, String projectId,
                             String profile, String apiVersion) throws IOException {
        this.content = content.getCanonicalFile();
        this.contentId = this.content.getName();
        this.pairingCode = pairingCode;
        this.projectId = projectId;
        this.profile = profile;
        this.apiVersion = apiVersion;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(PREFIX, this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 6) {
            System.err.println("usage: MobileDebugServer <content-dir> <port> <pairing-code> <project-id> <profile> <api-version>");
            System.exit(2);
        }
        MobileDebugServer server = new MobileDebugServer(new File(args[0]), Integer.parseInt(args[1]),
            args[2], args[3], args[4], args[5]);
        System.out.println("Serving content " + server.contentId + " at " + server.address());
    }

    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        int status;
        try {
            status = route(exchange, method, path, body, bearer);
        } catch (RuntimeException | IOException e) {
            status = send(exchange, 500, error("server_error", String.valueOf(e)));
        }
        String line = method + " " + exchange.getRequestURI() + " " + status;
        requests.add(line);
        System.out.println(line);
    }

    private int route(HttpExchange exchange, String method, String path, String body, String bearer)
            throws IOException {
        if (method.equals("POST") && path.equals("pair")) {
            if (!pairingCode.equals(field(body, "pairing_code")))
                return send(exchange, 403, error("pairing_code_invalid", "The pairing code is wrong"));
            return send(exchange, 200, session("true".equals(field(body, "remember_device"))));
        }
        if (method.equals("POST") && path.equals("resume")) {
            String trustId = field(body, "trust_id");
            if (trustId == null || !bearer.equals(trusts.get(trustId)))
                return send(exchange, 403, error("trusted_device_invalid", "Unknown trusted device"));
            return send(exchange, 200, session(false));
        }
        Integer polls = tokens.get(bearer);
        if (polls == null)
            return send(exchange, 403, error("device_token_invalid", "Unknown device token"));
        if (method.equals("POST") && path.startsWith("devices/") && path.endsWith("/status")) {
            String state = field(body, "state");
            statuses.add(state);
            System.out.println("status " + state + " progress " + field(body, "loading_progress")
                + " error " + field(body, "error_code") + " " + field(body, "error_message"));
            return send(exchange, 200, "{\"accepted\":true}");
        }
        if (method.equals("GET") && path.equals("join")) {
            tokens.put(bearer, polls + 1);
            if (polls == 0)
                return send(exchange, 202, "{\"state\":\"waiting\",\"retry_after_ms\":200}");
            return send(exchange, 200, "{\"content_id\":" + quote(contentId) + ",\"project_id\":" + quote(projectId)
                + ",\"api_version\":" + quote(apiVersion) + ",\"slot_id\":1,\"expires_utc\":"
                + quote(utc(System.currentTimeMillis() + 5 * 60 * 1000L)) + "}");
        }
        if (method.equals("GET") && path.equals("bootstrap"))
            return send(exchange, 200, "{\"api_version\":" + quote(apiVersion) + ",\"server\":" + quote(address())
                + ",\"tag\":\"\",\"content_id\":" + quote(contentId) + "}");
        if (method.equals("POST") && path.equals("logs")) {
            String text = field(body, "text");
            logs.add(text);
            System.out.println("logs of " + field(body, "run_id") + ":\n" + text);
            return send(exchange, 200, "{\"accepted\":true}");
        }
        String contentPrefix = "content/" + contentId + "/";
        if (method.equals("GET") && path.equals(contentPrefix + "manifest"))
            return send(exchange, 200, manifest());
        if (method.equals("GET") && path.startsWith(contentPrefix + "files/"))
            return sendFile(exchange, path.substring((contentPrefix + "files/").length()));
        return send(exchange, 404, error("not_found", "No such resource: " + path));
    }

    private String session(boolean remember) {
        String token = hex(16);
        tokens.put(token, 0);
        String expires = quote(utc(System.currentTimeMillis() + 60 * 60 * 1000L));
        String json = "{\"device_session_id\":" + quote("session-" + hex(4)) + ",\"device_token\":" + quote(token)
            + ",\"expires_utc\":" + expires + ",\"project_id\":" + quote(projectId)
            + ",\"content_id\":" + quote(contentId) + ",\"profile\":" + quote(profile)
            + ",\"manifest_uri\":" + quote(PREFIX + "content/" + contentId + "/manifest")
            + ",\"join_uri\":" + quote(PREFIX + "join");
        if (remember) {
            String trustId = "trust-" + hex(4);
            String trustToken = hex(16);
            trusts.put(trustId, trustToken);
            json += ",\"trust\":{\"server_id\":" + quote("stand-in-" + projectId) + ",\"trust_id\":" + quote(trustId)
                + ",\"token\":" + quote(trustToken) + ",\"expires_utc\":" + expires + "}";
        }
        return json + "}";
    }

    private String manifest() throws IOException {
        Map<String, File> files = new TreeMap<>();
        collect(content, "", files);
        StringBuilder entries = new StringBuilder();
        for (Map.Entry<String, File> file : files.entrySet()) {
            if (entries.length() > 0)
                entries.append(',');
            entries.append("{\"path\":").append(quote(file.getKey())).append(",\"size\":")
                .append(file.getValue().length()).append(",\"sha256\":\"").append(sha256(file.getValue())).append("\"}");
        }
        return "{\"protocol_version\":1,\"content_id\":" + quote(contentId) + ",\"project_id\":" + quote(projectId)
            + ",\"api_version\":" + quote(apiVersion) + ",\"profile\":" + quote(profile)
            + ",\"files\":[" + entries + "]}";
    }

    private static void collect(File directory, String prefix, Map<String, File> files) {
        File[] children = directory.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            if (child.isDirectory())
                collect(child, prefix + child.getName() + "/", files);
            else if (child.isFile())
                files.put(prefix + child.getName(), child);
        }
    }

    private int sendFile(HttpExchange exchange, String relative) throws IOException {
        File file = new File(content, relative).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(content.getPath() + File.separator))
            return send(exchange, 404, error("not_found", "No such file: " + relative));
        long size = file.length();
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (matcher != null && matcher.matches()) {
            start = Long.parseLong(matcher.group(1));
            if (start >= size)
                return send(exchange, 416, error("range_invalid", "Range starts past the end"));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        }
        int status = start > 0 ? 206 : 200;
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, size - start == 0 ? -1 : size - start);
        try (RandomAccessFile input = new RandomAccessFile(file, "r"); OutputStream output = exchange.getResponseBody()) {
            input.seek(start);
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) > 0)
                output.write(buffer, 0, count);
        }
        return status;
    }

    private static int send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
        return status;
    }

    private static String error(String code, String message) {
        return "{\"error_code\":" + quote(code) + ",\"error_message\":" + quote(message) + "}";
    }

    /** The value of a top-level string, boolean or number field of a flat JSON body, or null. */
    private static String field(String body, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|true|false|null|-?\\d+)")
            .matcher(body);
        if (!matcher.find() || matcher.group(1).equals("null"))
            return null;
        return matcher.group(2) == null ? matcher.group(1) : unescape(matcher.group(2));
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char next = text.charAt(++i);
            switch (next) {
            case 'n': out.append('\n'); break;
            case 'r': out.append('\r'); break;
            case 't': out.append('\t'); break;
            case 'b': out.append('\b'); break;
            case 'f': out.append('\f'); break;
            case 'u': out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16)); i += 4; break;
            default: out.append(next);
            }
        }
        return out.toString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\')
                out.append('\\').append(c);
            else if (c < 0x20)
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else
                out.append(c);
        }
        return out.append('"').toString();
    }

    private static String utc(long unixMillis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(unixMillis));
    }

    private static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value)
            out.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return out.toString();
    }

    private static String sha256(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder out = new StringBuilder();
            for (byte b : digest.digest(Files.readAllBytes(file.toPath())))
                out.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            return out.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = input.read(buffer)) > 0)
            out.write(buffer, 0, count);
        return out.toByteArray();
    }
}
