/*
 * Timing constants and geometry for the dragon's flight: CHARGE, FLIGHT and COIL add up to IMPACT
 * (50 + 28 + 30 = 108), and END leaves 46 ticks after it, while path() turns an age into a
 * position using side() and a derived up vector.
 */
package dev.bigbang;

import net.minecraft.class_243;

/** Dragon Fist trajectory and shape helpers. */
public final class DragonFistMath {
    public static final int CHARGE = 50, FLIGHT = 28, COIL = 30, IMPACT = 108,
        END = 154;
    private DragonFistMath() {}
    public static double clamp(double t) { return Math.max(0.0, Math.min(1.0, t)); }
    /**
     * Smoothstep on the clamped input: 0.5 stays 0.5, while 0.25 maps to 0.15625.
     */
    public static double smooth(double t) { t = clamp(t); return t * t * (3.0 - 2.0 * t); }
    public static class_243 side(class_243 aim) {
        // A vertical aim makes the cross product with world up nearly zero, so the x axis is used
        // instead.
        class_243 side = aim.method_1036(new class_243(0, 1, 0)).method_1029();
        return side.method_1027() < 1.0E-2 ? new class_243(1, 0, 0) : side;
    }
    /** Arc from the origin to the target during the flight, then a widening coil around the target. */
    public static class_243 path(class_243 origin, class_243 target, class_243 aim, double age) {
        double t = (age - CHARGE) / FLIGHT; class_243 side = side(aim), up = side.method_1036(aim).method_1029();
        // At t = 1, sin(π) is 0 and the arc lands exactly on target; at age 64 it bulges 1.8
        // sideways and 2.8 up.
        if (t <= 1.0) {
            double p = clamp(t);
            return origin.method_35590(target, p)
                .method_1019(side.method_1021(Math.sin(p * Math.PI) * 1.8))
                .method_1019(up.method_1021(Math.sin(p * Math.PI) * 2.8));
        }
        double p = clamp((age - CHARGE - FLIGHT) / COIL), angle = p * Math.PI * 2.1;
        // The radius is zero at both ends, so the coil starts at the target and finishes 3.8
        // blocks past it along aim.
        double radius = 4.3 * Math.sin(p * Math.PI);
        return target.method_1019(side.method_1021(Math.sin(angle) * radius))
            .method_1019(up.method_1021((1.0 - Math.cos(angle)) * radius * 0.6))
            .method_1019(aim.method_1021(p * 3.8));
    }
    /** Body radius, narrowing with distance behind the head. */
    public static double bodyRadius(double behind) { return 0.78 * (1.0 - 0.78 * clamp(behind / 44.0)); }
}
