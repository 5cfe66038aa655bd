package dev.bigbang;

import net.minecraft.class_243;

/** Shared math for the Special Beam Cannon. */
public final class SpecialBeamCannonMath {
    /**
     * Ticks: charge until 48, beam steps from 48 to 66, fade until 110.
     */
    public static final int CHARGE = 48, FIRE = CHARGE, BEAM_END = 66, END = 110;
    public static final double RADIUS = 1.1;
    /** Maximum smooth heading rotation per beam step. */
    public static final double MAX_TURN = 0.32;

    private SpecialBeamCannonMath() {}
    /**
     * Clamped smoothstep: t=0.25 gives 0.15625 and t=0.5 gives 0.5.
     */
    public static double smooth(double t) { t = Math.max(0, Math.min(1, t)); return t * t * (3 - 2 * t); }
    /**
     * Horizontal perpendicular to aim. A near-vertical aim falls back to +x.
     */
    public static class_243 side(class_243 aim) { var s = new class_243(-aim.field_1350, 0, aim.field_1352).method_1029(); return s.method_1027() < .01 ? new class_243(1, 0, 0) : s; }
    /**
     * Always uses the right-hand offset.
     */
    public static class_243 muzzle(class_243 eye, class_243 aim) { return muzzle(eye, aim, true); }
    /** Muzzle point ahead of the eye, offset toward the given hand and slightly below eye level. */
    public static class_243 muzzle(class_243 eye, class_243 aim, boolean right) {
        return eye.method_1019(aim.method_1021(.75)).method_1019(side(aim).method_1021(right ? .25 : -.25)).method_1031(0, -.12, 0);
    }

    /** Distance travelled: grows from zero at FIRE to the full range over 18 ticks. */
    public static double distance(double age, double range) {
        // Range 90 at age 57 gives 45.
        return Math.max(0, Math.min(range, (age - FIRE) * range / 18.0));
    }

    public static class_243 head(class_243 eye, class_243 aim, double age, double range) {
        return muzzle(eye, aim).method_1019(aim.method_1021(distance(age, range)));
    }

    /** Point on a spiral winding around the straight aim axis. */
    public static class_243 helix(class_243 start, class_243 aim, double along, double age, double phase) {
        class_243 side = side(aim), up = aim.method_1036(side).method_1029();
        double theta = along * 2.2 - age * .48 + phase, r = .37 + .045 * Math.sin(along * 4 - age * .7);
        return start.method_1019(aim.method_1021(along)).method_1019(side.method_1021(Math.cos(theta) * r))
                .method_1019(up.method_1021(Math.sin(theta) * r));
    }

    /** Rotates current toward desired by at most maximum radians. */
    public static class_243 steer(class_243 current, class_243 desired, double maximum) {
        var from = current.method_1029();
        var to = desired.method_1029();
        if (to.method_1027() < 1.0e-4) return from;
        if (from.method_1027() < 1.0e-4) return to;
        // The dot product is clamped so rounding cannot push acos out of its domain.
        double dot = Math.max(-1, Math.min(1, from.method_1026(to)));
        double angle = Math.acos(dot);
        if (angle <= maximum) return to;
        var axis = from.method_1036(to).method_1029();
        // For opposite vectors the cross product vanishes, so any perpendicular axis serves.
        if (axis.method_1027() < 1.0e-4) axis = side(from);
        double turn = Math.max(0, Math.min(angle, maximum));
        // Rodrigues rotation of from about axis by turn.
        return from.method_1021(Math.cos(turn))
                .method_1019(axis.method_1036(from).method_1021(Math.sin(turn)))
                .method_1019(axis.method_1021(axis.method_1026(from) * (1 - Math.cos(turn))))
                .method_1029();
    }

    /** Simple bounded lead intercept for a steadily moving target. */
    public static class_243 predict(class_243 head, class_243 target, class_243 velocity, double speed) {
        // Lead is measured in steps and capped at 3: distance 20 at speed 5 gives 4, capped to 3.
        // Speed is floored at 0.01 to avoid dividing by zero.
        double lead = Math.min(3.0, head.method_1022(target) / Math.max(.01, speed));
        // Target motion longer than 1.5 is clamped to length 1.5.
        class_243 motion = velocity.method_1033() > 1.5 ? velocity.method_1029().method_1021(1.5) : velocity;
        return target.method_1019(motion.method_1021(lead));
    }

    /** Fades out between BEAM_END and END. */
    public static double fade(double age) { return 1.0 - smooth((age - BEAM_END) / (double) (END - BEAM_END)); }
}
