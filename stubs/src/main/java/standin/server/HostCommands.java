// Stand-in server (replaces the Paper/Folia host, see README): the console's host commands, which change what
// the server holds the way players and other plugins would; any other line is a plugin command.
package standin.server;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;

final class HostCommands {

    static final String HELP = "Host commands: join NAME [WORLD X Z] | quit NAME | move NAME WORLD X Z | respawn NAME"
            + " | perm NAME NODE [true/false] | ping NAME MS | clientview NAME N | idle NAME MINUTES | afk NAME on/off"
            + " | as NAME COMMAND... | lag MS | regionlag NAME MS | gen WORLD CX CZ RADIUS | tile WORLD CX CZ MATERIAL COUNT"
            + " | weather WORLD clear/storm/thunder | border WORLD SIZE | setdistance WORLD SIM VIEW | papi NAME TEXT"
            + " | complete LINE | worlds | stop. Anything else is a plugin command run as the console, e.g. vdt status.";

    private final StandInServer server;

    HostCommands(StandInServer server) {
        this.server = server;
    }

    /** Runs one console line; a wrong line prints why. */
    void execute(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty()) return;
        try {
            if (!host(a, line) && !server.dispatchCommand(server.getConsoleSender(), line)) {
                server.print("Unknown command \"" + a[0] + "\". Type \"help\" for the host commands.");
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            server.print("Cannot run \"" + line.trim() + "\": " + (e.getMessage() == null ? e : e.getMessage()) + ". Type \"help\".");
        }
    }

