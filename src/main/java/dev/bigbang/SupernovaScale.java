package dev.bigbang;

/** Bounded impact scale and capacity policy. */
public final class SupernovaScale {
    public static final int DEFAULT_RADIUS = 280;
    public static final int DEFAULT_DEPTH = 70;
    public static final int MAX_RADIUS = 320;
    public static final int MAX_DEPTH = 96;
    public static final int MAX_CHANGES = 12_000_000;
    /**
     * This is 24,000,000 cells, the cap on reserved plus requested in admit().
     */
    public static final int MAX_AGGREGATE_CHANGES = MAX_CHANGES * 2;
    public static final int MAX_LEDGER_SECTIONS = 10_000;
    public static final int MAX_REGION_CHUNKS = 2_600;
    /**
     * This is 4,200 chunks in aggregate.
     */
    public static final int MAX_AGGREGATE_REGION_CHUNKS = MAX_REGION_CHUNKS + 1_600;

    public static final int PREPARE_REQUESTS_PER_TICK = 4;
    public static final int PREPARE_IN_FLIGHT = 16;

    private SupernovaScale() {
    }

    public static int radius(int requested) {
        return Math.max(8, Math.min(MAX_RADIUS, requested));
    }

    public static int depth(int requested) {
        return Math.max(4, Math.min(MAX_DEPTH, requested));
    }

    /** Returns radius squared times depth relative to a fixed reference volume. */
    public static double nominalVolumeRatio(final int radius, final int depth) {
        // For example, radius 280 and depth 70 give 5,488,000 / 221184, about 24.8.
        return (double) radius * radius * depth / 221184.0;
    }

    /** Cylindrical estimate of changed cells, including a rim margin, capped by policy. */
    public static long reservation(final int radius, final int depth) {
        return Math.min(MAX_CHANGES,
                (long) Math.ceil(Math.PI * (radius + 5.0) * (radius + 5.0) * (depth + 82)));
    }

    /**
     * Admits a request only if it is individually bounded and the aggregate of
     * the already reserved total and the request stays within the policy cap.
     */
    public static boolean admit(final long reserved, final long requested) {
        return requested >= 0 && requested <= MAX_CHANGES
                && reserved >= 0 && reserved <= MAX_AGGREGATE_CHANGES - requested;
    }

    /** The presentation ends once the age reaches the final phase boundary. */
    public static boolean presentationDone(final long age) {
        return age >= SupernovaPresentation.END;
    }
}
