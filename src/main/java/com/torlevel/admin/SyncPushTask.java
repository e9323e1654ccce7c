/*
 * Does nothing at all without a LocalDB. Without a LuckPerms bridge, the group step is skipped but
 * the pending queue is still drained. Queue entries are maps carrying type, payload and id; the
 * type and payload go to pushJsonToAll, and the id marks the entry done.
 */
package com.torlevel.admin;

import com.google.gson.JsonObject;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * 数据同步（推送）：在线玩家的权限组写入本地缓存，有MySQL直连时直接写库，否则进入待推送队列；
 * 然后按入队顺序推送队列，活跃站点有应答才删除，遇到无应答即停止，留待下次。
 */
public class SyncPushTask extends BukkitRunnable {

    private final McswAdminPlugin plugin;

    public SyncPushTask(McswAdminPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        LocalDB db = plugin.getLocalDB();
        // Both the permission cache and the push queue live in the local database, so there is
        // nothing to do without it.
        if (db == null) return;

        LuckPermsBridge bridge = plugin.getLuckPermsBridge();
        if (bridge != null) {
            boolean mysql = db.hasMysql();
            for (Player p : plugin.getServer().getOnlinePlayers()) {
                String uid = plugin.getUidCache().get(p.getUniqueId());
                if (uid == null || uid.isEmpty()) continue;

                // The uuid is written without dashes, matching the form the other pushes use.
                String uuid = p.getUniqueId().toString().replace("-", "");
                String group = bridge.getPlayerGroup(p.getName());
                db.cachePerm(uuid, group);
                if (mysql) {
                    db.writeMysqlPerm(uuid, group);
                } else {
                    JsonObject perm = new JsonObject();
                    perm.addProperty("uid", uid);
                    perm.addProperty("username", p.getName());
                    perm.addProperty("group", group);
                    db.addPendingPush("plugin/perm-sync", perm.toString());
                }
            }
        }

        for (Map<String, Object> push : db.getPendingPushes()) {
            JsonObject resp = plugin.pushJsonToAll((String) push.get("type"), (String) push.get("payload"));
            // Stopping at the first null response leaves that entry and every later one in the
            // queue, so entries keep their order and are retried on the next run.
            if (resp == null) break;
            // The id is cast to Long, so getPendingPushes must store it as a Long.
            db.markPushDone((Long) push.get("id"));
        }
    }
}
