/*
 * Links the Minecraft plugin to the website's HTTP API. Every call goes to one base URL, with the
 * endpoint passed as the "r" query parameter and the key sent as a Bearer token. Request methods
 * return the raw body or null, and the JSON variants parse that body leniently into an object,
 * giving null when parsing fails. Failures never throw to the caller: they are logged through a
 * shared cooldown so a site that stays down logs one warning per window. At construction a config
 * flag picks the HTTP client once, and every later call uses that client.
 */
package com.torlevel.admin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

public class ApiClient {

    private final String baseUrl;
    private final String apiKey;
    private final McswAdminPlugin plugin;
    private final HttpClient client;
    private final Gson gson = new Gson();
    /**
     * Time in milliseconds of the last warning logged. Because it starts at zero, the first
     * warning after start-up always passes the cooldown check.
     */
    private volatile long lastErrorLogTime = 0;
    /**
     * Defaults to 300,000 ms, which is five minutes between logged warnings.
     */
    private volatile long errorLogCooldownMs = 300_000;

    /**
     * Takes seconds and stores milliseconds, with negative input clamped to zero. For example 60
     * becomes 60,000 ms, and 0 lets every warning through.
     */
    public void setErrorLogCooldown(long seconds) {
        this.errorLogCooldownMs = Math.max(0, seconds) * 1000;
    }

    /**
     * Logs the message only when the cooldown has passed since the last logged warning. Messages
     * that arrive sooner are dropped, not queued.
     */
    public void logWarning(String message) {
        long now = System.currentTimeMillis();
        if (now - lastErrorLogTime >= errorLogCooldownMs) {
            plugin.getLogger().warning(message);
            lastErrorLogTime = now;
        }
    }

    public ApiClient(String baseUrl, String apiKey, McswAdminPlugin plugin) {
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        this.plugin = plugin;
        // The key is read once here and defaults to false, so changing it needs a new ApiClient.
        boolean trustAll = plugin.getConfig().getBoolean("api.trust-all-ssl", false);
        this.client = trustAll ? createTrustAllClient() : createSecureClient();
    }

