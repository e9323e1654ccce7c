/*
 * Periodically reports each linked online player's live state, then a server summary, to every
 * connected site. For each player with a non-empty cached uid it hand-builds a JSON object of
 * vitals, position, selected statistics and active potion effects, and sends it through pushToAll
 * on plugin/game-state. After the loop, reportServerStatus sends one plugin/server-status object.
 * Players without a cached uid are skipped but still count toward players_online.
 */
package com.torlevel.admin;

import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitRunnable;

public class GameStateSyncTask extends BukkitRunnable {

    private final McswAdminPlugin plugin;

    public GameStateSyncTask(McswAdminPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            String uid = plugin.getUidCache().get(p.getUniqueId());
            if (uid == null || uid.isEmpty()) {
                continue;
            }

            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"uid\":\"").append(uid).append("\"");
            json.append(",\"online\":true");
            json.append(",\"level\":").append(p.getLevel());
            // getExp is the fractional progress toward the next level, between 0 and 1, not a
            // total.
            json.append(",\"exp\":").append(p.getExp());
            json.append(",\"health\":").append(p.getHealth());
            json.append(",\"food\":").append(p.getFoodLevel());
            json.append(",\"saturation\":").append(p.getSaturation());
            json.append(",\"oxygen\":").append(p.getRemainingAir());
            json.append(",\"x\":").append(p.getLocation().getX());
            json.append(",\"y\":").append(p.getLocation().getY());
            json.append(",\"z\":").append(p.getLocation().getZ());
            json.append(",\"world\":\"").append(escape(p.getWorld().getName())).append("\"");
            json.append(",\"player_kills\":").append(p.getStatistic(Statistic.PLAYER_KILLS));
            json.append(",\"mob_kills\":").append(p.getStatistic(Statistic.MOB_KILLS));
            json.append(",\"deaths\":").append(p.getStatistic(Statistic.DEATHS));
            json.append(",\"walk_cm\":").append(p.getStatistic(Statistic.WALK_ONE_CM));
            json.append(",\"fall_cm\":").append(p.getStatistic(Statistic.FALL_ONE_CM));
            // Statistic.valueOf throws when the running server's enum lacks the name. So crouch
            // distance is tried as CROUCH_ONE_CM, then SNEAK_ONE_CM, and falls back to 0, which
            // means sneak_cm is always present.
            try {
                int sneak = p.getStatistic(Statistic.valueOf("CROUCH_ONE_CM"));
                json.append(",\"sneak_cm\":").append(sneak);
            } catch (Exception e) {
                try {
                    int sneak = p.getStatistic(Statistic.valueOf("SNEAK_ONE_CM"));
                    json.append(",\"sneak_cm\":").append(sneak);
                } catch (Exception e2) {
                    json.append(",\"sneak_cm\":0");
                }
            }
            // The same lookup-by-name guard is used for TRAVEL_ONE_CM, sending 0 when the constant
            // is absent.
            try {
                int travel = p.getStatistic(Statistic.valueOf("TRAVEL_ONE_CM"));
                json.append(",\"travel_cm\":").append(travel);
            } catch (Exception e) {
                json.append(",\"travel_cm\":0");
            }

            json.append(",\"buff\":[");
            // Tracks whether a comma is needed, so effects are separated with no leading or
            // trailing comma; a player with no effects gives an empty array.
            boolean first = true;
            for (PotionEffect effect : p.getActivePotionEffects()) {
                if (!first) {
                    json.append(",");
                }
                first = false;
                json.append("{\"type\":\"").append(effect.getType().getName()).append("\"");
                json.append(",\"amplifier\":").append(effect.getAmplifier());
                json.append(",\"duration\":").append(effect.getDuration());
                json.append("}");
            }
            json.append("]}");

            plugin.pushToAll("plugin/game-state", json.toString());
        }

        reportServerStatus();
    }

    private void reportServerStatus() {
        Server server = plugin.getServer();
        int online = server.getOnlinePlayers().size();
        int max = server.getMaxPlayers();
        String motd = server.getMotd();
        String version = server.getVersion();

        StringBuilder json = new StringBuilder();
        json.append("{");
        // Unlike the per-player payload, online is sent here as the number 1 rather than true.
        json.append("\"online\":1");
        json.append(",\"players_online\":").append(online);
        json.append(",\"players_max\":").append(max);
        json.append(",\"motd\":\"").append(escape(motd)).append("\"");
        json.append(",\"version\":\"").append(escape(version)).append("\"");
        json.append("}");

        plugin.pushToAll("plugin/server-status", json.toString());
    }

    /**
     * Backslashes are doubled first, so the backslashes added for quotes and newlines are not
     * doubled again. Carriage returns are dropped rather than escaped.
     */
    private String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
    }
}
