/*
 * Holds an immutable set of tracker settings: tick window, history bucket sizes, cost polling
 * interval, budget thresholds, cost source choice and feature switches. It is built only through
 * Builder, which validates each value as it is set and checks the relation between the two bucket
 * counts at build time. defaults() returns one shared instance built from the builder's field
 * defaults. A null cost source and an unset budget are shown as auto in toString.
 */
package de.garberel.worldmspttracker.api;

public final class TrackerOptions {

    /**
     * Shared by every defaults() call; all fields are final and only set in the constructor, so no
     * caller can change it for another.
     */
    private static final TrackerOptions DEFAULTS = builder().build();

    private final int tickWindow;
    private final int ticksPerBucket;
    private final int buckets1m;
    private final int buckets5m;
    private final int costSampleInterval;
    private final double budgetMs;
    private final double recoverMs;
    /**
     * True only after budget(...) was called; false means budgetMs and recoverMs hold the builder
     * defaults 25.0 and 20.0.
     */
    private final boolean budgetExplicit;
    /**
     * Null when no source was given, which toString shows as auto.
     */
    private final WorldCostSource costSource;
    private final boolean preferExactSource;
    private final boolean coordinate;
    private final boolean metrics;

    /**
     * Copies every builder field, so later builder calls do not change an options object that was
     * already built.
     */
    private TrackerOptions(Builder b) {
        this.tickWindow = b.tickWindow;
        this.ticksPerBucket = b.ticksPerBucket;
        this.buckets1m = b.buckets1m;
        this.buckets5m = b.buckets5m;
        this.costSampleInterval = b.costSampleInterval;
        this.budgetMs = b.budgetMs;
        this.recoverMs = b.recoverMs;
        this.budgetExplicit = b.budgetExplicit;
        this.costSource = b.costSource;
        this.preferExactSource = b.preferExactSource;
        this.coordinate = b.coordinate;
        this.metrics = b.metrics;
    }

