package de.garberel.viewdistancetweaks.libs.worldmspttracker.coordination;

import de.garberel.viewdistancetweaks.libs.worldmspttracker.TrackerCore;
import de.garberel.worldmspttracker.api.WorldMsptTracker;

import org.bukkit.plugin.Plugin;

/**
 * The registry through which shared consumer handles find the one running core.
 *
 * <p>A handle that finds no running core builds one and publishes it; the core withdraws itself when it stops, and
 * the next handle to look builds and publishes a replacement - this is how hosting is taken over. The registry is
 * held in this class's statics, so it is shared by every consumer that resolves this copy of the library; a copy
 * shaded under another relocation keeps a registry of its own.</p>
 */
public final class TrackerCoordinator {

    /** The published core, or {@code null} while none is. Guarded by the class lock. */
    private static Registration published;

    private TrackerCoordinator() {
    }

    /**
     * Makes {@code core} the one later shared handles join, replacing any earlier registration.
     *
     * @param core a started core
     * @param owner the plugin hosting it
     */
    public static synchronized void publish(final TrackerCore core, final Plugin owner) {
        published = new Registration(core, owner);
    }

    /**
     * The published core, if it still runs and its host is still enabled.
     *
     * @return the running core, or {@code null} when a new one has to be built
     */
    public static synchronized WorldMsptTracker findRunning() {
        if (published == null) {
            return null;
        }
        // A host disabled without shutting its tracker down no longer ticks it, so it is not worth joining.
        if (!published.core().isActive() || !published.owner().isEnabled()) {
            published = null;
            return null;
        }
        return published.core();
    }

    /**
     * Removes {@code core} from the registry if it is the published one; any other core is left alone, so a private
     * core stopping never withdraws the shared one.
     *
     * @param core the core that stops
     */
    public static synchronized void withdraw(final TrackerCore core) {
        if (published != null && published.core() == core) {
            published = null;
        }
    }

    private record Registration(TrackerCore core, Plugin owner) {
    }
}
