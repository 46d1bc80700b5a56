/*
 * The join descriptor that the server hands over once the device may enter a session. It keeps
 * the text it was read from, which the entry writes as the run's join.json for the engine.
 */
package com.github.welnerix.mobiledebug;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** A parsed join descriptor. */
public final class MobileDebugJoin {
    public final String contentId;
    public final String projectId;
    public final String apiVersion;
    /** Kept as text; validateJoin in the preflight decides whether it is a slot. */
    public final String slotId;
    public final long expiresUnixMillis;
    public final String text;

    private MobileDebugJoin(String contentId, String projectId, String apiVersion, String slotId,
                            long expiresUnixMillis, String text) {
        this.contentId = contentId;
        this.projectId = projectId;
        this.apiVersion = apiVersion;
        this.slotId = slotId;
        this.expiresUnixMillis = expiresUnixMillis;
        this.text = text;
    }

    /** expires_utc is an ISO-8601 UTC time such as 2026-01-02T03:04:05Z. */
    public static MobileDebugJoin parse(String text) throws MobileDebugError {
        Map<String, Object> json = MobileDebugJson.parseObject(text);
        Object slot = json.get("slot_id");
        String expires = MobileDebugManifest.stringField(json, "expires_utc");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            return new MobileDebugJoin(MobileDebugManifest.stringField(json, "content_id"),
                MobileDebugManifest.stringField(json, "project_id"),
                MobileDebugManifest.stringField(json, "api_version"),
                slot == null ? null : String.valueOf(slot), format.parse(expires).getTime(), text);
        } catch (ParseException e) {
            throw new MobileDebugError("bad_join", "Invalid join expires_utc " + expires);
        }
    }

    public void requireNotExpired(long nowUnixMillis) throws MobileDebugError {
        if (nowUnixMillis >= expiresUnixMillis)
            throw new MobileDebugError("join_expired", "The join has expired; join again");
    }
}
