/*
 * Checks how the plugin reacts when distances it sets keep being changed behind its back. The test
 * writes plugin jars to the plugins folder for a scan to inspect, boots in proactive mode and
 * overwrites the overworld's distances by host command before each of three checks. It then
 * expects a warning, the writer jar named, the world left alone, and management resumed after /vdt
 * reload.
 */
package de.garberel.viewDistanceTweaks.engine;

import static de.garberel.viewDistanceTweaks.TestServer.plain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

import de.garberel.viewDistanceTweaks.TestServer;

/** Another plugin writing a world's distances: the world is left to it, the jars that can write are named, reload resumes. */
class ContestedWorldTest extends TestServer {

    @Test
    void aWorldOverwrittenOnThreeChecksInARowIsLeftAloneAndTheWriterIsNamed() throws IOException {
        Path plugins = Files.createDirectories(folder.toPath().resolve("plugins"));
        jar(plugins, "Writer", "Writer");
        // A jar of this plugin itself is never a suspect.
        jar(plugins, "Self", "ViewDistanceTweaks");
        // Empty worlds go to their minimum, 4/6, by the second check.
        server = TestServer.start(folder, "update-notify: false", "start-delay: 0", "ticks-per-check: 20",
                "adjustment-mode: proactive");
        // By tick 41 the empty world has been lowered to its minimum of 4/6.
        server.tick(41);
        assertDistances(4, 6);

        // Each pass writes 6/8 and waits one check interval, so every check finds its own 4/6
        // replaced; the third mismatch in a row triggers the warning.
        for (int i = 0; i < 3; i++) {
            server.run("setdistance world 6 8");
            server.tick(20);
        }
        assertTrue(plain(server.console()).contains("'world': view distance set to 6 but found at 8, simulation distance "
                + "set to 4 but found at 6 on the next check, 3 times in a row."));
        assertTrue(server.awaitLine("CAN write view or simulation distance: Writer. ", 40));
        // Two more checks go by without the plugin restoring 4/6, which shows the world is no
        // longer managed.
        server.tick(40);
        assertDistances(6, 8);
        assertTrue(plain(server.run("vdt status")).contains("world | Sim: 6 | View: 8 | Ticking: 0 | Non-Ticking: 0 | not managed"));
        assertTrue(plain(server.run("vdt doctor")).contains("Another plugin keeps overwriting world, so those worlds are left "
                + "alone. Possible culprits: Writer.\n"));

        // Reload clears the contested state, so the next check 21 ticks later manages the world
        // again and lowers it to 4/6.
        server.run("vdt reload");
        server.tick(21);
        assertDistances(4, 6);
    }

    private void assertDistances(int sim, int view) {
        assertEquals(sim + "/" + view, server.getWorld("world").getSimulationDistance() + "/"
                + server.getWorld("world").getViewDistance());
    }

    /** Compiles a class that calls World#setViewDistance and packs it with a plugin.yml into {@code <name>.jar}. */
    private static void jar(Path plugins, String name, String pluginName) throws IOException {
        // The source is kept in a folder beside plugins, so only the jar lands in the scanned
        // folder.
        Path src = Files.createDirectories(plugins.getParent().resolve("src-" + name)).resolve(name + ".java");
        Files.writeString(src, "public class " + name + " { void f(org.bukkit.World w) { w.setViewDistance(8); } }");
        // The class is compiled against the test classpath so that the Bukkit World type resolves,
        // and any compiler error makes the test fail.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", src.getParent().toString(), src.toString()));
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(plugins.resolve(name + ".jar")))) {
            out.putNextEntry(new JarEntry(name + ".class"));
            out.write(Files.readAllBytes(src.getParent().resolve(name + ".class")));
            out.putNextEntry(new JarEntry("plugin.yml"));
            // The plugin.yml name is what the plugin reports as the culprit, and its main entry
            // points at the compiled class.
            out.write(("name: " + pluginName + "\nmain: " + name + "\nversion: '1'\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
