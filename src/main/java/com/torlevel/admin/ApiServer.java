/*
 * Runs an embedded HTTP server that answers JSON requests about and against the running game
 * server. Each request must carry the configured key as a Bearer token; otherwise it is rejected
 * before any routing. GET query parameters are folded into a JSON body, and the path then selects
 * the status, player list, console command or economy handler. Work for console commands and
 * balance reads and withdrawals is handed to the main server thread and the HTTP thread waits for
 * its result. After authentication the HTTP status is always 200, and the outcome travels in the
 * envelope's "code" field (0 for success).
 */
package com.torlevel.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;

public class ApiServer {

    private final McswAdminPlugin plugin;
    private final String apiKey;
    /**
     * Null until start is called, so stop does nothing if start never ran.
     */
    private HttpServer server;

    class RootHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // With no key configured, every request gets 403, whatever header it sends.
            if (apiKey == null || apiKey.isEmpty()) {
                sendResponse(exchange, 403, "{\"code\":403,\"msg\":\"API key not configured\"}");
                return;
            }
            // The header must match "Bearer " plus the key exactly, including case and spacing.
            if (auth == null || !auth.equals("Bearer " + apiKey)) {
                sendResponse(exchange, 401, "{\"code\":401,\"msg\":\"Unauthorized\"}");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String body = readBody(exchange);

            // GET parameters are turned into a JSON body so handlers read them the same way
            if ("GET".equals(method) && exchange.getRequestURI().getQuery() != null) {
                JsonObject qj = new JsonObject();
                for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                    // The limit of 2 keeps any "=" inside a value. Pairs with no "=" are dropped,
                    // keys are not decoded, and a repeated key keeps its last value. For example
                    // "username=Steve&x" becomes {"username":"Steve"}.
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2) {
                        qj.addProperty(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
                    }
                }
                body = qj.toString();
            }

