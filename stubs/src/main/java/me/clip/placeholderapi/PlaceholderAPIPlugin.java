// Stand-in for PlaceholderAPI's plugin class (see README): the plugin named PlaceholderAPI, holding the
// registered expansions.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import standin.server.BuiltInPlugin;

public final class PlaceholderAPIPlugin extends BuiltInPlugin {

    final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public PlaceholderAPIPlugin() {
        super("PlaceholderAPI");
    }

    /** Registers an expansion under its identifier; false when one already holds it. */
    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(), expansion) == null;
    }
}
