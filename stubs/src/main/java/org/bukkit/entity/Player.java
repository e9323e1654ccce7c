/* Stand-in for the server API (Bukkit/Paper): only what the plugin calls; not the real API. */
package org.bukkit.entity;

import java.util.Collection;

import net.kyori.adventure.audience.Audience;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

public interface Player extends OfflinePlayer, CommandSender, Audience {
    String getName();
    int getLevel();
    float getExp();
    double getHealth();
    int getFoodLevel();
    float getSaturation();
    int getRemainingAir();
    Location getLocation();
    World getWorld();
    int getStatistic(Statistic statistic);
    Collection<PotionEffect> getActivePotionEffects();
    PlayerInventory getInventory();
    Inventory getEnderChest();
    boolean performCommand(String command);
    Spigot spigot();

    class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            // This stub always throws, while Spigot sends the components to the player at the
            // given chat position.
            throw new UnsupportedOperationException();
        }
    }
}
