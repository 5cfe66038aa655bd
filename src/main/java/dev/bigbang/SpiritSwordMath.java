/*
 * Computes spirit sword geometry from a fractional cast age: blade base, tip and length, swing
 * angles, stroke index and fade. yaw and pitch give angles that direction() turns into a unit
 * vector around a forward axis. bladeStart offsets the base from the eye, and bladeEnd extends
 * along that direction toward the contact point by length(). The timeline is a 22-tick charge,
 * eight 12-tick strokes ending at 118, and 30 more ticks to END.
 */
package dev.bigbang;

import net.minecraft.class_243;

/**
 * Pure geometry for the spirit sword. Every coordinate is a pure function of
 * the cast age in server ticks.
 */
public final class SpiritSwordMath {
    /**
     * strokeStart(i) = 22 + 12·i. THRUST, SWEEP_ONE, SWEEP_TWO and LAST_SWEEP equal strokeStart of
     * 1, 2, 3 and 7, and FINISH is strokeEnd(7).
     */
    public static final int CHARGE = 22;
    public static final int THRUST = 34;
    public static final int STROKE_INTERVAL = 12;
    public static final int COUNT = 8;
    public static final int STROKE_COUNT = COUNT;
    public static final int SWEEP_ONE = 46;
    public static final int SWEEP_TWO = 58;
    public static final int LAST_SWEEP = 106;
    public static final int FINISH = 118;
    public static final int END = FINISH + 30;
    public static final double CUT_RADIUS = 1.85;

    private SpiritSwordMath() {}

    /**
     * Smoothstep on input clamped to 0..1. For example, 0.25 maps to 0.15625 and 0.5 maps to 0.5.
     */
    public static double smooth(double t) { t = Math.max(0, Math.min(1, t)); return t * t * (3 - 2 * t); }
    /**
     * When aim is vertical the horizontal perpendicular has almost no length, so the x axis is
     * used instead.
     */
    public static class_243 side(class_243 aim) { class_243 s = new class_243(-aim.field_1350, 0, aim.field_1352).method_1029(); return s.method_1027() < .01 ? new class_243(1, 0, 0) : s; }
    public static class_243 bladeStart(class_243 eye, class_243 aim, double age) { return bladeStart(eye, aim, age, true); }
    public static class_243 bladeStart(class_243 eye, class_243 aim, double age, boolean right) {
        // The base sits 0.32 to the chosen side and 0.28 below the eye, then 0.65 along the
        // current swing direction.
        return eye.method_1019(side(aim).method_1021(right ? .32 : -.32))
            .method_1031(0, -.28, 0)
            .method_1019(direction(aim, age, right).method_1021(.65));
    }

    public static double length(class_243 eye, class_243 contact, class_243 aim, double age) { return length(eye, contact, aim, age, true); }
    public static double length(class_243 eye, class_243 contact, class_243 aim, double age, boolean right) {
        // The full length is clamped to 3..44 blocks; the blade grows in before
        // the charge ends and withdraws smoothly after the finish.
        double full = Math.min(44, Math.max(3, bladeStart(eye, aim, age, right).method_1022(contact) + 2));
        // Example: a contact 10 away gives full = 12. The blade grows from 0 at age 14 to full at
        // 26 and withdraws from age 120 to 0 at 134.
        return full * smooth((age - CHARGE + 8) / 12.0) * (1 - smooth((age - FINISH - 2) / 14.0));
    }

    public static class_243 bladeEnd(class_243 eye, class_243 contact, class_243 aim, double age) { return bladeEnd(eye, contact, aim, age, true); }
    public static class_243 bladeEnd(class_243 eye, class_243 contact, class_243 aim, double age, boolean right) {
        // Strokes sweep the moving blade around the fixed target.  The base
        // never teleports, so the swept segment is physically continuous.
        class_243 start = bladeStart(eye, aim, age, right);
        class_243 forward = contact.method_1020(start).method_1029();
        // This fallback covers a contact that coincides with the base, where the normalized
        // difference has no length.
        if (forward.method_1027() < .01) forward = aim;
        return start.method_1019(direction(forward, age, right).method_1021(length(eye, contact, aim, age, right)));
    }

    /**
     * Throws for any index outside 0..7.
     */
    public static int strokeStart(int index) { if (index < 0 || index >= COUNT) throw new IllegalArgumentException("stroke index"); return CHARGE + index * STROKE_INTERVAL; }
    public static int strokeEnd(int index) { return strokeStart(index) + STROKE_INTERVAL; }

    public static double yaw(double age) {
        // Before THRUST the blade swings from yaw 0 at age 30 to -1.05 at age 34.
        if (age < THRUST) return -1.05 * smooth((age - 30) / 4.0);
        if (age < LAST_SWEEP) {
            // Index i runs 1..6. Odd strokes swing -1.05 → 1.05 and even strokes reverse. Example:
            // age 40 gives i = 1 and t = 0.5, so yaw = 0.
            int i = Math.min(COUNT - 2, 1 + (int) ((age - THRUST) / STROKE_INTERVAL));
            double t = smooth((age - strokeStart(i)) / (double) STROKE_INTERVAL);
            return i % 2 == 1 ? -1.05 + 2.1 * t : 1.05 - 2.1 * t;
        }
        // After the last sweep the yaw eases back to zero.
        double t = smooth((age - LAST_SWEEP) / 12.0);
        // Stroke 6 ends at -1.05, and yaw eases to 0 over the first 35% of this 12-tick phase.
        return -1.05 * (1 - smooth(t / .35));
    }

    public static double pitch(double age) {
        if (age < LAST_SWEEP) return 0;
        double t = smooth((age - LAST_SWEEP) / 12.0);
        // Pitch rises to 0.9 over the first 35% of the final 12 ticks, then drops to -0.6.
        return t < .35 ? .90 * smooth(t / .35) : .90 - 1.50 * smooth((t - .35) / .65);
    }

    private static class_243 direction(class_243 forward, double age, boolean right) {
        // up is the cross product of side and forward. Both side and up flip sign for the left
        // hand, mirroring the swing.
        class_243 s = side(forward).method_1021(right ? 1 : -1); class_243 up = s.method_1036(forward).method_1029().method_1021(right ? 1 : -1);
        double yaw = yaw(age), pitch = pitch(age);
        return forward.method_1021(Math.cos(yaw) * Math.cos(pitch)).method_1019(s.method_1021(Math.sin(yaw) * Math.cos(pitch))).method_1019(up.method_1021(Math.sin(pitch))).method_1029();
    }

    /**
     * Example: age 50 gives stroke 2, and age 118 computes 8, which is clamped to 7. Ages outside
     * 22..118 give -1.
     */
    public static int stroke(double age) { return age < CHARGE || age > FINISH ? -1 : Math.min(COUNT - 1, (int) ((age - CHARGE) / STROKE_INTERVAL)); }
    /**
     * Fades from 1 at age 122 to 0 at 148, which is END.
     */
    public static double fade(double age) { return 1.0 - smooth((age - FINISH - 4) / 26.0); }
}