    /**
     * Uses HTTP/1.1, follows redirects and has a 10-second connect timeout. The per-request
     * timeouts are set separately in request and uploadFile.
     */
    private HttpClient createSecureClient() {
        return HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    // Only used when "api.trust-all-ssl" is enabled in the config.
    private HttpClient createTrustAllClient() {
        try {
            // Every check method returns without throwing, so any certificate chain is accepted.
            TrustManager[] tm = {
                new X509ExtendedTrustManager() {
                    public void checkClientTrusted(X509Certificate[] c, String a, Socket s) {}
                    public void checkServerTrusted(X509Certificate[] c, String a, Socket s) {}
                    public void checkClientTrusted(X509Certificate[] c, String a, SSLEngine e) {}
                    public void checkServerTrusted(X509Certificate[] c, String a, SSLEngine e) {}
                    public void checkClientTrusted(X509Certificate[] c, String a) {}
                    public void checkServerTrusted(X509Certificate[] c, String a) {}
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tm, new SecureRandom());
            SSLParameters sslParams = new SSLParameters();
            // An empty endpoint identification algorithm turns off host-name matching against the
            // certificate.
            sslParams.setEndpointIdentificationAlgorithm("");
            return HttpClient.newBuilder()
                    .sslContext(sslContext)
                    .sslParameters(sslParams)
                    .version(HttpClient.Version.HTTP_1_1)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();
        } catch (Exception e) {
            // If the SSL setup throws, the client built here falls back to the JDK's default
            // certificate handling. This client also leaves the HTTP version at the JDK default.
            plugin.getLogger().warning("创建信任所有SSL上下文失败，使用默认: " + e.getMessage());
            return HttpClient.newBuilder()
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();
        }
    }

    /**
     * Returns the response body whatever the HTTP status is, or null if the request threw.
     */
    public String get(String path) {
        return request("GET", path, null);
    }

    public String post(String path, String body) {
        return request("POST", path, body);
    }

    /**
     * Gives null when the request failed, the body is empty, or the body is not a JSON object.
     */
    public JsonObject getJson(String path) {
        return parseResponse(get(path));
    }

    public JsonObject postJson(String path, String body) {
        return parseResponse(post(path, body));
    }

    /**
     * Returns true only when the response has a non-null "data" object that contains a "pong" key.
     * The value of "pong" is not read.
     */
    public boolean ping() {
        JsonObject resp = getJson("plugin/ping");
        if (resp == null) return false;
        if (!resp.has("data") || resp.get("data").isJsonNull()) return false;
        JsonObject data = resp.getAsJsonObject("data");
        return data != null && data.has("pong");
    }

    /**
     * Unwraps the "data" member of a response envelope. It returns null for a null response, a
     * missing "data" or a JSON null.
     */
    public JsonObject getDataObject(JsonObject resp) {
        if (resp == null || !resp.has("data") || resp.get("data").isJsonNull()) return null;
        return resp.getAsJsonObject("data");
    }

    public String getBaseUrl() { return baseUrl; }
    public String getApiKey() { return apiKey; }

    /**
     * Sends the file as a single multipart part named "file", labelled application/zip. The whole
     * file and the multipart framing are held in memory before sending. The timeout here is 300
     * seconds, not the usual 10, to allow large uploads.
     */
    public JsonObject uploadFile(String path, File file, String fileName) {
        try {
            // The boundary comes from the current time, so two uploads in the same millisecond
            // share a boundary string.
            String boundary = "----McswBoundary" + System.currentTimeMillis();
            String url = buildUrl(path);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            baos.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n").getBytes(StandardCharsets.UTF_8));
            baos.write(("Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            baos.write(Files.readAllBytes(file.toPath()));
            // A boundary followed by "--" closes the multipart body.
            baos.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            byte[] body = baos.toByteArray();
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(300))
                    .header("Authorization", "Bearer " + apiKey)
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                    .build();
            HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
            return parseResponse(res.body());
        } catch (Exception e) {
            logWarning("File upload failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Lenient mode accepts loose JSON such as unquoted names. A valid value that is not an object,
     * such as an array, throws inside the try and returns null.
     */
    private JsonObject parseResponse(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        try {
            JsonReader reader = new JsonReader(new StringReader(raw));
            reader.setLenient(true);
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            logWarning("JSON parse failed: " + e.getMessage());
            return null;
        }
    }

    private String buildUrl(String path) {
        // If the base URL already carries a query, the endpoint is appended with "&" instead of
        // "?".
        String sep = baseUrl.contains("?") ? "&" : "?";
        if (path.contains("?")) {
            int idx = path.indexOf('?');
            String endpoint = path.substring(0, idx);
            String originalQuery = path.substring(idx + 1);
            StringBuilder encoded = new StringBuilder();
            for (String param : originalQuery.split("&")) {
                int eq = param.indexOf('=');
                // Pieces with no "=" or a leading "=" are copied as they are. A path ending in a
                // bare "?" therefore leaves a trailing "&" on the URL.
                if (eq > 0) {
                    String key = param.substring(0, eq);
                    String value = param.substring(eq + 1);
                    if (encoded.length() > 0) encoded.append('&');
                    encoded.append(key).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
                } else {
                    if (encoded.length() > 0) encoded.append('&');
                    encoded.append(param);
                }
            }
            return baseUrl + sep + "r=" + endpoint + "&" + encoded;
        }
        return baseUrl + sep + "r=" + path;
    }

    /**
     * Sends a JSON content type even for GET requests. A POST with a null body is sent as a GET.
     * Every exception, including a timeout after 10 seconds, is logged through the cooldown and
     * turned into null.
     */
    private String request(String method, String path, String body) {
        try {
            String url = buildUrl(path);
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .header("Authorization", "Bearer " + apiKey)
                    .header("Content-Type", "application/json");

            if ("POST".equals(method) && body != null) {
                builder.POST(HttpRequest.BodyPublishers.ofString(body));
            } else {
                builder.GET();
            }

            HttpResponse<String> response = client.send(builder.build(),
                    HttpResponse.BodyHandlers.ofString());
            return response.body();
        } catch (Exception e) {
            logWarning("API request failed: " + e.getMessage());
            return null;
        }
    }
}
