package com.github.welnerix.mobiledebug;

import static com.github.welnerix.mobiledebug.TestSupport.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.Arrays;

public class MobileDebugSessionClientTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private MobileDebugServer server;
    private MobileDebugSessionClient client;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the OS pick a free port, and address() reports the one actually bound, so
        // the client always targets the right server.
        server = new MobileDebugServer(TestSupport.contentFolder(temp.getRoot(), "abc"), 0, "1234",
            TestSupport.PROJECT, TestSupport.PROFILE, TestSupport.API);
        client = new MobileDebugSessionClient(server.address());
    }

    @After
    public void stop() {
        // Stopping in @After releases the listening socket even when an assertion in the test
        // failed.
        server.stop();
    }

    @Test
    public void pairsWaitsForTheJoinAndFetchesWhatTheLaunchNeeds() throws Exception {
        MobileDebugSessionClient.PairResult pair = client.pair("1234", "dev/1", "123512", "15");
        assertEquals("abc", pair.contentId);
        assertEquals("", pair.trustId);
        client.postStatus(pair.deviceToken, "dev/1", "preparing", null, "123512", 0, null, null);
        assertEquals(Arrays.asList("preparing"), server.statuses);

        MobileDebugManifest manifest = client.fetchManifestByUri(pair.deviceToken, pair.manifestUri, pair.profile);
        assertEquals(2, manifest.files.size());
        assertEquals("profile_mismatch", code(() -> client.fetchManifestByUri(pair.deviceToken, pair.manifestUri, "release")));
        MobileDebugBootstrap bootstrap = client.fetchBootstrap(pair.deviceToken, manifest);
        assertEquals(server.address(), bootstrap.server);

        MobileDebugSessionClient.JoinResult waiting = client.fetchJoin(pair.deviceToken, "dev/1");
        assertTrue(waiting.waiting());
        assertEquals(200, waiting.retryAfterMs);
        MobileDebugSessionClient.JoinResult ready = client.fetchJoin(pair.deviceToken, "dev/1");
        assertTrue(ready.ready());
        assertEquals("1", ready.descriptor.slotId);
        ready.descriptor.requireNotExpired(System.currentTimeMillis());

        client.postLogs(pair.deviceToken, "run-1", "line \"one\"\n");
        assertEquals(Arrays.asList("line \"one\"\n"), server.logs);
        assertEquals("log_snapshot_too_large", code(() -> client.postLogs(pair.deviceToken, "run-1", "x".repeat(70000))));
        assertEquals("device_token_invalid", code(() -> client.postLogs("forged", "run-1", "x")));
        // Unlike postLogs, fetchJoin reports a refused token in the result's errorCode instead of
        // throwing, and the result is then neither ready nor waiting.
        MobileDebugSessionClient.JoinResult refused = client.fetchJoin("forged", "dev/1");
        assertFalse(refused.ready() || refused.waiting());
        assertEquals("device_token_invalid", refused.errorCode);
    }

    @Test
    public void remembersTheDeviceAndResumesWithItsTrust() throws Exception {
        // A wrong code is answered 403 with pairing_code_invalid before any device token or trust
        // is issued.
        assertEquals("pairing_code_invalid", code(() -> client.pair("9999", "d", "1", "15", true)));
        MobileDebugSessionClient.PairResult pair = client.pair("1234", "d", "1", "15", true);
        assertFalse(pair.trustId.isEmpty());
        MobileDebugSessionClient.PairResult resumed = client.resume(pair.serverId, pair.trustId, pair.trustToken, "d", "1", "15");
        assertNotEquals(pair.deviceToken, resumed.deviceToken);
        assertEquals("abc", resumed.contentId);
        // A device token is not the trust token stored for this trust id, so resuming with it is
        // refused.
        assertEquals("trusted_device_invalid",
            code(() -> client.resume(pair.serverId, pair.trustId, pair.deviceToken, "d", "1", "15")));
        // A server address without a scheme is rejected by the client constructor with bad_url.
        assertEquals("bad_url", code(() -> new MobileDebugSessionClient("127.0.0.1:1")));
    }
}
