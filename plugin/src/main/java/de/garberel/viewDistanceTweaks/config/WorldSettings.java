package de.garberel.viewDistanceTweaks.config;

/**
 * Per-world settings.
 */
public final class WorldSettings {

    /**
     * When true, the world's simulation distance is left out of management; the min and max below
     * bound the values used otherwise.
     */
    public boolean excludeSimulation = false;
    public int minSimDistance = 4;
    public int maxSimDistance = 12;

    /**
     * Same as excludeSimulation, but for view distance.
     */
    public boolean excludeView = false;
    public int minViewDistance = 6;
    public int maxViewDistance = 16;

    /**
     * A multiplier on the world's weight, with 1.0 meaning neutral.
     */
    public double chunkWeight = 1.0;

    public boolean neverReduceBelowPlayers = false;

    public boolean priorityWorld = false;

    /** Values of zero or below fall back to the global check interval. */
    public int ticksPerCheck = -1;

    /**
     * Uses this world's interval when it is positive, e.g. 40 gives 40 ticks; 0 or the default -1
     * uses the global VdtConfig.ticksPerCheck.
     */
    public int effectiveTicksPerCheck(VdtConfig config) {
        return ticksPerCheck > 0 ? ticksPerCheck : config.ticksPerCheck;
    }
}
