/*
 * Looks through the online players and hands each one that has a cached uid to
 * InventoryApplyTask.apply. Each apply call goes through the scheduler's runTask, so it runs on
 * the main thread whichever thread runs this task.
 */
package com.torlevel.admin;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * 数据同步（拉取）：为每个已关联的在线玩家在主线程应用面板上待处理的背包编辑。
 */
public class SyncPullTask extends BukkitRunnable {

    private final McswAdminPlugin plugin;
    private final InventoryApplyTask applier;

    public SyncPullTask(McswAdminPlugin plugin) {
        this.plugin = plugin;
        this.applier = new InventoryApplyTask(plugin);
    }

    @Override
    public void run() {
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            String uid = plugin.getUidCache().get(p.getUniqueId());
            // A player with no cached uid, or an empty one, is skipped and gets no edits.
            if (uid == null || uid.isEmpty()) continue;
            plugin.getServer().getScheduler().runTask(plugin, () -> applier.apply(p, uid));
        }
    }
}
