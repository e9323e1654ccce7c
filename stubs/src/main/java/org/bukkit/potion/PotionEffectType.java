/* Stand-in for the server API (Bukkit/Paper): only what the plugin calls; not the real API. */
package org.bukkit.potion;

public abstract class PotionEffectType {
    public static final PotionEffectType SPEED = named("SPEED");
    public static final PotionEffectType REGENERATION = named("REGENERATION");

    public abstract String getName();

    private static PotionEffectType named(String name) {
        return new PotionEffectType() {
            @Override
            public String getName() { return name; }
        };
    }
}
