/*
 * Reads and changes player groups: reading inspects an online player's group.* permissions, and
 * writing issues LuckPerms console commands. Each write method checks that every argument is a
 * single token, builds an lp command line and schedules it on the main thread, so the change takes
 * effect in a later tick. Bukkit op is tied to the admin group: op players are reported as admin,
 * and setting a group grants op for admin and removes it for any other group.
 */
package com.torlevel.admin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

// 权限管理：op控制游戏内管理权限，LuckPerms控制分组
public class LuckPermsBridge {

    private final McswAdminPlugin plugin;
    /**
     * Captured once at construction; in this class it is only read by isEnabled.
     */
    private final boolean enabled;

    public LuckPermsBridge(McswAdminPlugin plugin) {
        this.plugin = plugin;
        this.enabled = plugin.getServer().getPluginManager().getPlugin("LuckPerms") != null;
    }

    // 获取玩家分组
    public String getPlayerGroup(String playerName) {
        Player player = plugin.getServer().getPlayer(playerName);
        // Offline or unknown names report default; stored groups of offline players are not looked
        // up.
        if (player == null) return "default";

        // op视为admin
        if (player.isOp()) return "admin";

        // 检测LuckPerms自定义组
        String group = null;
        // The first group other than "default" is kept; "default" only when no other is found.
        // Among several other groups, which one wins depends on the permission iteration order.
        for (PermissionAttachmentInfo pai : player.getEffectivePermissions()) {
            String perm = pai.getPermission();
            if (perm.startsWith("group.")) {
                // Dropping the 6-character prefix turns group.vip into vip.
                String g = perm.substring(6);
                if (group != null && !group.equals("default")) {
                    continue;
                }
                group = g;
            }
        }

        return group != null ? group : "default";
    }

    // 设置玩家分组（admin组同时给予op）
    public void setPlayerGroup(String playerName, String group) {
        // Rejecting empty values or values containing whitespace keeps each value a single
        // argument of the command line.
        if (!isSingleArg(playerName) || !isSingleArg(group)) {
            plugin.getLogger().warning("无效的玩家名或分组名: " + playerName + " / " + group);
            return;
        }
        // For player Steve and group vip this builds "lp user Steve parent set vip".
        String cmd = "lp user " + playerName + " parent set " + group;
        // dispatchCommand must run on the main server thread, so the work is scheduled there. The
        // command and the op change happen in a later tick, not before this method returns.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            // admin组对应Bukkit op
            Player p = plugin.getServer().getPlayer(playerName);
            // The op change applies only if the player is online when the task runs; otherwise op
            // stays unchanged.
            if (p != null) p.setOp("admin".equals(group));
        });
    }

    // 创建LuckPerms组
    public void createGroup(String group) {
        if (!isSingleArg(group)) {
            plugin.getLogger().warning("无效的分组名: " + group);
            return;
        }
        String cmd = "lp creategroup " + group;
        Bukkit.getScheduler().runTask(plugin, () ->
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd));
    }

    // 删除LuckPerms组
    public void deleteGroup(String group) {
        if (!isSingleArg(group)) {
            plugin.getLogger().warning("无效的分组名: " + group);
            return;
        }
        String cmd = "lp deletegroup " + group;
        Bukkit.getScheduler().runTask(plugin, () ->
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd));
    }

    // 设置组权限
    public void setGroupPermission(String group, String perm, boolean value) {
        if (!isSingleArg(group) || !isSingleArg(perm)) {
            plugin.getLogger().warning("无效的分组名或权限节点: " + group + " / " + perm);
            return;
        }
        // For group vip, node essentials.fly and true this builds "lp group vip permission set
        // essentials.fly true".
        String cmd = "lp group " + group + " permission set " + perm + " " + (value ? "true" : "false");
        Bukkit.getScheduler().runTask(plugin, () ->
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd));
    }

    public boolean isEnabled() { return enabled; }

    // 命令参数必须是单个非空且不含空白或控制字符的词
    private static boolean isSingleArg(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Tabs, line breaks and other control characters are rejected as well as spaces.
            if (Character.isWhitespace(c) || Character.isISOControl(c)) return false;
        }
        return true;
    }
}
