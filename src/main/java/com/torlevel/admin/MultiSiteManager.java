/*
 * Keeps a list of panel sites, each with its own API client, and chooses one active site from the
 * results of the last ping. pingAll probes every site in list order, updates its status and fail
 * count, logs only on changes, and then re-evaluates the active site, preferring a connected
 * primary over a connected backup; monitor sites are never chosen. Push methods send to the active
 * client plus every connected monitor, while registration goes to each connected non-monitor site.
 * The active site stays null until a pingAll finds a connected primary or backup, so push and
 * clear calls made before that reach no active client.
 */
package com.torlevel.admin;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Multi-site manager — handles multiple panel endpoints with failover.
 *
 * Roles:
 *   - Primary sites  → preferred active site
 *   - Backup sites   → used as active site when no primary is connected
 *   - Monitor sites  → receive pushes only
 */
public class MultiSiteManager {

    private final McswAdminPlugin plugin;
    /**
     * Copy-on-write, so loops over the list see a snapshot and never throw if a site is added
     * meanwhile; insertion order decides priority among sites of the same role.
     */
    private final List<SiteConfig> sites = new CopyOnWriteArrayList<>();
    /**
     * Readers copy this into a local before use, as getActiveClient does, so a reassignment
     * between the null check and the use cannot hand out a null.
     */
    private volatile SiteConfig activeSite = null;
    /**
     * Stored in milliseconds, but clients take seconds, so addSite divides by 1000.
     */
    private long errorLogCooldownMs = 300000; // default 300s
    /**
     * Starts at 0, so the first switch message always passes the throttle in logSwitch.
     */
    private volatile long lastSwitchLog = 0;

    public MultiSiteManager(McswAdminPlugin plugin) {
        this.plugin = plugin;
    }

    public void addSite(SiteConfig site) {
        // pingAll and the push loops call getClient without a null check, so sites must enter the
        // list through this method.
        site.setClient(new ApiClient(site.getUrl(), site.getKey(), plugin));
        site.getClient().setErrorLogCooldown(errorLogCooldownMs / 1000);
        sites.add(site);
    }

    public void setErrorLogCooldown(long seconds) {
        // For example, 60 seconds is stored as 60000, and a site added later is given 60000 / 1000
        // = 60.
        this.errorLogCooldownMs = seconds * 1000;
        for (SiteConfig s : sites) {
            if (s.getClient() != null) s.getClient().setErrorLogCooldown(seconds);
        }
    }

    public List<SiteConfig> getSites() { return sites; }
    public SiteConfig getActive() { return activeSite; }

    public ApiClient getActiveClient() {
        SiteConfig site = activeSite;
        return site != null ? site.getClient() : null;
    }

    /** Returns the first primary site's client, or else the first configured site's client. */
    public ApiClient getFallbackClient() {
        // First try to find a primary site
        for (SiteConfig s : sites) {
            // Only the role is checked, not the connection state, so this can return the client of
            // a site that is down.
            if (s.isPrimary()) return s.getClient();
        }
        // Fallback: first site
        if (!sites.isEmpty()) return sites.get(0).getClient();
        return null;
    }

    // ---- Ping ----

    private SiteConfig findBestActive() {
        // Priority: primary first, then backup
        for (SiteConfig s : sites) {
            // The first connected primary in list order wins: with primaries A (down) and B (up)
            // and backup C (up), B is returned.
            if (s.isPrimary() && s.isConnected()) return s;
        }
        for (SiteConfig s : sites) {
            // Backups are considered only when no primary is connected.
            if (s.isBackup() && s.isConnected()) return s;
        }
        return null;
    }

    public void pingAll() {
        for (SiteConfig site : sites) {
            // The attempt time is stamped before the ping, so it marks when the try started.
            site.setLastAttempt(System.currentTimeMillis());
            // The previous state is kept so that the connect and disconnect messages are logged
            // only on a transition, not on every ping.
            boolean was = site.isConnected();
            boolean ok = site.getClient().ping();
            site.setConnected(ok);

            if (ok) {
                site.setLastSuccess(System.currentTimeMillis());
                site.resetFailCount();
                if (!was) {
                    plugin.getLogger().info("站点 '" + site.getName() + "' 已连接: " + site.getUrl());
                }
            } else {
                site.incrementFailCount();
                if (was) {
                    plugin.getLogger().warning("站点 '" + site.getName() + "' 已断开: " + site.getUrl());
                }
            }
        }

        // Re-evaluate active site
        updateActiveSite();
    }

