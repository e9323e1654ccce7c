/*
 * Starts a TestServer with failover enabled to check three cases. With both the database and the
 * site unreachable, the monitor warns players and then stops the server. With the panel answering,
 * the server stays up. With shutdown-timeout 0, the monitor only logs a warning.
 */
package com.torlevel.admin;

import static com.torlevel.admin.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import stubs.host.StubPlayer;

/** With no database and no reachable site, the failover monitor warns and then stops the server. */
class FailoverMonitorTest {

    /**
     * The site URL points at port 1 on localhost, where nothing answers, so every API call fails.
     */
    private static final String DEAD_SITE = "websites:\n  - {name: 主站, url: \"http://127.0.0.1:1/\", key: test-key}\n";

    @Test
    void databaseAndApiDownWarnsThenShutsTheServerDown() throws Exception {
        try (TestServer t = new TestServer(DEAD_SITE
                + "failover: {enabled: true, check-interval: 1, shutdown-timeout: 3, warn-before: 2}\n")) {
            StubPlayer steve = t.server.join("Steve");
            await("shutdown", 40, () -> t.server.isStopped());
            assertTrue(steve.messages().contains("§c§l[MCSW] §e故障保护: 数据库: §c失效 §7| API: §c失效 §7| §e关服倒计时: §c0:02"));
            assertTrue(steve.messages().contains("§c§l[MCSW] §e数据库与后端接口持续失效，服务器即将关闭！"));
        }
    }

    @Test
    void aDatabaseOutageWhileThePanelAnswersKeepsTheServerUp() throws Exception {
        try (TestServer t = new TestServer(TestServer.SITE + "failover: {enabled: true, check-interval: 1, shutdown-timeout: 2}\n")) {
            // the monitor starts 10 s after enable
            Thread.sleep(Math.max(0, 15_000 - (System.currentTimeMillis() - t.plugin.getStartupTime())));
            // Sleeps until 15 s after startup, leaving several 1 s checks after the monitor
            // starts, which is longer than the 2 s shutdown timeout.
            assertFalse(t.server.isStopped());
        }
    }

    @Test
    void aZeroShutdownTimeoutOnlyWarns() throws Exception {
        List<String> logs = new CopyOnWriteArrayList<>();
        Handler capture = new Handler() {
            @Override public void publish(LogRecord r) { logs.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        try (TestServer t = new TestServer(DEAD_SITE + "failover: {enabled: true, check-interval: 60, shutdown-timeout: 0}\n")) {
            // The capture handler is added only after the server is built, so it only sees later
            // records, and finally removes it even when the wait fails.
            Logger.getLogger("").addHandler(capture);
            // With check-interval 60, the warning reports 60 s of outage, and a timeout of 0 must
            // leave the server running.
            await("warning", 40, () -> logs.contains("数据库与API同时失效已持续 60s（仅告警，不关服）"));
            assertFalse(t.server.isStopped());
        } finally {
            Logger.getLogger("").removeHandler(capture);
        }
    }
}
