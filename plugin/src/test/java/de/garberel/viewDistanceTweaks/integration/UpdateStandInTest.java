/*
 * Publishes small text files as plugin jars on a local ModrinthStandIn reached over HTTPS, and
 * drives the update check, download and auto-update through vdt commands, reading results from
 * console lines and the update folder. The ModrinthStandIn, its keystore and the published files
 * live in a class-wide temporary folder, while each test boots its own StandInServer in a fresh
 * folder after every earlier offer is withdrawn. start packs target/classes into a jar and loads
 * it, so a test must call offer before start when the check at start-up should see that release.
 */
package de.garberel.viewDistanceTweaks.integration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.modrinth.ModrinthStandIn;
import standin.server.StandInServer;

/**
 * Update check and auto-update against the Modrinth stand-in. All HTTPS tests live here: the
 * JVM's default SSL context reads the trust store once, at the first HTTPS use.
 */
class UpdateStandInTest {

    /**
     * The offered version that the tests expect to be newer than the plugin's own.
     */
    private static final String NEWER = "99.0.0";
    /**
     * Upper bound in ticks for every awaitLine wait on a reply that depends on the HTTPS exchange.
     */
    private static final int MAX_TICKS = 1500;

    @TempDir
    static Path shared;
    private static ModrinthStandIn modrinth;
    /**
     * Folder whose jar files and .properties sidecars make up what the ModrinthStandIn offers.
     */
    private static File offered;

    @TempDir
    Path dir;
    private StandInServer server;
    private JavaPlugin plugin;

