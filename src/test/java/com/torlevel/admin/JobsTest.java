/*
 * Starts one TestServer shared by every test and checks each job of the plugin from the outside.
 * Commands, deliveries, edits and groups are queued on the panel; players join, chat and run
 * commands; and the test then waits for what the plugin pushes back or changes in game. State
 * carries across tests: balances, inventories, groups, the edited config and the update folder.
 * Only the command-polling test has @Order, so it runs first, within the startup grace.
 */
package com.torlevel.admin;

import static com.torlevel.admin.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeout;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.host.StubPlayer;

/** The jobs on one server with every stand-in plugin: Steve is a linked player, Admin a linked op. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {

    static TestServer t;
    static StubPlayer steve;
    static StubPlayer admin;

    @BeforeAll
    static void start() throws Exception {
        // Turns on the update check with a long interval and sets placeholder sync to push two
        // keys every second. The listed plugin names are installed next to this plugin.
        t = new TestServer(TestServer.SITE + "update: {enabled: true, check-interval: 3600}\n"
                + "placeholder-sync: {interval: 1, keys: ['%player_name%', '%player_level%']}\n",
                "Vault", "LuckPerms", "AuthMe", "PlaceholderAPI");
        // Waits for the first register push before any player joins, so the joins happen after the
        // plugin has connected.
        await("registered after clearing old commands", () -> !t.panel.pushed("plugin/register").isEmpty());
        steve = t.server.join("Steve");
        admin = t.server.join("Admin");
        // Making Admin an op here is what the audit test, the ops push and every admin-only
        // command rely on.
        t.server.console("op Admin");
    }

    @AfterAll
    static void stop() {
        t.close();
    }

    @Test
    void firstConnectionRegistersWithTheSite() {
        // The register body must carry this server's API port and the server name.
        await("register", () -> t.pushed("plugin/register").contains("\"api_url\":\"http://127.0.0.1:" + t.apiPort + "\""));
        assertTrue(t.pushed("plugin/register").contains("\"server_name\":\"StubServer\""));
    }

    @Test
    @Order(1) // within the 30 s startup grace
    void commandPollingRunsPanelCommandsAfterTheStartupGrace() throws Exception {
        // Queued during the grace period. The last assertion checks that no result ever comes back
        // for this id.
        int early = t.panel.queueCommand("console", "say 太早");
        await("grace clears", () -> t.pushed("plugin/console").contains("启动宽限期"));
        // Sleeps until 31 s after startup, one second past the grace, before queuing the commands
        // that have to run.
        Thread.sleep(Math.max(0, 31_000 - (System.currentTimeMillis() - t.plugin.getStartupTime())));

        int console = t.panel.queueCommand("console", "say 大家好");
        int player = t.panel.queueCommand("player", "Steve:mcsw help");
        int missing = t.panel.queueCommand("player", "Nobody:mcsw help");
        int chat = t.panel.queueCommand("chat_broadcast", "{\"username\":\"网站用户\",\"message\":\"hi\"}");
        // Four results are expected: the console say, the player command, the command for an
        // absent player, and the chat broadcast.
        await("results", () -> t.panel.pushed("plugin/command-result").size() >= 4);
        String results = t.pushed("plugin/command-result");
        assertTrue(results.contains("{\"id\":" + console + ",\"status\":1"), results);
        assertTrue(results.contains("{\"id\":" + player + ",\"status\":1"), results);
        // A player command for someone not online must come back with status 2 and the player's
        // name in the message.
        assertTrue(results.contains("{\"id\":" + missing + ",\"status\":2,\"result\":\"Player not found: Nobody\""), results);
        assertTrue(results.contains("{\"id\":" + chat + ",\"status\":1"), results);
        assertFalse(results.contains("{\"id\":" + early + ","), results);
        // The broadcast reaches players as a colored line in the form "[网站] <user>: <message>".
        assertTrue(steve.messages().contains("§b[网站] 网站用户: hi"));
        assertTrue(steve.messages().stream().anyMatch(m -> m.contains("大家好")));
    }

    /**
     * Calls the plugin's HTTP API on apiPort with a Bearer key. Any method other than POST sends a
     * GET, and the body is ignored.
     */
    private static HttpResponse<String> api(String method, String path, String body, String key) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + t.apiPort + path))
                .header("Authorization", "Bearer " + key);
        req = "POST".equals(method) ? req.POST(HttpRequest.BodyPublishers.ofString(body)) : req.GET();
        return HttpClient.newHttpClient().send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject apiJson(String method, String path, String body) throws Exception {
        // Uses the configured key and expects the response body to be a JSON object.
        return JsonParser.parseString(api(method, path, body, TestServer.KEY).body()).getAsJsonObject();
    }

    @Test
    void httpApiServesStatusPlayersAndCommands() throws Exception {
        // A wrong key is refused with HTTP 401.
        assertEquals(401, api("GET", "/status", null, "wrong").statusCode());
        // Steve and Admin are online, so the count is 2.
        assertEquals(2, apiJson("GET", "/status", null).getAsJsonObject("data").get("online").getAsInt());
        assertTrue(apiJson("GET", "/players", null).toString().contains("\"name\":\"Steve\""));
        assertTrue(apiJson("POST", "/command", "{\"command\":\"say 来自API\"}").getAsJsonObject("data").get("success").getAsBoolean());
        await("broadcast", () -> steve.messages().stream().anyMatch(m -> m.contains("来自API")));
    }

    @Test
    void economyEndpointReadsAndWithdrawsAndRefusesBadAmounts() throws Exception {
        t.server.setEconomyBalance("Steve", 50);
        assertEquals(50, apiJson("GET", "/economy?username=Steve", null).getAsJsonObject("data").get("balance").getAsDouble());
        JsonObject ok = apiJson("POST", "/economy", "{\"username\":\"Steve\",\"amount\":20}");
        assertEquals(30, ok.getAsJsonObject("data").get("balance_after").getAsDouble());
        // These codes are in the JSON body. Overdrawing gives 402 and an amount of 0 gives 400,
        // and neither changes the balance, which stays at 30.
        assertEquals(402, apiJson("POST", "/economy", "{\"username\":\"Steve\",\"amount\":100}").get("code").getAsInt());
        assertEquals(400, apiJson("POST", "/economy", "{\"username\":\"Steve\",\"amount\":0}").get("code").getAsInt());
        assertEquals(30, t.plugin.getEconomy().getBalance(steve));

        // A withdrawal that comes while the game is changing the balance waits for the main thread
        FutureTask<JsonObject> withdraw = new FutureTask<>(() -> apiJson("POST", "/economy", "{\"username\":\"Steve\",\"amount\":10}"));
        // The block holds the main thread: it reads 30, starts the withdrawal on another thread,
        // sleeps 1 s, then sets 35. A withdrawal that ran at once would leave 20, which would then
        // be overwritten to 35. One that waits for the main thread sees 35 and leaves 25.
        t.server.getScheduler().callSyncMethod(t.plugin, () -> {
            double before = t.plugin.getEconomy().getBalance(steve);
            new Thread(withdraw).start();
            Thread.sleep(1000);
            t.server.setEconomyBalance("Steve", before + 5);
            return null;
        }).get();
        assertEquals(25, withdraw.get().getAsJsonObject("data").get("balance_after").getAsDouble());
        assertEquals(25, t.plugin.getEconomy().getBalance(steve));
    }

    @Test
    void preLoginKicksBannedAndNotAllowedPlayersAndCachesTheUid() {
        // join returns null for a refused player, and each must be kicked with the reason taken
        // from the panel's data.
        assertNull(t.server.join("Griefer"));
        assertEquals("恶意破坏", t.server.kickMessage("Griefer"));
        assertNull(t.server.join("Alex"));
        assertEquals("账号待审核", t.server.kickMessage("Alex"));
        // The pre-login check must have cached Steve's uid 1001.
        assertEquals("1001", t.plugin.getUidCache().get(steve.getUniqueId()));
    }

    /** Before the plugin sees Notch join: drops his uid, as if the pre-login check had failed, and makes the panel slow. */
    public static class PreLoginFailedAndPanelSlow implements Listener {
        /**
         * LOWEST priority is called first, so the uid is gone and the panel is held before
         * handlers at higher priorities see the join.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onJoin(PlayerJoinEvent e) throws InterruptedException {
            if (!e.getPlayer().getName().equals("Notch")) return;
            t.plugin.getUidCache().remove(e.getPlayer().getUniqueId());
            t.holdPanel();
        }
    }

    @Test
    void joinReportsOnlineAndCountsDownUntilLoginAndQuitReportsOffline() throws Exception {
        // Adds an allowed user with uid 1004 to the panel data, so the pre-login check lets this
        // player in.
        t.panel.data().getAsJsonArray("users").add(JsonParser.parseString("{\"username\":\"Notch\",\"uid\":\"1004\",\"allowed\":true}"));
        t.server.registerEvents(new PreLoginFailedAndPanelSlow(), t.plugin);
        // The join must finish within 2 s even while the panel is held.
        StubPlayer notch = assertTimeout(Duration.ofSeconds(2), () -> t.server.join("Notch"));
        // The online state must still be pushed with uid 1004, even though the listener removed
        // the uid from the cache.
        await("online", () -> t.pushed("plugin/game-state").contains("{\"uid\":\"1004\",\"online\":true}"));
        // Before login, the action bar counts down from 5:00.
        await("countdown", () -> notch.actionBar().stream().anyMatch(m -> m.contains("请登录 我的服务器，剩余时间 5:00")));
        t.server.login("Notch");
        // The first 1.5 s lets any update already under way arrive. After that the number of
        // action-bar messages must not grow, which shows the countdown stopped at login.
        Thread.sleep(1500);
        int shown = notch.actionBar().size();
        Thread.sleep(1500);
        assertEquals(shown, notch.actionBar().size());
        t.server.quit("Notch");
        await("offline", () -> t.pushed("plugin/game-state").contains("{\"uid\":\"1004\",\"online\":false}"));
        // Quitting must clear the player's cached uid.
        assertNull(t.plugin.getUidCache().get(notch.getUniqueId()));
    }

    @Test
    void chatConsoleSayAndPlayerSayArePushed() {
        t.server.chat("Steve", "大家好呀");
        t.server.console("say 服务器公告");
        t.server.chat("Steve", "/say 我来了");
        // Expected forms: chat goes out with the player's uid; a console say goes out with an
        // empty uid and the name Server; a player's /say goes out with his uid and only the text
        // after the command.
        await("chat", () -> t.pushed("plugin/chat-sync").contains("{\"uid\":\"1001\",\"username\":\"Steve\",\"message\":\"大家好呀\"}")
                && t.pushed("plugin/chat-sync").contains("{\"uid\":\"\",\"username\":\"Server\",\"message\":\"服务器公告\"}")
                && t.pushed("plugin/chat-sync").contains("{\"uid\":\"1001\",\"username\":\"Steve\",\"message\":\"我来了\"}"));
    }

    @Test
    void opAndLuckPermsCommandsAreAudited() {
        // The op given in start() is audited with a lowercased target and the console as operator.
        await("op", () -> t.pushed("plugin/audit").contains("{\"action\":\"game_op_add\",\"target\":\"admin\",\"operator\":\"控制台\",\"detail\":\"OP提权\"}"));
        // Two LuckPerms commands, one on a user and one on a group, must each produce an audit
        // entry with the lowercased target.
        t.server.chat("Admin", "/lp user Steve parent set default");
        t.server.chat("Admin", "/lp group vip permission set fly.use true");
        await("lp", () -> t.pushed("plugin/audit").contains("{\"action\":\"lp_group_set\",\"target\":\"steve\",\"operator\":\"Admin\",\"detail\":\"设置权限组: default\"}")
                && t.pushed("plugin/audit").contains("{\"action\":\"lp_group_perm_set\",\"target\":\"vip\",\"operator\":\"Admin\",\"detail\":\"组设置权限: fly.use = true\"}"));
    }

    @Test
    void gameStateOfLinkedPlayersAndServerStatusArePushed() {
        steve.setLevel(7);
        // The game-state push must carry Steve's new level.
        await("game state", () -> t.pushed("plugin/game-state").contains("\"uid\":\"1001\",\"online\":true,\"level\":7,"));
        await("server status", () -> t.pushed("plugin/server-status").contains("{\"online\":1,\"players_online\":"));
    }

    @Test
    void inventoryOfLinkedPlayersIsPushed() {
        steve.getInventory().setItem(0, new ItemStack(Material.TORCH, 16));
        steve.getEnderChest().setItem(3, new ItemStack(Material.BREAD, 2));
        // The hotbar slot and the ender chest slot are each reported under their own region name.
        await("inventory", () -> t.pushed("plugin/inventory-data").contains("{\"region\":\"hotbar\",\"slot\":0,\"material\":\"TORCH\",\"amount\":16,\"durability\":0}")
                && t.pushed("plugin/inventory-data").contains("{\"region\":\"enderchest\",\"slot\":3,\"material\":\"BREAD\",\"amount\":2,\"durability\":0}"));
    }

    /**
     * Only the main storage contents are counted, not armor or the ender chest.
     */
    private static int count(StubPlayer p, Material m) {
        int n = 0;
        for (ItemStack s : p.getInventory().getStorageContents()) if (s != null && s.getType() == m) n += s.getAmount();
        return n;
    }

    @Test
    void deliveryGoesIntoTheInventoryAndIsReported() {
        // A lowercase material name is accepted. Durability 1500 means uses left, so a diamond
        // sword with 1561 maximum ends with damage 1561 - 1500 = 61.
        int id = t.panel.queueDelivery("Steve", "[{\"material\":\"diamond\",\"amount\":3},{\"material\":\"DIAMOND_SWORD\",\"amount\":1,\"durability\":1500}]");
        await("delivered", () -> t.pushed("plugin/delivery-result").contains("{\"id\":" + id + ",\"status\":1,"));
        assertEquals(3, count(steve, Material.DIAMOND));
        assertTrue(Arrays.stream(steve.getInventory().getStorageContents())
                .anyMatch(s -> s != null && s.getType() == Material.DIAMOND_SWORD && s.getDurability() == 61));
        assertTrue(steve.messages().contains("§a[商城] 物品已发放到你的背包"));
    }

    @Test
    void deliveryToAnOfflinePlayerAFullInventoryOrOfAnUnknownItemFails() throws Exception {
        int offline = t.panel.queueDelivery("Nobody", "[{\"material\":\"DIAMOND\",\"amount\":1}]");
        // All 36 storage slots are filled on the main thread, so a delivery to Admin has no room.
        t.server.getScheduler().callSyncMethod(t.plugin, () -> {
            for (int i = 0; i < 36; i++) admin.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
            return null;
        }).get();
        int full = t.panel.queueDelivery("Admin", "[{\"material\":\"DIAMOND\",\"amount\":1}]");
        // A full inventory gives status 2 with the needed and free slot counts, and an offline
        // player gives status 3.
        await("results", () -> t.pushed("plugin/delivery-result").contains("{\"id\":" + full + ",\"status\":2,\"result\":\"Inventory full (need 1 slots, have 0)\"}"));
        assertTrue(t.pushed("plugin/delivery-result").contains("{\"id\":" + offline + ",\"status\":3,\"result\":\"Player offline\"}"));
        assertEquals(0, count(admin, Material.DIAMOND));

        // This frees one slot. Swords do not stack, so two of them need two slots while only one
        // is free.
        admin.getInventory().setItem(0, null);
        int tools = t.panel.queueDelivery("Admin", "[{\"material\":\"IRON_SWORD\",\"amount\":2}]");
        int unknown = t.panel.queueDelivery("Steve", "[{\"material\":\"NO_SUCH_ITEM\",\"amount\":1}]");
        await("tools need a slot each, unknown items fail", () -> t.pushed("plugin/delivery-result").contains("{\"id\":" + tools + ",\"status\":2,\"result\":\"Inventory full (need 2 slots, have 1)\"}")
                && t.pushed("plugin/delivery-result").contains("{\"id\":" + unknown + ",\"status\":2,\"result\":\"Unknown material: NO_SUCH_ITEM\"}"));
        // Clears Admin's inventory so later tests start with room.
        for (int i = 0; i < 36; i++) admin.getInventory().setItem(i, null);
    }

    @Test
    void redeemCodeOnceAndRefuseAgainOrWhenMalformed() throws Exception {
        // The second redeem of the same 32-character code runs while the panel is slow, and the
        // code must still be refused as used. A code of the wrong length is refused for its
        // format.
        t.run(steve, "/mcsw redeem 0123456789abcdef0123456789abcdef", "§a[商城] 兑换成功: VIP礼包");
        t.runWhilePanelIsSlow(steve, "/mcsw redeem 0123456789abcdef0123456789abcdef", "§c兑换码已被使用");
        t.run(steve, "/mcsw redeem ABC", "§c兑换码格式不正确");
    }

    @Test
    void exchangeTurnsGameMoneyIntoPointsAndRefundsARefusal() throws Exception {
        t.server.setEconomyBalance("Steve", 1000);
        // Exchanging 100 money gives 10 points and leaves 900.
        t.runWhilePanelIsSlow(steve, "/mcsw exchange 100", "§a[兑换] 成功兑换 100.0 游戏金钱 → 10 积分");
        assertEquals(900, t.plugin.getEconomy().getBalance(steve));
        // The site refuses an amount of 5 and the money goes back, so the balance is still 900.
        t.run(steve, "/mcsw exchange 5", "§c兑换金额过小，游戏金钱已退回");
        assertEquals(900, t.plugin.getEconomy().getBalance(steve));
        // Asking for more than the balance is refused, and the message shows the current 900.0.
        t.run(steve, "/mcsw exchange 5000", "§c你的游戏金钱不足，当前余额: 900.0");
    }

    @Test
    void helpAndTabCompletionShowAdminPartsToAdminsOnly() {
        t.run(steve, "/mcsw help", "/mcsw help [页码]");
        assertFalse(steve.messages().stream().anyMatch(m -> m.contains("/mcsw admin")));
        t.run(admin, "/mcsw help", "§6/mcsw admin reload §7- §f重载配置");
        // A plain player sees only the three player subcommands, in this order.
        assertEquals(List.of("redeem", "exchange", "help"), t.server.tabComplete("Steve", "/mcsw "));
        assertEquals(List.of("update"), t.server.tabComplete("Admin", "/mcsw admin u"));
        assertEquals(List.of("download"), t.server.tabComplete("Admin", "/mcsw admin update d"));
    }

    @Test
    void editorLinkIsClickableForPlayersOnly() {
        t.run(admin, "/mcsw admin editor", "[MCSW] 权限编辑器已生成，点击打开: http://127.0.0.1/editor?editor_token=");
        // The link line must end with a 32-hex-digit token followed by the same URL in brackets.
        assertTrue(admin.messages().stream().anyMatch(m -> m.matches(".*editor_token=[0-9a-f]{32} \\[http://127\\.0\\.0\\.1/editor\\?editor_token=[0-9a-f]{32}]")));
        t.server.console("mcsw admin editor");
        // The editor command is refused when run from the console.
        assertTrue(t.server.getConsoleSender().messages().contains("§c此命令只能由玩家执行"));
    }

    @Test
    void reloadReadsTheEditedConfigForAdminsOnly() throws Exception {
        File file = new File(t.plugin.getDataFolder(), "config.yml");
        String config = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        // The default config has an empty server-name, which makes it easy to tell whether the
        // edited value was loaded.
        assertTrue(config.contains("server-name: ''"));
        Files.writeString(file.toPath(), config.replace("server-name: ''", "server-name: 重载测试"), StandardCharsets.UTF_8);
        t.run(steve, "/mcsw admin reload", "§c你没有权限执行此命令");
        // A refused reload must not read the edited file. The admin's reload then must, and the
        // new name stays in the config for later tests.
        assertFalse(t.plugin.getConfig().getString("api.server-name", "").equals("重载测试"));
        t.run(admin, "/mcsw admin reload", "§6[我的服务器] §r§a配置已重载");
        assertEquals("重载测试", t.plugin.getConfig().getString("api.server-name", "?"));
    }

    @Test
    void luckPermsSyncCreatesGroupsOnceThenOnlyAssignsPlayers() {
        // A child listed before its parent, and a parent with no name
        t.panel.data().getAsJsonArray("groups").addAll(JsonParser.parseString("[{\"id\":3,\"name\":\"mvp\",\"inherits\":4},"
                + "{\"id\":4,\"name\":\"legend\"},{\"id\":5,\"name\":\"guest\",\"inherits\":6},{\"id\":6}]").getAsJsonArray());
        // The first sync creates the panel's groups, with parents even when a child is listed
        // before its parent, and puts Steve in vip.
        t.run(admin, "/mcsw admin lp-sync", "LuckPerms同步完成");
        await("steve in vip", () -> "vip".equals(t.server.standIns().groupOf(steve.getUniqueId())));
        // The sync records groups-synced in the config, so later syncs skip group creation.
        await("synced flag", () -> t.plugin.getConfig().getBoolean("luckperms-sync.groups-synced", false));
        assertEquals("VIP", t.server.standIns().groups.get("vip").displayName);
        assertTrue(t.server.standIns().groups.get("vip").permissions.get("essentials.fly"));
        assertTrue(t.server.standIns().groups.get("vip").parents.contains("default"));
        assertTrue(t.server.standIns().groups.get("mvp").parents.contains("legend"));

        t.server.console("lp user Steve parent set default");
        t.server.console("lp deletegroup vip");
        t.run(admin, "/mcsw admin lp-sync", "LuckPerms同步完成");
        await("later sync assigns", () -> t.pushed("plugin/console").contains("LP同步: 同步 1 个玩家分配，共 1 条命令"));
        // split with -1 gives one more piece than there are matches, so a length above 2 means the
        // queue-done line appeared at least twice, once for each sync.
        await("queue done", () -> t.pushed("plugin/console").split("LP同步: 命令队列执行完毕", -1).length > 2);
        // vip was deleted and not created again, which shows the second sync only assigned
        // players.
        assertFalse(t.server.standIns().groups.containsKey("vip"));
        assertEquals("default", t.server.standIns().groupOf(steve.getUniqueId()));
    }

    @Test
    void backupZipsTheWorldAndUploadsItOrReportsAMissingFolder() throws Exception {
        File world = new File(t.root, "world/region");
        world.mkdirs();
        Files.writeString(new File(t.root, "world/level.dat").toPath(), "level");
        Files.write(new File(world, "r.0.0.mca").toPath(), new byte[4096]);
        // The world holds level.dat and one region file. Both must reach the upload under world/.
        t.run(admin, "/mcsw admin backup world", "§a备份完成");
        Set<String> entries = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(t.panel.lastUpload()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
        }
        assertEquals(Set.of("world/level.dat", "world/region/r.0.0.mca"), entries);
        // The local zip must be deleted after a successful upload.
        assertEquals(0, new File(t.plugin.getDataFolder(), "backups").list().length);
        // A folder that does not exist makes the backup fail.
        t.run(admin, "/mcsw admin backup nosuch", "§c备份失败: ");
    }

    @Test
    void updateCheckFindsANewerVersionDownloadsItAndRefusesWithoutOne() throws Exception {
        // The server root gets an update.jar with known content, which the test later reads back
        // from plugins/update.
        Files.writeString(new File(t.root, "update.jar").toPath(), "new-jar");
        t.run(admin, "/mcsw admin update", "§a发现新版本! §f1.0.0 -> §e1.1.0");
        assertTrue(admin.messages().contains("§6[我的服务器] §r§7更新内容: §f修复若干问题"));
        t.run(admin, "/mcsw admin update download", "§a下载完成，重启服务器生效");
        // Exactly one file is expected in plugins/update, so no temp file is left there.
        File[] saved = new File(t.root, "plugins/update").listFiles();
        assertEquals(1, saved.length);
        assertEquals("new-jar", Files.readString(saved[0].toPath()));

        // Once the panel reports the current version 1.0.0, the check reports up to date, and the
        // download is refused because no update is available.
        t.panel.data().getAsJsonObject("update").addProperty("version", "1.0.0");
        t.run(admin, "/mcsw admin update check", "§a已是最新版本 §f1.0.0");
        t.run(admin, "/mcsw admin update download", "§e没有可用更新");
    }

    @Test
    void placeholdersOfLinkedPlayersArePushed() {
        steve.setLevel(3);
        // Placeholder sync runs every second, as configured in start(), and must report both keys
        // for Steve's uid.
        await("papi", () -> t.pushed("plugin/placeholder-sync").contains("{\"uid\":\"1001\",\"placeholders\":{\"%player_name%\":\"Steve\",\"%player_level%\":\"3\"}}"));
    }

    @Test
    void operatorsArePushed() {
        // Admin must appear among the operators with his uuid without dashes.
        await("ops", () -> t.pushed("plugin/ops-sync").contains("{\"name\":\"Admin\",\"uuid\":\"" + admin.getUniqueId().toString().replace("-", "") + "\"}"));
    }

    @Test
    void groupsArePushedThroughTheQueueAndInventoryEditsArePulled() {
        // Steve's group inherits default, so he holds both group permissions
        t.server.console("lp creategroup builder");
        t.server.console("lp user Steve parent set builder");
        // Granting group.default as well gives Steve both group permissions. The push must still
        // report builder.
        steve.setPermission("group.default", true);
        await("perm sync", () -> t.pushed("plugin/perm-sync").contains("{\"uid\":\"1001\",\"username\":\"Steve\",\"group\":\"builder\"}"));
        steve.setPermission("group.default", false);
        t.server.console("lp user Steve parent set default");
        // Queues two edits for uid 1001: slot 5 of the inventory and armor slot 3, which is the
        // helmet in getArmorContents.
        t.panel.queueEdit("1001", "inventory", 5, "EMERALD", 7);
        t.panel.queueEdit("1001", "armor", 3, "DIAMOND_HELMET", 1);
        await("edit applied", () -> {
            ItemStack s = steve.getInventory().getItem(5);
            return s != null && s.getType() == Material.EMERALD && s.getAmount() == 7;
        });
        assertEquals(Material.DIAMOND_HELMET, steve.getInventory().getArmorContents()[3].getType());
    }

    @Test
    void consoleLinesReachThePanel() {
        // Lines logged by the plugin reach the panel in ConsoleStream's format, with the logger
        // name in brackets.
        await("console", () -> t.pushed("plugin/console").contains("[mcswadmin] /mcsw command registered"));
    }

    @Test
    void messagesComeFromLangWithTheSiteNameFromThePanel() {
        // The prefix carries the site name from the panel.
        t.run(steve, "/mcsw help", "§6[我的服务器] §r§6===== MCSW 命令帮助 =====");
    }
}
