/*
 * Tests how launch command lines are built, read back and checked. A bootstrap line carries the
 * context and join paths, the server URL, and a server value of "mobiledebug-" plus the content id
 * that names the generation. splitCommandLine reads such a comma-separated line of "-key=value"
 * items back into a map. The tests also cover the join line's range checks, the small set of
 * operator arguments that are accepted, and the exact shape an isolated installer command must
 * have.
 */
package com.github.welnerix.mobiledebug;

import static com.github.welnerix.mobiledebug.TestSupport.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;

public class MobileDebugLaunchTest {
    /**
     * A minimal manifest for content "abc" at API version 7 with no files; the bootstrap is parsed
     * against it.
     */
    private static final String MANIFEST = "{\"protocol_version\":1,\"content_id\":\"abc\",\"project_id\":\"p\","
        + "\"api_version\":\"7\",\"profile\":\"dev\",\"files\":[]}";

    /**
     * Builds a bootstrap for content "abc" at API 7 pointing at the given server URL; the
     * lifecycle and overlay tests reuse it.
     */
    static MobileDebugBootstrap bootstrap(String server) throws MobileDebugError {
        return MobileDebugBootstrap.parse(MobileDebugJson.parseObject("{\"api_version\":\"7\",\"server\":"
            + MobileDebugJson.quote(server) + ",\"content_id\":\"abc\"}"), MobileDebugManifest.parse(MANIFEST, "abc"));
    }

    @Test
    public void bootstrapLineReadsBackAndSelectsItsGeneration() throws Exception {
        String line = MobileDebugLaunch.buildBootstrapCommandLine(bootstrap("http://host:9"),
            "/data/runs/r1/context.json", "/data/runs/r1/join.json");
        // Items with no "=" read back as empty strings, such as mobile_debug and
        // mobile_debug_public_tag.
        Map<String, String> args = MobileDebugLaunch.splitCommandLine(line);
        assertEquals("/data/runs/r1/context.json", args.get("mobile_debug_context"));
        assertEquals("", args.get("mobile_debug"));
        assertEquals("mobiledebug-abc", args.get("server"));
        assertEquals("http://host:9", args.get("http"));
        assertEquals("", args.get("mobile_debug_public_tag"));
        // The selection must name the same generation. A tag of beta is refused, while
        // "-Tag='formal'", with a capitalised key and a quoted value, is accepted.
        assertTrue(MobileDebugLaunch.matchesNativeSelection(line, "mobiledebug-abc"));
        assertFalse(MobileDebugLaunch.matchesNativeSelection(line, "mobiledebug-abd"));
        assertFalse(MobileDebugLaunch.matchesNativeSelection(line + ",-tag=beta", "mobiledebug-abc"));
        assertTrue(MobileDebugLaunch.matchesNativeSelection(line + ",-Tag='formal'", "mobiledebug-abc"));

        // A comma or "=" inside a value would change how the line splits, so both are refused, as
        // is an empty join path.
        assertEquals("bad_value", code(() -> MobileDebugLaunch.buildBootstrapCommandLine(bootstrap("http://a,b"), "/c", "/j")));
        assertEquals("bad_value", code(() -> MobileDebugLaunch.buildBootstrapCommandLine(bootstrap("http://a"), "/c=d", "/j")));
        assertEquals("bad_value", code(() -> MobileDebugLaunch.buildBootstrapCommandLine(bootstrap("http://a"), "/c", "")));
    }

