package de.garberel.viewDistanceTweaks.engine;

/**
 * Per-world snapshot comparing the current sim/view distances to what VDT
 * would compute right now.
 */
public final class PlanEntry {
    /**
     * World name, matched against PlayerSnapshot entries by string equality.
     */
    public final String world;
    public final int currentSim;
    public final int currentView;
    public final int targetSim;
    public final int targetView;
    /** True iff the target would be applied right now. */
    public final boolean wouldApplyNow;
    /** Free-form second column — primary reason or hold cause. */
    public final String reason;

    /**
     * Package-private, so only the engine builds entries; all fields are final once set.
     */
    PlanEntry(String world, int currentSim, int currentView, int targetSim, int targetView, boolean wouldApplyNow, String reason) {
        this.world = world;
        this.currentSim = currentSim;
        this.currentView = currentView;
        this.targetSim = targetSim;
        this.targetView = targetView;
        this.wouldApplyNow = wouldApplyNow;
        this.reason = reason;
    }
}
