/*
 * Compiles three one-class jars into a temporary plugins folder with the JDK compiler, then checks
 * that DistanceWriterScanner.candidates lists only jars whose class calls setViewDistance and
 * which carry a plugin.yml. The scanner reports the name from plugin.yml, which equals the class
 * name here.
 */
package de.garberel.viewDistanceTweaks.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DistanceWriterScannerTest {

    @TempDir
    Path plugins;

    @Test
    void namesOnlyPluginsWhoseClassesCallADistanceSetter() throws IOException {
        jar("Writer", "Writer", "void f(org.bukkit.World w) { w.setViewDistance(8); }");
        // Reading the distance must not count as writing it.
        jar("Reader", "Reader", "int f(org.bukkit.World w) { return w.getViewDistance(); }");
        // A jar without plugin.yml is a library, not a plugin, and cannot be named.
        jar("Library", null, "void f(org.bukkit.World w) { w.setViewDistance(8); }");

        assertEquals(List.of("Writer"), DistanceWriterScanner.candidates(plugins.toFile()));
    }

    /** Compiles one class with the given body and packs it into {@code <name>.jar}. */
    private void jar(String name, String pluginName, String body) throws IOException {
        Path src = Files.createDirectories(plugins.resolve("src-" + name)).resolve(name + ".java");
        Files.writeString(src, "public class " + name + " { " + body + " }");
        // Null streams use System in, out and err; compiling against the test class path lets
        // org.bukkit.World resolve, and 0 means success.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", src.getParent().toString(), src.toString());
        assertEquals(0, rc);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(plugins.resolve(name + ".jar")))) {
            // The class sits at the jar root in the default package.
            out.putNextEntry(new JarEntry(name + ".class"));
            out.write(Files.readAllBytes(src.getParent().resolve(name + ".class")));
            if (pluginName != null) {
                out.putNextEntry(new JarEntry("plugin.yml"));
                // A minimal plugin.yml: name, main class and version.
                out.write(("name: " + pluginName + "\nmain: " + name + "\nversion: '1'\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
