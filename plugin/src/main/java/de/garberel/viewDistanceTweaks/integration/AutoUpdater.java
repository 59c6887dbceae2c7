package de.garberel.viewDistanceTweaks.integration;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Self-update for the plugin jar: the new version is downloaded from
 * Modrinth into Bukkit's update directory and swapped in by the server on
 * the next restart - a plugin cannot replace itself in a running JVM.
 *
 * <p><strong>Security:</strong> the integrity hash comes from the same
 * Modrinth API response as the download URL, so it protects against
 * corrupted transfers and is backed by HTTPS transport integrity, not by
 * cryptographic signatures.
 */
public final class AutoUpdater {

    /** Hard cap against hostile or misconfigured endpoints. */
    private static final long MAX_DOWNLOAD_BYTES = 100L * 1024 * 1024;

    public enum Status {
        /** Auto-update is turned off. */
        DISABLED,
        /** Nothing newer than the installed version available. */
        UP_TO_DATE,
        /** Valid update already waiting in the update folder. */
        ALREADY_STAGED,
        /** Downloaded and waiting for the next restart. */
        STAGED,
        /** Download/verification failed; details in {@code detail}. */
        FAILED
    }

    public record Result(Status status, String version, String detail) {}

    private final JavaPlugin plugin;
    private final UpdateChecker checker;
    private final AtomicBoolean running = new AtomicBoolean(false);

    public AutoUpdater(JavaPlugin plugin, UpdateChecker checker) {
        this.plugin = plugin;
        this.checker = checker;
    }

    /**
     * Download (if needed) the newest version into the update dir.
     * Blocking - callers must provide the thread.
     */
    public Result run(File ownJar) {
        // Only one download at a time. A concurrent caller gets FAILED immediately instead of
        // waiting.
        if (!running.compareAndSet(false, true)) {
            return new Result(Status.FAILED, null, "a download is already in progress");
        }
        try {
            return download(ownJar);
        } finally {
            running.set(false);
        }
    }

    private Result download(File ownJar) {
        UpdateChecker.ModrinthVersion target = checker.getLatest();
        if (target == null) {
            return new Result(Status.FAILED, null, "no version information available (run the check first)");
        }
        String current = checker.currentVersion();
        // Zero or negative means the published version is not newer, and the result reports the
        // installed version.
        if (UpdateChecker.compareVersions(target.versionNumber(), current) <= 0) {
            return new Result(Status.UP_TO_DATE, current, null);
        }
        if (ownJar == null || !ownJar.isFile()) {
            return new Result(Status.FAILED, target.versionNumber(), "could not locate this plugin's own jar file");
        }
        try {
            Path updateDir = Bukkit.getUpdateFolderFile().toPath().toAbsolutePath().normalize();
            // Both paths are absolute and normalized, so equals compares like with like. jarDir is
            // null only for a parentless path, and then the check is skipped.
            Path jarDir = ownJar.getAbsoluteFile().toPath().normalize().getParent();
            if (jarDir != null && updateDir.equals(jarDir)) {
                // Guard against a misconfigured update folder that points at
                // the plugins folder: a download there would overwrite the
                // running jar.
                return new Result(Status.FAILED, target.versionNumber(),
                    "the update folder resolves to the plugins folder itself - check"
                        + " settings.update-folder in bukkit.yml; refusing to overwrite the running jar");
            }
            Files.createDirectories(updateDir);
            // The staged file keeps the running jar's file name, which is how Bukkit's update
            // folder matches it to the plugin on restart.
            Path staged = updateDir.resolve(ownJar.getName());

            // Idempotent: already staged correctly -> nothing to do.
            // Verified via hash, since the staged file keeps the jar's name.
            if (Files.exists(staged) && target.sha512().equalsIgnoreCase(sha512Of(staged))) {
                return new Result(Status.ALREADY_STAGED, target.versionNumber(), staged.toAbsolutePath().toString());
            }

            // The download lands under a .part name and is moved to the jar name only after the
            // hash matches, so a partial or mismatched file never carries the jar's name.
            Path part = updateDir.resolve(ownJar.getName() + ".part");
            Files.deleteIfExists(part);
            try {
                String actualHash = fetch(target, part);
                if (!target.sha512().equalsIgnoreCase(actualHash)) {
                    // No jar must ever appear in the update folder that
                    // doesn't match the published hash.
                    return new Result(Status.FAILED, target.versionNumber(),
                        "SHA-512 mismatch - the download was corrupted or tampered with, discarded");
                }
                Files.move(part, staged, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move this is a no-op. On a mismatch or exception it removes
                // the partial file.
                Files.deleteIfExists(part);
            }
            return new Result(Status.STAGED, target.versionNumber(), staged.toAbsolutePath().toString());
        } catch (Exception e) {
            // Any failure, including the HTTPS and size checks, becomes FAILED with the exception
            // text. run() still clears the running flag.
            return new Result(Status.FAILED, target.versionNumber(), String.valueOf(e));
        }
    }

    /** Streams the download into {@code dest}; returns the stream's hash. */
    private String fetch(UpdateChecker.ModrinthVersion target, Path dest) throws Exception {
        URL url = URI.create(target.downloadUrl()).toURL();
        // The expected hash comes from the same response as the URL - pin
        // the download to HTTPS so it can never be a plain-HTTP transfer.
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new IllegalStateException("refusing a non-HTTPS download URL: " + url.getProtocol());
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", checker.userAgent());
            conn.setConnectTimeout(5_000);
            conn.setReadTimeout(60_000);
            // HttpURLConnection does not follow redirects that change protocol, so the HTTPS check
            // still holds after redirects.
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new IllegalStateException("download returned HTTP " + code);
            }
            // Returns -1 when the length is unknown, which passes this check. The streaming
            // counter below enforces the cap either way.
            long declared = conn.getContentLengthLong();
            if (declared > MAX_DOWNLOAD_BYTES) {
                throw new IllegalStateException("refusing a " + declared + " byte download");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            long total = 0;
            try (InputStream in = conn.getInputStream();
                 OutputStream out = Files.newOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // The cap is 104,857,600 bytes. The chunk that crosses it is neither hashed
                    // nor written.
                    if (total > MAX_DOWNLOAD_BYTES) {
                        throw new IllegalStateException("download exceeded the size limit");
                    }
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
            // A fileSize of 0 or less means no size was published, so only the caller's hash check
            // applies.
            if (target.fileSize() > 0 && total != target.fileSize()) {
                throw new IllegalStateException(
                    "expected " + target.fileSize() + " bytes but received " + total);
            }
            // Lowercase hex, 128 characters. Callers compare case-insensitively.
            return HexFormat.of().formatHex(digest.digest());
        } finally {
            conn.disconnect();
        }
    }

    private static String sha512Of(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    public void logResult(Result result) {
        switch (result.status()) {
            case ALREADY_STAGED -> plugin.getLogger().info(
                "ViewDistanceTweaks " + result.version() + " is already waiting in the update folder - restart to apply it.");
            case STAGED -> {
                plugin.getLogger().warning("=====================================");
                plugin.getLogger().warning("Downloaded ViewDistanceTweaks " + result.version() + ".");
                plugin.getLogger().warning("It will be installed on the next server restart.");
                plugin.getLogger().warning("=====================================");
            }
            case FAILED -> plugin.getLogger().warning("Auto-update failed: " + result.detail());
            default -> { /* DISABLED / UP_TO_DATE: no log noise */ }
        }
    }
}
