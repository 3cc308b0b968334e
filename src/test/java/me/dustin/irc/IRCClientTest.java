/*
 * Each test runs against a ChatServer started on a port the operating system picks, with admin
 * login root/secret and heartbeats every 200 ms; afterwards every client the test created is
 * disconnected and the server is stopped. Tests drive clients through Peer, whose consumers feed
 * blocking queues. They wait with next (one item, up to 5 s), await (polls a condition for up to 5
 * s) or awaitServerLog (reads the server's log queue).
 */
package me.dustin.irc;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import me.dustin.irc.stub.ChatServer;

/**
 * Each job of IRCClient end to end, against the stand-in chat server on a free port of 127.0.0.1.
 */
class IRCClientTest {
    /**
     * The server adds lines here from its event loop thread, and awaitServerLog takes them off in
     * order.
     */
    private final BlockingQueue<String> serverLog = new LinkedBlockingQueue<>();
    private final List<Peer> peers = new ArrayList<>();
    private ChatServer server;
    private int port;

    /** A client with what its message and disconnect consumers receive. */
    private static class Peer {
        final IRCClient client;
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>(), disconnects = new LinkedBlockingQueue<>();

        Peer(String name) {
            client = new IRCClient(name);
            client.setMessageConsumer(messages::add);
            client.setDisconnectConsumer(disconnects::add);
        }
    }

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the operating system choose a free port, and start returns the one actually
        // bound. The short heartbeat interval lets heartbeatIsEchoed finish quickly.
        server = new ChatServer(0, "root", "secret", 200) {
            @Override
            protected void log(String line) {
                serverLog.add(line);
            }
        };
        port = server.start();
    }

    @AfterEach
    void stopServer() {
        // This also runs for peers that have already left or never connected. Calling disconnect
        // on an unconnected client must not throw, as the last line of
        // disconnectClosesOnlyAConnectedClient checks.
        peers.forEach(peer -> peer.client.disconnect());
        server.stop();
    }

    private Peer connect(String name, String host, int port) {
        Peer peer = new Peer(name);
        peers.add(peer);
        peer.client.connect(host, port);
        return peer;
    }

    private Peer join(String name) throws InterruptedException {
        Peer peer = connect(name, "127.0.0.1", port);
        String greeting = next(peer.messages);
        assertEquals("Successfully connected. Username: " + peer.client.getUsername(), greeting);
        // The connected flag is polled, not asserted at once, so the test does not depend on the
        // flag being set before the greeting reaches the consumer.
        await(peer.client::isConnected);
        return peer;
    }

    private Peer joinAsAdmin(String name) throws InterruptedException {
        Peer peer = join(name);
        peer.client.adminLogin("root", "secret");
        assertEquals("Logged in as admin", next(peer.messages));
        return peer;
    }

    private static String next(BlockingQueue<String> queue) throws InterruptedException {
        // Waits up to 5 seconds. A null from poll means the wait timed out, and the test then
        // fails with "nothing arrived".
        String value = queue.poll(5, SECONDS);
        assertNotNull(value, "nothing arrived");
        return value;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 50 ms apart give about 5 seconds. The final assert checks again, so a
        // condition that turned true during the last sleep still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void awaitServerLog(String line) throws InterruptedException {
        // Lines that don't match are consumed and skipped, such as "listening on port" and "start
        // connection from". Each step waits up to 5 s, so the test fails if 5 s pass with no line
        // arriving.
        while (!next(serverLog).startsWith(line)) {
        }
    }

    private static void awaitUsers(Peer peer, String... users) throws InterruptedException {
        // Arrays.equals compares in order, so the names must arrive in join order.
        await(() -> Arrays.equals(users, peer.client.getUsers()));
    }

    @Test
    void joinTakesTheNameTheServerSettles() throws InterruptedException {
        assertEquals("Bob", join("Bob").client.getUsername());
        // The second "Bob" cannot take a name already online and is settled as "Bob1".
        assertEquals("Bob1", join("Bob").client.getUsername());
    }

    @Test
    void chatReachesEveryClient() throws InterruptedException {
        Peer alice = join("Alice"), bob = join("Bob");
        // Non-ASCII text checks that UTF-8 strings survive the round trip. Because chat is
        // broadcast, the sender gets its own line as well.
        alice.client.sendMessage("héllo, 世界");
        assertEquals("Alice: héllo, 世界", next(bob.messages));
        assertEquals("Alice: héllo, 世界", next(alice.messages));
    }

    @Test
    void userListFollowsJoinAndLeave() throws InterruptedException {
        Peer alice = join("Alice"), bob = join("Bob");
        awaitUsers(alice, "Alice", "Bob");
        bob.client.disconnect();
        awaitUsers(alice, "Alice");
    }

    @Test
    void heartbeatIsEchoed() throws InterruptedException {
        join("Alice");
        awaitServerLog("Alice answered heartbeat");
    }

    @Test
    void disconnectClosesOnlyAConnectedClient() throws InterruptedException {
        Peer alice = join("Alice");
        alice.client.disconnect();
        assertFalse(alice.client.isConnected());
        awaitServerLog("Alice disconnected: Client disconnected");

        // This client never connected; the call must simply return.
        new IRCClient("Nobody").disconnect();
    }

    @Test
    void unknownHostDisconnects() throws InterruptedException {
        // A malformed name fails to resolve without a DNS lookup, which CI can't count on.
        Peer lost = connect("Lost", "[no-such-host", port);
        // An unresolvable host reaches the disconnect consumer with this fixed reason.
        assertEquals("Unknown Host", next(lost.disconnects));
        assertFalse(lost.client.isConnected());
    }

    @Test
    void adminCallsNeedALogin() throws InterruptedException {
        Peer mallory = join("Mallory"), bob = join("Bob");
        // A wrong password leaves Mallory without admin rights, so the kick below is refused and
        // Bob stays listed and connected.
        mallory.client.adminLogin("root", "wrong");
        assertEquals("Login failed", next(mallory.messages));
        mallory.client.kick("Bob", "spam");
        assertEquals("You are not an admin", next(mallory.messages));
        awaitUsers(mallory, "Mallory", "Bob");
        assertTrue(bob.client.isConnected());
    }

    @Test
    void kickDisconnectsTheTarget() throws InterruptedException {
        Peer admin = joinAsAdmin("Admin"), bob = join("Bob");
        admin.client.kick("Bob", "spam");
        assertEquals("Kicked: spam", next(bob.disconnects));
        await(() -> !bob.client.isConnected());
        awaitUsers(admin, "Admin");
    }

    @Test
    void banDisconnectsAndKeepsTheNameOut() throws InterruptedException {
        Peer admin = joinAsAdmin("Admin"), bob = join("Bob");
        admin.client.ban("Bob", "cheating");
        assertEquals("Banned: cheating", next(bob.disconnects));
        await(() -> !bob.client.isConnected());

        // The ban is checked before the name joins, so the second connection gets no greeting and
        // only the ban reason.
        Peer again = connect("Bob", "127.0.0.1", port);
        assertEquals("Banned: cheating", next(again.disconnects));
        assertTrue(again.messages.isEmpty());
        assertFalse(again.client.isConnected());
    }

    @Test
    void muteSilencesTheTarget() throws InterruptedException {
        Peer admin = joinAsAdmin("Admin"), bob = join("Bob");
        // The duration is in milliseconds, here one minute.
        admin.client.mute("Bob", "noise", 60_000);
        assertEquals("You are muted: noise", next(bob.messages));
        bob.client.sendMessage("can you hear me");
        assertEquals("You are muted: noise", next(bob.messages));
        admin.client.sendMessage("quiet now");
        // Had Bob's line been broadcast, it would have reached Admin first, so this also shows
        // that the muted message went nowhere.
        assertEquals("Admin: quiet now", next(admin.messages));
    }

    @Test
    void grantedAdminCanKick() throws InterruptedException {
        Peer admin = joinAsAdmin("Admin"), carol = join("Carol"), bob = join("Bob");
        admin.client.admin("Carol");
        assertEquals("You are now an admin", next(carol.messages));
        carol.client.kick("Bob", "bye");
        assertEquals("Kicked: bye", next(bob.disconnects));
    }

    @Test
    void silentServerTimesOut() throws Exception {
        // Backlog 1 lets the operating system complete the TCP connect even though nothing
        // accepts, so the client sends its start packet and then hears nothing. The 30 s read
        // timeout should fire well inside the 40 s poll.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Peer peer = connect("Alice", "127.0.0.1", silent.getLocalPort());
            assertEquals("Timed out", peer.disconnects.poll(40, SECONDS));
        }
    }

    @Test
    void refusedConnectReachesTheMessageConsumer() throws Exception {
        int closedPort;
        // Binding and then closing the socket yields a loopback port that is very likely closed,
        // so the connect is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Peer peer = connect("Alice", "127.0.0.1", closedPort);
        // A refused connect is reported through the message consumer, unlike an unknown host,
        // which goes to the disconnect consumer.
        assertTrue(next(peer.messages).contains("Connection refused"));
    }
}
