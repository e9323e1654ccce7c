/*
 * Pulls pending inventory edits for a player from the backend and writes them into that player's
 * inventory. The request is keyed by the uid cached for the player, and each returned edit sets
 * one slot in either the main inventory or the armor set.
 */
package com.torlevel.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class InventoryApplyTask {

    private final McswAdminPlugin plugin;

    public InventoryApplyTask(McswAdminPlugin plugin) {
        this.plugin = plugin;
    }

    public void apply(Player player, String uid) {
        if (uid == null || uid.isEmpty()) return;
        String cachedUid = plugin.getUidCache().get(player.getUniqueId());
        // Both the argument and a cached uid must be present, and the request body uses the cached
        // value.
        if (cachedUid == null) return;

        String body = "{\"uid\":\"" + cachedUid + "\"}";
        JsonObject resp = plugin.getApiClient().postJson("plugin/inventory-edit", body);
        if (resp == null || !resp.has("data")) return;

        JsonObject data = resp.getAsJsonObject("data");
        if (!data.has("edits")) return;
        JsonArray edits = data.getAsJsonArray("edits");

        PlayerInventory inv = player.getInventory();
        for (JsonElement elem : edits) {
            JsonObject edit = elem.getAsJsonObject();
            String region = edit.get("region").getAsString();
            int slot = edit.get("slot").getAsInt();
            String material = edit.get("material").getAsString();
            int amount = edit.has("amount") ? edit.get("amount").getAsInt() : 1;

            Material mat = Material.matchMaterial(material);
            // An unknown material name skips only that edit. Amount defaults to 1 when absent.
            if (mat == null) continue;

            ItemStack item = new ItemStack(mat, amount);

            if ("inventory".equals(region)) {
                inv.setItem(slot, item);
            } else if ("armor".equals(region)) {
                // Armor is edited on a copy of the whole array, which is then written back. Slots
                // outside the array are ignored, and so are regions other than inventory and
                // armor.
                ItemStack[] armor = inv.getArmorContents();
                if (slot >= 0 && slot < armor.length) {
                    armor[slot] = item;
                    inv.setArmorContents(armor);
                }
            }
        }
    }
}
