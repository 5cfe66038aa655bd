/*
 * Fixed per-kind timings in ticks plus easing curves and the target's path over a cast.
 * ArcaneManager drives its phases with contact, transform and end and pins the target to the
 * position target returns. Every curve is built on smooth, a smoothstep clamped to 0..1.
 */
package dev.bigbang;

import net.minecraft.class_243;

/** Pure timing and trajectory definitions for arcane attacks. */
public final class ArcaneMath {
    private ArcaneMath() {}

    /**
     * For each kind the boundaries rise in order: charge, then contact, then transform, then end.
     */
    public static int charge(ArcaneManager.Kind k) {
        return switch (k) { case DONUTS -> 24; case MAFUBA -> 40; case CANDY -> 28; };
    }
    public static int contact(ArcaneManager.Kind k) {
        return switch (k) { case DONUTS -> 34; case MAFUBA -> 56; case CANDY -> 44; };
    }
    public static int transform(ArcaneManager.Kind k) {
        return switch (k) { case DONUTS -> 76; case MAFUBA -> 168; case CANDY -> 122; };
    }
    public static int end(ArcaneManager.Kind k) {
        return switch (k) { case DONUTS -> 90; case MAFUBA -> 192; case CANDY -> 150; };
    }

    /**
     * Smoothstep: 0.5 maps to 0.5 and 0.25 to 0.15625, with a flat start and finish.
     */
    public static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }
    /**
     * Gives 0 before from and 1 after to; from and to must differ.
     */
    public static double stage(double age, double from, double to) {
        return smooth((age - from) / (to - from));
    }
    public static double progress(ArcaneManager.Kind k, double age) {
        return smooth((age - contact(k)) / (transform(k) - contact(k)));
    }
    public static double collapse(ArcaneManager.Kind k, double age) {
        return stage(age, k == ArcaneManager.Kind.MAFUBA ? 140 : 104, transform(k));
    }
    /**
     * Rises from tick 56 (CANDY contact 44 + 12) to tick 104.
     */
    public static double coating(double age) { return stage(age, contact(ArcaneManager.Kind.CANDY) + 12, 104); }
    /**
     * Winds up to 5.5 full turns (11 pi radians) between ticks 56 and 168.
     */
    public static double spiral(double age) { return stage(age, 56, 168) * Math.PI * 11.0; }
    public static class_243 jar(class_243 feet) { return feet.method_1031(0, 0.6, 0); }

    /** Target feet position at the given age of the cast. */
    public static class_243 target(ArcaneManager.Kind kind, class_243 feet, double age) {
        // DONUTS bobs up to 0.8 blocks at mid-progress. CANDY rises about 0.7 to 0.9 blocks
        // between ticks 44 and 64 and sinks back as collapse runs from 104 to 122. MAFUBA spirals
        // out to radius 2.25 at height 4.2 by tick 82, then from 140 to 168 closes to the point
        // 0.6 above the feet, the same point jar gives.
        double t = progress(kind, age);
        if (age < contact(kind)) return feet;
        if (kind == ArcaneManager.Kind.DONUTS) {
            return feet.method_1031(0, 0.8 * Math.sin(Math.PI * t), 0);
        }
        if (kind == ArcaneManager.Kind.CANDY) {
            double shrink = stage(age, 44, 64) * (1 - collapse(kind, age));
            return feet.method_1031(0, shrink * (0.8 + 0.1 * Math.sin((age - 44) * 0.12)), 0);
        }
        double lift = stage(age, 56, 82), fall = collapse(kind, age);
        double r = 2.25 * lift * (1 - fall), a = spiral(age);
        return feet.method_1031(Math.sin(a) * r, 4.2 * lift * (1 - fall) + 0.6 * fall, Math.cos(a) * r);
    }
}
