// Stand-in server (replaces the Paper/Folia host, see README): starts the server folder's plugins and ticks
// 20 times a second, with the console on standard input.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.bukkit.plugin.Plugin;

public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        List<String> flags = List.of(args);
        int dirAt = flags.indexOf("--dir");
        File folder = new File(dirAt >= 0 ? args[dirAt + 1] : "server");
        if (flags.contains("--fresh") && folder.exists()) {
            try (Stream<Path> files = Files.walk(folder.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        StandInServer server = StandInServer.boot(folder, flags.contains("--folia"));
        Files.createDirectories(server.pluginsFolder().toPath());
        applyUpdates(server);
        if (flags.contains("--papi")) server.add(new me.clip.placeholderapi.PlaceholderAPIPlugin());
        if (flags.contains("--essentials")) server.add(new com.earth2me.essentials.Essentials());
        File[] jars = server.pluginsFolder().listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) {
                try {
                    server.register(jar);
                } catch (RuntimeException e) {
                    server.getLogger().log(java.util.logging.Level.SEVERE, "Could not load " + jar.getName(), e);
                }
            }
        }
        // Plugins are enabled in the order they were added, built-ins first and then jars as the
        // folder listing returns them. Bukkit instead orders loading by each plugin.yml's depend
        // and softdepend, so here a plugin can be enabled before one it depends on.
        for (Plugin p : server.getPluginManager().getPlugins()) server.getPluginManager().enablePlugin(p);
        server.getLogger().info("Done. " + HostCommands.HELP);

        CountDownLatch stopped = new CountDownLatch(1);
        Thread ticker = new Thread(() -> {
            while (stopped.getCount() > 0) {
                long start = System.nanoTime();
                server.tick(1);
                long sleep = 50 - (System.nanoTime() - start) / 1_000_000;
                if (sleep > 0) {
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "Server thread");
        ticker.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equalsIgnoreCase("stop")) break;
            final String command = line;
            // Console lines run on the main thread, at the start of the next tick.
            server.onMainThread(() -> server.host.execute(command));
        }
        server.onMainThread(stopped::countDown);
        ticker.join();
        server.shutdown();
        System.exit(0);
    }

    /** As Bukkit does at start: a jar waiting in plugins/update replaces the plugin jar of the same name. */
    private static void applyUpdates(StandInServer server) throws IOException {
        File[] staged = server.getUpdateFolderFile().listFiles((dir, name) -> name.endsWith(".jar"));
        if (staged == null) return;
        for (File jar : staged) {
            File target = new File(server.pluginsFolder(), jar.getName());
            if (!target.exists()) continue;
            Files.move(jar.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            server.getLogger().info("Updated " + jar.getName() + " from plugins/update.");
        }
    }
}
