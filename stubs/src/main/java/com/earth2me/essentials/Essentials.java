// Stand-in for EssentialsX's plugin class (see README): the plugin named Essentials, with getUser.
package com.earth2me.essentials;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

import standin.server.BuiltInPlugin;

public final class Essentials extends BuiltInPlugin {

    private final Map<UUID, User> users = new ConcurrentHashMap<>();

    public Essentials() {
        super("Essentials");
    }

    public User getUser(Player base) {
        return base == null ? null : users.computeIfAbsent(base.getUniqueId(), id -> new User());
    }
}
