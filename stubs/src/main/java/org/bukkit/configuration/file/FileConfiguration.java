// Stand-in for the server's Bukkit API (stubs/): only what the plugin calls.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values read by dotted paths, such as messages.prefix. */
public abstract class FileConfiguration {
    protected Map<?, ?> root = new LinkedHashMap<>();

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? def : value.toString();
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> list = new ArrayList<>();
        Object value = get(path);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                // Only numbers are kept in this stub; Bukkit's getIntegerList also parses numeric
                // strings and converts characters to integers.
                if (item instanceof Number) list.add(((Number) item).intValue());
            }
        }
        return list;
    }

    /** Only the top-level keys: the stand-in has no deep listing. */
    public Set<String> getKeys(boolean deep) {
        if (deep) throw new UnsupportedOperationException("getKeys(true)");
        Set<String> keys = new java.util.LinkedHashSet<>();
        root.keySet().forEach(key -> keys.add(String.valueOf(key)));
        return keys;
    }
}
