/*
 * Builds the comma-separated argument strings handed to the native engine, and reads them back.
 * The two builders validate their inputs and then join "-key=value" items through append, which
 * rejects any item holding a comma so that one argument can never split into two.
 * withOperatorArguments adds a fixed set of extra keys to a line that is already built.
 * nativeArguments parses a line into lowercased keys with unquoted values. matchesNativeSelection
 * and isIsolatedInstallerCommand use that parse to decide whether a line selects a given
 * generation, or has exactly the shape of an installer command.
 */
package com.github.welnerix.mobiledebug;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps between user-facing MobileDebug concepts and the Android native entry
 * contract.
 */
public final class MobileDebugLaunch {
    /**
     * Sent as -binary_name by both builders.
     */
    public static final String BINARY_NAME = "android_mobiledebug";

    private MobileDebugLaunch() {}

    /**
     * Startup command line builder.  It validates the context and join paths and
     * selects the generation named after the bootstrap content_id.
     */
    public static String buildBootstrapCommandLine(MobileDebugBootstrap bootstrap, String contextPath, String joinPath)
            throws MobileDebugError {
        // requireClean rejects an empty value, ',', '=', a space or a tab, since any of these
        // would break the split on ',' and '='. The bootstrap fields used below go only through
        // append's comma check.
        requireClean(contextPath, "bootstrap context path");
        requireClean(joinPath, "join path");
        StringBuilder builder = new StringBuilder(400);
        append(builder, "-env=game");
        append(builder, "-mobile_debug");
        append(builder, "-kcp_stream=1");
        append(builder, "-mobile_debug_context=" + contextPath);
        append(builder, "-mobile_debug_join=" + joinPath);
        append(builder, "-mobile_debug_api_version=" + bootstrap.apiVersion);
        append(builder, "-mobile_debug_public_server=" + bootstrap.server);
        append(builder, "-mobile_debug_public_tag=" + bootstrap.tag);
        // The server name is "mobiledebug-" plus the content id, so content id "abc" gives
        // "-server=mobiledebug-abc". permitsNativeLaunch rebuilds the same name and compares
        // against it.
        append(builder, "-server=mobiledebug-" + bootstrap.contentId);
        append(builder, "-http=" + bootstrap.server);
        append(builder, "-player=mobiledebug");
        append(builder, "-binary_name=" + BINARY_NAME);
        return builder.toString();
    }

    public static String buildCommandLine(String generation, String joinPath, long userId, int slotId,
                                          String hostAddress, int hostPort) throws MobileDebugError {
        // Tolerate either full generation name or bare content_id.
        String contentId = generation.startsWith("mobiledebug-") ? generation.substring("mobiledebug-".length()) : generation;
        // Only the stripped id is checked, so "mobiledebug-abc" and "abc" both pass as "abc", and
        // both give "-server=mobiledebug-abc" below.
        if (!MobileDebugPaths.isSafeContentId(contentId))
            throw new MobileDebugError("bad_generation", "Invalid generation name");
        requireClean(joinPath, "join path");
        requireClean(hostAddress, "host address");
        // Valid ports are 1 to 65535.
        if (hostPort <= 0 || hostPort > 65535)
            throw new MobileDebugError("bad_host", "Invalid host port");
        // The id is a long but must fit in a positive int, so 0, negatives and 2147483648 are all
        // rejected.
        if (userId <= 0 || userId > Integer.MAX_VALUE)
            throw new MobileDebugError("bad_user", "Invalid user id");
        // Slot 0 is allowed; only negatives fail.
        if (slotId < 0)
            throw new MobileDebugError("bad_slot", "Invalid slot id");

        StringBuilder builder = new StringBuilder(320);
        append(builder, "-env=game");
        append(builder, "-mobile_debug");
        append(builder, "-kcp_stream=1");
        append(builder, "-mobile_debug_join=" + joinPath);
        append(builder, "-mobile_debug_user_id=" + userId);
        append(builder, "-mobile_debug_slot_id=" + slotId);
        append(builder, "-server=mobiledebug-" + contentId);
        append(builder, "-host_ip=" + hostAddress);
        append(builder, "-host_port=" + hostPort);
        append(builder, "-player=mobiledebug");
        append(builder, "-binary_name=" + BINARY_NAME);
        return builder.toString();
    }

