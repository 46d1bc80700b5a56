/*
 * The server's /bootstrap answer: where the engine connects and under which api version, for the
 * content of the manifest that was prepared.
 */
package com.github.welnerix.mobiledebug;

import java.util.Map;

/** A parsed bootstrap answer, checked against the prepared manifest. */
public final class MobileDebugBootstrap {
    public final String apiVersion;
    public final String server;
    public final String tag;
    public final String contentId;

    private MobileDebugBootstrap(String apiVersion, String server, String tag, String contentId) {
        this.apiVersion = apiVersion;
        this.server = server;
        this.tag = tag;
        this.contentId = contentId;
    }

    /** The tag may be absent or empty. */
    public static MobileDebugBootstrap parse(Map<String, Object> json, MobileDebugManifest manifest)
            throws MobileDebugError {
        String contentId = MobileDebugManifest.stringField(json, "content_id");
        String apiVersion = MobileDebugManifest.stringField(json, "api_version");
        if (!contentId.equals(manifest.contentId))
            throw new MobileDebugError("content_mismatch",
                "Bootstrap content_id " + contentId + " does not match " + manifest.contentId);
        if (!apiVersion.equals(manifest.apiVersion))
            throw new MobileDebugError("api_version_mismatch",
                "Bootstrap api_version " + apiVersion + " does not match " + manifest.apiVersion);
        Object tag = json.get("tag");
        return new MobileDebugBootstrap(apiVersion, MobileDebugManifest.stringField(json, "server"),
            tag instanceof String ? (String) tag : "", contentId);
    }
}
