/*
 * Boots the plugin by loading the site list into the multi-site manager, then creating the local
 * database, listeners, embedded API server, console stream and a set of repeating asynchronous
 * tasks. Each task period comes from config in seconds and is converted to ticks. Site loading is
 * the gate: if no usable site survives, the plugin disables itself and returns before anything
 * else is created, which is why shutdown null-checks every component. The first connection test
 * runs off the main thread. Only when it finds an active site does it register this server with
 * the sites and start command polling. The remaining public methods expose the shared components
 * and route message lookups through the language manager.
 */
package com.torlevel.admin;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class McswAdminPlugin extends JavaPlugin {

    private MultiSiteManager multiSite;
    private ApiServer apiServer;
    private AuthListener authListener;
    private LocalDB localDB;
    private LuckPermsBridge luckPermsBridge;
    private ConsoleStream consoleStream;
    private Economy economy;
    private VaultPermBridge vaultPermBridge;
    private LangManager langManager;

    /**
     * Concurrent map, so entries can be read and written from the asynchronous task threads and
     * the main thread without external locking.
     */
    private final Map<UUID, String> uidCache = new ConcurrentHashMap<>();

    private UpdateChecker updateChecker;

    // 启动时间戳
    private volatile long startupTime = 0;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Copying defaults before saving writes any default keys missing from the on-disk file
        // back into it, so every later getX call here sees a concrete key.
        getConfig().options().copyDefaults(true);
        saveConfig();

        // 初始化语言管理器
        this.langManager = new LangManager(this);

        getLogger().info("mcswadmin 已启用");

        // 记录启动时间
        this.startupTime = System.currentTimeMillis();

        // 初始化多站管理器
        this.multiSite = new MultiSiteManager(this);
        this.multiSite.setErrorLogCooldown(getConfig().getLong("sync.error-log-cooldown", 300));
        // A non-empty websites list returns true even when every entry was skipped, so the
        // emptiness check below is still needed to catch that case.
        if (!loadSiteConfigs()) {
            getLogger().severe("未找到有效网站配置，禁用插件");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        if (multiSite.getSites().isEmpty()) {
            getLogger().severe("未配置有效站点，禁用插件");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        getLogger().info("已配置 " + multiSite.getSites().size() + " 个站点: " + multiSite.getStatusSummary());

        // 测试 API 连接
        testApiConnection();

        // 启动本地内置数据库
        this.localDB = new LocalDB(this);
        // The connection test above is only scheduled at this point; it runs concurrently with the
        // rest of this setup.
        localDB.init();

        // 注册事件监听
        getServer().getPluginManager().registerEvents(this.authListener = new AuthListener(this), this);
        getServer().getPluginManager().registerEvents(new PermissionAuditListener(this), this);

        // 启动嵌入式 API 服务器
        int apiPort = getConfig().getInt("api.port", 8080);
        String localApiKey = getConfig().getString("api.key", "");
        // api.key 未设置时使用第一个站点的 key
        if (localApiKey == null || localApiKey.isEmpty() || localApiKey.equals("change-me-please")) {
            localApiKey = multiSite.getSites().get(0).getKey();
        }
        this.apiServer = new ApiServer(this, localApiKey);
        try {
            // A start failure is only logged; the plugin stays enabled and the remaining setup
            // still runs without the HTTP API.
            apiServer.start(apiPort);
        } catch (Exception e) {
            getLogger().severe("API服务器启动失败: " + e.getMessage());
        }

        // 启动控制台推送
        this.consoleStream = new ConsoleStream(this);
        consoleStream.start();

        // 初始化 LuckPerms 桥接
        if (getServer().getPluginManager().getPlugin("LuckPerms") != null) {
            this.luckPermsBridge = new LuckPermsBridge(this);
            getLogger().info("LuckPerms桥接已启用");
        }

        // 定时任务
        int gameStateInterval = getConfig().getInt("sync.game-state-interval", 10);
        // Config values are seconds and one second is 20 ticks, so the default 10 becomes a
        // 200-tick period. The first run is immediate because the delay is 0.
        new GameStateSyncTask(this).runTaskTimerAsynchronously(this, 0L, gameStateInterval * 20L);

        int opsInterval = getConfig().getInt("sync.ops-interval", 300);
        new OpsSyncTask(this).runTaskTimerAsynchronously(this, 0L, opsInterval * 20L);

        int invInterval = getConfig().getInt("sync.inventory-interval", 300);
        new InventorySyncTask(this).runTaskTimerAsynchronously(this, 0L, invInterval * 20L);

        // 数据同步任务
        int pushInterval = getConfig().getInt("sync.push-interval", 30);
        new SyncPushTask(this).runTaskTimerAsynchronously(this, 0L, pushInterval * 20L);
        int pullInterval = getConfig().getInt("sync.pull-interval", 60);
        new SyncPullTask(this).runTaskTimerAsynchronously(this, 0L, pullInterval * 20L);

        // 物品分发
        int deliveryInterval = getConfig().getInt("sync.delivery-interval", 5);
        // This task waits 100 ticks (5 s) before its first run; the default 5-second interval
        // repeats every 100 ticks.
        new ItemDeliveryTask(this).runTaskTimerAsynchronously(this, 100L, deliveryInterval * 20L);

        // 站点健康检查（每30秒ping一次）
        new BukkitRunnable() {
            @Override
            public void run() {
                // Pings every site after an initial 600-tick delay and then every 600 ticks, which
                // is 30 seconds each.
                multiSite.pingAll();
            }
        }.runTaskTimerAsynchronously(this, 600, 600);

        // 注册 /mcsw 命令
        McswCommand mcswCmd = new McswCommand(this);
        // getCommand returns null when plugin.yml does not declare mcsw, so the executor is
        // attached only when it is present.
        PluginCommand cmd = getCommand("mcsw");
        if (cmd != null) {
            cmd.setExecutor(mcswCmd);
            cmd.setTabCompleter(mcswCmd);
            getLogger().info("/mcsw command registered");
        } else {
            getLogger().warning("无法注册 /mcsw 命令，plugin.yml 中未定义");
        }

        // Check if AuthMe is installed
        if (getServer().getPluginManager().getPlugin("AuthMe") != null) {
            getLogger().info("检测到AuthMe，登录由AuthMe处理");
        } else {
            getLogger().info("未检测到AuthMe，登录倒计时功能不启用");
        }

        // Initialize Vault economy (optional dependency)
        if (getServer().getPluginManager().getPlugin("Vault") != null) {
            RegisteredServiceProvider<Economy> ecoRsp =
                getServer().getServicesManager().getRegistration(Economy.class);
            if (ecoRsp != null) {
                // Without a registered provider the economy field stays null, so getEconomy
                // callers must handle null.
                this.economy = ecoRsp.getProvider();
                getLogger().info("检测到Vault经济系统，/mcsw exchange 已启用");
            } else {
                getLogger().warning("检测到Vault但未找到经济服务，/mcsw exchange 不可用");
            }
        } else {
            getLogger().info("未检测到Vault，/mcsw exchange 不可用");
        }

        // Initialize Vault permission sync (requires Vault provider)
        if (getServer().getPluginManager().getPlugin("Vault") != null
                && getConfig().getBoolean("vault-perm-sync.enabled", false)) {
            // Runs only when Vault is installed and vault-perm-sync.enabled is true; the bridge is
            // built from whichever Permission provider Vault registered.
            RegisteredServiceProvider<Permission> permRsp =
                getServer().getServicesManager().getRegistration(Permission.class);
            if (permRsp != null) {
                this.vaultPermBridge = new VaultPermBridge(this, permRsp.getProvider());
                int vaultInterval = getConfig().getInt("vault-perm-sync.interval", 1800);
                new VaultPermSyncTask(this, vaultPermBridge)
                        .runTaskTimerAsynchronously(this, 200L, vaultInterval * 20L);
                getLogger().info("Vault权限同步已启用，间隔: " + vaultInterval + "s");
            } else {
                getLogger().warning("vault-perm-sync 已启用但未找到Vault权限服务");
            }
        }

        // LuckPerms权限同步（网站→LuckPerms）
        if (getConfig().getBoolean("luckperms-sync.enabled", false)) {
            // Checked separately from the bridge set up earlier, so this sync can be enabled in
            // config yet never start when LuckPerms is absent.
            if (getServer().getPluginManager().getPlugin("LuckPerms") == null) {
                getLogger().warning("luckperms-sync 已启用但未检测到 LuckPerms 插件，同步任务不启动");
            } else {
                int lpSyncInterval = getConfig().getInt("luckperms-sync.interval", 1800);
                new LuckPermsSyncTask(this).runTaskTimerAsynchronously(this, 100L, lpSyncInterval * 20L);
                getLogger().info("LuckPerms同步已启用（网站同步到LP），间隔: " + lpSyncInterval + "s");
            }
        }

        // 地图备份定时任务
        if (getConfig().getBoolean("backup.enabled", false)) {
            int backupInterval = getConfig().getInt("backup.interval", 86400);
            // The multiplication uses a long (20L), so the default 86400 seconds yields 1,728,000
            // ticks without int overflow.
            new WorldBackupTask(this).runTaskTimerAsynchronously(this, 600L, backupInterval * 20L);
            getLogger().info("地图备份已启用，间隔: " + backupInterval + "s");
        }

        // 自动更新检查
        if (getConfig().getBoolean("update.enabled", false)) {
            updateChecker = new UpdateChecker(this);
            updateChecker.start();
        }

        // 故障保护
        if (getConfig().getBoolean("failover.enabled", false)) {
            int checkInterval = getConfig().getInt("failover.check-interval", 10);
            new FailoverMonitor(this).runTaskTimerAsynchronously(this, 200L, checkInterval * 20L);
            getLogger().info("故障保护已启用，检查间隔: " + checkInterval + "s");
        }

        // PAPI 排行榜数据同步
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            int papiInterval = getConfig().getInt("placeholder-sync.interval", 60);
            new PlaceholderDataSyncTask(this).runTaskTimerAsynchronously(this, 200L, papiInterval * 20L);
        } else if (!getConfig().getStringList("placeholder-sync.keys").isEmpty()) {
            getLogger().info("未检测到PlaceholderAPI，排行榜数据同步不启动");
        }

        // 在线聊天同步
        if (getConfig().getBoolean("chat-sync.enabled", true)) {
            // Unlike the other optional features, this one defaults to enabled. The same object is
            // registered as an event listener and scheduled as a repeating timer.
            ChatSyncTask chatSyncTask = new ChatSyncTask(this);
            getServer().getPluginManager().registerEvents(chatSyncTask, this);
            int chatInterval = getConfig().getInt("chat-sync.interval", 5);
            chatSyncTask.runTaskTimerAsynchronously(this, 100L, chatInterval * 20L);
            getLogger().info("在线聊天同步已启用，间隔: " + chatInterval + "s");
        }
    }

    /**
     * 加载多站点配置
     * 支持新版 websites 列表 (带name/url/key/role) 和旧版单站点 website 节点
     */
    private boolean loadSiteConfigs() {
        List<Map<?, ?>> websites = getConfig().getMapList("websites");
        // The legacy website section is consulted only when the websites list is missing or empty;
        // a non-empty list always wins.
        if (websites != null && !websites.isEmpty()) {
            for (Map<?, ?> w : websites) {
                // name, url and key are cast directly, so a non-string YAML value throws
                // ClassCastException. role goes through String.valueOf, accepting any type and
                // defaulting to primary.
                String name = (String) w.get("name");
                String url = (String) w.get("url");
                String key = (String) w.get("key");
                Object roleObj = w.get("role");
                String role = roleObj != null ? String.valueOf(roleObj) : "primary";

                // Entries with a missing url, an empty key or the change-me-please key are skipped
                // individually rather than failing the whole list.
                if (url == null || url.isEmpty() || key == null || key.isEmpty() || key.equals("change-me-please")) {
                    getLogger().warning("跳过无效url/key的站点: " + (name != null ? name : url));
                    continue;
                }

                multiSite.addSite(new SiteConfig(name, url, key, role));
            }
            return true;
        }

        // 旧版单站点配置: website.url + website.key
        ConfigurationSection webSec = getConfig().getConfigurationSection("website");
        if (webSec != null) {
            String url = webSec.getString("url", "");
            String key = webSec.getString("key", "");
            if (url == null || url.isEmpty() || key == null || key.isEmpty() || key.equals("change-me-please")) {
                // With a legacy section present but unusable, the result is false and onEnable
                // disables the plugin.
                return false;
            }
            // A legacy single site is added under the fixed name 主站 with role primary.
            multiSite.addSite(new SiteConfig("主站", url, key, "primary"));
            getLogger().info("使用旧版单站点配置，已转换为主站");
            return true;
        }

        return false;
    }

    private void testApiConnection() {
        // Connection tests do network work, so they run on an async scheduler thread instead of
        // blocking server startup.
        new BukkitRunnable() {
            @Override
            public void run() {
                multiSite.testAllConnections();
                // testAllConnections is expected to settle the active site before this check; a
                // null result means no site answered.
                if (multiSite.getActive() != null) {
                    getLogger().info("API连接成功，活跃站点: " + multiSite.getActive().getName() + " | Sites: " + multiSite.getStatusSummary());
                    // Fetch site name from backend
                    langManager.fetchSiteName();
                    getLogger().info("站点名称: " + langManager.getSiteName());
                    // Pending commands are cleared before registering and before the poll task
                    // starts, so the poll only sees commands queued after this point.
                    clearPendingCommands();
                    registerToSite();

                    // 初始连接成功后，启动 CommandPollTask
                    int cmdPollInterval = getConfig().getInt("sync.command-poll-interval", 2);
                    // CommandPollTask is started only here. If the first test finds no active
                    // site, this method never starts polling.
                    new CommandPollTask(McswAdminPlugin.this).runTaskTimerAsynchronously(
                            McswAdminPlugin.this, 0L, cmdPollInterval * 20L);
                    getLogger().info("API连接确认后CommandPollTask已启动");
                } else {
                    getLogger().warning("初始无站点连接，将通过心跳持续重试");
                }
            }
        }.runTaskAsynchronously(this);
    }

    private void clearPendingCommands() {
        multiSite.clearPendingCommands();
    }

    /**
     * 通过多站点注册自身
     */
    private void registerToSite() {
        try {
            int port = getConfig().getInt("api.port", 8080);

            // 优先使用配置的 public-host
            String host = getConfig().getString("api.public-host", "");
            // The host is resolved in order: api.public-host, then the server's bind IP, then
            // 127.0.0.1.
            if (host == null || host.isEmpty()) {
                host = getServer().getIp();
                if (host == null || host.isEmpty()) {
                    host = "127.0.0.1";
                }
            }
            String baseUrl = "http://" + host + ":" + port;

            String name = getConfig().getString("api.server-name", "");
            if (name == null || name.isEmpty()) {
                // Falls back to the server implementation's name when api.server-name is blank.
                name = getServer().getName();
            }
            int gamePort = getServer().getPort();

            // 注册到所有站点
            multiSite.registerToAll(baseUrl, name, gamePort);
        } catch (Exception e) {
            // Any failure while building the registration data or registering is logged and
            // swallowed, so the async task does not throw.
            getLogger().warning("注册站点失败: " + e.getMessage());
        }
    }

    @Override
    public void onDisable() {
        // 向所有站点推送离线状态
        if (multiSite != null) {
            // The offline status is pushed first, while the site clients still exist, before the
            // API server and database are shut down.
            multiSite.pushToAll("plugin/server-status", "{\"online\":0,\"players_online\":0}");
        }
        // Each component may be null because onEnable can return early after disabling the plugin.
        if (apiServer != null) {
            apiServer.stop();
        }
        if (consoleStream != null) {
            consoleStream.stop();
        }
        if (localDB != null) {
            localDB.close();
        }
        getLogger().info("mcswadmin 已禁用");
    }

    public ApiClient getApiClient() {
        if (multiSite == null) return null;
        // Prefers the active site's client and otherwise uses the fallback client. The result is
        // null only when the manager was never created, or when the manager itself returns null
        // for both.
        ApiClient active = multiSite.getActiveClient();
        if (active != null) return active;
        return multiSite.getFallbackClient();
    }

    // ── 多站点便捷方法 ──────────────────────────────────────

    public MultiSiteManager getMultiSite() {
        return multiSite;
    }

    /**
     * 向所有在线站点推送数据
     */
    public void pushToAll(String endpoint, String data) {
        if (multiSite != null) {
            multiSite.pushToAll(endpoint, data);
        }
    }

    /**
     * 向所有在线站点推送JSON数据
     */
    public JsonObject pushJsonToAll(String endpoint, String data) {
        if (multiSite != null) {
            // Returns the manager's JSON response. When the manager does not exist, null is
            // returned instead.
            return multiSite.pushJsonToAll(endpoint, data);
        }
        return null;
    }

    public LocalDB getLocalDB() {
        return localDB;
    }

    public LuckPermsBridge getLuckPermsBridge() {
        // Null when LuckPerms was not installed at enable time.
        return luckPermsBridge;
    }

    public ConsoleStream getConsoleStream() {
        return consoleStream;
    }

    public Map<UUID, String> getUidCache() {
        return uidCache;
    }

    public Economy getEconomy() {
        return economy;
    }

    public LangManager getLang() {
        return langManager;
    }

    /**
     * Get a translated message
     */
    public String lang(String key) {
        // With no language manager yet, the key itself is returned, so callers always get a
        // non-null string for a non-null key.
        return langManager != null ? langManager.get(key) : key;
    }

    /**
     * Get a formatted translated message
     */
    public String lang(String key, String... args) {
        // The same fallback applies here: the args are ignored and the raw key is returned when no
        // language manager exists.
        return langManager != null ? langManager.get(key, args) : key;
    }

    /** 获取启动时间戳（毫秒） */
    public long getStartupTime() {
        // Stays 0 until onEnable records the wall-clock start; it is volatile so other threads see
        // the written value.
        return startupTime;
    }

    /** 获取更新检查器 */
    public UpdateChecker getUpdateChecker() {
        // Null unless update.enabled was true at startup.
        return updateChecker;
    }

    private String generateRandomKey() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(64);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
