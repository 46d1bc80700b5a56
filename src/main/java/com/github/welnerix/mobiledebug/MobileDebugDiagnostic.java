/*
 * Turns an engine failure receipt, with the run's context.json and join.json when they were read,
 * into the text that the overlay shows and copies. Only named identifying fields are written, so
 * no token or other credential from a receipt can reach it.
 */
package com.github.welnerix.mobiledebug;

import java.util.Map;

/** Formats the failure diagnostic of one run. */
public final class MobileDebugDiagnostic {
    private static final String[] CONTEXT_FIELDS =
        {"run_id", "device_session_id", "content_id", "project_id", "profile", "api_version", "server"};
    private static final String[] JOIN_FIELDS =
        {"content_id", "project_id", "api_version", "slot_id", "expires_utc"};

    private MobileDebugDiagnostic() {}

    /** Either receipt may be null. */
    public static String format(Map<String, Object> failure, Map<String, Object> context,
                                Map<String, Object> join) {
        StringBuilder out = new StringBuilder();
        out.append("错误代码：").append(failure.get("code")).append('\n');
        out.append("阶段：").append(failure.get("stage")).append('\n');
        out.append("信息：").append(failure.get("message")).append('\n');
        append(out, "运行", context, CONTEXT_FIELDS);
        append(out, "加入", join, JOIN_FIELDS);
        return out.toString();
    }

    private static void append(StringBuilder out, String title, Map<String, Object> receipt, String[] fields) {
        if (receipt == null)
            return;
        out.append(title).append("：\n");
        for (String field : fields)
            if (receipt.containsKey(field))
                out.append("  ").append(field).append(" = ").append(receipt.get(field)).append('\n');
    }
}
