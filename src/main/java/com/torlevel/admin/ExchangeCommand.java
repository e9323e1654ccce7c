/*
 * Exchanges a player's in-game Vault money for site points. It checks the amount, the balance and
 * the player's cached site uid, withdraws the money first, and then posts the exchange to the
 * payment API off the main thread. The reply is handled back on the main thread: on success the
 * player sees the points gained, and on a null or error reply the same amount is deposited back.
 */
package com.torlevel.admin;

import com.google.gson.JsonObject;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ExchangeCommand implements CommandExecutor {

    private final McswAdminPlugin plugin;

    public ExchangeCommand(McswAdminPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players can run this, because the money is taken from the sender's own account.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c此命令只能由玩家执行");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§e用法: /mcsw exchange <金额>");
            sender.sendMessage("§7服务器游戏金钱兑换站点积分，汇率请在网站查看");
            return true;
        }

        Player player = (Player) sender;
        double amount;
        try {
            // parseDouble also accepts values like "1e3", "NaN" and "Infinity"; NaN is refused by
            // the check below, since it is not greater than 0.
            amount = Double.parseDouble(args[0]);
        } catch (NumberFormatException e) {
            sender.sendMessage("§c请输入有效的金额");
            return true;
        }

        // This check rejects zero and negative amounts, as well as anything parseDouble produced
        // that is not greater than zero.
        if (!(amount > 0)) {
            sender.sendMessage("§c金额必须大于0");
            return true;
        }

        // Get Vault economy
        Economy economy = plugin.getEconomy();
        // A null economy means no Vault economy provider was found.
        if (economy == null) {
            sender.sendMessage("§c游戏经济系统未安装(Vault/EssentialsEconomy)");
            return true;
        }

        if (!economy.has(player, amount)) {
            sender.sendMessage("§c你的游戏金钱不足，当前余额: " + economy.getBalance(player));
            return true;
        }

        // Get player UID
        String uid = plugin.getUidCache().get(player.getUniqueId());
        // The site uid is looked up by the player's UUID in the plugin's cache. Without it the
        // exchange stops before any money is withdrawn.
        if (uid == null || uid.isEmpty()) {
            sender.sendMessage("§c无法获取你的账号信息，请重新进入服务器");
            return true;
        }

        // Deduct game money first
        economy.withdrawPlayer(player, amount);

        // Call API
        String json = "{\"uid\":\"" + uid + "\",\"game_money\":" + amount
                + ",\"username\":\"" + escape(player.getName()) + "\"}";

        // The panel is asked off the main thread; the result, and any refund, comes back to it.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // The JSON is built by hand before this point. For example, uid "42", amount 100 and
            // name p1 give {"uid":"42","game_money":100.0,"username":"p1"}.
            JsonObject response = plugin.getApiClient().postJson("payment/game-exchange", json);
            // Control returns to the main thread before the economy or the player is touched
            // again.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (response == null) {
                    // Refund on API failure
                    economy.depositPlayer(player, amount);
                    sender.sendMessage("§c兑换服务暂不可用，游戏金钱已退回");
                    return;
                }

                // Only code 0 counts as success. A missing code or any other value refunds the
                // amount and shows the API's msg when there is one.
                if (response.has("code") && response.get("code").getAsInt() == 0) {
                    JsonObject data = response.getAsJsonObject("data");
                    // An absent points or balance field is shown as 0.
                    int points = data.has("points") ? data.get("points").getAsInt() : 0;
                    int balance = data.has("balance") ? data.get("balance").getAsInt() : 0;
                    player.sendMessage("§a[兑换] 成功兑换 " + amount + " 游戏金钱 → " + points + " 积分");
                    player.sendMessage("§e当前积分余额: " + balance);
                } else {
                    // Refund
                    economy.depositPlayer(player, amount);
                    player.sendMessage("§c" + (response.has("msg") ? response.get("msg").getAsString() : "兑换失败") + "，游戏金钱已退回");
                }
            });
        });

        return true;
    }

    private String escape(String s) {
        // Only the player name goes through this escape. Backslashes are doubled first so that the
        // quote escaping is not escaped again.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
