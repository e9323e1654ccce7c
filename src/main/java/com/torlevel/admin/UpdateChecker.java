/*
 * Finds out from the active site whether a newer plugin version exists and downloads it on
 * request. checkUpdate fills the volatile fields that the getters read from other threads.
 * downloadUpdate relies on updateAvailable and downloadUrl from the last check, so it returns
 * false until a check has found a newer version. The timer calls checkUpdate(false) at once and
 * then once per interval.
 */
package com.torlevel.admin;

import com.google.gson.JsonObject;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * 自动更新：启动时及每 update.check-interval 秒向活跃站点查询最新版本；下载的 jar 以本插件的
 * 文件名放入服务器的 update 目录，重启后生效。
 */
public class UpdateChecker {

    private final McswAdminPlugin plugin;
    /**
     * These fields are volatile because the async timer writes them while command handlers may
     * read them on other threads.
     */
    private volatile String latestVersion;
    private volatile String changelog;
    private volatile String downloadUrl;
    private volatile long lastCheckTime = 0;
    private volatile boolean updateAvailable = false;

    public UpdateChecker(McswAdminPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // The interval is in seconds and defaults to 21600, which is 6 hours. Times 20 gives a
        // period of 432000 ticks.
        long interval = plugin.getConfig().getLong("update.check-interval", 21600);
        new BukkitRunnable() {
            @Override
            public void run() {
                checkUpdate(false);
            }
        }.runTaskTimerAsynchronously(plugin, 0L, interval * 20L);
    }

    /**
     * Asks the active site for the latest version; manual checks also log when nothing is newer.
     * A failed check leaves the latest version null.
     */
    public boolean checkUpdate(boolean manual) {
        String current = plugin.getDescription().getVersion();
        ApiClient client = plugin.getApiClient();
        JsonObject data = client == null ? null
                : client.getDataObject(client.getJson("plugin/update-check?version=" + current));
        // A missing API client, a failed request, a missing data object, or an absent or null
        // version all take this failure path.
        if (data == null || !data.has("version") || data.get("version").isJsonNull()) {
            latestVersion = null;
            // Clearing updateAvailable here makes downloadUpdate refuse to run. changelog and
            // downloadUrl still keep their earlier values.
            updateAvailable = false;
            plugin.getLogger().warning("检查更新失败: 无法获取版本信息");
            return false;
        }

        latestVersion = data.get("version").getAsString();
        // A missing or null changelog or download_url becomes an empty string. downloadUpdate
        // treats an empty URL as nothing to fetch.
        changelog = data.has("changelog") && !data.get("changelog").isJsonNull() ? data.get("changelog").getAsString() : "";
        downloadUrl = data.has("download_url") && !data.get("download_url").isJsonNull() ? data.get("download_url").getAsString() : "";
        // Only a successful check moves lastCheckTime forward.
        lastCheckTime = System.currentTimeMillis();
        // Only a strictly newer version counts. An equal version, or an older one reported by the
        // site, leaves updateAvailable false.
        updateAvailable = compareVersions(latestVersion, current) > 0;

        if (updateAvailable) {
            plugin.getLogger().info("发现新版本: " + current + " -> " + latestVersion + "，使用 /mcsw admin update download 下载");
        } else if (manual) {
            plugin.getLogger().info("已是最新版本: " + current);
        }
        return updateAvailable;
    }

    /** Dotted versions compared part by part as numbers; a missing part counts as 0, e.g. 1.10 > 1.9. */
    static int compareVersions(String a, String b) {
        // Splitting 1.2 against 1.2.0 gives [1,2] and [1,2,0]. The third part of the shorter
        // version reads as 0, so the two compare equal.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = Integer.compare(versionPart(pa, i), versionPart(pb, i));
            if (diff != 0) return diff;
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        if (i >= parts.length) return 0;
        // Keeps the leading digits and cuts everything from the first non-digit. For example
        // "3-SNAPSHOT" gives 3, and "rc1" becomes an empty string, which counts as 0.
        String digits = parts[i].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public boolean downloadUpdate() {
        if (!updateAvailable || downloadUrl == null || downloadUrl.isEmpty()) return false;
        Path tmp = null;
        try {
            // The plugin's own jar is used only for its file name. Bukkit applies a jar in the
            // update folder at restart when its name matches the installed plugin.
            File jar = new File(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            File folder = plugin.getServer().getUpdateFolderFile();
            folder.mkdirs();
            // The download goes into a temp file in the update folder and is only moved to the
            // plugin's jar name once complete. A failed download therefore never leaves a partial
            // jar under that name.
            tmp = Files.createTempFile(folder.toPath(), "download", ".tmp");

            // With Redirect.NORMAL, redirects are followed except from HTTPS to HTTP. The connect
            // timeout is 10 s, and the request as a whole has 300 s.
            HttpClient client = HttpClient.newBuilder()
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();
            HttpRequest req = HttpRequest.newBuilder(URI.create(downloadUrl))
                    .timeout(Duration.ofSeconds(300))
                    .GET()
                    .build();
            HttpResponse<Path> res = client.send(req, HttpResponse.BodyHandlers.ofFile(tmp));
            // Any status other than 200 counts as failure, including other 2xx codes, and the temp
            // file is removed.
            if (res.statusCode() != 200) {
                plugin.getLogger().warning("下载更新失败: HTTP " + res.statusCode());
                Files.deleteIfExists(tmp);
                return false;
            }
            Path target = new File(folder, jar.getName()).toPath();
            // REPLACE_EXISTING overwrites a jar left in the update folder by an earlier download.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info("更新已下载: " + target + "，重启服务器生效");
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("下载更新失败: " + e.getMessage());
            // Cleanup after an exception is best effort: a failure to delete the temp file is
            // swallowed so the method still returns false.
            try {
                if (tmp != null) Files.deleteIfExists(tmp);
            } catch (Exception ignored) {}
            return false;
        }
    }

    public String getLatestVersion() { return latestVersion; }
    public String getChangelog() { return changelog; }
    public long getLastCheckTime() { return lastCheckTime; }
    public boolean isUpdateAvailable() { return updateAvailable; }
}
