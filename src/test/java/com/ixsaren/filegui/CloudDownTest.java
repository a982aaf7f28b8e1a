package com.ixsaren.filegui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Nothing listens at the cloud address here.
 */
class CloudDownTest {

    /**
     * Two support requests each end in their own error message, while the CS:ADD connection
     * failure is logged only once. The SL:GET failure is logged separately.
     */
    @Test
    void eachJobEndsInItsOwnMessageAndTheFailureIsLoggedOnce() throws Exception {
        TestServer server = TestServer.start(25565, true);
        server.run("filegui customer-support Steve#1234 help");
        server.await("A programming exception has occurred, reach support if this continues.");
        // Output before this index is skipped, so the first request's message cannot satisfy the
        // second wait.
        int start = server.server.output().size();
        server.run("filegui customer-support Steve#1234 help again");
        server.await(start, "A programming exception has occurred, reach support if this continues.");
        assertEquals(1, server.server.output().stream().filter(line -> line.contains("(CS:ADD) Failed to connect to the Game Cloud.")).count());
        server.await("(SL:GET) Failed to connect to the Game Cloud.");
        server.server.stop();
    }

}
