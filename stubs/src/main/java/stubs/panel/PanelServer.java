/*
 * Stand-in for the web panel: the server the plugin reports to (status, chat, inventories, audit...)
 * and takes commands, deliveries and inventory edits from. It is NOT a real panel: it answers the
 * plugin's "?r=<endpoint>" calls from a JSON data file (see stubs/panel-data.json), keeps its queues
 * and balances in memory, and keeps every POST body so that tests in the same JVM can look at them.
 */
package stubs.panel;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class PanelServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String JSON = "application/json; charset=utf-8";
    private static final Set<String> KEEP_ONLY = Set.of("plugin/command-result", "plugin/delivery-result",
            "plugin/game-state", "plugin/server-status", "plugin/chat-sync", "plugin/inventory-data", "plugin/audit",
            "plugin/placeholder-sync", "plugin/ops-sync", "plugin/perm-sync", "plugin/console");

    private final String key;
    private final JsonObject data;
    private final File baseDir;
    private final Map<String, List<JsonElement>> pushed = new HashMap<>();
    private int nextCommandId, nextDeliveryId, port;
    private byte[] lastUpload;
    private HttpServer server;
    private ExecutorService executor;

    /** A refusal: answered as {"code": code, "msg": msg} with HTTP 200. */
    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        Refusal(int code, String msg) { super(msg); this.code = code; }
    }

    public PanelServer(String key, JsonObject data, File baseDir) {
        this.key = key;
        this.data = data != null ? data : new JsonObject();
        this.baseDir = baseDir;
        this.nextCommandId = maxId(arr("commands")) + 1;
        this.nextDeliveryId = maxId(arr("deliveries")) + 1;
    }

    public static PanelServer load(String key, File dataFile) {
        try {
            JsonElement el = JsonParser.parseString(Files.readString(dataFile.toPath(), StandardCharsets.UTF_8));
            return new PanelServer(key, el.isJsonObject() ? el.getAsJsonObject() : new JsonObject(),
                    dataFile.getAbsoluteFile().getParentFile());
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read panel data file " + dataFile, e);
        }
    }

    public synchronized int start(int port) throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "panel-stub"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this.port = server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public JsonObject data() { return data; }

    public synchronized List<JsonElement> pushed(String endpoint) {
        return new ArrayList<>(pushed.getOrDefault(endpoint, List.of()));
    }

    public synchronized int queueCommand(String type, String command) {
        int id = nextCommandId = Math.max(nextCommandId, maxId(arr("commands")) + 1);
        nextCommandId++;
        arr("commands").add(obj("id", id, "command", command, "type", type));
        return id;
    }

    public synchronized int queueDelivery(String username, String itemsJson) {
        int id = nextDeliveryId = Math.max(nextDeliveryId, maxId(arr("deliveries")) + 1);
        nextDeliveryId++;
        arr("deliveries").add(obj("id", id, "username", username, "items_json", itemsJson));
        return id;
    }

    public synchronized void queueEdit(String uid, String region, int slot, String material, int amount) {
        arr("inventory_edits").add(obj("uid", uid, "region", region, "slot", slot, "material", material, "amount", amount));
    }

    public synchronized byte[] lastUpload() { return lastUpload == null ? null : lastUpload.clone(); }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String endpoint = query.get("r");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (endpoint == null && path.startsWith("/files/")) {          // update downloads: no key needed
                System.out.println("[panel] " + method + " " + path);
                byte[] file = updateFile(path.substring("/files/".length()));
                if (file == null) send(ex, 404, JSON, reply(404, "not found", null));
                else send(ex, 200, "application/octet-stream", file);
                return;
            }
            boolean upload = "plugin/backup-upload".equals(endpoint);
            String text = new String(body, StandardCharsets.UTF_8);
            System.out.println(("[panel] " + method + " " + endpoint + " " + (upload ? body.length + " bytes" : text.strip())).strip());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !auth.substring(7).trim().equals(key)) {
                send(ex, 401, JSON, reply(401, "Unauthorized", null));
                return;
            }
            byte[] answer;
            try {
                synchronized (this) {
                    if (upload) {
                        answer = reply(0, "ok", upload(ex.getRequestHeaders().getFirst("Content-Type"), body));
                    } else {
                        JsonObject in = new JsonObject();
                        if ("POST".equalsIgnoreCase(method)) {
                            JsonElement parsed = text.isBlank() ? new JsonObject() : parseJson(text);
                            pushed.computeIfAbsent(String.valueOf(endpoint), k -> new ArrayList<>()).add(parsed);
                            if (parsed.isJsonObject()) in = parsed.getAsJsonObject();
                        }
                        answer = reply(0, "ok", route(endpoint == null ? "" : endpoint, in, query));
                    }
                }
            } catch (Refusal r) {
                answer = reply(r.code, r.getMessage(), null);
            }
            send(ex, 200, JSON, answer);
        } catch (IOException | RuntimeException e) {
            System.out.println("[panel] error: " + e);
            try { send(ex, 500, JSON, reply(500, String.valueOf(e), null)); } catch (IOException | RuntimeException ignored) { }
        } finally {
            ex.close();
        }
    }

    private JsonElement route(String endpoint, JsonObject in, Map<String, String> query) throws Refusal {
        if (KEEP_ONLY.contains(endpoint)) return new JsonObject();
        switch (endpoint) {
            case "plugin/ping": return obj("pong", System.currentTimeMillis());
            case "plugin/site-info": return obj("site_name", str(data, "site_name"));
            case "plugin/register": return obj("registered", true);
            case "plugin/clear-commands": {
                JsonArray q = arr("commands");
                int n = q.size();
                while (!q.isEmpty()) q.remove(0);
                return obj("cleared", n);
            }
            case "plugin/commands": {
                JsonArray list = new JsonArray();
                for (JsonObject c : take(arr("commands"), intOf(in.get("limit"), 10)))
                    list.add(obj("id", c.get("id"), "command", str(c, "command"), "type", str(c, "type")));
                return obj("commands", list);
            }
            case "plugin/ban-check": {
                JsonObject ban = byUsername(arr("bans"), str(in, "username"));
                return obj("banned", ban != null, "reason", ban == null ? "" : str(ban, "reason"));
            }
            case "plugin/auth": {
                JsonObject u = byUsername(arr("users"), str(in, "username"));
                if (u == null) return obj("allowed", false, "uid", "", "reason", "账号未注册");
                return obj("allowed", bool(u, "allowed"), "uid", str(u, "uid"), "reason", str(u, "reason"));
            }
            case "plugin/deliveries": {
                JsonArray list = new JsonArray();
                String limit = query.get("limit");
                for (JsonObject d : take(arr("deliveries"), limit == null ? 10 : intOf(new JsonPrimitive(limit), 10))) {
                    JsonElement items = d.get("items_json");     // a JSON text; an array in the data file is turned into text
                    String itemsText = items == null || items.isJsonNull() ? "[]" : items.isJsonPrimitive() ? items.getAsString() : GSON.toJson(items);
                    list.add(obj("id", d.get("id"), "username", str(d, "username"), "items_json", itemsText));
                }
                return obj("deliveries", list);
            }
            case "plugin/inventory-edit": {
                JsonArray queue = arr("inventory_edits"), edits = new JsonArray();
                for (int i = 0; i < queue.size(); ) {
                    JsonElement e = queue.get(i);
                    if (!e.isJsonObject() || !str(e.getAsJsonObject(), "uid").equals(str(in, "uid"))) { i++; continue; }
                    JsonObject o = queue.remove(i).getAsJsonObject();
                    edits.add(obj("region", str(o, "region"), "slot", intOf(o.get("slot"), 0),
                            "material", str(o, "material"), "amount", intOf(o.get("amount"), 0)));
                }
                return obj("edits", edits);
            }
            case "plugin/editor-token": {
                byte[] b = new byte[16];
                RANDOM.nextBytes(b);
                return obj("token", HexFormat.of().formatHex(b), "url", str(data, "editor_url"));
            }
            case "plugin/redeem": {
                String code = str(in, "code");
                JsonObject found = null;
                for (JsonElement e : arr("redeem_codes"))
                    if (e.isJsonObject() && str(e.getAsJsonObject(), "code").equalsIgnoreCase(code)) found = e.getAsJsonObject();
                if (code.isEmpty() || found == null) throw new Refusal(404, "兑换码不存在");
                if (bool(found, "used")) throw new Refusal(409, "兑换码已被使用");
                found.addProperty("used", true);
                found.addProperty("used_by", str(in, "username"));
                return obj("item_name", str(found, "item_name"));
            }
            case "payment/game-exchange": {
                BigDecimal rate = decOf(data.get("exchange_rate"), BigDecimal.ONE);
                BigDecimal points = decOf(in.get("game_money"), BigDecimal.ZERO).multiply(rate).setScale(0, RoundingMode.FLOOR);
                if (points.compareTo(BigDecimal.ONE) < 0) throw new Refusal(400, "兑换金额过小");
                JsonElement b = data.get("balances");
                if (b == null || !b.isJsonObject()) data.add("balances", b = new JsonObject());
                BigDecimal balance = decOf(b.getAsJsonObject().get(str(in, "uid")), BigDecimal.ZERO).add(points);
                b.getAsJsonObject().addProperty(str(in, "uid"), balance);
                return obj("points", points.longValue(), "balance", balance);
            }
            case "plugin/groups": return arr("groups").deepCopy();
            case "plugin/player-groups": return arr("player_groups").deepCopy();
            case "plugin/update-check": {
                JsonElement u = data.get("update");
                if (u == null || !u.isJsonObject())
                    return obj("version", query.getOrDefault("version", ""), "changelog", "", "download_url", "");
                String file = str(u.getAsJsonObject(), "file");
                return obj("version", str(u.getAsJsonObject(), "version"), "changelog", str(u.getAsJsonObject(), "changelog"),
                        "download_url", file.isEmpty() ? "" : "http://127.0.0.1:" + port + "/files/" + new File(file).getName());
            }
            default: throw new Refusal(404, "unknown endpoint");
        }
    }

    /** Parses a multipart/form-data body and keeps the part named "file". */
    private JsonElement upload(String contentType, byte[] body) throws Refusal {
        Matcher bm = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!bm.find()) throw new Refusal(400, "no file");
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        for (int pos = indexOf(body, delim, 0); pos >= 0; ) {
            pos += delim.length;
            if (pos + 2 <= body.length && body[pos] == '-' && body[pos + 1] == '-') break;   // closing delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int end = headEnd < 0 ? -1 : indexOf(body, next, headEnd + 4);
            if (end < 0) break;
            String headers = new String(body, pos, headEnd - pos, StandardCharsets.UTF_8);
            Matcher disp = Pattern.compile("(?im)^content-disposition:.*$").matcher(headers);
            String d = disp.find() ? disp.group() : "";
            if (Pattern.compile("(?i);\\s*name=\"?file\"?(;|\\s*$)").matcher(d).find()) {
                Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(d);
                lastUpload = Arrays.copyOfRange(body, headEnd + 4, end);
                pushed.computeIfAbsent("plugin/backup-upload", k -> new ArrayList<>())
                        .add(obj("file_name", fn.find() ? fn.group(1) : "", "size", lastUpload.length));
                return obj("size", lastUpload.length);
            }
            pos = end + 2;
        }
        throw new Refusal(400, "no file");
    }

    private synchronized byte[] updateFile(String name) {
        JsonElement u = data.get("update");
        String path = u != null && u.isJsonObject() ? str(u.getAsJsonObject(), "file") : "";
        if (path.isEmpty()) return null;
        File f = new File(path).isAbsolute() ? new File(path) : new File(baseDir, path);
        if (!f.getName().equals(name) || !f.isFile()) return null;
        try { return Files.readAllBytes(f.toPath()); } catch (IOException e) { return null; }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static byte[] reply(int code, String msg, JsonElement data) {
        JsonObject o = obj("code", code, "msg", msg);
        if (data != null) o.add("data", data);
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    // ---- data helpers ----

    /** A JSON object from name/value pairs (values: JsonElement, String, Number, Boolean). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement e ? e
                    : v instanceof Number n ? new JsonPrimitive(n) : v instanceof Boolean b ? new JsonPrimitive(b)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static JsonElement parseJson(String text) throws Refusal {
        try { return JsonParser.parseString(text); } catch (RuntimeException e) { throw new Refusal(400, "bad json"); }
    }

    /** The array data[name]; a missing (or non-array) entry is replaced by an empty array. */
    private synchronized JsonArray arr(String name) {
        JsonElement e = data.get(name);
        if (e == null || !e.isJsonArray()) data.add(name, e = new JsonArray());
        return e.getAsJsonArray();
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean bool(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equals(e.getAsString()));
    }

    private static int intOf(JsonElement e, int def) {
        try { return e == null || e.isJsonNull() ? def : e.getAsInt(); } catch (RuntimeException x) { return def; }
    }

    private static BigDecimal decOf(JsonElement e, BigDecimal def) {
        try { return e == null || e.isJsonNull() ? def : e.getAsBigDecimal(); } catch (RuntimeException x) { return def; }
    }

    private static int maxId(JsonArray a) {
        int max = 0;
        for (JsonElement e : a) if (e.isJsonObject()) max = Math.max(max, intOf(e.getAsJsonObject().get("id"), 0));
        return max;
    }

    /** Removes and returns up to limit entries from the front of the queue. */
    private static List<JsonObject> take(JsonArray queue, int limit) {
        List<JsonObject> out = new ArrayList<>();
        while (out.size() < limit && !queue.isEmpty()) {
            JsonElement e = queue.remove(0);
            if (e.isJsonObject()) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static JsonObject byUsername(JsonArray a, String username) {
        for (JsonElement e : a)
            if (e.isJsonObject() && str(e.getAsJsonObject(), "username").equalsIgnoreCase(username)) return e.getAsJsonObject();
        return null;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            if (p.isEmpty()) continue;
            int eq = p.indexOf('=');
            q.putIfAbsent(URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- command line ----

    public static void main(String[] args) throws Exception {
        int port = 8090;
        String key = null, dataPath = "stubs/panel-data.json";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--key")) key = args[i + 1];
            else if (args[i].equals("--data")) dataPath = args[i + 1];
        }
        if (key == null) {
            System.err.println("usage: PanelServer [--port 8090] --key <key> [--data stubs/panel-data.json]");
            System.exit(2);
        }
        PanelServer panel = load(key, new File(dataPath));
        System.out.println("[panel] listening on http://127.0.0.1:" + panel.start(port) + "/");
        String help = "[panel] console lines: command <console|player|chat_broadcast> <text...> | delivery <username> <items_json...>"
                + " | edit <uid> <region> <slot> <material> <amount> | pushed <endpoint> | stop";
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3), e = line.trim().split("\\s+");
            try {
                if (w[0].equals("command") && w.length == 3 && w[1].matches("console|player|chat_broadcast")) {
                    System.out.println("[panel] queued command " + panel.queueCommand(w[1], w[2]));
                } else if (w[0].equals("delivery") && w.length == 3) {
                    JsonParser.parseString(w[2]);     // must be JSON text
                    System.out.println("[panel] queued delivery " + panel.queueDelivery(w[1], w[2]));
                } else if (w[0].equals("edit") && e.length == 6) {
                    panel.queueEdit(e[1], e[2], Integer.parseInt(e[3]), e[4], Integer.parseInt(e[5]));
                    System.out.println("[panel] queued edit for uid " + e[1]);
                } else if (w[0].equals("pushed") && e.length == 2) {
                    List<JsonElement> kept = panel.pushed(e[1]);
                    System.out.println("[panel] " + kept.size() + " kept for " + e[1]);
                    for (JsonElement k : kept) System.out.println(GSON.toJson(k));
                } else if (w[0].equals("stop")) {
                    panel.stop();
                    System.out.println("[panel] stopped");
                    System.exit(0);
                } else if (!line.isBlank()) {
                    System.out.println(help);
                }
            } catch (RuntimeException x) {
                System.out.println("[panel] bad line (" + x.getMessage() + "); " + help);
            }
        }
        new CountDownLatch(1).await();   // stdin closed: keep serving until killed
    }
}
