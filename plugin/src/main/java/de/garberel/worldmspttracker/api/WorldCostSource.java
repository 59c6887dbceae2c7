package de.garberel.worldmspttracker.api;

import org.bukkit.plugin.Plugin;

/**
 * Pluggable cost provider; only collect and exact must be implemented.
 */
public interface WorldCostSource {

    /** Whether this source delivers exact per-world measurements rather than an estimate. */
    boolean exact();

    /** Emits the current cost of each world into {@code sink}. */
    void collect(CostSink sink);

    /**
     * Called when the source is started. The default does nothing.
     *
     * @param owner the owning plugin
     */
    default void start(Plugin owner) {
    }

    /** Called when the source is stopped. The default does nothing. */
    default void stop() {
    }

    /** Short human-readable name. */
    default String describe() {
        // Anonymous and lambda classes yield an empty simple name, so they should override this.
        return getClass().getSimpleName();
    }
}
