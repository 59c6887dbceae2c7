package de.garberel.worldmspttracker.api.spi;

import de.garberel.worldmspttracker.api.TrackerOptions;
import de.garberel.worldmspttracker.api.WorldMsptTracker;

import org.bukkit.plugin.Plugin;

/**
 * SPI for providers that create or obtain a {@link WorldMsptTracker}.
 */
public interface WorldMsptTrackerProvider {
    /**
     * Creates a tracker for the given owner and options.
     */
    WorldMsptTracker create(Plugin owner, TrackerOptions options);

    /**
     * Obtains a tracker for the given owner and options.
     */
    WorldMsptTracker obtain(Plugin owner, TrackerOptions options);
}
