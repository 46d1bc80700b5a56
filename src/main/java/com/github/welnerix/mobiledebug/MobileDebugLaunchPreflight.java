/*
 * Checks that a manifest, the content stored for it and an optional join all agree before a
 * launch. Both entry points run validateExpected, then consult the content store under the
 * manifest's content id, then run validateJoin. verify only asks the store, while verifyAndRetain
 * takes a retention from it and closes that retention again if the join check throws. Each failure
 * is reported as a MobileDebugError with a short code.
 */
package com.github.welnerix.mobiledebug;

/** Verifies the exact local object that will be handed to the native engine. */
public final class MobileDebugLaunchPreflight {
    private MobileDebugLaunchPreflight() {}

    /** Verifies the manifest, the stored content and the join for a launch. */
    public static void verify(MobileDebugManifest manifest,
                              String expectedContentId,
                              String expectedProjectId,
                              String expectedProfile,
                              String expectedApiVersion,
                              MobileDebugJoin join,
                              MobileDebugContentStore contentStore,
                              long nowUnixMillis) throws MobileDebugError {
        // The manifest is checked first, so a null manifest yields content_not_ready before its
        // fields are used.
        validateExpected(manifest, expectedContentId, expectedProjectId, expectedProfile,
            expectedApiVersion);
        // A false result from the store, meaning missing or corrupted content, stops the launch.
        if (!contentStore.verify(manifest.contentId, manifest))
            throw new MobileDebugError("content_not_ready",
                "Content generation is missing or corrupted; prepare it again");
        // The join is checked only after the content is confirmed.
        validateJoin(manifest, expectedProjectId, join, nowUnixMillis);
    }

    /**
     * Verifies a launch and returns a retention of the verified generation.  The
     * retention is closed again if the join check fails.
     */
    public static MobileDebugContentStore.GenerationRetention verifyAndRetain(
        MobileDebugManifest manifest,
        String expectedContentId,
        String expectedProjectId,
        String expectedProfile,
        String expectedApiVersion,
        MobileDebugJoin join,
        MobileDebugContentStore contentStore,
        long nowUnixMillis) throws MobileDebugError {
        // The expectations are validated before retaining, so a mismatch never takes a retention.
        validateExpected(manifest, expectedContentId, expectedProjectId, expectedProfile, expectedApiVersion);
        MobileDebugContentStore.GenerationRetention retention =
            contentStore.retainVerified(manifest.contentId, manifest);
        // With the success flag, the finally block closes the retention on any exception from
        // validateJoin, runtime ones included. On a normal return the caller owns it and must
        // close it.
        boolean success = false;
        try {
            validateJoin(manifest, expectedProjectId, join, nowUnixMillis);
            success = true;
            return retention;
        } finally {
            if (!success)
                retention.close();
        }
    }

    private static void validateExpected(
        MobileDebugManifest manifest,
        String expectedContentId,
        String expectedProjectId,
        String expectedProfile,
        String expectedApiVersion) throws MobileDebugError {
        if (manifest == null)
            throw new MobileDebugError("content_not_ready", "No trusted content manifest for this launch");
        // Each expected value that is null or empty skips its comparison. An empty
        // expectedProfile, for example, accepts any manifest profile.
        if (expectedContentId != null && expectedContentId.length() > 0 && !manifest.contentId.equals(expectedContentId))
            throw new MobileDebugError("content_mismatch",
                "Manifest content_id " + manifest.contentId + " does not match " + expectedContentId);
        if (expectedProjectId != null && expectedProjectId.length() > 0 && !manifest.projectId.equals(expectedProjectId))
            throw new MobileDebugError("project_mismatch",
                "Manifest project " + manifest.projectId + " does not match " + expectedProjectId);
        if (expectedProfile != null && expectedProfile.length() > 0 && !manifest.profile.equals(expectedProfile))
            throw new MobileDebugError("profile_mismatch",
                "Manifest profile " + manifest.profile + " does not match " + expectedProfile);
        if (expectedApiVersion != null && expectedApiVersion.length() > 0 && !manifest.apiVersion.equals(expectedApiVersion))
            throw new MobileDebugError("api_version_mismatch",
                "Manifest api_version " + manifest.apiVersion + " does not match " + expectedApiVersion);
        // The runtime metadata entry is required whatever the expectations are.
        if (MobileDebugContentStore.runtimeMetadataEntry(manifest) == null)
            throw new MobileDebugError("runtime_metadata_required",
                "Content manifest must contain map_pak_version.json");
    }

    /** Checks an optional join against the manifest and the expected project. */
    private static void validateJoin(MobileDebugManifest manifest,
                                     String expectedProjectId,
                                     MobileDebugJoin join,
                                     long nowUnixMillis) throws MobileDebugError {
        // A null join passes with no further checks.
        if (join == null)
            return;
        // Content id and api_version are always compared with the manifest. The project is
        // compared only when an expected project is given.
        if (!join.contentId.equals(manifest.contentId))
            throw new MobileDebugError("device_content_mismatch", "Join content does not match the generation");
        if (expectedProjectId != null && expectedProjectId.length() > 0 && !join.projectId.equals(expectedProjectId))
            throw new MobileDebugError("project_mismatch", "Join project does not match the pairing");
        if (!join.apiVersion.equals(manifest.apiVersion))
            throw new MobileDebugError("api_version_mismatch", "Join api_version does not match the manifest");
        // Expiry is checked before the slot is parsed.
        join.requireNotExpired(nowUnixMillis);
        try {
            // "0" passes and "-1" fails as negative. "abc", "3000000000" or null fail as not an
            // integer, because parseInt throws NumberFormatException.
            if (Integer.parseInt(join.slotId) < 0)
                throw new MobileDebugError("bad_slot", "Join slot_id is negative");
        } catch (NumberFormatException e) {
            throw new MobileDebugError("bad_slot", "Join slot_id is not an integer");
        }
    }
}