            String response = handleRequest(path, method, body);
            // Handler errors such as 404 or 402 are still sent with HTTP 200, and the real code
            // sits in the JSON body.
            sendResponse(exchange, 200, response);
        }

        /**
         * Only the /command and /economy routes look at the HTTP method. Status and player data
         * are read directly on the HTTP thread.
         */
        private String handleRequest(String path, String method, String body) {
            Server server = plugin.getServer();
            JsonObject data = new JsonObject();

            switch (path) {
                case "/", "/status" -> {
                    data.addProperty("online", server.getOnlinePlayers().size());
                    data.addProperty("max", server.getMaxPlayers());
                    data.addProperty("version", server.getVersion());
                    data.addProperty("motd", server.getMotd());
                    return ok(data);
                }
                case "/players" -> {
                    JsonArray arr = new JsonArray();
                    // Iterates over a copy of the online-player collection rather than the live
                    // collection.
                    for (Player p : new ArrayList<>(server.getOnlinePlayers())) {
                        JsonObject pj = new JsonObject();
                        pj.addProperty("name", p.getName());
                        pj.addProperty("uuid", p.getUniqueId().toString());
                        pj.addProperty("level", p.getLevel());
                        pj.addProperty("health", p.getHealth());
                        arr.add(pj);
                    }
                    data.add("players", arr);
                    return ok(data);
                }
                case "/command" -> {
                    if (!"POST".equals(method)) return err(405, "Method not allowed");
                    try {
                        // The body must be a JSON object with a "command" string. A missing key or
                        // a body that is not JSON ends up in the catch as a 400.
                        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
                        String command = req.get("command").getAsString();
                        // The command runs as the console on the main thread, and get() blocks
                        // this HTTP thread until it finishes. "success" is the value
                        // dispatchCommand returns.
                        boolean success = server.getScheduler()
                                .callSyncMethod(plugin, () -> server.dispatchCommand(server.getConsoleSender(), command))
                                .get();
                        data.addProperty("success", success);
                        return ok(data);
                    } catch (Exception e) {
                        return err(400, "Bad request: " + e.getMessage());
                    }
                }
                case "/economy" -> {
                    try {
                        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
                        String username = req.get("username").getAsString();
                        Economy eco = plugin.getEconomy();
                        // Returns 503 when no economy is available from the plugin.
                        if (eco == null) return err(503, "经济系统未安装(Vault)");
                        // The balance is read and changed on the main thread, where the game changes it too
                        return server.getScheduler().callSyncMethod(plugin, () -> {
                            OfflinePlayer op = server.getOfflinePlayer(username);
                            // Inside this lambda, errors are returned as envelope strings, so
                            // get() yields either an ok or an err response.
                            if (op == null || op.getUniqueId() == null) return err(404, "玩家不存在: " + username);
                            double balance = eco.getBalance(op);
                            // GET only reports the balance. Any other method is treated as a
                            // withdrawal.
                            if ("GET".equals(method)) {
                                data.addProperty("username", username);
                                data.addProperty("balance", balance);
                                return ok(data);
                            }
                            double amount = req.get("amount").getAsDouble();
                            // Written as !(amount > 0) so that zero, negative values and NaN are
                            // all rejected.
                            if (!(amount > 0)) return err(400, "金额必须大于0");
                            // For example, a balance of 50 and an amount of 80 returns 402 with
                            // the current balance.
                            if (balance < amount) return err(402, "游戏金钱不足，当前余额: " + balance);
                            eco.withdrawPlayer(op, amount);
                            double after = eco.getBalance(op);
                            // Success is judged by whether the balance dropped. With a balance of
                            // 100 and an amount of 30, an after value of 70 passes, while 100 or
                            // more returns 500.
                            if (after >= balance) return err(500, "扣款失败");
                            data.addProperty("success", true);
                            data.addProperty("withdrawn", amount);
                            data.addProperty("balance_after", after);
                            return ok(data);
                        }).get();
                    } catch (ExecutionException e) {
                        return err(400, "Bad request: " + e.getCause().getMessage());
                    } catch (Exception e) {
                        return err(400, "Bad request: " + e.getMessage());
                    }
                }
                default -> {
                    return err(404, "Not found: " + path);
                }
            }
        }

        /**
         * Success envelope: code 0, msg "ok", and the payload under "data".
         */
        private String ok(JsonObject data) {
            JsonObject res = new JsonObject();
            res.addProperty("code", 0);
            res.addProperty("msg", "ok");
            res.add("data", data);
            return res.toString();
        }

        /**
         * Error envelopes carry no "data" member.
         */
        private String err(int code, String msg) {
            JsonObject res = new JsonObject();
            res.addProperty("code", code);
            res.addProperty("msg", msg);
            return res.toString();
        }

        /**
         * Bodies are ignored for GET. For other methods, the "\A" delimiter reads the whole stream
         * as one token, and an empty stream yields "". An empty POST body later fails JSON parsing
         * and returns 400.
         */
        private String readBody(HttpExchange exchange) throws IOException {
            if (exchange.getRequestMethod().equals("GET")) return "";
            try (Scanner s = new Scanner(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                return s.useDelimiter("\\A").hasNext() ? s.next() : "";
            }
        }

        private void sendResponse(HttpExchange exchange, int code, String body) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so multi-byte text such
            // as Chinese messages is framed correctly.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    public ApiServer(McswAdminPlugin plugin, String apiKey) {
        this.plugin = plugin;
        this.apiKey = apiKey;
    }

    public void start(int port) throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(port), 0);
        // One context at "/" catches every path, and routing happens in handleRequest.
        server.createContext("/", new RootHandler());
        // A null executor selects the HttpServer's default executor.
        server.setExecutor(null);
        server.start();
        plugin.getLogger().info("API服务器已启动，端口 " + port);
    }

    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        if (server != null) server.stop(0);
    }
}
