/*
 * Fetches the site's list of players and groups, matches each entry to a player the server knows
 * by name without regard to case, and keeps only those whose Vault primary group differs. The
 * fetch and comparison happen on the thread that runs this task. The group changes are then
 * scheduled as one batch on the main thread, which also logs how many players were changed and how
 * many skipped.
 */
package com.torlevel.admin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.OfflinePlayer;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Vault权限同步（网站→Vault）：按网站的玩家分组设置已知玩家的Vault主分组，分组已一致的玩家不动。
 */
public class VaultPermSyncTask extends BukkitRunnable {

    private final McswAdminPlugin plugin;
    private final VaultPermBridge bridge;

    public VaultPermSyncTask(McswAdminPlugin plugin, VaultPermBridge bridge) {
        this.plugin = plugin;
        this.bridge = bridge;
    }

    @Override
    public void run() {
        // getApiClient() is used without a null check, so an API client must exist whenever this
        // task runs.
        JsonObject membersData = plugin.getApiClient().getJson("plugin/player-groups");
        if (membersData == null || !membersData.has("data") || !membersData.get("data").isJsonArray()) {
            plugin.getLogger().warning("Vault同步: 从网站获取玩家权限组失败");
            return;
        }

        // Players the server knows, by lowercased name; the website's other users are skipped.
        Map<String, OfflinePlayer> known = new HashMap<>();
        for (OfflinePlayer op : plugin.getServer().getOfflinePlayers()) {
            // Names that are null are skipped. A player counts if they have played before or are
            // online now.
            if (op.getName() != null && (op.hasPlayedBefore() || op.isOnline())) {
                // Names that differ only in case fall on the same key, and the player later in
                // getOfflinePlayers wins.
                known.put(op.getName().toLowerCase(), op);
            }
        }

        // The LinkedHashMap keeps the site's order for the apply step. If a username repeats, its
        // first position stays and a later differing group replaces the value.
        Map<OfflinePlayer, String> changes = new LinkedHashMap<>();
        int skippedSame = 0;
        for (JsonElement me : membersData.get("data").getAsJsonArray()) {
            if (me == null || !me.isJsonObject()) continue;
            JsonObject m = me.getAsJsonObject();
            if (!m.has("username") || m.get("username").isJsonNull()) continue;
            if (!m.has("group_name") || m.get("group_name").isJsonNull()) continue;

            OfflinePlayer player = known.get(m.get("username").getAsString().toLowerCase());
            if (player == null) continue;
            String groupName = m.get("group_name").getAsString();
            // The comparison is exact and case-sensitive. A null current group never matches, so
            // such a player is always changed.
            if (groupName.equals(bridge.getPlayerGroup(player))) {
                skippedSame++;
                continue;
            }
            changes.put(player, groupName);
        }

        if (changes.isEmpty()) {
            plugin.getLogger().info("Vault同步: 无需同步，" + skippedSame + " 个玩家组已正确跳过");
            return;
        }

        // skippedSame is copied into an effectively final local so the lambda can capture it.
        int same = skippedSame;
        // From here on, changes is only read inside the main-thread task, which calls
        // setPlayerGroup for each entry in insertion order.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            changes.forEach(bridge::setPlayerGroup);
            plugin.getLogger().info("Vault同步: 已同步 " + changes.size() + " 个玩家分组（跳过 " + same + " 已正确）");
        });
    }
}
