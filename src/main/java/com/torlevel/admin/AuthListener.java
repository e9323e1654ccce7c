/*
 * Ties each player's login, join and quit to the website. Before login, on a background thread, it
 * asks whether the name or IP is banned and then whether the account may play, kicking the player
 * on an explicit ban or refusal and caching the site uid on approval. When the site gives no
 * usable answer, the login goes ahead. On join, a background task fills in a missing uid, then
 * reports the player online and starts the login countdown. On quit it reports the player offline
 * and drops the cached uid.
 */
package com.torlevel.admin;

import com.google.gson.JsonObject;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class AuthListener implements Listener {

    private final McswAdminPlugin plugin;

    public AuthListener(McswAdminPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onAsyncPreLogin(AsyncPlayerPreLoginEvent e) {
        String playerName = e.getName();
        // Sends an empty string when the address is unknown.
        String ip = e.getAddress() != null ? e.getAddress().getHostAddress() : "";

        JsonObject banResp = plugin.getApiClient().postJson("plugin/ban-check",
                "{\"username\":\"" + escape(playerName) + "\",\"ip\":\"" + escape(ip) + "\"}");

        JsonObject banData = plugin.getApiClient().getDataObject(banResp);
        // Only an explicit "banned": true kicks the player. A failed request or missing data lets
        // the login continue.
        if (banData != null && banData.has("banned") && banData.get("banned").getAsBoolean()) {
            String reason = banData.has("reason") ? banData.get("reason").getAsString() : "你已被封禁";
            e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, reason);
            return;
        }

        // Hyphens are stripped, so the UUID is sent as 32 hex characters.
        String uuid = e.getUniqueId() != null ? e.getUniqueId().toString().replace("-", "") : "";

        JsonObject resp = plugin.getApiClient().postJson("plugin/auth",
                "{\"username\":\"" + escape(playerName) + "\",\"uuid\":\"" + escape(uuid) + "\"}");

        JsonObject data = plugin.getApiClient().getDataObject(resp);
        // Only an explicit "allowed": false refuses the login. A missing "allowed" neither kicks
        // the player nor caches a uid.
        if (data != null && data.has("allowed") && !data.get("allowed").getAsBoolean()) {
            String msg = data.has("reason") ? data.get("reason").getAsString() : "账户状态异常，无法进入游戏";
            e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, msg);
            return;
        }

        if (data != null && data.has("allowed") && data.get("allowed").getAsBoolean()) {
            String uid = data.has("uid") ? data.get("uid").getAsString() : "";
            // An approval with no uid caches an empty string, which onJoin treats as missing and
            // asks about again.
            plugin.getUidCache().put(e.getUniqueId(), uid);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        // The website is asked off the main thread, so a slow site doesn't hold up the server
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            String uid = plugin.getUidCache().get(player.getUniqueId());
            if (uid == null || uid.isEmpty()) {
                String playerName = player.getName();
                String uuid = player.getUniqueId().toString().replace("-", "");
                JsonObject resp = plugin.getApiClient().postJson("plugin/auth",
                        "{\"username\":\"" + escape(playerName) + "\",\"uuid\":\"" + escape(uuid) + "\"}");
                JsonObject data = plugin.getApiClient().getDataObject(resp);
                if (data != null && data.has("allowed") && data.get("allowed").getAsBoolean()) {
                    uid = data.has("uid") ? data.get("uid").getAsString() : "";
                    plugin.getUidCache().put(player.getUniqueId(), uid);
                }
            }

            // Players with no uid get neither the online report nor the countdown.
            if (uid != null && !uid.isEmpty()) {
                reportOnlineStatus(player, true);
                LoginCountdownTask.start(plugin, player);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player player = e.getPlayer();
        // Must run before the cache removal below, because reportOnlineStatus looks the uid up in
        // the cache.
        reportOnlineStatus(player, false);
        plugin.getUidCache().remove(player.getUniqueId());
    }

    private void reportOnlineStatus(Player player, boolean online) {
        String uid = plugin.getUidCache().get(player.getUniqueId());
        // Players without a cached uid are never reported.
        if (uid == null || uid.isEmpty()) return;

        String json = "{\"uid\":\"" + uid + "\",\"online\":" + online + "}";
        plugin.pushToAll("plugin/game-state", json);
    }

    /**
     * Escapes only backslashes and double quotes for the hand-built JSON strings.
     */
    private String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
