/* Stand-in for the server API (Bukkit/Paper): only what the plugin calls; not the real API. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps values in nested maps; a section is a view of one of them. Paths missing here fall back to the defaults. */
public class MemoryConfiguration implements Configuration {
    protected final Map<String, Object> map;
    private Configuration defaults;

    public MemoryConfiguration() {
        this(new LinkedHashMap<>(), null);
    }

    protected MemoryConfiguration(Map<String, Object> map, Configuration defaults) {
        this.map = map;
        this.defaults = defaults;
    }

    @Override public void setDefaults(Configuration defaults) { this.defaults = defaults; }
    @Override public Configuration getDefaults() { return defaults; }

    @Override
    public Object get(String path) {
        Object v = find(path);
        return v == null && defaults != null ? defaults.get(path) : v;
    }

    @Override
    public Object get(String path, Object def) {
        Object v = find(path);
        return v != null ? v : def;
    }

    @SuppressWarnings("unchecked")
    private Object find(String path) {
        Object cur = map;
        for (String part : path.split("\\.")) {
            if (!(cur instanceof Map)) return null;
            cur = ((Map<String, Object>) cur).get(part);
        }
        return cur;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> cur = map;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = cur.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                cur.put(parts[i], next);
            }
            cur = (Map<String, Object>) next;
        }
        if (value == null) cur.remove(parts[parts.length - 1]);
        else cur.put(parts[parts.length - 1], value);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, null);
        return v != null && !(v instanceof Map) && !(v instanceof List) ? v.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, null) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, null) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // This stub adds any non-null value other than a map by its toString, nested lists
            // included; Bukkit keeps only strings and primitive wrappers.
            for (Object o : list) if (o != null && !(o instanceof Map)) out.add(o.toString());
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o instanceof Map<?, ?> m) out.add(m);
        }
        return out;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = find(path);
        ConfigurationSection defSection = defaults != null ? defaults.getConfigurationSection(path) : null;
        if (v instanceof Map) {
            return new MemoryConfiguration((Map<String, Object>) v, (Configuration) defSection);
        }
        // When only the defaults hold this path, this stub returns the defaults' own section, so
        // writing to it changes the defaults; Bukkit instead creates a new section at this path in
        // this configuration.
        return v == null ? defSection : null;
    }

    /** A deep copy of the values, with the defaults' missing keys filled in when withDefaults is set. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> values(boolean withDefaults) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (withDefaults && defaults instanceof MemoryConfiguration d) out.putAll(d.values(true));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Map) {
                Object dv = withDefaults && defaults != null ? defaults.getConfigurationSection(e.getKey()) : null;
                v = new MemoryConfiguration((Map<String, Object>) v, (Configuration) dv).values(withDefaults);
            }
            out.put(e.getKey(), v);
        }
        return out;
    }
}
