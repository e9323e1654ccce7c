/*
 * Loads player-facing text from lang.yml in the plugin folder and fills in placeholders, including
 * a site name fetched from the backend. reload backs the file on disk with the bundled copy as
 * defaults, so keys missing on disk still resolve.
 */
package com.torlevel.admin;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class LangManager {

    private final McswAdminPlugin plugin;
    private FileConfiguration lang;
    /**
     * Keeps its current value until fetchSiteName receives a non-empty site_name; a failed or
     * empty response leaves the previous value.
     */
    private String siteName = "MCSW";

    public LangManager(McswAdminPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        File langFile = new File(plugin.getDataFolder(), "lang.yml");
        if (!langFile.exists()) {
            // Copies the bundled file only when none exists, so edits on disk survive reloads.
            plugin.saveResource("lang.yml", false);
        }
        lang = YamlConfiguration.loadConfiguration(langFile);

        try (InputStream defConfigStream = plugin.getResource("lang.yml")) {
            if (defConfigStream != null) {
                YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defConfigStream, StandardCharsets.UTF_8)
                );
                lang.setDefaults(defConfig);
            }
        } catch (IOException ignored) {}
    }

    void fetchSiteName() {
        try {
            JsonObject result = plugin.getApiClient().getJson("plugin/site-info");
            if (result != null && result.has("data")) {
                JsonObject data = result.getAsJsonObject("data");
                if (data.has("site_name") && !data.get("site_name").getAsString().isEmpty()) {
                    siteName = data.get("site_name").getAsString();
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("获取站点名称失败: " + e.getMessage());
        }
    }

    public String getSiteName() {
        return siteName;
    }

    public String get(String key) {
        String value = lang.getString(key, "");
        // A missing key gives an empty string here, whereas the overload below returns the key
        // itself.
        if (value.isEmpty()) return "";
        return value.replace("{site_name}", siteName);
    }

    public String get(String key, String... replacements) {
        String value = lang.getString(key, key).replace("{site_name}", siteName);
        // Replacements are name and value pairs: get(k, "count", "3") turns {count} into 3. A
        // trailing unpaired entry is ignored, and {site_name} is filled in before the pairs are
        // applied.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            value = value.replace("{" + replacements[i] + "}", replacements[i + 1]);
        }
        return value;
    }
}
