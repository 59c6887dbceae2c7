package de.garberel.viewDistanceTweaks;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.server.BuiltInPlugin;
import standin.server.StandInServer;

/**
 * Boots the stand-in server with the plugin from target/classes, as the launcher would load its jar. Test
 * classes extend it for a server folder of their own and a server that is shut down after each test.
 */
public abstract class TestServer {

    @TempDir
    protected File folder;
    protected StandInServer server;

    @AfterEach
    void stopServer() throws InterruptedException {
        if (server != null) server.shutdown();
        // The diagnostics log finishes its queued writes on its own thread after the plugin is
        // disabled; the folder is deleted once they are done.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("ViewDistanceTweaks")) t.join(5000);
        }
    }

    /** Writes config.yml from the given lines (the plugin merges in the rest), then boots and enables. */
    public static StandInServer start(File folder, boolean folia, String... configLines) {
        return start(folder, folia, null, configLines);
    }

    /** As {@link #start(File, boolean, String...)}, with a stand-in of another plugin enabled first. */
    public static StandInServer start(File folder, Supplier<BuiltInPlugin> other, String... configLines) {
        return start(folder, false, other, configLines);
    }

    private static StandInServer start(File folder, boolean folia, Supplier<BuiltInPlugin> other, String... configLines) {
        try {
            File data = dataFolder(folder);
            Files.createDirectories(data.toPath());
            if (configLines.length > 0) {
                Files.writeString(new File(data, "config.yml").toPath(), String.join("\n", configLines) + "\n",
                        StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        StandInServer server = StandInServer.boot(folder, folia);
        if (other != null) server.enable(other.get());
        server.load(new File("target/classes"));
        return server;
    }

    public static StandInServer start(File folder, String... configLines) {
        return start(folder, false, configLines);
    }

    public static File dataFolder(File folder) {
        return new File(folder, "plugins/ViewDistanceTweaks");
    }

    /** The lines as one text without colour codes. */
    public static String plain(List<String> lines) {
        return String.join("\n", lines).replaceAll("\u00a7.", "");
    }
}
