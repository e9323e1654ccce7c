/*
 * Periodic task that resolves the configured placeholder keys through PlaceholderAPI for each
 * online player with a cached uid, then pushes the values to plugin/placeholder-sync. The
 * constructor looks up the API once by reflection; if the plugin is missing or the lookup fails,
 * every run returns at once. run builds the JSON by hand, leaves out players without a uid and
 * empty values, and sends only when at least one player was written.
 */
package com.torlevel.admin;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * PlaceholderAPI 排行榜数据同步任务。
 *
 * 将在线玩家的 PlaceholderAPI 变量值推送到面板。
 *
 * 接口: plugin/placeholder-sync
 * Body: { "players": [
 *   { "uid": "...", "placeholders": { "<key>": "<value>", ... } }
 * ]}
 */
public class PlaceholderDataSyncTask extends BukkitRunnable {

    private final McswAdminPlugin plugin;
    private final boolean papiEnabled;
    /**
     * Set only by a successful initPapi; run never reaches it otherwise, because it returns when
     * papiEnabled is false.
     */
    private Method setPlaceholdersMethod;
    private Object placeholderApiInstance;

    public PlaceholderDataSyncTask(McswAdminPlugin plugin) {
        this.plugin = plugin;
        this.papiEnabled = initPapi();
        if (papiEnabled) {
            plugin.getLogger().info("PlaceholderAPI 桥接已启用，排行榜数据同步任务启动");
        }
    }

    private boolean initPapi() {
        Plugin papi = plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI");
        if (papi == null) {
            return false;
        }
        try {
            Class<?> papiClass = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            this.placeholderApiInstance = papi;
            // Looked up with an (OfflinePlayer, String) signature; an online Player is an
            // OfflinePlayer, so resolvePlaceholder passes it directly.
            this.setPlaceholdersMethod = papiClass.getMethod("setPlaceholders",
                    OfflinePlayer.class, String.class);
            return true;
        } catch (Exception e) {
            // Any failure is logged once and disables the task for its whole lifetime, since
            // papiEnabled is final.
            plugin.getLogger().warning("PlaceholderAPI 桥接初始化失败: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void run() {
        if (!papiEnabled) return;
        Collection<? extends Player> onlinePlayers = plugin.getServer().getOnlinePlayers();
        if (onlinePlayers.isEmpty()) return;

        // The key list is read again on each run instead of being cached in the task.
        List<String> keys = plugin.getConfig().getStringList("placeholder-sync.keys");
        if (keys.isEmpty()) return;

        // Build JSON
        StringBuilder json = new StringBuilder();
        json.append("{\"players\":[");
        boolean firstPlayer = true;
        for (Player player : onlinePlayers) {
            String uid = plugin.getUidCache().get(player.getUniqueId());
            // A player without a uid is skipped before the comma logic, so the players array never
            // gets an empty slot or a stray comma.
            if (uid == null || uid.isEmpty()) continue;

            if (!firstPlayer) json.append(",");
            firstPlayer = false;

            json.append("{\"uid\":\"").append(uid).append("\",\"placeholders\":{");
            boolean firstPlaceholder = true;
            for (String key : keys) {
                String value = resolvePlaceholder(player, key);
                // For example, with keys [a, b], where a resolves to "" and b to "12", the output
                // is {"b":"12"}; a player with no values still appears with an empty placeholders
                // object.
                if (value != null && !value.isEmpty()) {
                    if (!firstPlaceholder) json.append(",");
                    firstPlaceholder = false;
                    json.append("\"").append(escape(key)).append("\":\"").append(escape(value)).append("\"");
                }
            }
            json.append("}}");
        }
        json.append("]}");

        // firstPlayer still being true means no player was written, for example when no online
        // player has a uid, and then nothing is sent.
        if (!firstPlayer) {
            plugin.pushToAll("plugin/placeholder-sync", json.toString());
        }
    }

    private String resolvePlaceholder(Player player, String placeholder) {
        try {
            // Any reflection or resolution error becomes null, which run treats the same as an
            // empty value.
            Object result = setPlaceholdersMethod.invoke(placeholderApiInstance, player, placeholder);
            return result != null ? result.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private String escape(String s) {
        if (s == null) return "";
        // Backslash and quote are escaped, and control characters such as a newline or tab are
        // written as Unicode escapes.
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '"') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }
}