    public static TrackerOptions defaults() {
        return DEFAULTS;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int tickWindow() {
        return tickWindow;
    }

    public int ticksPerBucket() {
        return ticksPerBucket;
    }

    public int buckets1m() {
        return buckets1m;
    }

    public int buckets5m() {
        return buckets5m;
    }

    public int costSampleInterval() {
        return costSampleInterval;
    }

    public double budgetMs() {
        return budgetMs;
    }

    public double recoverMs() {
        return recoverMs;
    }

    public boolean budgetExplicit() {
        return budgetExplicit;
    }

    public WorldCostSource costSource() {
        return costSource;
    }

    public boolean preferExactSource() {
        return preferExactSource;
    }

    public boolean coordinate() {
        return coordinate;
    }

    public boolean metrics() {
        return metrics;
    }

    @Override
    public String toString() {
        // A default instance prints, for example, budgetMs=25.0 (auto) and costSource=auto.
        return "TrackerOptions[tickWindow=" + tickWindow
                + ", ticksPerBucket=" + ticksPerBucket
                + ", buckets1m=" + buckets1m
                + ", buckets5m=" + buckets5m
                + ", costSampleInterval=" + costSampleInterval
                + ", budgetMs=" + budgetMs + (budgetExplicit ? "" : " (auto)")
                + ", recoverMs=" + recoverMs
                + ", costSource=" + (costSource == null ? "auto" : costSource.describe())
                + ", preferExactSource=" + preferExactSource
                + ", coordinate=" + coordinate
                + ", metrics=" + metrics + "]";
    }

    public static final class Builder {

        private int tickWindow = 100;
        private int ticksPerBucket = 20;
        /**
         * With these defaults, 60 buckets of 20 ticks cover 1200 ticks and 300 buckets cover 6000
         * ticks.
         */
        private int buckets1m = 60;
        private int buckets5m = 300;
        private int costSampleInterval = 20;
        private double budgetMs = 25.0;
        private double recoverMs = 20.0;
        /**
         * Stays false unless budget(...) runs, even if it is called with the same values as the
         * defaults.
         */
        private boolean budgetExplicit;
        private WorldCostSource costSource;
        private boolean preferExactSource = true;
        private boolean coordinate = true;
        private boolean metrics = true;

        private Builder() {
        }

        /** @param ticks ticks retained per world */
        public Builder tickWindow(int ticks) {
            this.tickWindow = require(ticks >= 1, ticks, "tickWindow must be at least 1");
            return this;
        }

        /** @param ticks ticks aggregated into one history bucket */
        public Builder ticksPerBucket(int ticks) {
            this.ticksPerBucket = require(ticks >= 1, ticks, "ticksPerBucket must be at least 1");
            return this;
        }

        /** @param buckets buckets kept for the 1-minute average */
        public Builder buckets1m(int buckets) {
            this.buckets1m = require(buckets >= 1, buckets, "buckets1m must be at least 1");
            return this;
        }

        /** @param buckets buckets kept for the 5-minute average */
        public Builder buckets5m(int buckets) {
            this.buckets5m = require(buckets >= 1, buckets, "buckets5m must be at least 1");
            return this;
        }

        /** @param ticks ticks between cost-source polls */
        public Builder costSampleInterval(int ticks) {
            this.costSampleInterval = require(ticks >= 1, ticks, "costSampleInterval must be at least 1");
            return this;
        }

        /**
         * The over-budget policy: {@code budgetMs} is the threshold for flagging a world
         * over budget, {@code recoverMs} the threshold for flagging it recovered.
         *
         * <p>The gap between the two is the hysteresis: without it a world hovering right
         * at the budget would flap on and off. Marks the budget as explicitly set.</p>
         */
        public Builder budget(double budgetMs, double recoverMs) {
            // !(budgetMs > 0) rejects zero and negatives, and also NaN, because any comparison
            // with NaN is false.
            if (!(budgetMs > 0) || Double.isNaN(budgetMs)) {
                throw new IllegalArgumentException("budgetMs must be positive, got " + budgetMs);
            }
            if (!(recoverMs > 0) || Double.isNaN(recoverMs)) {
                throw new IllegalArgumentException("recoverMs must be positive, got " + recoverMs);
            }
            // Equal values are allowed: budget(25, 25) leaves no hysteresis gap, while budget(20,
            // 25) throws.
            if (recoverMs > budgetMs) {
                throw new IllegalArgumentException("recoverMs (" + recoverMs
                        + ") must not exceed budgetMs (" + budgetMs + ")");
            }
            this.budgetMs = budgetMs;
            this.recoverMs = recoverMs;
            this.budgetExplicit = true;
            return this;
        }

        /**
         * The cost provider to use instead of the built-in auto-selection; {@code null}
         * keeps the auto-selection.
         */
        public Builder costSource(WorldCostSource source) {
            // Not validated; passing null restores auto-selection.
            this.costSource = source;
            return this;
        }

        /** Whether an exact cost provider is preferred. Defaults to {@code true}. */
        public Builder preferExactSource(boolean prefer) {
            this.preferExactSource = prefer;
            return this;
        }

        /** Defaults to {@code true}. */
        public Builder coordinate(boolean coordinate) {
            this.coordinate = coordinate;
            return this;
        }

        /** Whether bStats metrics are collected. Defaults to {@code true}. */
        public Builder metrics(boolean metrics) {
            this.metrics = metrics;
            return this;
        }

        public TrackerOptions build() {
            // Checked only here because the two bucket counts can be set in either order; for
            // example, buckets1m(400) with the default buckets5m of 300 throws at build, but
            // adding buckets5m(600) lets it pass.
            if (buckets1m > buckets5m) {
                throw new IllegalArgumentException("buckets1m (" + buckets1m
                        + ") must not exceed buckets5m (" + buckets5m + ")");
            }
            return new TrackerOptions(this);
        }

        /**
         * Returns the value so each setter can validate and assign in one expression; the rejected
         * value is appended to the message, e.g. "tickWindow must be at least 1, got 0".
         */
        private static int require(boolean ok, int value, String message) {
            if (!ok) {
                throw new IllegalArgumentException(message + ", got " + value);
            }
            return value;
        }
    }
}