    /** Splits a comma-separated command line into its arguments. */
    public static Map<String, String> splitCommandLine(String commandLine) {
        // The LinkedHashMap keeps fields in order. A repeated key keeps its first position but
        // takes the last value.
        Map<String, String> arguments = new LinkedHashMap<>();
        if (commandLine == null)
            return arguments;
        // A limit of -1 keeps trailing empty fields; those are then skipped after trim.
        String[] fields = commandLine.split(",", -1);
        for (String fieldValue : fields) {
            String field = fieldValue.trim();
            if (field.isEmpty())
                continue;
            // At most one leading dash is dropped, so "--x" gives the key "-x". The search for '='
            // starts after the dash.
            int start = field.charAt(0) == '-' ? 1 : 0;
            int separator = field.indexOf('=', start);
            // A field with no '=' becomes a flag with an empty value, so "-mobile_debug" maps to
            // "". Otherwise the split is at the first '=', so "-http=a=b" maps http to "a=b".
            if (separator < 0)
                arguments.put(field.substring(start), "");
            else
                arguments.put(field.substring(start, separator), field.substring(separator + 1));
        }
        return arguments;
    }

    /**
     * Appends only the audited developer inputs to a command line.  Runtime, app
     * and manifest values must be absolute Android paths.
     */
    public static String withOperatorArguments(String commandLine, String operatorArguments)
            throws MobileDebugError {
        // Null or empty extras return the line unchanged.
        if (operatorArguments == null || operatorArguments.isEmpty())
            return commandLine;
        Map<String, String> requested = new LinkedHashMap<>();
        // Fields are not trimmed and empty fields are not skipped here. So "a,,b" or a trailing
        // comma gives the key "", which fails as unsupported.
        for (String field : operatorArguments.split(",", -1)) {
            String item = field.startsWith("-") ? field.substring(1) : field;
            int separator = item.indexOf('=');
            String key = separator < 0 ? item : item.substring(0, separator);
            String value = separator < 0 ? "" : item.substring(separator + 1);
            // Each key may appear once.
            if (requested.containsKey(key))
                throw new MobileDebugError("bad_operator_args", "Duplicate operator argument");
            // runeclr is accepted only as a bare flag, with no value.
            if (key.equals("runeclr")) {
                if (!value.isEmpty())
                    throw new MobileDebugError("bad_operator_args", "runeclr is a flag");
            } else if (key.equals("host_network")) {
                // host_network accepts only the value "tcp".
                if (!value.equals("tcp"))
                    throw new MobileDebugError("bad_operator_args", "Operator transport requires existing TCP mode");
            } else if (key.equals("runeclr_runtime") || key.equals("runeclr_app") || key.equals("runeclr_manifest")) {
                requireClean(value, key);
                // A path must start with '/' and must not contain a backslash or a ".." segment.
                // "/data/local/tmp/app" passes; "/data/../app" and "/data/.." fail.
                if (!value.startsWith("/") || value.contains("\\") || value.contains("/../") || value.endsWith("/.."))
                    throw new MobileDebugError("bad_operator_args", "Absolute Android input path required");
            } else if (key.equals("runeclr_manifest_sha256")) {
                // Exactly 64 lowercase hex characters; uppercase hex is rejected.
                if (!value.matches("[0-9a-f]{64}"))
                    throw new MobileDebugError("bad_operator_args", "Explicit manifest SHA required");
            } else {
                throw new MobileDebugError("bad_operator_args", "Unsupported operator argument");
            }
            requested.put(key, value);
        }
        // If any key starting with "runeclr" is present, all five runeclr keys are required.
        // host_network alone needs none of them.
        boolean runeclr = false;
        for (String key : requested.keySet())
            runeclr = runeclr || key.startsWith("runeclr");
        if (runeclr && (!requested.containsKey("runeclr") || !requested.containsKey("runeclr_runtime")
                || !requested.containsKey("runeclr_app") || !requested.containsKey("runeclr_manifest")
                || !requested.containsKey("runeclr_manifest_sha256")))
            throw new MobileDebugError("bad_operator_args", "Complete explicit RuneCLR inputs required");
        // The extras go after the existing line, in the order given. An empty value is written as
        // a bare flag such as "-runeclr".
        StringBuilder result = new StringBuilder(commandLine);
        for (Map.Entry<String, String> item : requested.entrySet())
            append(result, "-" + item.getKey() + (item.getValue().isEmpty() ? "" : "=" + item.getValue()));
        return result.toString();
    }

