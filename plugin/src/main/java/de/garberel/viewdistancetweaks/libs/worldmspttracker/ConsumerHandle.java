package de.garberel.viewdistancetweaks.libs.worldmspttracker;

import de.garberel.viewdistancetweaks.libs.worldmspttracker.coordination.TrackerCoordinator;
import de.garberel.worldmspttracker.api.TrackerOptions;
import de.garberel.worldmspttracker.api.WorldMsptListener;
import de.garberel.worldmspttracker.api.WorldMsptSample;
import de.garberel.worldmspttracker.api.WorldMsptTracker;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * A consumer's view of a tracker - either one it hosts itself or the shared one found through the
 * {@link TrackerCoordinator}.
 *
 * <p>Each consumer gets its own handle with its own listener set, so a listener registered by one plugin is never
 * fired by another. The handle re-resolves its delegate whenever the cached one is no longer active, creating a new
 * tracker if none is reachable.</p>
 */
final class ConsumerHandle implements WorldMsptTracker {

    private final Plugin owner;
    private final TrackerOptions options;
    /** Whether this handle joins a shared tracker (vs wanting a tracker of its own). */
    private final boolean shared;
    private final List<WorldMsptListener> listeners = new CopyOnWriteArrayList<>();
    /** The single bridge registered on the current delegate: the delegate could swap, the bridge does not. */
    private final WorldMsptListener bridge = new Bridge();

    /** The current delegate, read without synchronization: staleness costs one re-resolve, nothing else. */
    private volatile WorldMsptTracker delegate;
    /**
     * Whether the current delegate was created by this handle - i.e. whether this handle pays the hosting cost.
     */
    private volatile boolean ownsDelegate;
    private volatile boolean active = true;

    ConsumerHandle(final Plugin owner, final TrackerOptions options, final boolean shared) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.options = Objects.requireNonNull(options, "options");
        // Sharing IS cooperation: a consumer that opted out of coordination gets a tracker of its own.
        this.shared = shared && options.coordinate();
        // The constructor resolves eagerly, so a fresh private tracker starts ticking right away,
        // or a shared one is joined.
        acquire();
    }

    @Override
    public void shutdown() {
        // This unsynchronized fast path is safe to repeat: the locked block checks active again
        // before doing any work.
        if (!active) {
            return;
        }
        synchronized (this) {
            if (!active) {
                return;
            }
            active = false;
            final WorldMsptTracker current = delegate;
            // The delegate is cleared before stopping it, so a concurrent delegate() sees null and
            // then the inactive flag in acquire(), instead of using a stopped tracker.
            delegate = null;
            listeners.clear();
            if (current == null) {
                return;
            }
            // Only the creator stops the tracker; a joiner just unhooks its bridge so the host and
            // other consumers keep running.
            if (ownsDelegate) {
                // Stopping the tracker withdraws it from the coordinator, so anything acquiring after this builds
                // fresh instead of joining a stopped one.
                current.shutdown();
            } else {
                detachQuietly(current);
            }
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isHost() {
        return active && ownsDelegate;
    }

    @Override
    public double getWorldMspt(final World world) {
        return delegate().getWorldMspt(world);
    }

    @Override
    public boolean isExactMeasurement(final World world) {
        return delegate().isExactMeasurement(world);
    }

    @Override
    public WorldMsptSample sample(final World world) {
        return delegate().sample(world);
    }

    @Override
    public List<WorldMsptSample> sampleAll() {
        return delegate().sampleAll();
    }

    @Override
    public double getGlobalMspt() {
        return delegate().getGlobalMspt();
    }

    @Override
    public boolean hasData() {
        return delegate().hasData();
    }

    @Override
    public String describeSource() {
        final String source = delegate().describeSource();
        // ownsDelegate is read separately from the delegate, so during a swap the suffix may
        // briefly match the previous delegate.
        return ownsDelegate ? source : source + " (hosted by another plugin)";
    }

    @Override
    public void addListener(final WorldMsptListener listener) {
        Objects.requireNonNull(listener, "listener");
        // The contains/add pair is not atomic, so two concurrent adds of the same listener can
        // both succeed and fire it twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(final WorldMsptListener listener) {
        listeners.remove(listener);
    }

    // ------------------------------------------------------------------
    // Re-resolution
    // ------------------------------------------------------------------

    private WorldMsptTracker delegate() {
        final WorldMsptTracker current = delegate;
        if (current != null && current.isActive()) {
            return current;
        }
        // Any API read after the shared host has stopped triggers a takeover here: this handle may
        // become the new host. Once shut down, it throws IllegalStateException.
        return acquire();
    }

    /**
     * Returns a live delegate, creating one (and publishing it when shared) if none is reachable - at startup, or
     * after the previous delegate stopped.
     */
    private synchronized WorldMsptTracker acquire() {
        if (!active) {
            throw new IllegalStateException("WorldMSPT tracker for " + owner.getName() + " has been shut down");
        }
        final WorldMsptTracker current = delegate;
        if (current != null && current.isActive()) {
            return current;
        }
        if (current != null) {
            // The bridge is removed from the stale delegate so the old one, if it is revived or
            // still dispatching, cannot double-deliver events.
            detachQuietly(current);
        }
        // findRunning() is only consulted when shared; a private handle always builds its own
        // core.
        WorldMsptTracker next = shared ? TrackerCoordinator.findRunning() : null;
        final boolean owns;
        if (next == null) {
            final TrackerCore core = new TrackerCore(owner, options);
            core.start();
            if (shared) {
                // Publishing makes this core the one later shared handles find, so this handle now
                // hosts it for everyone until it shuts down.
                TrackerCoordinator.publish(core, owner);
            }
            next = core;
            owns = true;
        } else {
            owns = false;
        }
        // Record ownership and the delegate before the bridge is attached.
        ownsDelegate = owns;
        delegate = next;
        // Attaching last means any event delivered through the bridge already sees the new
        // delegate and ownership.
        next.addListener(bridge);
        return next;
    }

    private void detachQuietly(final WorldMsptTracker tracker) {
        try {
            tracker.removeListener(bridge);
        } catch (final RuntimeException ignored) {
            // The previous delegate is going away anyway - there is nothing to recover and nothing to report.
        }
    }

    /** Forwards events from the current delegate to this handle's own listeners. */
    private final class Bridge implements WorldMsptListener {

        @Override
        public void onWorldOverBudget(final WorldMsptSample sample) {
            // Each listener is isolated: one throwing is logged and the rest still receive the
            // event.
            for (final WorldMsptListener listener : listeners) {
                try {
                    listener.onWorldOverBudget(sample);
                } catch (final RuntimeException thrown) {
                    report(listener, thrown);
                }
            }
        }

        @Override
        public void onWorldRecovered(final WorldMsptSample sample) {
            for (final WorldMsptListener listener : listeners) {
                try {
                    listener.onWorldRecovered(sample);
                } catch (final RuntimeException thrown) {
                    report(listener, thrown);
                }
            }
        }

        private void report(final WorldMsptListener listener, final RuntimeException thrown) {
            owner.getLogger().log(
                Level.WARNING, "WorldMSPT listener " + listener.getClass().getName() + " threw", thrown
            );
        }
    }
}
