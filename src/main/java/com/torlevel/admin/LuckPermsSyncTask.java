/*
 * Copies group definitions and player-to-group assignments from a web API into LuckPerms by
 * issuing console commands. Each run fetches the groups and the members, reads each player's
 * current LuckPerms primary group, and builds a queue of "lp" command strings. Group creation,
 * display names and permissions come first, then parent links, then player assignments. A nested
 * timer task runs the queue one command per tick. A static flag blocks overlapping runs until that
 * queue is empty, and group definitions are re-sent on each run until the config key
 * luckperms-sync.groups-synced is saved as true.
 */
package com.torlevel.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.scheduler.BukkitRunnable;

public class LuckPermsSyncTask extends BukkitRunnable {

    private final McswAdminPlugin plugin;
    /**
     * Static, so it is shared by every instance. It is set on entry and cleared on each early
     * return and when the drain finishes; volatile makes a write from one thread visible to the
     * others.
     */
    private static volatile boolean syncInProgress = false;

    public LuckPermsSyncTask(McswAdminPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        syncWebToLp();
    }

    private void syncWebToLp() {
        // Skips the whole run while an earlier queue is still draining, so commands from two runs
        // never interleave.
        if (syncInProgress) {
            plugin.getLogger().info("LP同步: 上次同步尚未完成，跳过");
            return;
        }
        syncInProgress = true;

        // Each failed fetch clears the flag before returning; otherwise no later run could ever
        // start.
        JsonObject groupsData = plugin.getApiClient().getJson("plugin/groups");
        if (groupsData == null || !groupsData.has("data") || !groupsData.get("data").isJsonArray()) {
            plugin.getLogger().warning("LP同步: 从网站获取权限组失败");
            syncInProgress = false;
            return;
        }

        JsonArray groups = groupsData.get("data").getAsJsonArray();

        JsonObject membersData = plugin.getApiClient().getJson("plugin/player-groups");
        if (membersData == null || !membersData.has("data") || !membersData.get("data").isJsonArray()) {
            plugin.getLogger().warning("LP同步: 从网站获取玩家权限组失败");
            syncInProgress = false;
            return;
        }

        JsonArray members = membersData.get("data").getAsJsonArray();

        // Keys are lowercased player names and values are LuckPerms primary group names; it is
        // used below to skip players absent from LuckPerms or already in the right group.
        Map<String, String> existingUserGroups = getLpUserGroups();

        List<String> cmdQueue = new ArrayList<>();
        // This stays true on every run until the config key is saved, so a run that stops before
        // draining sends the group commands again next time.
        boolean firstSync = !plugin.getConfig().getBoolean("luckperms-sync.groups-synced", false);
        int groupCount = 0;
        if (firstSync) {
            // Parent links are collected separately and appended after all group commands.
            List<String> parentCmds = new ArrayList<>();
            for (JsonElement ge : groups) {
                if (ge == null || !ge.isJsonObject()) continue;
                JsonObject g = ge.getAsJsonObject();
                if (!g.has("name") || g.get("name").isJsonNull()) continue;

                String name = g.get("name").getAsString();
                // A name containing whitespace would split into extra command arguments, so such
                // groups are dropped entirely.
                if (!isSingleArgument(name)) {
                    plugin.getLogger().warning("LP同步: 跳过无效权限组名: " + name);
                    continue;
                }
                // Falls back to the group name. With name "vip" and display_name "VIP", the line
                // below queues: lp group vip meta displayname "VIP".
                String displayName = g.has("display_name") && !g.get("display_name").isJsonNull()
                        ? g.get("display_name").getAsString() : name;

                cmdQueue.add("lp creategroup " + name);

                // The display name is wrapped in double quotes, so values containing a quote,
                // backslash or line break are not sent.
                if (!displayName.equals(name) && isQuotableArgument(displayName)) {
                    cmdQueue.add("lp group " + name + " meta displayname \"" + displayName + "\"");
                }

                if (g.has("permissions") && g.get("permissions").isJsonArray()) {
                    JsonArray perms = g.getAsJsonArray("permissions");
                    for (JsonElement pe : perms) {
                        if (pe == null || pe.isJsonNull()) continue;
                        String perm = pe.getAsString();
                        if (!isSingleArgument(perm)) continue;
                        cmdQueue.add("lp group " + name + " permission set " + perm + " true");
                    }
                }

                // "inherits" holds the id of the parent group within the same list
                if (g.has("inherits") && !g.get("inherits").isJsonNull()) {
                    // A value of zero or below means no parent. Otherwise the list is scanned for
                    // the first entry whose id matches, and the scan stops there.
                    int inheritId = g.get("inherits").getAsInt();
                    if (inheritId > 0) {
                        for (JsonElement ie : groups) {
                            if (ie == null || !ie.isJsonObject()) continue;
                            JsonObject ig = ie.getAsJsonObject();
                            if (ig.has("id") && !ig.get("id").isJsonNull() && ig.get("id").getAsInt() == inheritId) {
                                // Parent commands are queued after every group's creategroup, so a
                                // parent listed later in the array exists when they run.
                                String parentName = ig.has("name") && !ig.get("name").isJsonNull()
                                        ? ig.get("name").getAsString() : null;
                                // Returns false for null, so a parent without a name produces no
                                // command.
                                if (isSingleArgument(parentName)) {
                                    parentCmds.add("lp group " + name + " parent add " + parentName);
                                }
                                break;
                            }
                        }
                    }
                }

                // Counts every group that passed the name check, whether or not it had permissions
                // or a parent.
                groupCount++;
            }
            cmdQueue.addAll(parentCmds);
        }

        int playerCount = 0;
        int skippedNoLp = 0;
        int skippedSame = 0;
        for (JsonElement me : members) {
            if (me == null || !me.isJsonObject()) continue;
            JsonObject m = me.getAsJsonObject();
            if (!m.has("username") || m.get("username").isJsonNull()) continue;
            if (!m.has("group_name") || m.get("group_name").isJsonNull()) continue;

            String username = m.get("username").getAsString();
            String groupName = m.get("group_name").getAsString();
            if (!isSingleArgument(username) || !isSingleArgument(groupName)) {
                plugin.getLogger().warning("LP同步: 跳过无效玩家或权限组: " + username + " / " + groupName);
                continue;
            }

            // Lookup is by lowercased name. With site entry "Steve"/"vip" and map entry
            // steve→default, "lp user Steve parent set vip" is queued; if the map holds steve→vip
            // instead, the entry counts as skippedSame.
            String currentGroup = existingUserGroups.get(username.toLowerCase());
            if (currentGroup == null) {
                skippedNoLp++;
                continue;
            }
            // The comparison is case-sensitive, so "VIP" against "vip" still queues a command.
            if (currentGroup.equals(groupName)) {
                skippedSame++;
                continue;
            }

            cmdQueue.add("lp user " + username + " parent set " + groupName);
            playerCount++;
        }

        // On a first sync with nothing valid to send, the groups flag is still saved, so later
        // runs send only player assignments.
        if (cmdQueue.isEmpty()) {
            if (firstSync) {
                plugin.getLogger().info("LP同步: 权限组已同步，" + skippedNoLp + " 个玩家不在LP中跳过，" + skippedSame + " 个玩家组已正确跳过");
            } else {
                plugin.getLogger().info("LP同步: 无需同步，" + skippedNoLp + " 个玩家不在LP中跳过，" + skippedSame + " 个玩家组已正确跳过");
            }
            if (firstSync) {
                plugin.getConfig().set("luckperms-sync.groups-synced", true);
                plugin.saveConfig();
            }
            syncInProgress = false;
            return;
        }

        if (firstSync) {
            plugin.getLogger().info("LP同步: 首次同步 " + groupCount + " 个权限组 + " + playerCount + " 个玩家分配，共 " + cmdQueue.size() + " 条命令（跳过 " + skippedNoLp + " 不存在，" + skippedSame + " 已正确）");
        } else {
            plugin.getLogger().info("LP同步: 同步 " + playerCount + " 个玩家分配，共 " + cmdQueue.size() + " 条命令（跳过 " + skippedNoLp + " 不存在，" + skippedSame + " 已正确）");
        }

        // Dispatches one queued command per tick until the queue is drained
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs immediately and then every tick. The empty check comes before the removal,
                // so completion happens on the tick after the last command.
                if (cmdQueue.isEmpty()) {
                    if (firstSync) {
                        // Saved only once the queue has drained, so if the task stops partway
                        // through, all groups are sent again on the next run.
                        plugin.getConfig().set("luckperms-sync.groups-synced", true);
                        plugin.saveConfig();
                    }
                    plugin.getLogger().info("LP同步: 命令队列执行完毕");
                    syncInProgress = false;
                    cancel();
                    return;
                }

                // Removing from the head keeps the queued order, so creategroup lines run before
                // parent add lines and player assignments.
                String cmd = cmdQueue.remove(0);
                try {
                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), cmd);
                } catch (Exception e) {
                    plugin.getLogger().warning("LP同步: 命令失败: " + cmd + " - " + e.getMessage());
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private static boolean isSingleArgument(String value) {
        // Rejects null, empty strings and anything containing whitespace; "my group" fails and
        // "my_group" passes.
        return value != null && !value.isEmpty() && value.chars().noneMatch(Character::isWhitespace);
    }

    private static boolean isQuotableArgument(String value) {
        return value != null && value.indexOf('"') < 0 && value.indexOf('\\') < 0
                && value.indexOf('\n') < 0 && value.indexOf('\r') < 0;
    }

    // Reads each LuckPerms user's primary group through the LuckPerms API via reflection
    private Map<String, String> getLpUserGroups() {
        Map<String, String> result = new HashMap<>();
        try {
            // Loaded by name, so this class compiles without the LuckPerms classes; if they are
            // missing, the exception leads to the fallback below.
            Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
            java.lang.reflect.Method getMethod = providerClass.getMethod("get");
            Object lpApi = getMethod.invoke(null);

            java.lang.reflect.Method getUserManager = lpApi.getClass().getMethod("getUserManager");
            Object userManager = getUserManager.invoke(lpApi);

            java.lang.reflect.Method uniqueUsers = userManager.getClass().getMethod("getUniqueUsers");
            Object future = uniqueUsers.invoke(userManager);

            java.util.Set<java.util.UUID> uuids;
            // Handles either a future or a plain set of UUIDs. join blocks the calling thread
            // until the future completes.
            if (future instanceof java.util.concurrent.CompletableFuture) {
                @SuppressWarnings("unchecked")
                java.util.concurrent.CompletableFuture<java.util.Set<java.util.UUID>> cf =
                        (java.util.concurrent.CompletableFuture<java.util.Set<java.util.UUID>>) future;
                uuids = cf.join();
            } else {
                @SuppressWarnings("unchecked")
                java.util.Set<java.util.UUID> set = (java.util.Set<java.util.UUID>) future;
                uuids = set;
            }

            for (java.util.UUID uuid : uuids) {
                // Users that come back null, directly or from a future, are skipped and end up
                // counted as not in LuckPerms.
                java.lang.reflect.Method getUser = userManager.getClass().getMethod("getUser", java.util.UUID.class);
                Object user = getUser.invoke(userManager, uuid);
                if (user instanceof java.util.concurrent.CompletableFuture) {
                    @SuppressWarnings("unchecked")
                    java.util.concurrent.CompletableFuture<Object> ufc =
                            (java.util.concurrent.CompletableFuture<Object>) user;
                    user = ufc.join();
                }
                if (user == null) continue;
                java.lang.reflect.Method getPrimaryGroup = user.getClass().getMethod("getPrimaryGroup");
                String primaryGroup = (String) getPrimaryGroup.invoke(user);

                // Names come from the server's offline-player records. A UUID without a known name
                // is left out, and two UUIDs whose names are equal when lowercased keep whichever
                // is put last.
                String name = org.bukkit.Bukkit.getOfflinePlayer(uuid).getName();
                if (name != null) {
                    result.put(name.toLowerCase(), primaryGroup);
                }
            }
        } catch (Exception e) {
            // In the fallback, every player who has joined before is mapped to "default". Site
            // assignments to "default" then count as already correct, and all others are queued.
            plugin.getLogger().warning("LP同步: 获取LP用户列表失败，将同步所有站点用户: " + e.getMessage());
            for (org.bukkit.OfflinePlayer op : org.bukkit.Bukkit.getOfflinePlayers()) {
                if (op.getName() != null && op.hasPlayedBefore()) {
                    result.put(op.getName().toLowerCase(), "default");
                }
            }
        }
        return result;
    }
}
