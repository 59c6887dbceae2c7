// Stand-in for Paper's org.bukkit.configuration.MemorySection: a tree of maps addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected MemorySection defaults;

    @Override
    public Set<String> getKeys(boolean deep) {
        // Defaults are left out here even with copyDefaults set; Bukkit then adds their keys.
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection child) {
                for (String k : child.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return find(path) != null;
    }

    /** The value stored at path in this tree, without defaults. */
    private Object find(String path) {
        if (path.isEmpty()) return this;
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection s ? s.find(path.substring(dot + 1)) : null;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        Object value = find(path);
        // Defaults are checked before def; Bukkit's get(path, def) skips them so the passed def
        // wins, which also changes the typed getters with a def.
        if (value == null && defaults != null) value = defaults.find(path);
        return value != null ? value : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        // A Map value turns into a nested section here; Bukkit stores the Map as given.
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value instanceof Map<?, ?> m ? fromMap(m) : value);
            return;
        }
        String head = path.substring(0, dot);
        Object child = map.get(head);
        if (!(child instanceof MemorySection)) {
            if (value == null) return;
            child = new MemorySection();
            map.put(head, child);
        }
        ((MemorySection) child).set(path.substring(dot + 1), value);
    }

    /** Turns a parsed YAML map into nested sections. */
    protected static MemorySection fromMap(Map<?, ?> source) {
        MemorySection section = new MemorySection();
        for (Map.Entry<?, ?> e : source.entrySet()) section.set(String.valueOf(e.getKey()), e.getValue());
        return section;
    }

    /** The tree as plain maps, for dumping. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return out;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof MemorySection ? def : String.valueOf(v);
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Any non-null element is kept as text, lists and maps too; Bukkit keeps only strings
            // and primitive wrappers.
            for (Object o : list) if (o != null) out.add(String.valueOf(o));
        }
        return out;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new MemorySection();
        defaults.set(path, value);
    }

    /** Copies each default that has no value yet into this tree. */
    protected void copyDefaults() {
        if (defaults == null) return;
        for (String key : defaults.getKeys(true)) {
            Object v = defaults.find(key);
            if (!(v instanceof MemorySection) && find(key) == null) set(key, v);
        }
    }
}
