package de.garberel.worldmspttracker.api;

import de.garberel.worldmspttracker.api.spi.WorldMsptTrackerProvider;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.WeakHashMap;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public interface WorldMsptTracker {

    // ----- Acquisition -----

    /**
     * @param owner the plugin that asks for a tracker, and whose classloader the
     *              backend is resolved from
     */
    static WorldMsptTracker obtain(Plugin owner) {
        return obtain(owner, TrackerOptions.defaults());
    }

    /**
     * Unlike create, obtain goes through the provider's obtain, whose sharing behaviour lies with
     * the provider.
     */
    static WorldMsptTracker obtain(Plugin owner, TrackerOptions options) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(options, "options");

        // The provider is resolved from the owner's classloader so each shaded copy finds its own
        // relocated implementation.
        return Bootstrap.provider(owner).obtain(owner, options);
    }

    static WorldMsptTracker create(Plugin owner) {
        return create(owner, TrackerOptions.defaults());
    }

    static WorldMsptTracker create(Plugin owner, TrackerOptions options) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(options, "options");

        return Bootstrap.provider(owner).create(owner, options);
    }

    // ----- Lifecycle -----

    /**
     * Stops this tracker.
     */
    void shutdown();

    /**
     * Whether this tracker is currently running.
     */
    boolean isActive();

    /**
     * Whether this holder owns the engine.
     */
    boolean isHost();

    // ----- Reading -----

    /**
     * @return the MSPT of the given world
     */
    double getWorldMspt(World world);

    /**
     * Whether {@link #getWorldMspt} is backed by exact per-world data.
     */
    boolean isExactMeasurement(World world);

    /**
     * @param world the world to read
     * @return the current sample of that world
     */
    WorldMsptSample sample(World world);

    /**
     * @return one sample per measured world
     */
    List<WorldMsptSample> sampleAll();

    /**
     * @return the whole-tick time in MSPT
     */
    double getGlobalMspt();

    /**
     * Whether at least one tick was measured.
     */
    boolean hasData();

    /**
     * @return a short human-readable name of the active cost source
     */
    String describeSource();

    // ----- Events -----

    void addListener(WorldMsptListener listener);

    /**
     * @param listener the listener to forget
     */
    void removeListener(WorldMsptListener listener);

    // ----- internals -----

    /**
     * Finds the backend through {@link ServiceLoader} and caches it per plugin classloader.
     */
    final class Bootstrap {

        /**
         * Weak keys let an unloaded plugin's classloader be collected; the weak value stops the
         * cached provider, whose class that loader defined, from keeping the key reachable.
         */
        private static final WeakHashMap<ClassLoader, WeakReference<WorldMsptTrackerProvider>> CACHE = new WeakHashMap<>();

        private Bootstrap() {
        }

        static WorldMsptTrackerProvider provider(Plugin owner) {
            ClassLoader loader = owner.getClass().getClassLoader();
            // The lock covers lookup and load, so concurrent callers with one loader load the
            // provider only once while it stays cached.
            synchronized (CACHE) {
                WeakReference<WorldMsptTrackerProvider> cached = CACHE.get(loader);
                if (cached != null) {
                    WorldMsptTrackerProvider provider = cached.get();
                    if (provider != null) return provider;
                }

                // Runs again if the weakly held provider was collected, replacing the stale entry.
                WorldMsptTrackerProvider found = load(loader);
                CACHE.put(loader, new WeakReference<>(found));
                return found;
            }
        }

        private static WorldMsptTrackerProvider load(ClassLoader loader) {
            Iterator<WorldMsptTrackerProvider> candidates = ServiceLoader.load(WorldMsptTrackerProvider.class, loader).iterator();
            if (!candidates.hasNext()) {
                throw new IllegalStateException("No WorldMSPT Tracker implementation on the classpath of " + loader
                        + ". Add the 'impl' artifact as a shaded dependency alongside 'api', "
                        + "and keep the shade plugin's ServicesResourceTransformer enabled "
                        + "so META-INF/services survives relocation.");
            }

            // Only the first discovered implementation is used; any further ones are ignored.
            return candidates.next();
        }
    }
}
