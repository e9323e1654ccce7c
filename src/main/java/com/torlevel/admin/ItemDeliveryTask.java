/*
 * Polls the backend for up to ten pending shop deliveries, hands each to its online recipient and
 * reports every outcome back. run fetches the batch, then moves the per-delivery work onto the
 * main server thread with runTask, because that work looks up players and changes inventories.
 * deliverItems validates the whole order and checks free space before adding anything. Results go
 * to plugin/delivery-result through reportResult, which posts off the main thread.
 */
package com.torlevel.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scheduler.BukkitRunnable;

public class ItemDeliveryTask extends BukkitRunnable {

    private final McswAdminPlugin plugin;

    public ItemDeliveryTask(McswAdminPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        JsonObject result = plugin.getApiClient().getJson("plugin/deliveries?limit=10");
        // A missing or null data or deliveries field, or an empty list, ends the run without
        // scheduling any work.
        if (result == null || !result.has("data") || result.get("data").isJsonNull()) return;

        JsonObject data = result.getAsJsonObject("data");
        if (data == null || !data.has("deliveries") || data.get("deliveries").isJsonNull()) return;

        JsonArray deliveries = data.getAsJsonArray("deliveries");
        if (deliveries.size() == 0) return;

        plugin.getServer().getScheduler().runTask(plugin, () -> {
            for (JsonElement elem : deliveries) {
                JsonObject delivery = elem.getAsJsonObject();
                int deliveryId = delivery.get("id").getAsInt();
                String username = delivery.has("username") && !delivery.get("username").isJsonNull()
                    ? delivery.get("username").getAsString() : "";
                String itemsJson = delivery.get("items_json").getAsString();

                // A delivery with no username, or whose player is not online under that exact
                // name, is reported with status 3.
                if (username.isEmpty()) {
                    reportResult(deliveryId, 3, "Player not found in DB");
                    continue;
                }

                Player p = plugin.getServer().getPlayerExact(username);
                if (p == null) {
                    reportResult(deliveryId, 3, "Player offline");
                    continue;
                }

                deliverItems(deliveryId, p, itemsJson);
            }
        });
    }

    private void deliverItems(int deliveryId, Player player, String itemsJson) {
        try {
            JsonArray items = JsonParser.parseString(itemsJson).getAsJsonArray();
            PlayerInventory inv = player.getInventory();

            // Check available slots
            int requiredSlots = 0;
            // The first pass only validates and counts. One unknown material rejects the whole
            // order with status 2 before any item is given.
            for (JsonElement elem : items) {
                JsonObject item = elem.getAsJsonObject();
                int amount = item.has("amount") ? item.get("amount").getAsInt() : 1;
                Material mat = Material.matchMaterial(item.get("material").getAsString().toUpperCase());
                if (mat == null) {
                    reportResult(deliveryId, 2, "Unknown material: " + item.get("material").getAsString());
                    return;
                }
                // Each ItemStack holds up to the material's max stack size, e.g. 64, or 1 for a tool
                requiredSlots += (int) Math.ceil(amount / (double) mat.getMaxStackSize());
            }

            // Example: 100 of a material that stacks to 64 needs ceil(1.5625) = 2 slots, and a
            // single sword needs 1.
            int freeSlots = 0;
            // Only fully empty storage slots count; room left in partly filled stacks of the same
            // item is not considered.
            for (ItemStack slot : inv.getStorageContents()) {
                if (slot == null || slot.getType() == Material.AIR) freeSlots++;
            }

            if (freeSlots < requiredSlots) {
                reportResult(deliveryId, 2, "Inventory full (need " + requiredSlots + " slots, have " + freeSlots + ")");
                return;
            }

            // Deliver items
            for (JsonElement elem : items) {
                JsonObject item = elem.getAsJsonObject();
                String materialName = item.get("material").getAsString().toUpperCase();
                int amount = item.has("amount") ? item.get("amount").getAsInt() : 1;
                int durability = item.has("durability") ? item.get("durability").getAsInt() : 0;

                Material mat = Material.matchMaterial(materialName);
                if (mat == null) {
                    plugin.getLogger().warning("未知物品类型: " + materialName);
                    continue;
                }

                ItemStack stack = new ItemStack(mat, amount);
                // The incoming durability is treated as remaining uses and turned into damage.
                // With a maximum of 250 and durability 200 the stack stores damage 50, and a value
                // above the maximum is clamped to 0 damage.
                if (durability > 0 && stack.getType().getMaxDurability() > 0) {
                    stack.setDurability((short) Math.max(0, stack.getType().getMaxDurability() - durability));
                }
                // The slot check above leaves an empty slot for every stack, so addItem places all.
                inv.addItem(stack);
            }

            player.sendMessage("§a[商城] 物品已发放到你的背包");
            reportResult(deliveryId, 1, "Delivered " + items.size() + " item types");

        } catch (Exception e) {
            // Any parsing or lookup failure, such as items_json not being an array, becomes status
            // 2 with the exception message.
            reportResult(deliveryId, 2, "Error: " + e.getMessage());
        }
    }

    /**
     * Status values used here are 1 for delivered, 2 for a failed order, and 3 for a missing or
     * offline player. The body string is built before the async task is queued.
     */
    private void reportResult(int deliveryId, int status, String result) {
        String body = "{\"id\":" + deliveryId + ",\"status\":" + status + ",\"result\":\"" + escape(result) + "\"}";
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () ->
            plugin.getApiClient().post("plugin/delivery-result", body)
        );
    }

    private String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }
}
