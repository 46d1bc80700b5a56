/*
 * Tests the protocol's parsing and path rules. Content ids must be plain names, and path segments
 * are percent-encoded as UTF-8. Manifest entry paths resolve under a base only when they are
 * relative, normalised and slash-separated. Manifest, JSON, bootstrap and join parsing each map
 * bad input to a named error code.
 */
package com.github.welnerix.mobiledebug;

import static com.github.welnerix.mobiledebug.TestSupport.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

public class MobileDebugProtocolTest {
    @Test
    public void contentIdsAndEntryPathsStayInside() throws Exception {
        assertTrue(MobileDebugPaths.isSafeContentId("Demo_1.2-x"));
        // These are refused: empty, a leading dot, a slash, a space, "..", a non-ASCII letter and
        // null.
        for (String id : new String[] {"", ".hidden", "a/b", "a b", "..", "ü", null})
            assertFalse(String.valueOf(id), MobileDebugPaths.isSafeContentId(id));
        // The ü becomes its two UTF-8 bytes, %C3%BC, and &, = and the space are escaped too.
        assertEquals("a%26b%3Dc%20%C3%BC", MobileDebugPaths.encodeSegment("a&b=c ü"));
        // Slashes between segments are kept while each segment is encoded.
        assertEquals("paks/a%20b.pak", MobileDebugPaths.encodeRelativePath("paks/a b.pak"));
        assertEquals(new File("/base/paks/a.pak"), MobileDebugPaths.resolveUnder(new File("/base"), "paks/a.pak"));
        // These are refused: empty, absolute, a doubled slash, "." or ".." segments, a backslash
        // and a trailing slash.
        for (String path : new String[] {"", "/a", "a//b", "a/./b", "../a", "a/..", "a\\b", "a/"})
            assertEquals(path, "bad_path", code(() -> MobileDebugPaths.resolveUnder(new File("/base"), path)));
    }

    @Test
    public void manifestAndJsonRefusals() throws Exception {
        String sha = "ab".repeat(32);
        String good = "{\"protocol_version\":1,\"content_id\":\"abc\",\"project_id\":\"p\",\"api_version\":\"7\","
            + "\"profile\":\"dev\",\"files\":[{\"path\":\"a.pak\",\"size\":3,\"sha256\":\"" + sha + "\"}]}";
        // A null expected id accepts whatever content id the manifest has.
        MobileDebugManifest manifest = MobileDebugManifest.parse(good, null);
        assertEquals(3, manifest.files.get(0).size);
        assertEquals("content_mismatch", code(() -> MobileDebugManifest.parse(good, "abd")));
        // An uppercase hash or a negative size gives bad_manifest, a size given as a string or an
        // empty project id gives bad_field, and a top-level array is bad_json.
        assertEquals("bad_manifest", code(() -> MobileDebugManifest.parse(good.replace(sha, sha.toUpperCase()), "abc")));
        assertEquals("bad_manifest", code(() -> MobileDebugManifest.parse(good.replace("\"size\":3", "\"size\":-1"), "abc")));
        assertEquals("bad_field", code(() -> MobileDebugManifest.parse(good.replace("\"size\":3", "\"size\":\"3\""), "abc")));
        assertEquals("bad_field", code(() -> MobileDebugManifest.parse(good.replace("\"project_id\":\"p\"", "\"project_id\":\"\""), "abc")));
        assertEquals("bad_json", code(() -> MobileDebugManifest.parse("[1]", "abc")));
        assertEquals("bad_json", code(() -> MobileDebugJson.parseObject("{\"a\":")));

        Map<String, Object> nested = MobileDebugJson.parseObject("{\"a\":{\"b\":[1,null,\"x\"]}}");
        // Nested objects and arrays parse, numbers come back as Integer and null entries are kept.
        assertEquals(Arrays.asList(1, null, "x"), ((Map<?, ?>) nested.get("a")).get("b"));
        // quote escapes the quote and newline, so parsing returns the original string.
        assertEquals("a\"b\n", MobileDebugJson.parseObject("{\"v\":" + MobileDebugJson.quote("a\"b\n") + "}").get("v"));
        // A bootstrap whose API version or content id differs from the manifest is refused.
        assertEquals("api_version_mismatch", code(() -> MobileDebugBootstrap.parse(MobileDebugJson.parseObject(
            "{\"api_version\":\"8\",\"server\":\"http://h\",\"content_id\":\"abc\"}"), manifest)));
        assertEquals("content_mismatch", code(() -> MobileDebugBootstrap.parse(MobileDebugJson.parseObject(
            "{\"api_version\":\"7\",\"server\":\"http://h\",\"content_id\":\"abd\"}"), manifest)));
    }

    @Test
    public void joinExpiresAndKeepsItsText() throws Exception {
        String text = "{\"content_id\":\"abc\",\"project_id\":\"p\",\"api_version\":\"7\",\"slot_id\":3000000000,"
            + "\"expires_utc\":\"2030-01-01T00:00:00Z\"}";
        MobileDebugJoin join = MobileDebugJoin.parse(text);
        // The slot id is kept as text, so 3000000000, beyond int range, survives, and the raw JSON
        // is kept unchanged.
        assertEquals("3000000000", join.slotId);
        assertEquals(text, join.text);
        // 1893456000000 ms is 2030-01-01T00:00:00Z. One second before it passes, and at that exact
        // instant the join is expired.
        join.requireNotExpired(1893455999000L);
        assertEquals("join_expired", code(() -> join.requireNotExpired(1893456000000L)));
        // An expiry that is not an ISO timestamp gives bad_join.
        assertEquals("bad_join", code(() -> MobileDebugJoin.parse(text.replace("2030-01-01T00:00:00Z", "tomorrow"))));
    }
}
