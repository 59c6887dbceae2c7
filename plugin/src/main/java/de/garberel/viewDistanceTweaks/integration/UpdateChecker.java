package de.garberel.viewDistanceTweaks.integration;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.garberel.viewDistanceTweaks.config.VdtConfig;
import de.garberel.viewDistanceTweaks.util.SchedulerAdapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Asks Modrinth which versions of the plugin are published and keeps the newest one this server
 * accepts: its version type must be in {@code auto-update.accepted-release-types} and, with
 * {@code auto-update.require-matching-game-version}, it must list the server's Minecraft version.
 *
 * <p>The API address is Modrinth's own unless the system property {@value #API_PROPERTY} names
 * another one (a local stand-in, for instance).
 */
public final class UpdateChecker {

    /** System property that overrides the API address. */
    public static final String API_PROPERTY = "vdt.modrinth.api";

    private static final String DEFAULT_API = "https://api.modrinth.com/v2";

    /** One published version: what AutoUpdater needs to fetch and verify its primary file. */
    public record ModrinthVersion(String versionNumber, String downloadUrl, String sha512, long fileSize) {}

    private final JavaPlugin plugin;
    private final VdtConfig config;
    private final String projectId;
    private final SchedulerAdapter scheduler;

    /**
     * Newest accepted version of the last check (the running one when the answer held none); null until a
     * check succeeded, or after one failed.
     */
    private volatile ModrinthVersion latest;
    /** Set when a failure was logged, cleared by the next success, so an outage is logged once. */
    private boolean failureLogged;
    /** The version last announced in the console, so each new version is announced once. */
    private String announced;

    public UpdateChecker(JavaPlugin plugin, VdtConfig config, String projectId, SchedulerAdapter scheduler) {
        this.plugin = plugin;
        this.config = config;
        this.projectId = projectId;
        this.scheduler = scheduler;
    }

    /**
     * Fetches the project's versions and keeps the newest accepted one.
     * Blocking - callers must provide the thread.
     */
    public synchronized void checkForUpdates() {
        String minecraft = Bukkit.getMinecraftVersion();
        List<JsonObject> versions;
        ModrinthVersion best = null;
        try {
            versions = fetchVersions();
            for (JsonObject version : versions) {
                if (!config.autoUpdateAcceptedTypes.contains(text(version, "version_type").toLowerCase(Locale.ROOT))) continue;
                if (config.autoUpdateRequireMatchingGameVersion && !lists(version, "game_versions", minecraft)) continue;
                ModrinthVersion candidate = toVersion(version);
                // Among equal version numbers the first one wins, which is the newest by Modrinth's order.
                if (candidate != null && (best == null || compareVersions(candidate.versionNumber(), best.versionNumber()) > 0)) {
                    best = candidate;
                }
            }
        } catch (Exception e) {
            // An unreachable API and a malformed answer both end here.
            latest = null;
            if (!failureLogged) {
                failureLogged = true;
                plugin.getLogger().warning("Update check failed: " + e);
            }
            return;
        }
        failureLogged = false;
        // An answer without an accepted version still counts as a result: the running version is the newest.
        latest = best != null ? best : new ModrinthVersion(currentVersion(), "", "", 0L);
        if (best == null && versions.isEmpty()) {
            plugin.getLogger().info("Update check: the project has no published versions.");
        } else if (best == null) {
            plugin.getLogger().info("Update check: none of the " + versions.size() + " published version(s) is a "
                    + String.join("/", config.autoUpdateAcceptedTypes)
                    + (config.autoUpdateRequireMatchingGameVersion ? " for Minecraft " + minecraft : "") + ".");
        } else if (isNewerAvailable() && !best.versionNumber().equals(announced)) {
            announced = best.versionNumber();
            String notice = "ViewDistanceTweaks " + best.versionNumber() + " is available (this is "
                    + currentVersion() + "). /vdt update download fetches it.";
            // Logged from the main thread (the global region on Folia), like the plugin's other console lines.
            scheduler.runGlobal(() -> plugin.getLogger().info(notice));
        }
    }