    @Test
    public void joinLineRefusesBadInputs() throws Exception {
        String line = MobileDebugLaunch.buildCommandLine("mobiledebug-abc", "/j", 5, 0, "10.0.0.1", 7000);
        assertEquals("mobiledebug-abc", MobileDebugLaunch.splitCommandLine(line).get("server"));
        // A bare content id gets the "mobiledebug-" prefix, while a path-like one is refused.
        assertEquals("mobiledebug-abc", MobileDebugLaunch.splitCommandLine(
            MobileDebugLaunch.buildCommandLine("abc", "/j", 5, 0, "h", 1)).get("server"));
        assertEquals("bad_generation", code(() -> MobileDebugLaunch.buildCommandLine("../x", "/j", 5, 0, "h", 1)));
        assertEquals("bad_value", code(() -> MobileDebugLaunch.buildCommandLine("abc", "/j", 5, 0, "h h", 1)));
        // Port 65536 is one past 65535. User 0 and 2147483648, one past the int maximum, are both
        // refused, as is slot -1.
        assertEquals("bad_host", code(() -> MobileDebugLaunch.buildCommandLine("abc", "/j", 5, 0, "h", 65536)));
        assertEquals("bad_user", code(() -> MobileDebugLaunch.buildCommandLine("abc", "/j", 0, 0, "h", 1)));
        assertEquals("bad_user", code(() -> MobileDebugLaunch.buildCommandLine("abc", "/j", 2147483648L, 0, "h", 1)));
        assertEquals("bad_slot", code(() -> MobileDebugLaunch.buildCommandLine("abc", "/j", 5, -1, "h", 1)));
    }

    @Test
    public void operatorArgumentsFollowTheirRules() throws Exception {
        // A 64-character lowercase hex string, the form the manifest hash argument must take.
        String sha = "0123456789abcdef".repeat(4);
        // Empty operator arguments return the very same base string, not a copy.
        assertSame("-a", MobileDebugLaunch.withOperatorArguments("-a", ""));
        assertEquals("-a,-host_network=tcp", MobileDebugLaunch.withOperatorArguments("-a", "-host_network=tcp"));
        assertEquals("-a,-runeclr,-runeclr_runtime=/r,-runeclr_app=/p,-runeclr_manifest=/m,-runeclr_manifest_sha256=" + sha,
            MobileDebugLaunch.withOperatorArguments("-a",
                "-runeclr,-runeclr_runtime=/r,-runeclr_app=/p,-runeclr_manifest=/m,-runeclr_manifest_sha256=" + sha));
        // These are refused: udp, a repeated key, -runeclr without its companions or with a value,
        // an unknown key, empty items, an uppercase hash, and a runtime path that contains ".." or
        // is relative.
        for (String refused : new String[] {"-host_network=udp", "-host_network=tcp,-host_network=tcp", "-runeclr",
            "-runeclr=1", "-other", "-host_network=tcp,,", "-runeclr_manifest_sha256=" + sha.toUpperCase(),
            "-runeclr,-runeclr_runtime=/data/../r,-runeclr_app=/p,-runeclr_manifest=/m,-runeclr_manifest_sha256=" + sha,
            "-runeclr,-runeclr_runtime=r,-runeclr_app=/p,-runeclr_manifest=/m,-runeclr_manifest_sha256=" + sha})
            assertEquals(refused, "bad_operator_args", code(() -> MobileDebugLaunch.withOperatorArguments("-a", refused)));
    }

    @Test
    public void installerCommandHasExactlyItsShape() {
        String line = "-runeclr,-runeclr_install,-editor_server_debug,-no_update,-runeclr_runtime=/r,-runeclr_app=/a,"
            + "-runeclr_manifest=/m,-runeclr_manifest_sha256=s,-runeclr_install_package=p,"
            + "-runeclr_install_policy_sha256=q,-host_ip=h,-host_port=1,-headless_project_id=x";
        // The key case and quotes may vary, but an extra argument, a value on a bare flag, or an
        // empty port breaks the shape.
        assertTrue(MobileDebugLaunch.isIsolatedInstallerCommand(line));
        assertTrue(MobileDebugLaunch.isIsolatedInstallerCommand(line.replace("-host_ip=h", "-HOST_IP='h'")));
        assertFalse(MobileDebugLaunch.isIsolatedInstallerCommand(line + ",-env=game"));
        assertFalse(MobileDebugLaunch.isIsolatedInstallerCommand(line.replace("-no_update", "-no_update=1")));
        assertFalse(MobileDebugLaunch.isIsolatedInstallerCommand(line.replace("-host_port=1", "-host_port=")));
    }
}
