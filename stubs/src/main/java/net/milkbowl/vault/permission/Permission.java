/* Stand-in for the Vault API: only the members the plugin calls; not the real Vault. */
package net.milkbowl.vault.permission;

import org.bukkit.OfflinePlayer;

/** A world of null means all worlds. */
public abstract class Permission {
    public abstract String getPrimaryGroup(String world, OfflinePlayer player);
    public abstract boolean playerAddGroup(String world, OfflinePlayer player, String group);
    public abstract boolean playerRemoveGroup(String world, OfflinePlayer player, String group);
}