    private List<JsonObject> fetchVersions() throws Exception {
        String api = System.getProperty(API_PROPERTY, DEFAULT_API);
        URI uri = URI.create(api + "/project/" + URLEncoder.encode(projectId, StandardCharsets.UTF_8) + "/version");
        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", userAgent());
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(5_000);
            conn.setReadTimeout(10_000);
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new IllegalStateException("the API returned HTTP " + code);
            }
            List<JsonObject> versions = new ArrayList<>();
            try (InputStream in = conn.getInputStream()) {
                for (JsonElement element : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray()) {
                    versions.add(element.getAsJsonObject());
                }
            }
            return versions;
        } finally {
            conn.disconnect();
        }
    }

    /** The version with its primary file (the first file when none is marked primary); null without files. */
    private static ModrinthVersion toVersion(JsonObject version) {
        JsonObject chosen = null;
        if (version.has("files")) {
            for (JsonElement element : version.getAsJsonArray("files")) {
                JsonObject file = element.getAsJsonObject();
                if (chosen == null || (file.has("primary") && file.get("primary").getAsBoolean())) {
                    chosen = file;
                }
            }
        }
        if (chosen == null || !chosen.has("hashes") || text(version, "version_number").isEmpty()) return null;
        return new ModrinthVersion(text(version, "version_number"), text(chosen, "url"),
                text(chosen.getAsJsonObject("hashes"), "sha512"),
                chosen.has("size") ? chosen.get("size").getAsLong() : 0L);
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static boolean lists(JsonObject object, String key, String wanted) {
        if (!object.has(key)) return false;
        for (JsonElement element : object.getAsJsonArray(key)) {
            if (element.getAsString().equals(wanted)) return true;
        }
        return false;
    }

    /** Version number of the newest accepted version (or the running one), null when no check has succeeded. */
    public String getLatestVersion() {
        ModrinthVersion version = latest;
        return version == null ? null : version.versionNumber();
    }

    /** Newest accepted version (or the running one), null when no check has succeeded. */
    public ModrinthVersion getLatest() {
        return latest;
    }

    /** Whether the newest accepted version is newer than the running one. */
    public boolean isNewerAvailable() {
        ModrinthVersion version = latest;
        return version != null && compareVersions(version.versionNumber(), currentVersion()) > 0;
    }

    /** The running version, from plugin.yml. */
    public String currentVersion() {
        return plugin.getDescription().getVersion();
    }

    /** Identifies the plugin to Modrinth, which asks every client for a distinct User-Agent. */
    public String userAgent() {
        return "garberel/" + plugin.getName() + "/" + currentVersion();
    }

    /**
     * Compares two version numbers: negative when {@code a} is older than {@code b}, zero when
     * equal, positive when newer.
     *
     * <p>A leading "v" and a "+build" suffix are ignored. The release part before the first "-"
     * is compared piece by piece ("." or "_" separate pieces, so do changes between digits and
     * letters); numbers compare as numbers and a missing piece counts as 0, so 1.2 equals 1.2.0.
     * Text after the first "-" marks a pre-release, which sorts below its release
     * (1.2.0-beta.1 &lt; 1.2.0); pre-releases compare piece by piece as well, a number below
     * text, and the one with fewer pieces first when all shared pieces are equal.
     */
    public static int compareVersions(String a, String b) {
        String[] left = split(a);
        String[] right = split(b);
        int release = comparePieces(left[0], right[0], true);
        if (release != 0) return release;
        if (left[1].isEmpty() || right[1].isEmpty()) {
            return Boolean.compare(left[1].isEmpty(), right[1].isEmpty());
        }
        return comparePieces(left[1], right[1], false);
    }

    /** {release, pre-release} of a version number. */
    private static String[] split(String version) {
        String v = version == null ? "" : version.trim();
        if (v.startsWith("v") || v.startsWith("V")) v = v.substring(1);
        int plus = v.indexOf('+');
        if (plus >= 0) v = v.substring(0, plus);
        int dash = v.indexOf('-');
        return dash < 0 ? new String[]{v, ""} : new String[]{v.substring(0, dash), v.substring(dash + 1)};
    }

    private static int comparePieces(String a, String b, boolean missingIsZero) {
        List<String> left = pieces(a);
        List<String> right = pieces(b);
        for (int i = 0; i < Math.max(left.size(), right.size()); i++) {
            if (!missingIsZero && (i >= left.size() || i >= right.size())) {
                return Integer.compare(left.size(), right.size());
            }
            String x = i < left.size() ? left.get(i) : "0";
            String y = i < right.size() ? right.get(i) : "0";
            int result = comparePiece(x, y);
            if (result != 0) return result;
        }
        return 0;
    }

    private static List<String> pieces(String part) {
        List<String> pieces = new ArrayList<>();
        for (String piece : part.split("[._-]|(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)")) {
            if (!piece.isEmpty()) pieces.add(piece);
        }
        return pieces;
    }

    private static int comparePiece(String x, String y) {
        boolean xNumber = x.matches("\\d+");
        boolean yNumber = y.matches("\\d+");
        if (xNumber && yNumber) {
            // Compared as digit strings, so numbers of any length work: fewer digits is smaller.
            String xDigits = x.replaceFirst("^0+(?=.)", "");
            String yDigits = y.replaceFirst("^0+(?=.)", "");
            return xDigits.length() != yDigits.length()
                    ? Integer.compare(xDigits.length(), yDigits.length())
                    : xDigits.compareTo(yDigits);
        }
        if (xNumber != yNumber) return xNumber ? -1 : 1;
        return x.compareToIgnoreCase(y);
    }
}
