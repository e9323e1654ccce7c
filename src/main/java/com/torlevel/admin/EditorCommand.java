/*
 * Runs the admin subcommands chosen by the first argument: editor, reload, backup, lp-sync and
 * update. Every subcommand except editor first checks the mcswadmin.admin permission. Slow work
 * runs in asynchronous BukkitRunnables that message the sender when done: the editor-token API
 * call, the backup, the LuckPerms sync and the update check or download. Tab completion offers the
 * same subcommand names, filtered by the same permission, so players only see what they may run.
 */
package com.torlevel.admin;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class EditorCommand implements CommandExecutor, TabCompleter {

    private final McswAdminPlugin plugin;

    public EditorCommand(McswAdminPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every branch returns true. In Bukkit, returning false would make the server also print
        // the plugin.yml usage line, so this method shows its own usage instead.
        if (args.length == 0) {
            sendUsage(sender, label);
            return true;
        }

        // Lower-casing lets "RELOAD" or "Reload" match. Each admin case repeats the permission
        // check before doing any work, and unknown names fall through to the usage text.
        switch (args[0].toLowerCase()) {
            case "editor":
                handleEditor(sender);
                return true;
            case "reload":
                if (!sender.hasPermission("mcswadmin.admin")) {
                    sender.sendMessage(plugin.lang("no-permission"));
                    return true;
                }
                // Re-reads the plugin's config file, so later reads such as the backup dirs lookup
                // see the new values.
                plugin.reloadConfig();
                sender.sendMessage(plugin.lang("prefix") + "§a配置已重载");
                return true;
            case "backup":
                if (!sender.hasPermission("mcswadmin.admin")) {
                    sender.sendMessage(plugin.lang("no-permission"));
                    return true;
                }
                handleBackup(sender, args);
                return true;
            case "lp-sync":
                if (!sender.hasPermission("mcswadmin.admin")) {
                    sender.sendMessage(plugin.lang("no-permission"));
                    return true;
                }
                handleLpSync(sender);
                return true;
            case "update":
                if (!sender.hasPermission("mcswadmin.admin")) {
                    sender.sendMessage(plugin.lang("no-permission"));
                    return true;
                }
                handleUpdate(sender, args);
                return true;
            default:
                sendUsage(sender, label);
                return true;
        }
    }

    private void sendUsage(CommandSender sender, String label) {
        sender.sendMessage(plugin.lang("prefix") + "§e可用子命令:");
        sender.sendMessage("§6/mcsw admin editor §7- §f生成权限编辑器链接");
        // Admin lines are listed only for holders of mcswadmin.admin, matching the checks in
        // onCommand and onTabComplete.
        if (sender.hasPermission("mcswadmin.admin")) {
            sender.sendMessage("§6/mcsw admin reload §7- §f重载配置");
            sender.sendMessage("§6/mcsw admin lp-sync §7- §f手动同步LuckPerms权限");
            sender.sendMessage("§6/mcsw admin backup [dirs...] §7- §f触发地图备份");
            sender.sendMessage("§6/mcsw admin update [check|download] §7- §f检查/下载更新");
        }
    }

    private void handleLpSync(CommandSender sender) {
        // A null bridge is treated as LuckPerms being absent, and no task is started.
        if (plugin.getLuckPermsBridge() == null) {
            sender.sendMessage(plugin.lang("prefix") + "§cLuckPerms 未安装");
            return;
        }
        sender.sendMessage(plugin.lang("prefix") + "§e正在同步LuckPerms权限...");
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    // The sync task's run method is called directly inside this asynchronous
                    // runnable, so the sync itself runs off the main thread, and its failure
                    // message reaches the sender.
                    new LuckPermsSyncTask(plugin).run();
                    sender.sendMessage(plugin.lang("prefix") + "§aLuckPerms同步完成");
                } catch (Exception e) {
                    sender.sendMessage(plugin.lang("prefix") + "§c同步失败: " + e.getMessage());
                }
            }
        }.runTaskAsynchronously(plugin);
    }

    private void handleBackup(CommandSender sender, String[] args) {
        java.util.List<String> dirs = new java.util.ArrayList<>();
        // Arguments after "backup" are taken as directory names, as given. For example, "/mcsw
        // admin backup world world_nether" backs up both directories. With no arguments, the list
        // comes from backup.dirs in the config, or is just "world" when that section is missing or
        // the list is empty.
        if (args.length > 1) {
            for (int i = 1; i < args.length; i++) dirs.add(args[i]);
        } else {
            var backupSec = plugin.getConfig().getConfigurationSection("backup");
            if (backupSec != null) dirs = backupSec.getStringList("dirs");
            if (dirs.isEmpty()) dirs = java.util.List.of("world");
        }
        sender.sendMessage(plugin.lang("prefix") + "§e正在备份: " + String.join(", ", dirs));
        // The dirs variable is reassigned above, so a final copy is needed before the anonymous
        // runnable can capture it.
        final java.util.List<String> dirsCopy = dirs;
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    // The backup runs on the asynchronous thread, and any exception message is
                    // relayed to the sender instead of being thrown.
                    new WorldBackupTask(plugin).performBackup(dirsCopy);
                    sender.sendMessage(plugin.lang("prefix") + "§a备份完成");
                } catch (Exception e) {
                    sender.sendMessage(plugin.lang("prefix") + "§c备份失败: " + e.getMessage());
                }
            }
        }.runTaskAsynchronously(plugin);
    }

    private void handleUpdate(CommandSender sender, String[] args) {
        UpdateChecker checker = plugin.getUpdateChecker();
        // A null checker means update checking is turned off, as the message says.
        if (checker == null) {
            sender.sendMessage(plugin.lang("prefix") + "§c更新检查未启用 (update.enabled=false)");
            return;
        }
        // Any second argument other than "download", or none at all, runs a check. For example,
        // "/mcsw admin update foo" behaves like "update check".
        String action = (args.length > 1) ? args[1].toLowerCase() : "check";
        if (action.equals("download")) {
            // A download relies on the checker already knowing that an update exists, so a check
            // has to come first, either from this command or from elsewhere.
            if (!checker.isUpdateAvailable()) {
                sender.sendMessage(plugin.lang("prefix") + "§e没有可用更新，先执行 /mcsw admin update check 检查");
                return;
            }
            sender.sendMessage(plugin.lang("prefix") + "§e正在下载更新...");
            new BukkitRunnable() {
                @Override
                public void run() {
                    boolean ok = checker.downloadUpdate();
                    sender.sendMessage(plugin.lang("prefix") + (ok ? "§a下载完成，重启服务器生效" : "§c下载失败"));
                }
            }.runTaskAsynchronously(plugin);
        } else {
            sender.sendMessage(plugin.lang("prefix") + "§e正在检查更新...");
            new BukkitRunnable() {
                @Override
                public void run() {
                    // A null latest version is treated as a failed check, whatever the return
                    // value was, so no version comparison is shown.
                    boolean available = checker.checkUpdate(true);
                    String current = plugin.getDescription().getVersion();
                    String latest = checker.getLatestVersion();
                    if (latest == null) {
                        sender.sendMessage(plugin.lang("prefix") + "§c检查失败，请查看后台日志");
                        return;
                    }
                    if (available) {
                        sender.sendMessage(plugin.lang("prefix") + "§a发现新版本! §f" + current + " -> §e" + latest);
                        if (checker.getChangelog() != null && !checker.getChangelog().isEmpty()) {
                            sender.sendMessage(plugin.lang("prefix") + "§7更新内容: §f"
                                    + checker.getChangelog());
                        }
                        sender.sendMessage(plugin.lang("prefix") + "§b使用 /mcsw admin update download 下载更新");
                    } else {
                        sender.sendMessage(plugin.lang("prefix") + "§a已是最新版本 §f" + current);
                    }
                    long lastCheck = checker.getLastCheckTime();
                    // A non-positive time is taken as no recorded check. The format uses the
                    // server's default time zone.
                    if (lastCheck > 0) {
                        sender.sendMessage(plugin.lang("prefix") + "§7上次检查: §f"
                                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastCheck)));
                    }
                }
            }.runTaskAsynchronously(plugin);
        }
    }

    private void handleEditor(CommandSender sender) {
        // Only players can use the editor, because the link is sent as a clickable chat component
        // to that player.
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.lang("player-only"));
            return;
        }

        Player player = (Player) sender;
        // The name is read on the calling thread, before the asynchronous task that sends it to
        // the API.
        String username = player.getName();

        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    // Call plugin/editor-token API
                    JsonObject body = new JsonObject();
                    // The body is built with Gson, so the player name is escaped properly in the
                    // JSON.
                    body.addProperty("player", username);

                    JsonObject response = plugin.getApiClient().postJson(
                            "plugin/editor-token",
                            body.toString()
                    );

                    // Only the presence of data is checked here. A missing token or url field
                    // throws below, and the catch reports it to the player.
                    if (response == null || !response.has("data")) {
                        player.sendMessage(plugin.lang("prefix") + "§c生成链接失败: 无法连接网站API");
                        return;
                    }

                    JsonObject data = response.getAsJsonObject("data");
                    String token = data.get("token").getAsString();
                    String baseUrl = data.get("url").getAsString();

                    // Build clickable message
                    String fullUrl = baseUrl + "?editor_token=" + token;

                    // The empty root component just holds the gold tag, the yellow prompt and the
                    // underlined aqua link. The link opens the URL on click and shows a hint on
                    // hover.
                    Component msg = Component.text("")
                            .append(Component.text("[MCSW] ").color(NamedTextColor.GOLD))
                            .append(Component.text("权限编辑器已生成，点击打开: ").color(NamedTextColor.YELLOW))
                            .append(Component.text(fullUrl)
                                    .color(NamedTextColor.AQUA)
                                    .decorate(TextDecoration.UNDERLINED)
                                    .clickEvent(ClickEvent.openUrl(fullUrl))
                                    .hoverEvent(HoverEvent.showText(
                                            Component.text("§e点击打开权限编辑器")
                                    ))
                            );

                    player.sendMessage(msg);

                } catch (Exception e) {
                    player.sendMessage(plugin.lang("prefix") + "§c生成链接失败: " + e.getMessage());
                }
            }
        }.runTaskAsynchronously(plugin);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            // Completions are matched against the lower-cased partial input. The admin subcommands
            // are offered only with the permission.
            List<String> subs = new ArrayList<>(Arrays.asList("editor"));
            if (sender.hasPermission("mcswadmin.admin")) {
                subs.add("reload");
                subs.add("lp-sync");
                subs.add("backup");
                subs.add("update");
            }
            List<String> completions = new ArrayList<>();
            for (String sub : subs) {
                if (sub.startsWith(args[0].toLowerCase())) {
                    completions.add(sub);
                }
            }
            return completions;
        }
        // A second-argument completion is given only for update, and only to admins.
        if (args.length == 2 && args[0].equalsIgnoreCase("update") && sender.hasPermission("mcswadmin.admin")) {
            List<String> comps = new ArrayList<>();
            for (String sub : Arrays.asList("check", "download")) {
                if (sub.startsWith(args[1].toLowerCase())) comps.add(sub);
            }
            return comps;
        }
        // Returning an empty list, rather than null, keeps Bukkit from falling back to suggesting
        // online player names.
        return new ArrayList<>();
    }
}