    private void updateActiveSite() {
        SiteConfig best = findBestActive();

        if (best == null) {
            // With no connected primary or backup, the current choice is dropped only if it
            // reports itself disconnected.
            if (activeSite != null && !activeSite.isConnected()) {
                logSwitch("Active site '" + activeSite.getName() + "' lost (no primary/backup connected)");
                activeSite = null;
            }
            return;
        }

        if (activeSite == null) {
            activeSite = best;
            logSwitch("Active site: '" + best.getName() + "' (" + best.getRole() + ")");
        } else if (!activeSite.equals(best)) {
            // Switch if primary came back
            if (best.isPrimary() && activeSite.isBackup()) {
                // A connected primary replaces an active backup even if that backup is still up.
                activeSite = best;
                logSwitch("Switched back to primary '" + best.getName() + "'");
            } else if (!activeSite.isConnected()) {
                // This is reached only when the active site has gone down. An active primary that
                // is still connected is kept even if an earlier primary in the list is also up,
                // which avoids flipping between two primaries.
                activeSite = best;
                logSwitch("Switched to '" + best.getName() + "' (" + best.getRole() + ")");
            }
        }
    }

    private void logSwitch(String msg) {
        long now = System.currentTimeMillis();
        // Messages within 5000 ms of the last logged one are dropped, but the switch itself has
        // already happened. For example, a message logged at t=0 blocks one at t=3000, and one at
        // t=5000 is logged.
        if (now - lastSwitchLog < 5000) return; // throttle spam
        lastSwitchLog = now;
        plugin.getLogger().info(msg);
    }

    // ---- Push methods ----

    /** Push to the active client and all connected monitor sites. */
    public void pushToAll(String endpoint, String json) {
        ApiClient active = getActiveClient();
        if (active != null) active.post(endpoint, json);

        for (SiteConfig site : sites) {
            // Only monitors that the last ping marked connected get the push; a monitor that is
            // down misses it and nothing is retried.
            if (site.isMonitor() && site.isConnected()) {
                site.getClient().post(endpoint, json);
            }
        }
    }

    /** POST JSON to the active client and connected monitors; returns the active client's response. */
    public JsonObject pushJsonToAll(String endpoint, String json) {
        JsonObject activeResponse = null;
        ApiClient active = getActiveClient();
        // Monitors get a plain post and their replies are discarded; only the active client's
        // reply is returned, or null when there is no active site.
        if (active != null) activeResponse = active.postJson(endpoint, json);

        for (SiteConfig site : sites) {
            if (site.isMonitor() && site.isConnected()) {
                site.getClient().post(endpoint, json);
            }
        }

        return activeResponse;
    }

    // ---- test ----

    public boolean testAllConnections() {
        // Gives false when only monitors are connected, because monitors are never made active.
        pingAll();
        return activeSite != null;
    }

    // ---- Register ----

    /** Register plugin with all connected non-monitor sites so panel knows about this server. */
    public void registerToAll(String apiUrl, String serverName, int serverPort) {
        for (SiteConfig site : sites) {
            // Both primary and backup sites are registered, each with its own key placed in the
            // body.
            if (site.isConnected() && !site.isMonitor()) {
                try {
                    JsonObject body = new JsonObject();
                    body.addProperty("api_url", apiUrl);
                    body.addProperty("api_key", site.getKey());
                    body.addProperty("server_name", serverName);
                    body.addProperty("server_port", serverPort);
                    JsonObject resp = site.getClient().postJson("plugin/register", body.toString());
                    // Registration counts as successful only when the reply has a non-null "data";
                    // otherwise the reply's "msg" is logged, or a fixed text when the reply is
                    // null.
                    if (resp != null && resp.has("data") && !resp.get("data").isJsonNull()) {
                        plugin.getLogger().info("已注册到 '" + site.getName() + "': " + apiUrl);
                    } else {
                        String msg = (resp != null && resp.has("msg"))
                                ? resp.get("msg").getAsString() : "null response";
                        plugin.getLogger().warning("注册 '" + site.getName() + "' 失败: " + msg);
                    }
                } catch (Exception e) {
                    // The exception is caught for each site, so one failure does not stop
                    // registration with the sites that follow.
                    plugin.getLogger().warning("注册 '" + site.getName() + "' 失败: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Clear all pending commands from the panel queue.
     * Called on startup to prevent stale commands from re-executing.
     */
    public void clearPendingCommands() {
        ApiClient client = getActiveClient();
        // Nothing is sent until a pingAll has picked an active site.
        if (client == null) return;
        try {
            JsonObject resp = client.postJson("plugin/clear-commands", "{}");
            if (resp != null && resp.has("data") && !resp.get("data").isJsonNull()) {
                JsonObject d = resp.getAsJsonObject("data");
                // A reply without "cleared" counts as zero, so nothing is logged.
                int cleared = d.has("cleared") ? d.get("cleared").getAsInt() : 0;
                if (cleared > 0) {
                    plugin.getLogger().info("启动时已清除 " + cleared + " 条待处理命令");
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("清除待处理命令失败: " + e.getMessage());
        }
    }

    // ---- Status ----

    public String getStatusSummary() {
        // Builds, for example, "main=OK(active); mirror=DOWN", in list order.
        StringBuilder sb = new StringBuilder();
        for (SiteConfig s : sites) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(s.getName()).append("=").append(s.isConnected() ? "OK" : "DOWN");
            // SiteConfig does not override equals, so this compares identity, as updateActiveSite
            // does.
            if (s.equals(activeSite)) sb.append("(active)");
        }
        return sb.toString();
    }
}
