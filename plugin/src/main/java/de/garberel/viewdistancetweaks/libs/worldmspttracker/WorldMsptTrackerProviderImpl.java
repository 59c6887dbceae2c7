package de.garberel.viewdistancetweaks.libs.worldmspttracker;

import de.garberel.worldmspttracker.api.TrackerOptions;
import de.garberel.worldmspttracker.api.WorldMsptTracker;
import de.garberel.worldmspttracker.api.spi.WorldMsptTrackerProvider;

import org.bukkit.plugin.Plugin;

/**
 * Implementation of {@link de.garberel.worldmspttracker.api.spi.WorldMsptTrackerProvider}.
 */
public final class WorldMsptTrackerProviderImpl implements WorldMsptTrackerProvider {

    @Override
    public WorldMsptTracker create(final Plugin owner, final TrackerOptions options) {
        // A private tracker: this consumer's handle never joins a shared one.
        return new ConsumerHandle(owner, options, false);
    }

    @Override
    public WorldMsptTracker obtain(final Plugin owner, final TrackerOptions options) {
        // Cooperative consumers share one tracker across the whole server.
        return new ConsumerHandle(owner, options, true);
    }
}
