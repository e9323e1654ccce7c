/*
 * On each run, builds a JSON list of all server operators, each with a name and a dash-free uuid,
 * and sends it to every site as plugin/ops-sync.
 */
package com.torlevel.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.bukkit.OfflinePlayer;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Pushes the server's operators to the sites, uuids without dashes as in the auth request.
 */
public class OpsSyncTask extends BukkitRunnable {

    private final McswAdminPlugin plugin;

    public OpsSyncTask(McswAdminPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        JsonArray ops = new JsonArray();
        for (OfflinePlayer op : plugin.getServer().getOperators()) {
            JsonObject o = new JsonObject();
            // OfflinePlayer.getName can be null for a player the server has no name for. Gson then
            // stores a JSON null.
            o.addProperty("name", op.getName());
            // For example, 123e4567-e89b-12d3-a456-426614174000 becomes
            // 123e4567e89b12d3a456426614174000.
            o.addProperty("uuid", op.getUniqueId().toString().replace("-", ""));
            ops.add(o);
        }
        JsonObject body = new JsonObject();
        body.add("ops", ops);
        plugin.pushToAll("plugin/ops-sync", body.toString());
    }
}