    @BeforeAll
    static void startStandIn() throws Exception {
        offered = shared.resolve("offered").toFile();
        File keystore = shared.resolve("modrinth.p12").toFile();
        modrinth = new ModrinthStandIn(keystore);
        // The returned API address reaches UpdateChecker through API_PROPERTY.
        String api = modrinth.start(offered, 0);
        // Trusting the keystore the ModrinthStandIn serves with lets the HTTPS handshake to it
        // succeed.
        System.setProperty("javax.net.ssl.trustStore", keystore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", ModrinthStandIn.STORE_PASSWORD);
        System.setProperty(UpdateChecker.API_PROPERTY, api);
    }

    @AfterAll
    static void stopStandIn() {
        modrinth.stop();
    }

    @BeforeEach
    void boot() throws IOException {
        // Clears every offer an earlier test left, so each test sees only what it publishes.
        withdrawAll();
        server = StandInServer.boot(dir.toFile(), false);
    }

    @AfterEach
    void shutdown() {
        server.shutdown();
    }

    @Test
    void newerReleaseIsAnnouncedWithLinkAndHint() throws Exception {
        start(Map.of());
        offer(NEWER, "release", Bukkit.getMinecraftVersion(), null);
        server.run("vdt update");
        assertTrue(server.awaitLine("Auto-update is off", MAX_TICKS));
        // The announcement line must name the offered version.
        assertTrue(line("Update available").contains(NEWER));
        assertTrue(server.awaitLine("modrinth.com/project/", MAX_TICKS));
    }

    @Test
    void downloadStagesThePublishedJarOnce() throws Exception {
        start(Map.of());
        byte[] published = offer(NEWER, "release", Bukkit.getMinecraftVersion(), null);
        server.run("vdt update download");
        assertTrue(server.awaitLine("Downloaded " + NEWER, MAX_TICKS));
        // The bytes in the update folder must equal those published.
        assertArrayEquals(published, Files.readAllBytes(updateFolder().resolve("ViewDistanceTweaks.jar")));
        // A second download finds the same version already staged and reports that instead.
        server.run("vdt update download");
        assertTrue(server.awaitLine("already waiting in the update folder", MAX_TICKS));
    }

    @Test
    void aFileNotMatchingItsHashIsRefused() throws Exception {
        start(Map.of());
        // 128 hex characters is the length of a SHA-512 digest, so the value is well formed but
        // does not match the jar's bytes.
        offer(NEWER, "release", Bukkit.getMinecraftVersion(), "0".repeat(128));
        server.run("vdt update download");
        assertTrue(server.awaitLine("SHA-512 mismatch", MAX_TICKS));
        String[] left = updateFolder().toFile().list();
        // list() returns null when the update folder was never created; either way nothing may be
        // left behind.
        assertTrue(left == null || left.length == 0);
    }

    @Test
    void equalIsUpToDateAndOlderIsBehind() throws Exception {
        start(Map.of());
        // Offering the plugin's own version must count as up to date; after withdrawing it,
        // offering 0.0.1 makes the installed plugin the newer one.
        offer(plugin.getDescription().getVersion(), "release", Bukkit.getMinecraftVersion(), null);
        server.run("vdt update");
        assertTrue(server.awaitLine("up to date", MAX_TICKS));
        withdrawAll();
        offer("0.0.1", "release", Bukkit.getMinecraftVersion(), null);
        server.run("vdt update");
        assertTrue(server.awaitLine("newer than the latest accepted version", MAX_TICKS));
    }

    @Test
    void aBetaCountsOnlyWhenAccepted() throws Exception {
        start(Map.of());
        // A beta is ignored until the accepted release types include beta.
        offer(NEWER, "beta", Bukkit.getMinecraftVersion(), null);
        server.run("vdt update");
        assertTrue(server.awaitLine("up to date", MAX_TICKS));
        reload("auto-update.accepted-release-types", List.of("release", "beta"));
        server.run("vdt update");
        assertTrue(server.awaitLine("Update available", MAX_TICKS));
    }

    @Test
    void anotherMinecraftVersionCountsOnlyWithoutMatching() throws Exception {
        start(Map.of());
        // A release for a different game version is ignored while a matching game version is
        // required.
        offer(NEWER, "release", "1.8.9", null);
        server.run("vdt update");
        assertTrue(server.awaitLine("up to date", MAX_TICKS));
        reload("auto-update.require-matching-game-version", false);
        server.run("vdt update");
        assertTrue(server.awaitLine("Update available", MAX_TICKS));
    }

    @Test
    void aCheckWithTheStandInDownFails() throws Exception {
        // A second ModrinthStandIn on the same keystore is started only for its address and
        // stopped at once, so the check goes to an address where no server answers.
        ModrinthStandIn down = new ModrinthStandIn(shared.resolve("modrinth.p12").toFile());
        String api = System.getProperty(UpdateChecker.API_PROPERTY);
        System.setProperty(UpdateChecker.API_PROPERTY, down.start(offered, 0));
        down.stop();
        try {
            start(Map.of());
            server.run("vdt update");
            assertTrue(server.awaitLine("Update check failed.", MAX_TICKS));
        } finally {
            // Restores the live address so later tests reach the running ModrinthStandIn.
            System.setProperty(UpdateChecker.API_PROPERTY, api);
        }
    }

    @Test
    void autoUpdateStagesTheJarAtStartUp() throws Exception {
        byte[] published = offer(NEWER, "release", Bukkit.getMinecraftVersion(), null);
        // Auto-update is set in the config before the first start and the offer is already
        // published, so the check at start-up downloads it.
        start(Map.of("auto-update.enabled", true));
        assertTrue(server.awaitLine("Downloaded ViewDistanceTweaks " + NEWER, MAX_TICKS));
        assertArrayEquals(published, Files.readAllBytes(updateFolder().resolve("ViewDistanceTweaks.jar")));
    }

    @Test
    void statusAndDoctorShowTheNotice() throws Exception {
        offer(NEWER, "release", Bukkit.getMinecraftVersion(), null);
        start(Map.of());
        assertTrue(server.awaitLine("ViewDistanceTweaks " + NEWER + " is available", MAX_TICKS));
        assertTrue(server.run("vdt status").stream().anyMatch(l -> l.contains("Update available") && l.contains(NEWER)));
        assertTrue(server.run("vdt doctor").stream().anyMatch(l -> l.contains("Version " + NEWER + " is out")));
    }

    /** Publishes a version on the stand-in; returns the jar's bytes. */
    private static byte[] offer(String version, String type, String gameVersion, String sha512) throws IOException {
        // The jar is only text naming version and type, which is enough for a byte-for-byte
        // comparison after download.
        byte[] jar = ("ViewDistanceTweaks " + version + " " + type).getBytes(StandardCharsets.UTF_8);
        File file = new File(offered, version + "-" + type + ".jar");
        Files.write(file.toPath(), jar);
        // A sidecar .properties file describes the version; the sha512 line is written only when a
        // digest is given.
        Files.writeString(new File(offered, file.getName() + ".properties").toPath(),
                "version_number=" + version + "\nversion_type=" + type + "\ngame_versions=" + gameVersion + "\n"
                        + (sha512 == null ? "" : "sha512=" + sha512 + "\n"));
        return jar;
    }

    private static void withdrawAll() throws IOException {
        File[] old = offered.listFiles();
        if (old != null) for (File file : old) Files.delete(file.toPath());
    }

    /** Loads the plugin from a jar in plugins/, with {@code settings} in the config.yml of its first start. */
    private void start(Map<String, Object> settings) throws Exception {
        File plugins = dir.resolve("plugins").toFile();
        Files.createDirectories(plugins.toPath());
        if (!settings.isEmpty()) {
            // The name from plugin.yml gives the data folder the config must land in.
            String name = YamlConfiguration.loadConfiguration(new File("target/classes/plugin.yml")).getString("name");
            // Starts from the built default config and overrides only the given keys; with no
            // settings no config is written here.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("target/classes/config.yml"));
            settings.forEach(config::set);
            config.save(new File(plugins, name + "/config.yml"));
        }
        File jar = new File(plugins, "ViewDistanceTweaks.jar");
        Path classes = Path.of("target/classes");
        // Packs every regular file under target/classes into a jar in plugins/, with entry names
        // relative to that folder and using forward slashes as jar paths need.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
             Stream<Path> files = Files.walk(classes)) {
            // Casting the stream's iterator method to Iterable allows a for-each loop, while
            // try-with-resources closes the stream.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
        // The loaded plugin is kept so reload can edit its config.
        plugin = (JavaPlugin) server.load(jar);
    }

    private void reload(String key, Object value) {
        // Changes the in-memory config, saves it to disk and runs vdt reload so the plugin reads
        // the new value.
        plugin.getConfig().set(key, value);
        plugin.saveConfig();
        server.run("vdt reload");
    }

    private Path updateFolder() {
        return dir.resolve("plugins").resolve("update");
    }

    private String line(String fragment) {
        // The first console line containing fragment, or an empty string.
        return server.console().stream().filter(l -> l.contains(fragment)).findFirst().orElse("");
    }
}
