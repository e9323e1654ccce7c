/*
 * Routes /mcsw subcommands to the redeem, exchange and editor handlers, passing each handler the
 * arguments after the subcommand word. The admin branch is gated by the mcswadmin.admin permission
 * in both execution and tab completion. Anything unrecognised, including no arguments, falls back
 * to the help text.
 */
package com.torlevel.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class McswCommand implements CommandExecutor, TabCompleter {

    private final McswAdminPlugin plugin;
    private final RedeemCommand redeemCmd;
    private final ExchangeCommand exchangeCmd;
    private final EditorCommand adminCmd;

    public McswCommand(McswAdminPlugin plugin) {
        this.plugin = plugin;
        this.redeemCmd = new RedeemCommand(plugin);
        this.exchangeCmd = new ExchangeCommand(plugin);
        this.adminCmd = new EditorCommand(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender, 1);
            return true;
        }

        // The subcommand is lowercased, so REDEEM and Redeem match the same case.
        String sub = args[0].toLowerCase();

        switch (sub) {
            case "redeem":
                return redeemCmd.onCommand(sender, command, label, shiftArgs(args));
            case "exchange":
                return exchangeCmd.onCommand(sender, command, label, shiftArgs(args));
            case "admin":
                // The permission is checked here before delegating, and the editor handler
                // receives the arguments without the leading admin word.
                if (!sender.hasPermission("mcswadmin.admin")) {
                    sender.sendMessage(plugin.lang("no-permission"));
                    return true;
                }
                return adminCmd.onCommand(sender, command, label, shiftArgs(args));
            case "help":
                int page = 1;
                if (args.length > 1) {
                    // A non-numeric page argument is ignored and page stays at 1.
                    try { page = Integer.parseInt(args[1]); } catch (NumberFormatException ignored) {}
                }
                sendHelp(sender, page);
                return true;
            default:
                // Returning true prevents Bukkit from printing the plugin.yml usage line on top of
                // the help text.
                sendHelp(sender, 1);
                return true;
        }
    }

    private String[] shiftArgs(String[] args) {
        // For example, [admin, reload] becomes [reload], and a single-element or empty array
        // yields an empty array.
        if (args.length <= 1) return new String[0];
        String[] newArgs = new String[args.length - 1];
        System.arraycopy(args, 1, newArgs, 0, newArgs.length);
        return newArgs;
    }

    private void sendHelp(CommandSender sender, int page) {
        sender.sendMessage(plugin.lang("prefix") + "§6===== MCSW 命令帮助 =====");
        sender.sendMessage("§6/mcsw redeem <兑换码> §7- §f商城购买的物品激活码");
        sender.sendMessage("§6/mcsw exchange <金额> §7- §f服务器游戏金钱兑换站点积分");
        // Admin lines appear only for senders holding the admin permission, matching the gate in
        // onCommand.
        if (sender.hasPermission("mcswadmin.admin")) {
            sender.sendMessage("§6/mcsw admin editor §7- §f生成权限编辑器链接");
            sender.sendMessage("§6/mcsw admin reload §7- §f重载配置");
            sender.sendMessage("§6/mcsw admin lp-sync §7- §f同步LuckPerms权限");
            sender.sendMessage("§6/mcsw admin backup [目录...] §7- §f触发地图备份");
            sender.sendMessage("§6/mcsw admin update [check|download] §7- §f检查/下载更新");
        }
        sender.sendMessage("§6/mcsw help [页码] §7- §f显示此帮助");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(Arrays.asList("redeem", "exchange", "help"));
            if (sender.hasPermission("mcswadmin.admin")) subs.add("admin");
            List<String> filtered = new ArrayList<>();
            for (String sub : subs) {
                // Filters by prefix against the lowercased input, so typing Ex offers exchange,
                // and admin appears only for permitted senders.
                if (sub.startsWith(args[0].toLowerCase())) filtered.add(sub);
            }
            return filtered;
        }
        // Completion for deeper admin arguments is delegated with the first word removed, so
        // [admin, re] reaches the editor handler as [re].
        if (args.length >= 2 && args[0].equalsIgnoreCase("admin") && sender.hasPermission("mcswadmin.admin")) {
            return adminCmd.onTabComplete(sender, command, label, shiftArgs(args));
        }
        // An empty list rather than null stops Bukkit from falling back to suggesting online
        // player names.
        return new ArrayList<>();
    }
}
