/* Stand-in for the server API (Bukkit/Paper): only what the plugin calls; not the real API. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;

/** Values by dotted path ("a.b.c"); the two-argument getters answer def when the path holds no such value. */
public interface ConfigurationSection {
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    String getString(String path, String def);
    int getInt(String path, int def);
    long getLong(String path, long def);
    boolean getBoolean(String path, boolean def);
    List<String> getStringList(String path);
    List<Map<?, ?>> getMapList(String path);
    ConfigurationSection getConfigurationSection(String path);
}
