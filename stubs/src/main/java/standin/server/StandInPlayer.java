// Stand-in server (replaces the Paper/Folia host, see README): an online player.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    /** Permissions set on this player (node -> value); the rest fall back to plugin.yml's defaults. */
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile Location location;
    volatile boolean online = true;
    volatile int ping = 20;
    volatile int clientViewDistance = 12;
    volatile long lastActionNanos = System.nanoTime();
    /** Own distances; 0 follows the world's. */
    private volatile int viewDistance;
    private volatile int simulationDistance;

    StandInPlayer(StandInServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.location = location;
    }

    void teleport(Location to) {
        ((StandInWorld) location.getWorld()).areaDirty = true;
        this.location = to;
        ((StandInWorld) to.getWorld()).areaDirty = true;
        lastActionNanos = System.nanoTime();
    }

    /** A world's distance change reaches a player who has no own distance. */
    void worldDistancesChanged() {
        ((StandInWorld) location.getWorld()).areaDirty = true;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public EntityScheduler getScheduler() {
        return new Schedulers.Entity(server, this);
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public void sendMessage(String message) {
        // Messages go to the console, prefixed with the player's name, instead of to a client.
        server.print("[to " + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String node) {
        // The player is never treated as op here: an unset node takes plugin.yml's default for a
        // non-op, and an undeclared node is false. Bukkit would look at the player's op status
        // instead.
        Boolean set = permissions.get(node.toLowerCase());
        return set != null ? set : server.pluginManager().defaultPermission(node.toLowerCase(), false);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> out = new HashSet<>();
        permissions.forEach((node, value) -> out.add(new PermissionAttachmentInfo(this, node, value)));
        for (String node : server.pluginManager().declaredPermissions()) {
            if (!permissions.containsKey(node) && hasPermission(node)) out.add(new PermissionAttachmentInfo(this, node, true));
        }
        return out;
    }

    @Override
    public int getPing() {
        return ping;
    }

    @Override
    public int getClientViewDistance() {
        return clientViewDistance;
    }

    @Override
    public Duration getIdleDuration() {
        return Duration.ofNanos(System.nanoTime() - lastActionNanos);
    }

    @Override
    public int getViewDistance() {
        return viewDistance > 0 ? viewDistance : getWorld().getViewDistance();
    }

    @Override
    public void setViewDistance(int viewDistance) {
        if (viewDistance < 2 || viewDistance > 32) throw new IllegalArgumentException("View distance " + viewDistance + " is out of range of [2, 32]");
        this.viewDistance = viewDistance;
        worldDistancesChanged();
    }

    @Override
    public int getSimulationDistance() {
        return simulationDistance > 0 ? simulationDistance : getWorld().getSimulationDistance();
    }

    @Override
    public void setSimulationDistance(int simulationDistance) {
        if (simulationDistance < 2 || simulationDistance > 32) throw new IllegalArgumentException("Simulation distance " + simulationDistance + " is out of range of [2, 32]");
        this.simulationDistance = simulationDistance;
    }
}
