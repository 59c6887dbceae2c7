/*
 * Checks the order in which Messages resolves a text: the server owner's messages.yml in the data
 * folder first, then the copy bundled in the plugin jar, then a built-in text, and last the key
 * itself. The test lays out a directory as the jar, holding the plugin class and a bundled
 * messages.yml, and writes an owner file with one flat key, one nested key and one blanked
 * message. It then builds a real JavaPlugin through a PluginClassLoader over a proxy Server, so
 * that Messages.load reads that jar and data folder.
 */
package de.garberel.viewDistanceTweaks.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessagesTest {

    /** The smallest plugin: Messages only uses its data folder, resources and logger. */
    public static class TestPlugin extends JavaPlugin {}

    @TempDir
    Path dir;

    @Test
    void fileWinsThenBundledCopyThenBuiltInText() throws Exception {
        // The "jar": the plugin class and a bundled messages.yml with a prefix and one text.
        Path jar = dir.resolve("jar");
        // The class file's path inside the jar follows from the class name, with dots turned into
        // slashes.
        String classFile = TestPlugin.class.getName().replace('.', '/') + ".class";
        Files.createDirectories(jar.resolve(classFile).getParent());
        // Copies the compiled bytes of TestPlugin from the test's class path into the jar
        // directory.
        try (var in = TestPlugin.class.getClassLoader().getResourceAsStream(classFile)) {
            Files.write(jar.resolve(classFile), in.readAllBytes());
        }
        Files.writeString(jar.resolve("messages.yml"), "prefix: '&8[VDT] '\nreloaded: '&bBundled'\n");
        // The server owner's file: one flat key, one nested key and one blanked message.
        Path data = Files.createDirectories(dir.resolve("data"));
        Files.writeString(data.resolve("messages.yml"), "no-permission: '&cNope'\nstatus:\n  header: '&6Mine'\nenabled: ''\n");

        Messages messages = new Messages();
        messages.load(plugin(jar.toFile(), data.toFile()));

        // get puts the prefix in front of the text and turns & codes into § codes; getRaw does the
        // conversion without the prefix.
        assertEquals("\u00a78[VDT] \u00a7cNope", messages.get("no-permission"));
        assertEquals("\u00a76Mine", messages.getRaw("status.header"));
        // A message blanked in the owner's file stays blank and does not fall back to another
        // source.
        assertEquals("", messages.getRaw("enabled"));
        // reloaded is missing from the owner's file, so the bundled text is used.
        assertEquals("\u00a7bBundled", messages.getRaw("reloaded"));
        // disabled is in neither file, so the built-in text is used.
        assertEquals("\u00a7cPlugin disabled.", messages.getRaw("disabled"));
        // An unknown key shows as itself, so a typo is visible in chat.
        assertEquals("no.such.key", messages.getRaw("no.such.key"));
    }

    private static JavaPlugin plugin(File jar, File dataFolder) throws Exception {
        // The proxy Server answers getLogger with a test logger and returns null for every other
        // call.
        Server server = (Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[]{Server.class},
                (proxy, method, args) -> method.getName().equals("getLogger") ? Logger.getLogger("MessagesTest") : null);
        // The smallest plugin.yml: a name, a version and the main class.
        PluginDescriptionFile description = new PluginDescriptionFile(new ByteArrayInputStream(
                ("name: Test\nversion: '1'\nmain: " + TestPlugin.class.getName()).getBytes(StandardCharsets.UTF_8)));
        PluginClassLoader loader = new PluginClassLoader(server, description, dataFolder, jar,
                MessagesTest.class.getClassLoader(), false);
        // Bukkit's JavaPlugin constructor initialises from the PluginClassLoader that loaded the
        // class, so TestPlugin must come through this loader and not through the test's own.
        return (JavaPlugin) loader.loadClass(TestPlugin.class.getName()).getDeclaredConstructor().newInstance();
    }
}