    /**
     * Unlike splitCommandLine, this parse lowercases keys with Locale.ROOT and strips one pair of
     * matching quotes from values of two or more characters. It skips empty keys, and later
     * duplicates overwrite earlier ones. For example, "-Server='mobiledebug-abc'" gives server
     * mapped to mobiledebug-abc.
     */
    private static Map<String, String> nativeArguments(String commandLine) {
        Map<String, String> result = new LinkedHashMap<>();
        if (commandLine == null)
            return result;
        for (String fieldValue : commandLine.split(",", -1)) {
            String field = fieldValue.trim();
            if (field.startsWith("-"))
                field = field.substring(1);
            int separator = field.indexOf('=');
            String key = separator < 0 ? field : field.substring(0, separator);
            String value = separator < 0 ? "" : field.substring(separator + 1);
            if (value.length() >= 2) {
                char quote = value.charAt(0);
                if ((quote == '\'' || quote == '"') && value.charAt(value.length() - 1) == quote)
                    value = value.substring(1, value.length() - 1);
            }
            if (!key.isEmpty())
                result.put(key.toLowerCase(Locale.ROOT), value);
        }
        return result;
    }

    /**
     * The server value must equal the name. The resource name defaults to it and gains "_tapcode"
     * when tapcode_server_debug is present. Any tag other than empty or "formal" is appended after
     * an underscore. So "-server=mobiledebug-abc" matches, while adding "-tag=beta" yields
     * "mobiledebug-abc_beta" and fails.
     */
    static boolean matchesNativeSelection(String commandLine, String generationName) {
        Map<String, String> args = nativeArguments(commandLine);
        if (!generationName.equals(args.get("server")))
            return false;
        String resource = args.containsKey("res_server") ? args.get("res_server") : generationName;
        if (args.containsKey("tapcode_server_debug")) resource += "_tapcode";
        String tag = args.get("tag");
        String generation = tag == null || tag.isEmpty() || "formal".equals(tag) ?
            resource : resource + "_" + tag;
        return generationName.equals(generation);
    }

    public static boolean isIsolatedInstallerCommand(String commandLine) {
        Map<String, String> args = nativeArguments(commandLine);
        // 13 is the 4 empty flags plus the 9 required values, so no other key may appear.
        if (args.size() != 13)
            return false;
        String[] empty = {"runeclr", "runeclr_install", "editor_server_debug", "no_update"};
        // An absent flag reads as null, which fails the check, so each flag must be present with
        // an empty value.
        for (String key : empty)
            if (!"".equals(args.get(key)))
                return false;
        String[] required = {"runeclr_runtime", "runeclr_app", "runeclr_manifest", "runeclr_manifest_sha256",
            "runeclr_install_package", "runeclr_install_policy_sha256", "host_ip", "host_port",
            "headless_project_id"};
        for (String key : required)
            if (args.get(key) == null || args.get(key).isEmpty())
                return false;
        return true;
    }

    /**
     * The check covers the whole item, key included. A comma throws rather than being silently
     * split by the native parser.
     */
    private static void append(StringBuilder builder, String item) throws MobileDebugError {
        if (item.indexOf(',') >= 0)
            throw new MobileDebugError("bad_value", "Command line value contains a comma: " + item);
        if (builder.length() > 0)
            builder.append(',');
        builder.append(item);
    }

    /**
     * Shared by both builders and by the operator path check.
     */
    private static void requireClean(String value, String name) throws MobileDebugError {
        if (value == null || value.length() == 0)
            throw new MobileDebugError("bad_value", name + " is empty");
        if (value.indexOf(',') >= 0 || value.indexOf('=') >= 0)
            throw new MobileDebugError("bad_value", name + " contains a character the engine cannot parse");
        if (value.indexOf(' ') >= 0 || value.indexOf('\t') >= 0)
            throw new MobileDebugError("bad_value", name + " contains whitespace");
    }
}
