/*
 * Stateless curves giving a captured block's position, rotation, scale, stretch, heat and fade
 * from a progress value and an integer seed. smooth is 3t² − 2t³ on a clamped input, so each stage
 * ramps in over its own slice of progress. Seed bits 5-7 add extra turns, bits 10-11 delay the
 * rise, and the low 8 bits give a fallback bearing.
 */
package dev.bigbang;

import net.minecraft.class_243;

/** Pure functional curves for the captured-block spiral. */
public final class PrettyBlackHoleDebrisMath {
    private PrettyBlackHoleDebrisMath() {}

    private static double clamp(double t) {
        return Math.max(0.0, Math.min(1.0, t));
    }

    private static double smooth(double t) {
        t = clamp(t);
        return t * t * (3.0 - 2.0 * t);
    }

    /** Slow feed, then a smooth acceleration under the collapse. */
    public static double orbitAngle(double age, double feedTicks, double mass) {
        // Nothing advances before age 20, and elapsed then reaches 1 at feedTicks. The angle
        // blends from 2π·smooth(mass) up to a full 2π. Example: mass 0 and feedTicks 60 at age 40
        // give elapsed 0.5 and angle π.
        double elapsed = smooth((age - 20.0) / Math.max(1.0, feedTicks - 20.0));
        return Math.PI * 2.0 * (elapsed + (1.0 - elapsed) * smooth(mass));
    }

    public static double twist(double progress, int seed) {
        // Zero until progress 0.13, then mostly quadratic, ending at 1.12 to 1.183 full turns at
        // progress 1 depending on seed bits 5-7.
        double q = smooth((progress - 0.13) / 0.87);
        double turns = 1.12 + ((seed >>> 5) & 7) * 0.009;
        return Math.PI * 2.0 * turns * (0.14 * q + 0.86 * q * q);
    }

    private static double bearing(class_243 offset, int seed) {
        // Uses the horizontal angle of the offset. When the offset is almost vertical, the seed's
        // low byte times the constant spreads such blocks apart instead.
        return offset.field_1352 * offset.field_1352 + offset.field_1350 * offset.field_1350 > 1.0e-8
            ? Math.atan2(offset.field_1350, offset.field_1352)
            : (seed & 255) * 2.399963229728653;
    }

    /** Heading relative to the source bearing, turned by the spiral twist. */
    public static double heading(class_243 origin, class_243 centre, double progress, int seed) {
        return -bearing(origin.method_1020(centre), seed) - twist(progress, seed);
    }

    /**
     * Between the exact endpoints, the horizontal offset is widened to at least 2.8 blocks early
     * on and rotated by twist. It is then scaled by radial, which falls to 0.64 by about 0.68 and
     * to zero at 1. A block below the centre is raised by up to 2.2 blocks, 18% of its depth: at
     * −5 it becomes −4.1. The whole vertical part then fades as rise goes to 1.
     */
    public static class_243 position(class_243 origin, class_243 centre, double progress, int seed) {
        double t = clamp(progress);
        if (t == 0.0) return origin;
        if (t == 1.0) return centre;
        class_243 offset = origin.method_1020(centre);
        double radius = Math.sqrt(offset.field_1352 * offset.field_1352 + offset.field_1350 * offset.field_1350);
        double lift = smooth(t / 0.20);
        double capture = smooth((t - 0.64) / 0.36);
        double radial = 1.0 - 0.36 * smooth((t - 0.16) / 0.52) - 0.64 * capture;
        double angle = twist(t, seed);
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double laneDelay = ((seed >>> 10) & 3) * 0.025;
        double rise = smooth((t - 0.12 - laneDelay) / (0.88 - laneDelay));
        double bankey = Math.min(2.2, Math.abs(offset.field_1351) * 0.18);
        double y = (offset.field_1351 + (offset.field_1351 < 0.0 ? bankey : 0.0) * lift) * (1.0 - rise);
        double spread = Math.max(0.0, 2.8 - radius) * smooth((t - 0.10) / 0.22);
        double bearing = bearing(offset, seed);
        double x = Math.cos(bearing) * (radius + spread);
        double z = Math.sin(bearing) * (radius + spread);
        return centre.method_1031((x * c - z * s) * radial, y, (x * s + z * c) * radial);
    }

    /**
     * Shrinks in three stages: 0.80 at progress 0.18, 0.42 at 0.54, and 0.05 at 1.
     */
    public static double scale(double progress) {
        return 1.0 - 0.20 * smooth(progress / 0.18) - 0.38 * smooth((progress - 0.18) / 0.36)
            - 0.37 * smooth((progress - 0.64) / 0.36);
    }

    public static double stretch(double progress) {
        // Rises from progress 0.58 to about 2.55 near 0.91, then drops back to 1 at progress 1.
        return 1.0 + 1.55 * smooth((progress - 0.58) / 0.34) * (1.0 - smooth((progress - 0.91) / 0.09));
    }

    public static double heat(double progress) {
        return smooth((progress - 0.50) / 0.43);
    }

    public static double visibleAlpha(double progress) {
        // Fades only over the last tenth of progress.
        return 1.0 - smooth((progress - 0.90) / 0.10);
    }
}
