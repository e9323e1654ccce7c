/*
 * Periodically snapshots each linked online player's inventory and ender chest and pushes it to
 * every site on plugin/inventory-data. Items are appended region by region through the addItems
 * overloads, which share one first flag so commas fall only between emitted items across all
 * regions. Each item records its region, a slot number relative to that region, material, amount
 * and durability, plus display name and lore when present.
 */
package com.torlevel.admin;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

public class InventorySyncTask extends BukkitRunnable {

    private final McswAdminPlugin plugin;

    public InventorySyncTask(McswAdminPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            String uid = plugin.getUidCache().get(p.getUniqueId());
            if (uid == null || uid.isEmpty()) continue;

            PlayerInventory inv = p.getInventory();
            StringBuilder json = new StringBuilder();
            json.append("{\"uid\":\"").append(uid).append("\",\"items\":[");

            boolean first = true;

            first = addItems(json, first, "hotbar", slice(inv.getContents(), 0, 9));
            // Slots are renumbered per region, so contents index 12 becomes inventory slot 3,
            // while the hotbar keeps indices 0 to 8.
            first = addItems(json, first, "inventory", slice(inv.getContents(), 9, 36));
            first = addItems(json, first, "armor", inv.getArmorContents());
            // The single-item overload always reports slot 0 and, unlike the array overload, never
            // includes lore.
            first = addItems(json, first, "offhand", inv.getItemInOffHand());
            first = addItems(json, first, "enderchest", p.getEnderChest().getContents());

            json.append("]}");
            plugin.pushToAll("plugin/inventory-data", json.toString());
        }
    }

    private boolean addItems(StringBuilder json, boolean first, String region, ItemStack[] items) {
        for (int i = 0; i < items.length; i++) {
            // Null and air entries are skipped but i still advances, so the reported slot stays
            // the position within the region.
            if (items[i] == null || items[i].getType().isAir()) continue;
            if (!first) json.append(",");
            first = false;
            ItemStack item = items[i];
            json.append("{\"region\":\"").append(region).append("\"");
            json.append(",\"slot\":").append(i);
            json.append(",\"material\":\"").append(item.getType().name()).append("\"");
            json.append(",\"amount\":").append(item.getAmount());
            json.append(",\"durability\":").append(item.getDurability());

            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                json.append(",\"display_name\":\"").append(escape(meta.getDisplayName())).append("\"");
            }
            if (meta != null && meta.hasLore()) {
                json.append(",\"description\":\"").append(joinLore(meta.getLore())).append("\"");
            }

            json.append("}");
        }
        // Returning the flag tells the next region whether a comma is needed before its first
        // item.
        return first;
    }

    private boolean addItems(StringBuilder json, boolean first, String region, ItemStack item) {
        if (item == null || item.getType().isAir()) return first;
        if (!first) json.append(",");
        first = false;

        json.append("{\"region\":\"").append(region).append("\"");
        json.append(",\"slot\":0");
        json.append(",\"material\":\"").append(item.getType().name()).append("\"");
        json.append(",\"amount\":").append(item.getAmount());
        json.append(",\"durability\":").append(item.getDurability());

        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            json.append(",\"display_name\":\"").append(escape(meta.getDisplayName())).append("\"");
        }

        json.append("}");
        return first;
    }

    private ItemStack[] slice(ItemStack[] src, int start, int end) {
        // The result always has end minus start entries. If src is shorter, the tail stays null
        // and addItems skips it.
        ItemStack[] result = new ItemStack[end - start];
        for (int i = start; i < end && i < src.length; i++) {
            result[i - start] = src[i];
        }
        return result;
    }

    /**
     * Backslashes are escaped first so the added escapes are not doubled, and carriage returns are
     * removed.
     */
    private String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
    }

    private String joinLore(List<String> lore) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String line : lore) {
            // Lines are joined with a backslash and an n as two characters, which a JSON parser
            // reads back as a newline.
            if (!first) sb.append("\\n");
            first = false;
            sb.append(escape(line));
        }
        return sb.toString();
    }
}
