/*
 * Watches commands run by players and by the console, and reports those that grant or revoke
 * operator status or change groups and permission nodes through lp commands as audit entries to
 * the panel. Both handlers lower-case and trim the text, strip one leading slash, and pass it with
 * an operator name to handleCommand, which splits it on whitespace and dispatches on the first
 * word. Each match becomes a JSON entry that is pushed to plugin/audit on an asynchronous task, so
 * the event thread never waits on the network.
 */
package com.torlevel.admin;

import com.google.gson.JsonObject;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * 权限审计监听器 — 监听 OP/deop 和 LuckPerms 命令，上报到面板审计日志。
 */
public class PermissionAuditListener implements Listener {

    private final McswAdminPlugin plugin;

    public PermissionAuditListener(McswAdminPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority with ignoreCancelled means only commands that no other listener cancelled
     * are audited; a command that later fails for lack of permission or a bad name is still
     * reported.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // Lower-casing here means targets, group names and node values also reach the audit in
        // lower case.
        String cmd = event.getMessage().toLowerCase().trim();
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        handleCommand(cmd, event.getPlayer().getName());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onServerCommand(ServerCommandEvent event) {
        String cmd = event.getCommand().toLowerCase().trim();
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        // Console commands are attributed to a fixed operator label instead of a player name.
        handleCommand(cmd, "控制台");
    }

    private void handleCommand(String cmd, String operator) {
        // Because of trim, parts[0] is the command word. For example, "op  Steve" becomes ["op",
        // "steve"] after lower-casing.
        String[] parts = cmd.split("\\s+");
        if (parts.length == 0) return;

        // /op <player> 或 /deop <player>
        if (parts[0].equals("op") && parts.length >= 2) {
            // Only the second word is used as the target; any further words are ignored.
            reportAudit("game_op_add", parts[1], operator, "OP提权");
        } else if (parts[0].equals("deop") && parts.length >= 2) {
            reportAudit("game_op_remove", parts[1], operator, "撤销OP");
        }
        // /lp ...
        else if (parts[0].equals("lp") && parts.length >= 2) {
            // The whole array is passed on, because lp targets and actions sit at fixed positions
            // further in.
            handleLuckPermsCommand(parts, operator);
        }
    }

    private void handleLuckPermsCommand(String[] parts, String operator) {
        // /lp user <name> parent set <group>
        // /lp user <name> parent add <group>
        // /lp user <name> parent remove <group>
        // /lp user <name> permission set <node> [true/false]
        // /lp user <name> permission unset <node>
        // /lp group <name> permission set <node> [true/false]
        // /lp group <name> permission unset <node>

        if (parts.length < 4) return;

        // User commands need at least five words, and the parent forms need a sixth word naming
        // the group.
        if (parts[1].equals("user") && parts.length >= 5) {
            String target = parts[2];
            String sub = parts[3]; // parent or permission
            if (sub.equals("parent")) {
                // For example, "lp user steve parent add vip" has six parts with parts[4] = "add",
                // which gives lp_group_add with "vip" in the detail.
                if (parts.length >= 6 && parts[4].equals("set")) {
                    reportAudit("lp_group_set", target, operator, "设置权限组: " + parts[5]);
                } else if (parts.length >= 6 && parts[4].equals("add")) {
                    reportAudit("lp_group_add", target, operator, "添加权限组: " + parts[5]);
                } else if (parts.length >= 6 && parts[4].equals("remove")) {
                    reportAudit("lp_group_remove", target, operator, "移除权限组: " + parts[5]);
                }
            } else if (sub.equals("permission") && parts.length >= 6) {
                if (parts[4].equals("set")) {
                    // The value word is optional: "lp user steve permission set fly.use true"
                    // appends " = true", and without a seventh word only the node is reported.
                    reportAudit("lp_perm_set", target, operator,
                        "设置权限: " + parts[5] + (parts.length >= 7 ? " = " + parts[6] : ""));
                } else if (parts[4].equals("unset")) {
                    reportAudit("lp_perm_unset", target, operator, "移除权限: " + parts[5]);
                }
            }
        } else if (parts[1].equals("group") && parts.length >= 4) {
            // Only permission set and unset are audited for groups; any other lp subcommand
            // produces no entry.
            String target = parts[2];
            if (parts[3].equals("permission") && parts.length >= 6) {
                if (parts[4].equals("set")) {
                    reportAudit("lp_group_perm_set", target, operator,
                        "组设置权限: " + parts[5] + (parts.length >= 7 ? " = " + parts[6] : ""));
                } else if (parts[4].equals("unset")) {
                    reportAudit("lp_group_perm_unset", target, operator, "组移除权限: " + parts[5]);
                }
            }
        }
    }

    private void reportAudit(String action, String target, String operator, String detail) {
        JsonObject entry = new JsonObject();
        entry.addProperty("action", action);
        entry.addProperty("target", target);
        entry.addProperty("operator", operator);
        entry.addProperty("detail", detail);
        // The entry is fully built on the event thread before the task is scheduled, so the lambda
        // only serializes and pushes it.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
            plugin.pushToAll("plugin/audit", entry.toString()));
    }
}
