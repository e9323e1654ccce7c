package com.torlevel.admin;

import static com.torlevel.admin.TestServer.await;

import org.junit.jupiter.api.Test;

import stubs.host.StubPlayer;

class VaultPermSyncTest {

    @Test
    void websiteGroupsAreSetThroughVaultLeavingMatchingPlayersAlone() throws Exception {
        try (TestServer t = new TestServer(TestServer.SITE + "vault-perm-sync: {enabled: true, interval: 3600}\n", "Vault")) {
            StubPlayer steve = t.server.join("Steve");
            t.server.join("Admin");
            await("vip", 40, () -> "vip".equals(t.server.standIns().groupOf(steve.getUniqueId())));
            await("logged", () -> t.pushed("plugin/console").contains("Vault同步: 已同步 1 个玩家分组（跳过 1 已正确）"));
        }
    }
}
