package de.garberel.viewDistanceTweaks;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import standin.server.StandInServer;

/** Boots the stand-in server with the plugin from target/classes, as the launcher would load its jar. */
public final class TestServer {

    private TestServer() {
    }

    /** Writes config.yml from the given lines (the plugin merges in the rest), then boots and enables. */
    public static StandInServer start(File folder, boolean folia, String... configLines) {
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
