// Stand-in server (replaces the Paper/Folia host, see README): worlds, players, plugins, the tick loop with
// its measured tick times, the schedulers' task queue and the console. Tests drive it by hand through
// boot/load/tick/run; the Launcher runs it in real time with the console on standard input.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {

    static final String MINECRAFT_VERSION = "1.21.4";
    private static final int WINDOW = 100;
    /** A Folia region here is a square of 32x32 chunks. */
    private static final int REGION_SHIFT = 5;

    private final File folder;
    private final boolean folia;
    private final Logger logger = Logger.getLogger("StandIn");
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Schedulers.Bukkit bukkitScheduler = new Schedulers.Bukkit(this);
    private final Schedulers.Global globalScheduler = new Schedulers.Global(this);
    private final Schedulers.Async asyncScheduler = new Schedulers.Async(this);
    private final Schedulers.Region regionScheduler = new Schedulers.Region(this);
    private final List<Task> tasks = new ArrayList<>();
    private final ConcurrentLinkedQueue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Runnable> mainQueue = new ConcurrentLinkedQueue<>();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "StandIn async");
        t.setDaemon(true);
        return t;
    });
    private final List<String> consoleLines = new ArrayList<>();
    private final Console console = new Console();
    private final TickWindow globalTimes = new TickWindow();
    private final Map<String, TickWindow> regionTimes = new LinkedHashMap<>();
    /** The region whose tasks the current thread is running; null on the global region. */
    private final ThreadLocal<TickWindow> currentRegion = new ThreadLocal<>();
    final HostCommands host = new HostCommands(this);
    private volatile long tickCount;
    volatile int lagMs;

    private StandInServer(File folder, boolean folia) {
        this.folder = folder.getAbsoluteFile();
        this.folia = folia;
        logger.setUseParentHandlers(false);
        // The logger is the JVM's; a server booted before this one must not print twice.
        for (java.util.logging.Handler old : logger.getHandlers()) logger.removeHandler(old);
        ConsoleHandler handler = new ConsoleHandler() {
            @Override
            public void publish(LogRecord record) {
                String text = "[" + record.getLevel().getName() + "] " + record.getMessage();
                if (record.getThrown() != null) text += "\n" + stackTrace(record.getThrown());
                print(text);
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                return record.getMessage();
            }
        });
        logger.addHandler(handler);
        worlds.put("world", new StandInWorld(this, "world", World.Environment.NORMAL));
        worlds.put("world_nether", new StandInWorld(this, "world_nether", World.Environment.NETHER));
        worlds.put("world_the_end", new StandInWorld(this, "world_the_end", World.Environment.THE_END));
    }

    private static String stackTrace(Throwable thrown) {
        java.io.StringWriter out = new java.io.StringWriter();
        thrown.printStackTrace(new java.io.PrintWriter(out));
        return out.toString().strip();
    }

    /** Lays out the server folder, creates the worlds and becomes Bukkit's server; ticks are driven by hand. */
    public static StandInServer boot(File serverFolder, boolean folia) {
        StandInServer server = new StandInServer(serverFolder, folia);
        File bStats = new File(server.pluginsFolder(), "bStats/config.yml");
        try {
            Files.createDirectories(bStats.getParentFile().toPath());
            // No network here: bStats stays off.
            Files.writeString(bStats.toPath(), "enabled: false\nserverUuid: " + UUID.randomUUID()
                    + "\nlogFailedRequests: false\nlogSentData: false\nlogResponseStatusText: false\n");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot lay out " + serverFolder, e);
        }
        Bukkit.setServer(server);
        server.logger.info("Starting the stand-in server (" + server.getName() + " " + MINECRAFT_VERSION
                + (folia ? ", Folia mode" : "") + ") in " + server.folder);
        return server;
    }

    File pluginsFolder() {
        return new File(folder, "plugins");
    }

    boolean isFolia() {
        return folia;
    }

    /** Loads a plugin by its plugin.yml (a jar, or a classes folder) and enables it. */
    public Plugin load(File jarOrClassesDir) {
        Plugin plugin = register(jarOrClassesDir);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Adds and enables a stand-in of another plugin (PlaceholderAPI, Essentials), before the plugins that use it. */
    public void enable(BuiltInPlugin builtIn) {
        add(builtIn);
        pluginManager.enablePlugin(builtIn);
    }

    /** Loads a plugin without enabling it. */
    Plugin register(File file) {
        try {
            PluginDescriptionFile description = describe(file);
            File dataFolder = new File(pluginsFolder(), description.getName());
            PluginClassLoader loader = new PluginClassLoader(this, description, dataFolder, file.getAbsoluteFile(),
                    getClass().getClassLoader(), folia);
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            add(plugin);
            plugin.onLoad();
            return plugin;
        } catch (ReflectiveOperationException | IOException | InvalidDescriptionException e) {
            throw new IllegalStateException("Cannot load plugin " + file, e);
        }
    }

    /** Adds a loaded plugin and the commands its plugin.yml declares. */
    void add(Plugin plugin) {
        pluginManager.add(plugin);
        plugin.getDescription().getCommands().forEach((name, spec) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            commands.put(name.toLowerCase(), command);
            // Names and aliases share one lower-cased map, in which a later entry replaces an
            // earlier one. Bukkit also registers each command under its plugin's name as a prefix,
            // which this map lacks.
            if (spec.get("aliases") instanceof List<?> aliases) aliases.forEach(a -> commands.put(String.valueOf(a).toLowerCase(), command));
        });
    }

    private static PluginDescriptionFile describe(File file) throws IOException, InvalidDescriptionException {
        if (file.isDirectory()) {
            try (InputStream in = Files.newInputStream(new File(file, "plugin.yml").toPath())) {
                return new PluginDescriptionFile(in);
            }
        }
        try (JarFile jar = new JarFile(file)) {
            var entry = jar.getEntry("plugin.yml");
            if (entry == null) throw new InvalidDescriptionException(null, file + " has no plugin.yml");
            try (InputStream in = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(in);
            }
        }
    }

    // ------------------------------------------------------------------
    // Ticks and tasks
    // ------------------------------------------------------------------

    /** Runs count ticks on the calling thread, the main thread. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) tickOnce();
    }

    private void tickOnce() {
        long start = System.nanoTime();
        tickCount++;
        for (Task t; (t = incoming.poll()) != null; ) tasks.add(t);
        for (Runnable r; (r = mainQueue.poll()) != null; ) r.run();
        runDue(null);
        if (folia) {
            // Each region ticks on its own: its tasks and its own extra work, measured apart.
            for (String key : activeRegions()) {
                TickWindow region = regionTimes.computeIfAbsent(key, k -> new TickWindow());
                long regionStart = System.nanoTime();
                currentRegion.set(region);
                try {
                    runDue(key);
                    busyWait(region.lagMs);
                } finally {
                    currentRegion.remove();
                }
                region.record(System.nanoTime() - regionStart);
            }
        }
        for (StandInWorld w : worlds.values()) w.tick(tickCount);
        busyWait(lagMs);
        globalTimes.record(System.nanoTime() - start);
    }

    private static void busyWait(int ms) {
        if (ms <= 0) return;
        long until = System.nanoTime() + ms * 1_000_000L;
        double sink = 0;
        while (System.nanoTime() < until) sink += Math.sqrt(sink + 1);
        if (sink < 0) throw new AssertionError();
    }

    /** Runs the due tasks of one place: null for the global region (everything on Paper), else a region key. */
    private void runDue(String region) {
        List<Task> due = new ArrayList<>();
        for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
            Task t = it.next();
            if (t.cancelled) {
                it.remove();
                continue;
            }
            if (t.nextTick <= tickCount && java.util.Objects.equals(placeOf(t), region)) due.add(t);
        }
        for (Task t : due) {
            if (!t.runOnce()) tasks.remove(t);
        }
    }

    /** Where a task runs now: on Paper everything is global; on Folia a player's task follows the player. */
    private String placeOf(Task t) {
        if (!folia || t.place == null) return null;
        if (t.place instanceof StandInPlayer p) return p.isOnline() ? regionOf(p) : null;
        return (String) t.place;
    }

    private List<String> activeRegions() {
        List<String> keys = new ArrayList<>();
        for (StandInPlayer p : players.values()) if (!keys.contains(regionOf(p))) keys.add(regionOf(p));
        for (Task t : tasks) {
            String key = placeOf(t);
            if (key != null && !keys.contains(key)) keys.add(key);
        }
        return keys;
    }

    static String regionKey(World world, int chunkX, int chunkZ) {
        return world.getName() + ":" + (chunkX >> REGION_SHIFT) + ":" + (chunkZ >> REGION_SHIFT);
    }

    static String regionOf(Player p) {
        Location l = p.getLocation();
        return regionKey(l.getWorld(), l.getBlockX() >> 4, l.getBlockZ() >> 4);
    }

    /** The tick times of a player's region (Folia mode), created on first use. */
    TickWindow regionWindow(Player p) {
        return regionTimes.computeIfAbsent(regionOf(p), k -> new TickWindow());
    }

    Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, Object place, Runnable retired) {
        // Bukkit throws IllegalPluginAccessException here. This throws IllegalStateException
        // instead, so a catch of the former will not see it.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, body, tickCount + Math.max(1, delay), period, place, retired);
        incoming.add(task);
        return task;
    }

    Task runAsync(Plugin plugin, Consumer<ScheduledTask> body) {
        Task task = new Task(plugin, body, 0, 0, null, null);
        asyncPool.execute(task::runOnce);
        return task;
    }

    void cancelTasks(Plugin plugin, Object ignored) {
        for (Task t : incoming) if (t.owner == plugin) t.cancel();
        for (Task t : new ArrayList<>(tasks)) if (t.owner == plugin) t.cancel();
    }

    /** Runs work on the main thread at the start of the next tick. */
    void onMainThread(Runnable work) {
        mainQueue.add(work);
    }

    long currentTick() {
        return tickCount;
    }

    // ------------------------------------------------------------------
    // Console
    // ------------------------------------------------------------------

    void print(String line) {
        synchronized (consoleLines) {
            consoleLines.add(line);
        }
        System.out.println(line);
    }

    /** Every line printed so far. */
    public List<String> console() {
        synchronized (consoleLines) {
            return new ArrayList<>(consoleLines);
        }
    }

    /** Runs one console line on the calling thread and returns what it printed. */
    public List<String> run(String line) {
        int before = console().size();
        host.execute(line);
        List<String> all = console();
        return new ArrayList<>(all.subList(before, all.size()));
    }

    /** Ticks until a printed line contains fragment; false when it never came within maxTicks. */
    public boolean awaitLine(String fragment, int maxTicks) {
        int from = 0;
        for (int i = 0; i <= maxTicks; i++) {
            List<String> lines = console();
            for (int j = from; j < lines.size(); j++) if (lines.get(j).contains(fragment)) return true;
            if (i == maxTicks) break;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            tick(1);
        }
        return false;
    }

    /** Disables the plugins, stops the async pool and clears Bukkit's server. */
    public void shutdown() {
        List<Plugin> enabled = pluginManager.enabledPlugins();
        for (int i = enabled.size() - 1; i >= 0; i--) pluginManager.disablePlugin(enabled.get(i));
        asyncPool.shutdown();
        try {
            asyncPool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        logger.info("Stand-in server stopped.");
        Bukkit.setServer(null);
    }

    // ------------------------------------------------------------------
    // Host internals used by the host commands
    // ------------------------------------------------------------------

    StandInPluginManager pluginManager() {
        return pluginManager;
    }

    StandInWorld world(String name) {
        return worlds.get(name);
    }

    StandInPlayer player(String name) {
        return players.get(name.toLowerCase());
    }

    List<StandInPlayer> players() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    Collection<StandInWorld> worldList() {
        return worlds.values();
    }

    StandInPlayer join(String name, Location at) {
        StandInPlayer player = new StandInPlayer(this, name, at);
        synchronized (players) {
            players.put(name.toLowerCase(), player);
        }
        ((StandInWorld) at.getWorld()).areaDirty = true;
        return player;
    }

    void quit(StandInPlayer player) {
        player.online = false;
        synchronized (players) {
            players.remove(player.getName().toLowerCase());
        }
        ((StandInWorld) player.getWorld()).areaDirty = true;
    }

    Map<String, PluginCommand> commandMap() {
        return commands;
    }

    // ------------------------------------------------------------------
    // Server
    // ------------------------------------------------------------------

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        // Keeps the "(MC: version)" ending of Paper's version string, so code that reads the game
        // version from it still works. The part before it is not a Paper build.
        return "stand-in (MC: " + MINECRAFT_VERSION + ")";
    }

    @Override
    public String getBukkitVersion() {
        return MINECRAFT_VERSION + "-R0.1-SNAPSHOT";
    }

    @Override
    public String getMinecraftVersion() {
        return MINECRAFT_VERSION;
    }

    @Override
    public boolean getOnlineMode() {
        // Fixed to offline mode, matching the name-based UUIDs that players get, rather than read
        // from server.properties.
        return false;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            // A copy taken now, whereas Bukkit returns a live unmodifiable view that follows joins
            // and quits.
            return List.copyOf(players.values());
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player p : getOnlinePlayers()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public World getWorld(String name) {
        // The lookup is case-sensitive, whereas Bukkit's getWorld(String) ignores case.
        return worlds.get(name);
    }

    @Override
    public World getWorld(UUID uid) {
        for (World w : worlds.values()) if (w.getUID().equals(uid)) return w;
        return null;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        // As on Folia, whose regions have no single main thread.
        if (folia) throw new UnsupportedOperationException("Folia has no Bukkit scheduler");
        return bukkitScheduler;
    }

    @Override
    public File getUpdateFolderFile() {
        return new File(pluginsFolder(), "update");
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        // Only commands declared in plugin.yml files, and their aliases, are known here. Bukkit's
        // own commands and vanilla commands are not.
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) return false;
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable thrown) {
            // A failing command is logged and still counts as handled, whereas Bukkit wraps the
            // failure in a CommandException and throws it.
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + command.getPlugin().getName(), thrown);
        }
        return true;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** The tick times of the region running on this thread (Folia), else of the whole server. */
    private TickWindow window() {
        TickWindow region = currentRegion.get();
        return region != null ? region : globalTimes;
    }

    @Override
    public long[] getTickTimes() {
        return window().nanos();
    }

    @Override
    public double getAverageTickTime() {
        return window().averageMs();
    }

    @Override
    public double[] getTPS() {
        // All three values are the same figure, taken from the average of the last 100 measured
        // ticks or fewer early on. For example, an average of 80 ms gives 1000 / 80 = 12.5. Paper
        // instead gives separate 1-, 5- and 15-minute averages.
        double tps = Math.min(20.0, 1000.0 / Math.max(50.0, window().averageMs()));
        return new double[]{tps, tps, tps};
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return regionScheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return globalScheduler;
    }

    /** The measured durations of the last 100 ticks of the server or of one region. */
    static final class TickWindow {

        private final long[] times = new long[WINDOW];
        private int count;
        private int next;
        /** Extra real work each tick of this region does (Folia mode, host command regionlag). */
        volatile int lagMs;

        synchronized void record(long nanos) {
            times[next] = nanos;
            next = (next + 1) % WINDOW;
            count = Math.min(count + 1, WINDOW);
        }

        synchronized long[] nanos() {
            long[] out = new long[count];
            for (int i = 0; i < count; i++) out[i] = times[(next - count + i + WINDOW) % WINDOW];
            return out;
        }

        synchronized double averageMs() {
            if (count == 0) return 0.0;
            long sum = 0;
            for (int i = 0; i < count; i++) sum += times[(next - count + i + WINDOW) % WINDOW];
            return sum / (double) count / 1_000_000.0;
        }
    }

    /** The console: every permission, its messages printed as they are. */
    private final class Console implements ConsoleCommandSender {

        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public Server getServer() {
            return StandInServer.this;
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public java.util.Set<org.bukkit.permissions.PermissionAttachmentInfo> getEffectivePermissions() {
            // Always empty here, even though hasPermission passes every node. Bukkit's console
            // lists the permissions it holds.
            return java.util.Set.of();
        }
    }
}
