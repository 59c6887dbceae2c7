// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion (see README).
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers this expansion with PlaceholderAPI; false when PlaceholderAPI is not running. */
    public boolean register() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin papi
                && papi.isEnabled() && papi.register(this);
    }
}
