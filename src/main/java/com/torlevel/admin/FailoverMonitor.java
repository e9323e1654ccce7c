/*
 * Watches database and backend API health on a repeating schedule and shuts the server down once
 * both stay down too long. Any passing check resets the failure counter. Otherwise the counter
 * grows by the configured interval and is compared with the shutdown timeout and the warning
 * window. Only failSeconds and warned carry state between runs.
 */
package com.torlevel.admin;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

public class FailoverMonitor extends BukkitRunnable {

    private final McswAdminPlugin plugin;
    private final boolean checkDb;
    private final boolean checkApi;
    private final int shutdownTimeout;
    private final int warnBefore;
    private int failSeconds = 0;
    /**
     * Set by the first countdown broadcast, so later runs inside the warning window repeat it only
     * when the count lands on a whole minute.
     */
    private boolean warned = false;

    public FailoverMonitor(McswAdminPlugin plugin) {
        this.plugin = plugin;
        this.checkDb = plugin.getConfig().getBoolean("failover.check-database", true);
        this.checkApi = plugin.getConfig().getBoolean("failover.check-api", true);
        this.shutdownTimeout = plugin.getConfig().getInt("failover.shutdown-timeout", 300);
        this.warnBefore = plugin.getConfig().getInt("failover.warn-before", 60);
    }

    @Override
    public void run() {
        // Failures are counted only while every check that is turned on fails; with both off the
        // monitor never counts failures.
        boolean dbOk = checkDb && plugin.getLocalDB() != null && plugin.getLocalDB().hasMysql();
        boolean apiOk = checkApi && plugin.getMultiSite() != null && plugin.getMultiSite().getActive() != null;

        if (dbOk || apiOk || (!checkDb && !checkApi)) {
            if (failSeconds > 0) {
                plugin.getLogger().info("故障恢复，取消关服计时 (已持续 " + failSeconds + "s)");
            }
            failSeconds = 0;
            warned = false;
            return;
        }

        // Adds the configured interval rather than measured time, so the count matches the clock
        // only if the task really runs at that interval. The key is reread on every run.
        failSeconds += plugin.getConfig().getInt("failover.check-interval", 10);

        // A timeout of zero or less turns off shutdown, and the warning is then logged only on
        // whole minutes.
        if (shutdownTimeout <= 0) {
            if (failSeconds % 60 == 0) {
                plugin.getLogger().warning("数据库与API同时失效已持续 " + failSeconds + "s（仅告警，不关服）");
            }
            return;
        }

        int remaining = shutdownTimeout - failSeconds;
        if (remaining <= 0) {
            plugin.getLogger().severe("数据库与API同时失效已持续 " + failSeconds + "s，超过阈值 " + shutdownTimeout + "s，正在关闭服务器...");
            Bukkit.broadcastMessage("§c§l[MCSW] §e数据库与后端接口持续失效，服务器即将关闭！");
            // Shutdown is queued as a scheduler task rather than called inline, and cancel() stops
            // this monitor so it cannot fire again.
            Bukkit.getScheduler().runTask(plugin, () -> Bukkit.shutdown());
            cancel();
            return;
        }

        // Example with timeout 300, warn-before 60 and interval 10: at 240s remaining is 60, so
        // the first broadcast shows 1:00. Runs at 250 to 290 stay quiet, and at 300 the branch
        // above shuts the server down.
        if (remaining <= warnBefore) {
            if (!warned || failSeconds % 60 == 0) {
                warned = true;
                String dbStatus = checkDb ? "数据库: §c失效" : "数据库: §7未检测";
                String apiStatus = checkApi ? "API: §c失效" : "API: §7未检测";
                int min = remaining / 60;
                int sec = remaining % 60;
                Bukkit.broadcastMessage("§c§l[MCSW] §e故障保护: " + dbStatus + " §7| " + apiStatus +
                    " §7| §e关服倒计时: §c" + min + ":" + String.format("%02d", sec));
                plugin.getLogger().warning("双失效已持续 " + failSeconds + "s，剩余 " + remaining + "s 后关服");
            }
        } else {
            plugin.getLogger().warning("数据库与API同时失效已持续 " + failSeconds + "s，" + remaining + "s 后关服");
        }
    }
}
