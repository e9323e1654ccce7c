/*
 * Reads and replaces a player's primary group through a Vault Permission. Every call passes a null
 * world.
 */
package com.torlevel.admin;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.OfflinePlayer;

// 权限管理：通过Vault读取和设置玩家主分组
public class VaultPermBridge {

    private final McswAdminPlugin plugin;
    private final Permission permission;

    public VaultPermBridge(McswAdminPlugin plugin, Permission permission) {
        this.plugin = plugin;
        this.permission = permission;
    }

    // 获取玩家主分组（全局）
    public String getPlayerGroup(OfflinePlayer player) {
        return permission.getPrimaryGroup(null, player);
    }

    // 设置玩家主分组：先移出原主分组再加入新分组
    public boolean setPlayerGroup(OfflinePlayer player, String group) {
        String current = getPlayerGroup(player);
        // When the player is already in the target group, or the current group is null, nothing is
        // removed; playerAddGroup is still called either way.
        if (current != null && !current.equals(group)) {
            permission.playerRemoveGroup(null, player, current);
        }
        // Only the result of the add decides the return value; the result of the remove is not
        // checked.
        boolean ok = permission.playerAddGroup(null, player, group);
        if (!ok) {
            plugin.getLogger().warning("Vault设置分组失败: " + player.getName() + " -> " + group);
        }
        return ok;
    }
}
