package de.garberel.viewdistancetweaks.libs.worldmspttracker;

/**
 * The kind of server the tracker runs on, detected once per class load.
 *
 * <p>Constant names are shown lower-cased in {@code describeSource()} and reported to bStats.</p>
 */
public enum Platform {

    /** Paper (or another Bukkit server with one main tick thread). */
    PAPER,
    /** Folia: regions tick on their own threads, so the Bukkit scheduler is unavailable. */
    FOLIA;

    private static final Platform CURRENT = detect();

    /** The server kind this JVM runs. */
    public static Platform current() {
        return CURRENT;
    }

    /** Whether the server is Folia, i.e. regionized schedulers must be used. */
    public static boolean isFolia() {
        return CURRENT == FOLIA;
    }

    private static Platform detect() {
        // The same probe as the plugin's scheduler adapter: only Folia ships the regionized-server class.
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return FOLIA;
        } catch (final ClassNotFoundException notFolia) {
            return PAPER;
        }
    }
}
