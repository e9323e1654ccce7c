/*
 * Covers how the plugin picks its site: the old single website section still works, placeholder or
 * missing keys leave it disabled, and with several sites a backup takes over from a stopped
 * primary and hands back once the primary answers again. Monitor sites only receive pushes. The
 * first test also checks that commands waiting on the panel at enable time are cleared, not run,
 * and that shutdown reports the server offline.
 */
package com.torlevel.admin;

import static com.torlevel.admin.TestServer.KEY;
import static com.torlevel.admin.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;

import org.junit.jupiter.api.Test;

import stubs.panel.PanelServer;

/** Site configuration, the first connection, failover between sites, and disabling. */
class SitesTest {

    @Test
    void enableClearsOldCommandsAndDisablePushesTheOfflineStatus() throws Exception {
        JsonObject data = TestServer.panelData();
        // One command is waiting on the panel when the plugin enables; the test expects it to be
        // dropped.
        data.add("commands", JsonParser.parseString("[{\"id\":7,\"command\":\"say 旧命令\",\"type\":\"console\"}]"));
        try (TestServer t = new TestServer(TestServer.SITE, data)) {
            assertTrue(t.plugin.isEnabled());
            await("cleared", () -> t.pushed("plugin/console").contains("启动时已清除 1 条待处理命令"));
            // No command-result body means the cleared command was never executed.
            assertTrue(t.panel.pushed("plugin/command-result").isEmpty());
            t.server.shutdown();
            // The list text ends with "]", so endsWith checks the last server-status body, the one
            // sent on shutdown, showing nobody online.
            assertTrue(t.pushed("plugin/server-status").endsWith("{\"online\":0,\"players_online\":0}]"));
        }
    }

    @Test
    void legacyWebsiteSectionIsTheMainSiteWhenNoListIsGiven() throws Exception {
        // Only the single website section is given, with no websites list, and it still becomes
        // the active site named 主站.
        try (TestServer t = new TestServer("website: {url: \"{panel}\", key: test-key}\n")) {
            await("connected", () -> t.plugin.getMultiSite().getActive() != null);
            assertEquals("主站", t.plugin.getMultiSite().getActive().getName());
        }
    }

    @Test
    void unsetSiteKeysDisableThePlugin() throws Exception {
        // A key of change-me-please here, and no site at all in the second case, leave the plugin
        // disabled after start.
        try (TestServer t = new TestServer("websites:\n  - {name: 主站, url: \"{panel}\", key: change-me-please}\n")) {
            assertFalse(t.plugin.isEnabled());
        }
        try (TestServer t = new TestServer("")) {
            assertFalse(t.plugin.isEnabled());
        }
    }

    @Test
    void backupTakesOverFromADownPrimaryUntilItComesBackAndMonitorsOnlyGetPushes() throws Exception {
        PanelServer backup = new PanelServer(KEY, TestServer.panelData(), null);
        PanelServer monitor = new PanelServer(KEY, TestServer.panelData(), null);
        // Backup and monitor panels are started first, each on a free port, so their URLs can go
        // into the config; the primary comes in through {panel}.
        String sites = "websites:\n  - {name: 主站, url: \"{panel}\", key: test-key}\n"
                + "  - {name: 备用, url: \"http://127.0.0.1:" + backup.start(0) + "/\", key: test-key, role: backup}\n"
                + "  - {name: 监控, url: \"http://127.0.0.1:" + monitor.start(0) + "/\", key: test-key, role: monitor}\n";
        try (TestServer t = new TestServer(sites)) {
            await("primary", () -> t.plugin.getMultiSite().getActive() != null);
            assertEquals("主站", t.plugin.getMultiSite().getActive().getName());
            int port = URI.create(t.panelUrl).getPort();
            t.panel.stop();
            // Failover gets 60 seconds instead of the default 20.
            await("backup active", 60, () -> "备用".equals(t.plugin.getMultiSite().getActive().getName()));
            await("pushes reach the backup", () -> !backup.pushed("plugin/server-status").isEmpty());

            PanelServer primary = new PanelServer(KEY, TestServer.panelData(), null);
            primary.start(port);
            // pingAll is called directly, so the switch back to 主站 is asserted as soon as it
            // returns rather than polled.
            t.plugin.getMultiSite().pingAll();
            assertEquals("主站", t.plugin.getMultiSite().getActive().getName());
            primary.stop();
            // The monitor got status pushes but no register call, while the backup, which was
            // active for a while, was registered with.
            assertFalse(monitor.pushed("plugin/server-status").isEmpty());
            assertTrue(monitor.pushed("plugin/register").isEmpty());
            assertFalse(backup.pushed("plugin/register").isEmpty());
        } finally {
            backup.stop();
            monitor.stop();
        }
    }
}
