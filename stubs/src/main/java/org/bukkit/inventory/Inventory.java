/* Stand-in for the server API (Bukkit/Paper): only what the plugin calls; not the real API. */
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    ItemStack[] getContents();
    ItemStack[] getStorageContents();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    /** Returns the stacks (by argument index) that did not fit. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
