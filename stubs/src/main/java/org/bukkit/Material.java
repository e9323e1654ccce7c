/* Stand-in for the server API (Bukkit/Paper): only what the plugin calls; not the real API. */
package org.bukkit;

/** A few of the game's materials, enough for deliveries and inventory edits. */
public enum Material {
    AIR(0), CAVE_AIR(0), STONE(0), DIRT(0), OAK_LOG(0), OAK_PLANKS(0), DIAMOND(0), EMERALD(0),
    IRON_INGOT(0), GOLD_INGOT(0), BREAD(0), APPLE(0), TORCH(0),
    DIAMOND_SWORD(1561), IRON_SWORD(250), DIAMOND_PICKAXE(1561), BOW(384),
    DIAMOND_HELMET(363), DIAMOND_CHESTPLATE(528), DIAMOND_LEGGINGS(495), DIAMOND_BOOTS(429), SHIELD(336);

    private final short maxDurability;

    Material(int maxDurability) {
        this.maxDurability = (short) maxDurability;
    }

    public short getMaxDurability() { return maxDurability; }

    /** 1 for the tools, weapons and armour here, 64 for the rest. */
    public int getMaxStackSize() { return maxDurability > 0 ? 1 : 64; }

    public boolean isAir() { return this == AIR || this == CAVE_AIR; }

    /** Name as in the game, any case, with or without the "minecraft:" namespace; null if unknown. */
    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(java.util.Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n.replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
