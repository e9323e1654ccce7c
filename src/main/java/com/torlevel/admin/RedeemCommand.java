/*
 * Handles the redeem subcommand for players: it checks the code's shape on the calling thread,
 * posts it with the player's name to plugin/redeem on an asynchronous task, and reports the
 * panel's answer to the player when it arrives.
 */
package com.torlevel.admin;

import com.google.gson.JsonObject;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RedeemCommand implements CommandExecutor {

    private final McswAdminPlugin plugin;

    public RedeemCommand(McswAdminPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Senders that are not players are refused. The method returns true so that no usage text
        // is printed.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c此命令只能由玩家执行");
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage("§e用法: /mcsw redeem <兑换码>");
            return true;
        }

        Player player = (Player) sender;
        // For example, "  abc…  " is trimmed and upper-cased before the length check, so the code
        // must be exactly 32 characters after that.
        String code = args[0].trim().toUpperCase();

        if (code.length() != 32) {
            sender.sendMessage("§c兑换码格式不正确");
            return true;
        }

        String username = player.getName();
        String json = "{\"code\":\"" + escape(code) + "\",\"username\":\"" + escape(username) + "\"}";

        // The panel is asked off the main thread; the player gets the reply when it comes.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // A null reply is shown to the player as the service being unavailable.
            JsonObject resp = plugin.getApiClient().postJson("plugin/redeem", json);
            if (resp == null) {
                sender.sendMessage("§c兑换服务暂不可用，请稍后再试");
                return;
            }

            // Success requires "code" equal to 0. For example, {"code":0,"data":{"item_name":"X"}}
            // reports X, and a missing item_name falls back to a generic word.
            if (resp.has("code") && resp.get("code").getAsInt() == 0) {
                JsonObject data = resp.has("data") ? resp.getAsJsonObject("data") : new JsonObject();
                player.sendMessage("§a[商城] 兑换成功: "
                    + (data.has("item_name") ? data.get("item_name").getAsString() : "商品"));
                player.sendMessage("§e请查收游戏内奖励");
            } else {
                // On failure the panel's own "msg" is shown, or a default text when the reply has
                // none.
                String msg = resp.has("msg") ? resp.get("msg").getAsString() : "兑换失败";
                player.sendMessage("§c" + msg);
            }
        });

        // Returns true at once, whatever the panel replies later.
        return true;
    }

    private String escape(String s) {
        // Only backslashes and double quotes are escaped, backslashes first so the ones added for
        // quotes are not doubled.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
