// Stand-in for Paper's org.bukkit.GameRule: only the rule the plugin and the host use.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only doDaylightCycle is defined, so getByName returns null for every other rule name, unlike
 * Paper, which knows them all.
 */
public final class GameRule<T> {

    private static final Map<String, GameRule<?>> BY_NAME = new ConcurrentHashMap<>();

    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle", Boolean.class);

    private final String name;
    private final Class<T> type;

    private GameRule(String name, Class<T> type) {
        this.name = name;
        this.type = type;
        BY_NAME.put(name, this);
    }

    public String getName() {
        return name;
    }

    public Class<T> getType() {
        return type;
    }

    public static GameRule<?> getByName(String rule) {
        return BY_NAME.get(rule);
    }
}
