package com.torlevel.admin;

import static org.junit.jupiter.api.Assertions.assertTimeout;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stubs.host.StubPlayer;
import stubs.host.StubServer;
import stubs.panel.PanelServer;

/** The plugin from target/classes, enabled in the server stand-in against a panel stand-in. */
final class TestServer implements AutoCloseable {

    static final String KEY = "test-key";
    /**
     * Most tests prepend this; {panel} becomes this instance's panel URL when the config is
     * written.
     */
    static final String SITE = "websites:\n  - {name: 主站, url: \"{panel}\", key: test-key, role: primary}\n";
    /**
     * Every sync interval is set to 1 so the jobs run often enough for results to show within an
     * await timeout; {api} becomes the free port chosen below.
     */
    private static final String BASE = "api: {port: {api}}\n"
            + "sync: {game-state-interval: 1, ops-interval: 1, inventory-interval: 1, push-interval: 1,"
            + " pull-interval: 1, delivery-interval: 1, command-poll-interval: 1}\n"
            + "console-stream: {interval: 1}\nchat-sync: {enabled: true, interval: 1}\n";

    final File root;
    final PanelServer panel;
    final String panelUrl;
    final int apiPort;
    final StubServer server;
    final McswAdminPlugin plugin;

    TestServer(String config, String... standIns) throws Exception {
        this(config, panelData(), standIns);
    }

    TestServer(String config, JsonObject data, String... standIns) throws Exception {
        root = Files.createTempDirectory("mcsw").toFile();
        panel = new PanelServer(KEY, data, root);
        // The port returned by start(0) goes into the URL that {panel} is replaced with.
        panelUrl = "http://127.0.0.1:" + panel.start(0) + "/";
        // The plugin's own API port, chosen now so it can be written into the config.
        apiPort = freePort();
        File dataFolder = new File(root, "plugins/mcswadmin");
        dataFolder.mkdirs();
        // Placeholders are replaced after BASE and the test's text are joined, so a test config
        // may use {panel} and {api} too.
        Files.writeString(new File(dataFolder, "config.yml").toPath(),
                (BASE + config).replace("{panel}", panelUrl).replace("{api}", String.valueOf(apiPort)),
                StandardCharsets.UTF_8);
        server = new StubServer(root, List.of(standIns));
        // The cast needs the loaded main class to be McswAdminPlugin; it comes from the compiled
        // classes, so the project must be built first.
        plugin = (McswAdminPlugin) server.load(new File("target/classes"));
        // config.yml is already written, so it is in place when the plugin is enabled.
        server.start();
    }

    /**
     * A fresh object on each call, so a test may add to it, as SitesTest does with commands,
     * without affecting other tests.
     */
    static JsonObject panelData() {
        return JsonParser.parseString("{\"site_name\":\"我的服务器\",\"editor_url\":\"http://127.0.0.1/editor\","
                + "\"users\":[{\"username\":\"Steve\",\"uid\":\"1001\",\"allowed\":true},"
                + "{\"username\":\"Admin\",\"uid\":\"1003\",\"allowed\":true},"
                + "{\"username\":\"Alex\",\"uid\":\"1002\",\"allowed\":false,\"reason\":\"账号待审核\"}],"
                + "\"bans\":[{\"username\":\"Griefer\",\"reason\":\"恶意破坏\"}],"
                + "\"redeem_codes\":[{\"code\":\"0123456789ABCDEF0123456789ABCDEF\",\"item_name\":\"VIP礼包\"}],"
                + "\"exchange_rate\":0.1,"
                + "\"groups\":[{\"id\":1,\"name\":\"default\",\"display_name\":\"默认\",\"permissions\":[],\"inherits\":0},"
                + "{\"id\":2,\"name\":\"vip\",\"display_name\":\"VIP\",\"permissions\":[\"essentials.fly\"],\"inherits\":1}],"
                + "\"player_groups\":[{\"username\":\"Steve\",\"group_name\":\"vip\"},{\"username\":\"Admin\",\"group_name\":\"default\"}],"
                + "\"update\":{\"version\":\"1.1.0\",\"changelog\":\"修复若干问题\",\"file\":\"update.jar\"}}")
                .getAsJsonObject();
    }

    /** Every body the panel kept for the endpoint, as one text. */
    String pushed(String endpoint) {
        // The list's text, such as [{...}, {...}], so tests can use contains or endsWith on the
        // bodies.
        return panel.pushed(endpoint).toString();
    }

    /** Runs the player's command and waits for a message containing expected. */
    void run(StubPlayer p, String command, String expected) {
        // Only messages after this index count, so an older message with the same text can't end
        // the wait.
        int before = p.messages().size();
        server.chat(p.getName(), command);
        awaitMessage(p, before, expected);
    }

    /** As run, while the panel is slow; fails if the command holds up the main thread until it answers. */
    void runWhilePanelIsSlow(StubPlayer p, String command, String expected) throws InterruptedException {
        holdPanel();
        int before = p.messages().size();
        // assertTimeout runs chat and fails if it took over 2 s; with the panel held for 3 s, a
        // command that waits for the panel on this thread goes over.
        assertTimeout(Duration.ofSeconds(2), () -> server.chat(p.getName(), command));
        awaitMessage(p, before, expected);
    }

    private static void awaitMessage(StubPlayer p, int before, String expected) {
        // With before at 5 and 7 messages now, only messages 5 and 6 are searched for the expected
        // text.
        await(expected, () -> p.messages().subList(before, p.messages().size()).stream().anyMatch(m -> m.contains(expected)));
    }

    /** Keeps the panel from answering for 3 s, as a slow site does; returns once that has begun. */
    void holdPanel() throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> {
            // The monitor is taken before the latch is counted down, so by the time holdPanel
            // returns the hold is already in place.
            synchronized (panel) {
                held.countDown();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) {
                    // released early
                }
            }
        }).start();
        held.await();
    }

    static void await(String what, BooleanSupplier condition) {
        // Default timeout of 20 seconds.
        await(what, 20, condition);
    }

    static void await(String what, int seconds, BooleanSupplier condition) {
        // With seconds at 20 the deadline is 20000 ms ahead; a condition that is already true
        // returns at once, otherwise it is retested every 100 ms and the test fails once the
        // deadline passes.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for: " + what);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Interruption ends the wait with an unchecked exception so callers need no throws
                // clause.
                throw new IllegalStateException(e);
            }
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose; the socket is closed on return, so that number is free
        // when it is written into the config.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Override
    public void close() {
        // The server goes first, so pushes the plugin makes on shutdown can still reach a running
        // panel.
        server.shutdown();
        panel.stop();
    }
}