    private boolean host(String[] a, String line) {
        switch (a[0].toLowerCase()) {
            case "help" -> server.print(HELP);
            case "join" -> join(a);
            case "quit" -> {
                StandInPlayer p = player(a[1]);
                server.getPluginManager().callEvent(new PlayerQuitEvent(p));
                server.quit(p);
                server.print(p.getName() + " left the game");
            }
            case "move" -> move(player(a[1]), location(world(a[2]), a[3], a[4]));
            // Paper fires the respawn event before placing the player and takes the spawn point
            // from it; here the player is moved first and the event is read by nothing afterwards,
            // so a location a listener sets is not used.
            case "respawn" -> {
                StandInPlayer p = player(a[1]);
                move(p, p.getWorld().getSpawnLocation());
                server.getPluginManager().callEvent(new PlayerRespawnEvent(p));
            }
            case "perm" -> {
                StandInPlayer p = player(a[1]);
                boolean value = a.length < 4 || Boolean.parseBoolean(a[3]);
                grant(p, a[2].toLowerCase(), value);
                server.print("Set " + a[2] + " to " + value + " for " + p.getName());
            }
            case "ping" -> player(a[1]).ping = Integer.parseInt(a[2]);
            case "clientview" -> {
                StandInPlayer p = player(a[1]);
                p.clientViewDistance = Integer.parseInt(a[2]);
                p.worldDistancesChanged();
            }
            case "idle" -> player(a[1]).lastActionNanos = System.nanoTime() - Long.parseLong(a[2]) * 60_000_000_000L;
            case "afk" -> afk(player(a[1]), a[2].equalsIgnoreCase("on"));
            case "as" -> {
                StandInPlayer p = player(a[1]);
                p.lastActionNanos = System.nanoTime();
                if (a[2].equalsIgnoreCase("complete")) complete(p, rest(line, 3));
                else if (!server.dispatchCommand(p, rest(line, 2))) server.print("[to " + p.getName() + "] Unknown command.");
            }
            case "lag" -> {
                server.lagMs = Integer.parseInt(a[1]);
                server.print("Every tick now does " + server.lagMs + " ms more work.");
            }
            case "regionlag" -> {
                if (!server.isFolia()) throw new IllegalArgumentException("regions exist in Folia mode only");
                StandInPlayer p = player(a[1]);
                server.regionWindow(p).lagMs = Integer.parseInt(a[2]);
                server.print("The region of " + p.getName() + " (" + StandInServer.regionOf(p) + ") now does " + a[2] + " ms more work each tick.");
            }
            case "gen" -> {
                StandInWorld w = world(a[1]);
                int cx = Integer.parseInt(a[2]);
                int cz = Integer.parseInt(a[3]);
                int r = Integer.parseInt(a[4]);
                int before = w.generatedCount();
                for (int x = cx - r; x <= cx + r; x++) for (int z = cz - r; z <= cz + r; z++) w.generate(x, z);
                server.print("Generated " + (w.generatedCount() - before) + " new chunk(s) in " + w.getName() + ".");
            }
            case "tile" -> {
                StandInWorld w = world(a[1]);
                w.placeTiles(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Material.valueOf(a[4].toUpperCase()), Integer.parseInt(a[5]));
                server.print(w.getName() + " now holds " + w.getTickableTileEntityCount() + " tile entities in loaded chunks.");
            }
            case "weather" -> {
                StandInWorld w = world(a[1]);
                switch (a[2].toLowerCase()) {
                    case "clear" -> w.setStorm(false);
                    case "storm" -> {
                        w.setStorm(true);
                        w.setThundering(false);
                    }
                    case "thunder" -> w.setThundering(true);
                    default -> throw new IllegalArgumentException("weather is clear, storm or thunder");
                }
            }
            case "border" -> world(a[1]).getWorldBorder().setSize(Double.parseDouble(a[2]));
            case "setdistance" -> {
                World w = world(a[1]);
                w.setSimulationDistance(Integer.parseInt(a[2]));
                w.setViewDistance(Integer.parseInt(a[3]));
                server.print(w.getName() + ": simulation " + a[2] + ", view " + a[3] + " (set by another plugin)");
            }
            case "complete" -> complete(server.getConsoleSender(), rest(line, 1));
            case "papi" -> papi(player(a[1]), String.join(" ", Arrays.copyOfRange(a, 2, a.length)));
            case "worlds" -> {
                for (StandInWorld w : server.worldList()) {
                    server.print(w.getName() + ": sim " + w.getSimulationDistance() + ", view " + w.getViewDistance()
                            + ", players " + w.getPlayers().size() + ", chunks " + w.getChunkCount()
                            + " (generated " + w.generatedCount() + "), entities " + w.getEntityCount()
                            + ", tile entities " + w.getTickableTileEntityCount()
                            + ", weather " + (w.isThundering() ? "thunder" : w.hasStorm() ? "storm" : "clear")
                            + ", doDaylightCycle " + w.getGameRuleValue(org.bukkit.GameRule.DO_DAYLIGHT_CYCLE)
                            + ", border " + (long) w.getWorldBorder().getSize());
                }
                for (StandInPlayer p : server.players()) {
                    server.print("  " + p.getName() + " in " + p.getWorld().getName() + " at " + p.getLocation().getBlockX()
                            + " " + p.getLocation().getBlockZ() + ": view " + p.getViewDistance() + ", sim " + p.getSimulationDistance()
                            + ", ping " + p.getPing() + ", client view " + p.getClientViewDistance());
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private void join(String[] a) {
        if (server.player(a[1]) != null) throw new IllegalArgumentException(a[1] + " is online already");
        World w = a.length > 2 ? world(a[2]) : server.getWorlds().get(0);
        Location at = a.length > 4 ? location(w, a[3], a[4]) : w.getSpawnLocation();
        StandInPlayer p = server.join(a[1], at);
        server.print(p.getName() + " joined the game in " + w.getName() + " at " + at.getBlockX() + " " + at.getBlockZ());
        server.getPluginManager().callEvent(new PlayerJoinEvent(p));
    }

    private void move(StandInPlayer p, Location to) {
        World from = p.getWorld();
        p.teleport(to);
        server.print(p.getName() + " is now in " + to.getWorld().getName() + " at " + to.getBlockX() + " " + to.getBlockZ());
        if (from != to.getWorld()) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(p, from));
    }

    /** Sets a node and, as Bukkit does, the children its plugin.yml names. */
    private void grant(StandInPlayer p, String node, boolean value) {
        p.permissions.put(node, value);
        for (Map.Entry<String, Boolean> child : server.pluginManager().childrenOf(node).entrySet()) {
            if (!child.getKey().equals(node)) grant(p, child.getKey(), child.getValue() == value);
        }
    }

    private void afk(StandInPlayer p, boolean afk) {
        Plugin essentials = server.getPluginManager().getPlugin("Essentials");
        if (!(essentials instanceof com.earth2me.essentials.Essentials ess)) throw new IllegalArgumentException("Essentials is not running (start with --essentials)");
        ess.getUser(p).setAfk(afk);
        server.print(p.getName() + " is " + (afk ? "now" : "no longer") + " AFK");
    }

    /** Prints what the command named by LINE's first word offers for its last word, as a TAB would show it. */
    private void complete(CommandSender sender, String line) {
        // As in Bukkit, a line that ends in a space completes an empty last argument.
        String[] words = line.split(" +", -1);
        PluginCommand command = server.getPluginCommand(words[0]);
        if (command == null) throw new IllegalArgumentException("no command " + words[0]);
        List<String> offered = command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        server.print("Completions: " + (offered.isEmpty() ? "(none)" : String.join(", ", offered)));
    }

    /** The line after its first n words, as typed (a trailing space stays). */
    private static String rest(String line, int n) {
        return line.stripLeading().split("\\s+", n + 1)[n];
    }

    private void papi(Player p, String text) {
        if (server.getPluginManager().getPlugin("PlaceholderAPI") == null) throw new IllegalArgumentException("PlaceholderAPI is not running (start with --papi)");
        server.print(me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(p, text));
    }

    private StandInPlayer player(String name) {
        StandInPlayer p = server.player(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private StandInWorld world(String name) {
        StandInWorld w = server.world(name);
        if (w == null) throw new IllegalArgumentException("no world " + name);
        return w;
    }

    private static Location location(World w, String x, String z) {
        return new Location(w, Double.parseDouble(x) + 0.5, 64, Double.parseDouble(z) + 0.5);
    }
}
