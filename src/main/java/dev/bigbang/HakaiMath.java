/*
 * Timing and geometry helpers for the hakai effect: the curves are built from VOICE_CUE_TICKS and
 * fractions of the duration so erase, fades and caster release line up, and rayBox serves the
 * entity test in HakaiManager.target.
 */
package dev.bigbang;

public final class HakaiMath {
    public static final int VOICE_CUE_TICKS = 94;

    public static double dissolve(double age, int duration) {
        // The input runs from 0 at tick 94 to 1 at duration*0.82, the erase tick; for duration 200
        // that is ticks 94 to 164.
        return SpiritBombMath.smooth((age - VOICE_CUE_TICKS) / (duration * 0.82 - VOICE_CUE_TICKS));
    }

    public static double musicGain(double age, int duration) {
        double release = casterReleaseTick(duration);
        // Three factors: a rise over the first 6 ticks, a lift from 0.72 to full between ticks 124
        // and 144, and a fade whose input goes from 0 at release-40 to 1 at release.
        return 0.28 * SpiritBombMath.smooth(age / 6.0)
                * (0.72 + 0.28 * SpiritBombMath.smooth((age - 124.0) / 20.0))
                * (1.0 - SpiritBombMath.smooth((age - release + 40.0) / 40.0));
    }

    public static double fadeGain(double elapsed, int ticks) {
        return 1.0 - SpiritBombMath.smooth(elapsed / ticks);
    }

    public static double opacity(double age, int duration) {
        // For duration 200 the fade input runs from 0 at tick 164 to 1 at tick 240.
        return 1.0 - SpiritBombMath.smooth((age - duration * 0.82) / (duration * 0.38));
    }

    public static int eraseTick(int duration) {
        return (int) Math.ceil(duration * 0.82);
    }

    public static int casterReleaseTick(int duration) {
        return (int) Math.ceil(duration * 1.05) + 12;
    }

    public static double fragmentBirth(double height, int duration) {
        double threshold = Math.max(0.0, Math.min(1.0, (1.13 - height) / 1.3));
        // 0.5 - sin(asin(1 - 2t) / 3) inverts 3x² - 2x³, mapping t of 0, 0.5 and 1 to 0, 0.5 and
        // 1; heights at or above 1.13 are born at tick 94, lower ones later.
        double inverse = 0.5 - Math.sin(Math.asin(1.0 - 2.0 * threshold) / 3.0);
        return VOICE_CUE_TICKS + (duration * 0.82 - VOICE_CUE_TICKS) * inverse;
    }

    /**
     * Slab test: returns the entry distance, 0 if the origin is inside, or infinity on a miss or
     * an entry past range. Origin (0,0,0), direction (1,0,0) and a box from x 2 to 3 spanning the
     * origin in y and z give 2.
     */
    public static double rayBox(double[] origin, double[] direction, double[] minimum, double[] maximum, double range) {
        double entry = 0.0;
        double exit = range;
        for (int i = 0; i < 3; i++) {
            // A near-zero component never crosses that slab, so the origin must already lie within
            // it.
            if (Math.abs(direction[i]) < 1.0E-9) {
                if (origin[i] < minimum[i] || origin[i] > maximum[i])
                    return Double.POSITIVE_INFINITY;
            } else {
                double nearPlane = (minimum[i] - origin[i]) / direction[i];
                double farPlane = (maximum[i] - origin[i]) / direction[i];
                entry = Math.max(entry, Math.min(nearPlane, farPlane));
                exit = Math.min(exit, Math.max(nearPlane, farPlane));
                if (entry > exit)
                    return Double.POSITIVE_INFINITY;
            }
        }
        return entry;
    }
}
