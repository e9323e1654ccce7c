/*
 * Fetches up to 10 pending commands from the panel API, runs them on the server's main thread, and
 * posts each outcome back to the panel. The run method does the request and checks the response.
 * In the first 30 seconds after the plugin's recorded startup time, it asks the API to clear the
 * batch instead of running it. Otherwise it schedules one main-thread task that passes each entry
 * to executeCommand. That method picks a chat broadcast, a player command or a console command,
 * and hands the status to reportResult, which sends it asynchronously.
 */
package com.torlevel.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.scheduler.BukkitRunnable;

public class CommandPollTask extends BukkitRunnable {

    private final McswAdminPlugin plugin;

    public CommandPollTask(McswAdminPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        // Poll for pending commands
        JsonObject response = plugin.getApiClient().postJson("plugin/commands", "{\"limit\":10}");

        // A null response, or a missing or null data field, ends the poll quietly, and nothing is
        // reported.
        if (response == null || !response.has("data") || response.get("data").isJsonNull()) {
            return;
        }

        JsonObject data = response.getAsJsonObject("data");
        if (data == null || !data.has("commands") || data.get("commands").isJsonNull()) {
            return;
        }

        JsonArray commands = data.getAsJsonArray("commands");
        // An empty batch returns here, so the clear call below is made only when commands actually
        // arrived.
        if (commands.size() == 0) {
            return;
        }

        // 启动宽限期：服务器刚启动时，清除积压命令而非执行
        long uptime = System.currentTimeMillis() - plugin.getStartupTime();
        // For example, if the plugin started at T and this poll runs at T+12000 ms, the uptime of
        // 12000 is under 30000. The batch is then cleared and logged by count, and none of its
        // commands is run or reported.
        if (uptime < 30_000) {
            plugin.getApiClient().postJson("plugin/clear-commands", "{}");
            plugin.getLogger().info("启动宽限期: 已清除 " + commands.size() + " 条待处理命令");
            return;
        }

        // Execute commands on main thread
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            for (var element : commands) {
                JsonObject cmd = element.getAsJsonObject();
                // The id and command fields are read without checks. An entry lacking either
                // throws inside this loop, and the rest of the batch is not run in this task.
                int id = cmd.get("id").getAsInt();
                String commandText = cmd.get("command").getAsString();
                String type = cmd.has("type") && !cmd.get("type").isJsonNull()
                        ? cmd.get("type").getAsString() : "console";

                executeCommand(id, commandText, type);
            }
        });
    }

    /**
     * Dispatches on the type, compared case-insensitively. A chat_broadcast is shown to everyone,
     * and a player command runs as that online player. Anything else, including a player type
     * without a colon, is dispatched as console. Each path reports through reportResult, and any
     * exception is reported with status 2.
     */
    private void executeCommand(int id, String commandText, String type) {
        try {
            if ("chat_broadcast".equalsIgnoreCase(type)) {
                // For broadcasts, commandText is itself a JSON object with username, message and
                // an optional prefix. Bad JSON or a missing field falls into the catch below.
                JsonObject msgData = JsonParser.parseString(commandText).getAsJsonObject();
                String username = msgData.get("username").getAsString();
                String message = msgData.get("message").getAsString();
                String prefix = msgData.has("prefix") && !msgData.get("prefix").isJsonNull()
                        ? msgData.get("prefix").getAsString() : "[网站]";
                // For example, prefix "[网站]", username "u1" and message "hi" give "§b[网站] u1: hi",
                // shown in aqua.
                String formatted = "§b" + prefix + " " + username + ": " + message;
                plugin.getServer().broadcastMessage(formatted);
                reportResult(id, 1, "聊天消息已广播");
                return;
            }

            ConsoleCommandSender console = plugin.getServer().getConsoleSender();
            boolean success;
            String result;

            if ("player".equalsIgnoreCase(type) && commandText.contains(":")) {
                // The limit of 2 keeps later colons inside the command. For example, "p1:say a:b"
                // becomes player "p1" and command "say a:b".
                String[] parts = commandText.split(":", 2);
                String playerName = parts[0];
                String cmd = parts[1];
                var player = plugin.getServer().getPlayer(playerName);
                if (player != null) {
                    success = player.performCommand(cmd);
                    result = success ? "Player command executed" : "Player command failed";
                } else {
                    reportResult(id, 2, "Player not found: " + playerName);
                    return;
                }
            } else {
                success = plugin.getServer().dispatchCommand(console, commandText);
                result = success ? "Console command executed" : "Console command failed";
            }

            // Status 1 marks success and 2 marks failure, the same values used for the early
            // reports above.
            reportResult(id, success ? 1 : 2, result);
        } catch (Exception e) {
            reportResult(id, 2, "Error: " + e.getMessage());
        }
    }

    private void reportResult(int id, int status, String result) {
        // The JSON is built by hand, so only the result text passes through escape. The id and
        // status are plain integers.
        String json = "{\"id\":" + id + ",\"status\":" + status + ",\"result\":\"" + escape(result) + "\"}";
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            plugin.getApiClient().post("plugin/command-result", json);
        });
    }

    private String escape(String s) {
        // Backslashes must be doubled first. Otherwise the backslashes added before quotes would
        // be doubled again; for example, a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
}
