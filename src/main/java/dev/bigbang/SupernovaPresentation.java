/*
 * Maps an impact's age in ticks to eased 0-to-1 weights for each visual phase, all built on one
 * clamped smoothstep. It also clamps confirmed ages, shapes a growing radius and tests values for
 * finiteness. Each weight rises or falls over a fixed tick window, so callers can sample all of
 * them with the same age every frame.
 */
package dev.bigbang;

public final class SupernovaPresentation {
    private SupernovaPresentation() {
    }

    /**
     * Phase boundaries of one impact, in ticks of age.
     */
    public static final int CHARGE = 360;
    public static final int GROW_END = 180;
    public static final int ASCENT_END = 230;
    public static final int SPACE_END = 270;
    public static final int CASTER_RETURN = 290;
    public static final int RECALL_START = 300;
    public static final int ORBIT_ENTER = 0;
    public static final int ORBIT_FULL = 40;
    public static final int ORBIT_LEAVE = 300;
    public static final int GROUND_RETURN = 330;
    public static final int RECOVERY = 320;
    public static final int END = 340;
    public static final int ORBITAL_BURST = 100;
    public static final int ENTER_DIMENSION = 300;

    public static double ease(double value) {
        // Clamps to [0,1] and turns NaN or infinities into 0, so the cubic 3v²−2v³ below stays
        // within [0,1]; ease(0.5) = 0.25 × 2 = 0.5.
        value = Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
        return value * value * (3.0 - 2.0 * value);
    }

    public static double growth(double age) {
        return ease(age / GROW_END);
    }

    public static double ascent(double age) {
        // Rises over ticks 180–230 and is multiplied by a recall fade over 300–360; at age 205 it
        // is 0.5 × 1 = 0.5.
        return ease((age - GROW_END) / (ASCENT_END - GROW_END))
                * (1.0 - ease((age - RECALL_START) / 60.0));
    }

    public static double chargeSpace(double age) {
        // Charge and space overlap briefly.
        return ease((age - 190.0) / 35.0);
    }

    public static double tether(double age) {
        return ease((age - RECALL_START) / 8.0);
    }

    public static double space(double impactAge) {
        // Stays 1 until age 340 and falls to 0 by 360; negative or non-finite ages give 0.
        return Double.isFinite(impactAge) && impactAge >= 0.0 ? 1.0 - ease((impactAge - 340.0) / 20.0) : 0.0;
    }

    /** From phase 2 on, the age is clamped to a finite, non-negative value. */
    public static double confirmedImpactAge(int phase, double age) {
        // Below phase 2 the age passes through unchanged, NaN included.
        return phase >= 2
                ? Math.max(0.0, Double.isFinite(age) ? age : 0.0)
                : age;
    }

    public static double radius(double progress, double maximum) {
        // Progress is clamped to [0,1] and raised to 1.3, with a floor of 0.6% of maximum:
        // progress 0 gives 0.006 × maximum, and 1 gives maximum.
        return maximum * (0.006 + 0.994 * Math.pow(Math.max(0.0, Math.min(1.0, progress)), 1.3));
    }

    public static double returnWeight(double impactAge) {
        return ease((impactAge - 320.0) / 20.0);
    }

    public static boolean finite(double... values) {
        for (double value : values) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

}
