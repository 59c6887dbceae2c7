package de.garberel.viewDistanceTweaks.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Finds the installed plugins that are able to write view or simulation distance.
 *
 * <p>A class that calls one of the setters, directly or by reflection, carries the method's name as
 * a UTF-8 entry in its constant pool: two length bytes followed by the name. The jars are searched
 * for exactly that byte sequence, so "setViewDistanceLater" does not count as "setViewDistance".
 * This tells what a plugin is capable of, not what it did.
 */
public final class DistanceWriterScanner {

    /** World and Player setters of view, simulation and send distance. */
    private static final List<String> SETTERS = List.of(
            "setViewDistance", "setSimulationDistance", "setNoTickViewDistance", "setSendViewDistance");

    /** The constant-pool form of each setter name: length as two bytes, then the name. */
    private static final List<byte[]> NEEDLES = SETTERS.stream().map(DistanceWriterScanner::utf8Entry).toList();

    /** The top-level "name:" line of the plugin description, with optional quotes around the value. */
    private static final Pattern NAME = Pattern.compile("^name:\\s*['\"]?([^'\"#]+?)['\"]?\\s*(#.*)?$", Pattern.MULTILINE);

    /**
     * Static helpers only; the class is never instantiated.
     */
    private DistanceWriterScanner() {}

    /**
     * Names (from plugin.yml or paper-plugin.yml) of the plugin jars in {@code pluginsFolder} whose classes call a
     * distance setter, sorted by jar file name. The list is mutable, so callers can drop their own
     * name. A jar that cannot be read, or has neither file, is skipped.
     */
    public static List<String> candidates(final File pluginsFolder) {
        final List<String> found = new ArrayList<>();
        final File[] jars = pluginsFolder == null ? null
                : pluginsFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
        if (jars == null) return found;
        Arrays.sort(jars);
        for (final File jar : jars) {
            try (ZipFile zip = new ZipFile(jar)) {
                final String name = pluginName(zip);
                if (name != null && callsSetter(zip)) found.add(name);
            } catch (final IOException | RuntimeException e) {
                // Not a readable jar; it cannot be named, so it is left out.
            }
        }
        return found;
    }

    private static String pluginName(final ZipFile zip) throws IOException {
        ZipEntry entry = zip.getEntry("plugin.yml");
        // Paper-only plugins describe themselves in paper-plugin.yml instead.
        if (entry == null) entry = zip.getEntry("paper-plugin.yml");
        if (entry == null) return null;
        try (InputStream in = zip.getInputStream(entry)) {
            final Matcher m = NAME.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return m.find() ? m.group(1) : null;
        }
    }

    private static boolean callsSetter(final ZipFile zip) throws IOException {
        final Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            final ZipEntry entry = entries.nextElement();
            if (entry.isDirectory() || !entry.getName().endsWith(".class")) continue;
            final byte[] bytes;
            try (InputStream in = zip.getInputStream(entry)) {
                bytes = in.readAllBytes();
            }
            for (final byte[] needle : NEEDLES) {
                if (indexOf(bytes, needle) >= 0) return true;
            }
        }
        return false;
    }

    private static byte[] utf8Entry(final String name) {
        final byte[] text = name.getBytes(StandardCharsets.UTF_8);
        final byte[] entry = new byte[text.length + 2];
        entry[0] = (byte) (text.length >> 8);
        entry[1] = (byte) text.length;
        System.arraycopy(text, 0, entry, 2, text.length);
        return entry;
    }

    private static int indexOf(final byte[] haystack, final byte[] needle) {
        outer:
        for (int i = 0; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
