/*
 * Stops the panel after a first successful push and checks three things: pushes pile up in the
 * local pending_push table, the update check and the exchange fail with the money returned, and
 * the queue is delivered once a new panel answers at the same port. pending reads the queue length
 * straight from the plugin's SQLite connection.
 */
package com.torlevel.admin;

import static com.torlevel.admin.TestServer.KEY;
import static com.torlevel.admin.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import stubs.host.StubPlayer;
import stubs.panel.PanelServer;

/** What the jobs do while the panel doesn't answer, and once it is back. */
class PanelDownTest {

    private static int pending(TestServer t) {
        try (Statement st = t.plugin.getLocalDB().getSqliteConn().createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM pending_push")) {
            return rs.getInt(1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void pushesStayQueuedChecksFailAndExchangesAreRefundedUntilThePanelIsBack() throws Exception {
        try (TestServer t = new TestServer(TestServer.SITE + "update: {enabled: true, check-interval: 3600}\n", "Vault", "LuckPerms")) {
            StubPlayer steve = t.server.join("Steve");
            t.server.console("op Steve");
            await("pushed", () -> t.pushed("plugin/perm-sync").contains("{\"uid\":\"1001\",\"username\":\"Steve\",\"group\":\"admin\"}"));
            // The port is kept so the replacement panel comes up at the URL already written into
            // the plugin's config.
            int port = URI.create(t.panelUrl).getPort();
            t.panel.stop();

            // At least three queued rows show that failed pushes are kept rather than dropped
            // while the panel is stopped.
            await("queued", () -> pending(t) >= 3);
            t.run(steve, "/mcsw admin update", "§c检查失败，请查看后台日志");
            t.server.setEconomyBalance("Steve", 100);
            t.run(steve, "/mcsw exchange 50", "§c兑换服务暂不可用，游戏金钱已退回");
            // The balance set to 100 is still 100 after exchanging 50, so the failed exchange cost
            // the player nothing.
            assertEquals(100, t.plugin.getEconomy().getBalance(steve));

            // The queue size is taken before the restart; the new panel must then receive at least
            // that many perm-sync bodies.
            int queued = pending(t);
            PanelServer again = new PanelServer(KEY, TestServer.panelData(), null);
            again.start(port);
            try {
                await("queue sent", () -> again.pushed("plugin/perm-sync").size() >= queued);
            } finally {
                again.stop();
            }
        }
    }
}
