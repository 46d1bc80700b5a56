/*
 * Runs the content client against a live local server. Before each test, the server is started
 * over a content folder "abc" and a device is paired with the server's pin "1234" to get a device
 * token. The client then fetches the manifest and keeps its second entry, the pak file, for the
 * tests. The tests cover a full download with progress, resuming a partial file, reusing a
 * matching local copy without any request, and refusing a size or hash mismatch. The server is
 * stopped after each test.
 */
package com.github.welnerix.mobiledebug;

import static com.github.welnerix.mobiledebug.TestSupport.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

public class MobileDebugContentClientTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private MobileDebugServer server;
    private File folder;
    private MobileDebugContentClient client;
    private MobileDebugManifest.Entry pak;

    @Before
    public void serve() throws Exception {
        folder = TestSupport.contentFolder(temp.getRoot(), "abc");
        server = new MobileDebugServer(folder, 0, "1234", TestSupport.PROJECT, TestSupport.PROFILE, TestSupport.API);
        // Pairing with the same pin the server was built with yields the device token that the
        // content client sends with its requests.
        String token = new MobileDebugSessionClient(server.address()).pair("1234", "d", "1", "15").deviceToken;
        client = new MobileDebugContentClient(server.address() + "/", token);
        MobileDebugManifest manifest = client.fetchManifest("abc", null);
        // The manifest lists map_pak_version.json first and paks/base.pak second, so index 1 is
        // the pak used below.
        assertEquals(Arrays.asList("map_pak_version.json", "paks/base.pak"), Arrays.asList(manifest.files.get(0).path, manifest.files.get(1).path));
        pak = manifest.files.get(1);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void downloadsAndChecksAFile() throws Exception {
        File target = new File(temp.getRoot(), "out/paks/base.pak");
        // Holds the latest (done, total) pair from the progress callback; an array is used because
        // a lambda cannot assign a local variable.
        long[] last = new long[2];
        // A false result here means the file came from the server; the reuse test below gets true
        // when a local copy was taken instead.
        assertFalse(client.downloadFile("abc", pak, target, Collections.emptyList(), (done, total) -> {
            last[0] = done;
            last[1] = total;
        }, null));
        assertArrayEquals(Files.readAllBytes(new File(folder, "paks/base.pak").toPath()), Files.readAllBytes(target.toPath()));
        // The last progress report must be (size, size), showing that the whole file was counted.
        assertArrayEquals(new long[] {pak.size, pak.size}, last);
        // An unknown id fails at the HTTP level with manifest_http, but a path-like id fails
        // before any request with bad_content_id, and a non-http URL is refused when the client is
        // built.
        assertEquals("manifest_http", code(() -> client.fetchManifest("abd", null)));
        assertEquals("bad_content_id", code(() -> client.fetchManifest("../abc", null)));
        assertEquals("bad_url", code(() -> new MobileDebugContentClient("ftp://h", "")));
    }

    @Test
    public void resumesAPartialFileThroughRange() throws Exception {
        File target = new File(temp.getRoot(), "part.pak");
        byte[] whole = Files.readAllBytes(new File(folder, "paks/base.pak").toPath());
        // Only the first 100 bytes are in place, so the client must ask for the rest rather than
        // start over.
        Files.write(target.toPath(), Arrays.copyOf(whole, 100));
        client.downloadFile("abc", pak, target, null, null);
        assertArrayEquals(whole, Files.readAllBytes(target.toPath()));
        // The last logged request must end in status 206, Partial Content; the whole log is the
        // failure message.
        assertTrue(server.requests.toString(), server.requests.get(server.requests.size() - 1).endsWith(" 206"));
    }

    @Test
    public void reusesAVerifiedLocalCopy() throws Exception {
        File stale = new File(temp.getRoot(), "stale");
        // This candidate has the right size but the wrong bytes, so matching on size alone would
        // accept it; the client must check the hash and go on to the real folder.
        TestSupport.write(new File(stale, "paks/base.pak"), "x".repeat((int) pak.size));
        int served = server.requests.size();
        File target = new File(temp.getRoot(), "copy.pak");
        assertTrue(client.downloadFile("abc", pak, target, Arrays.asList(stale, folder), null, null));
        // No new request was logged, so the copy came from disk.
        assertEquals(served, server.requests.size());
        assertArrayEquals(Files.readAllBytes(new File(folder, "paks/base.pak").toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void refusesAMismatchAndDeletesThePartialFile() throws Exception {
        File target = new File(temp.getRoot(), "bad.pak");
        // One byte short of what the server sends gives size_mismatch, and the target file must
        // not be left behind.
        MobileDebugManifest.Entry shorter = new MobileDebugManifest.Entry(pak.path, pak.size - 1, pak.sha256);
        assertEquals("size_mismatch", code(() -> client.downloadFile("abc", shorter, target, null, null)));
        assertFalse(target.exists());
        // A well-formed 64-digit hash that differs from the real one gives sha256_mismatch, and
        // again the target is removed.
        MobileDebugManifest.Entry otherSha = new MobileDebugManifest.Entry(pak.path, pak.size, "0".repeat(64));
        assertEquals("sha256_mismatch", code(() -> client.downloadFile("abc", otherSha, target, null, null)));
        assertFalse(target.exists());
    }
}
