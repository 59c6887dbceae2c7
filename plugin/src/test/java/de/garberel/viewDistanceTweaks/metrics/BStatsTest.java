package de.garberel.viewDistanceTweaks.metrics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import de.garberel.viewDistanceTweaks.TestServer;
import standin.server.StandInServer;

/** bStats metrics: started at enable, switched off by plugins/bStats/config.yml as the stand-in writes it. */
class BStatsTest extends TestServer {

    @Test
    void pluginStartsBStatsWhichStaysOff() throws IOException {
        File data = TestServer.dataFolder(folder);
        Files.createDirectories(data.toPath());
        Files.writeString(new File(data, "config.yml").toPath(), "update-notify: false\n", StandardCharsets.UTF_8);
        server = StandInServer.boot(folder, false);
        // Without a server id bStats completes its file when it starts, so the file shows that it ran.
        File bStats = new File(folder, "plugins/bStats/config.yml");
        Files.writeString(bStats.toPath(), "enabled: false\n", StandardCharsets.UTF_8);
        server.load(new File("target/classes"));

        String console = String.join("\n", server.console());
        assertTrue(console.contains("ViewDistanceTweaks started."), console);
        assertFalse(console.contains("bStats"), console);
        String written = Files.readString(bStats.toPath());
        assertTrue(written.contains("serverUuid") && written.contains("enabled: false"), written);
    }
}
