/*
 * Geometry for the disc ability. It builds an orthonormal frame from the throw direction, applies
 * a smoothstep ease and places the disc centre along its path. Its main job is testing whether a
 * flat disc, swept along one step of flight, touches an entity box or a block. Entities and blocks
 * share one test but use different edge rules. Two helpers give the distance threshold and fade
 * for a space effect lasting SPACE_TICKS.
 */
package dev.bigbang;

import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3532;

public final class DiscMath {
    public static final double THICKNESS = 2D;
    public static final int SPACE_TICKS = 240;

    public record Frame(class_243 forward, class_243 side, class_243 normal) {}

    /**
     * The side axis is world up crossed with forward. A vertical throw makes that cross product
     * zero, so the x axis is used instead. The normal is forward crossed with side, which
     * completes the frame.
     */
    public static Frame frame(class_243 direction) {
        class_243 forward = direction.method_1029();
        if (forward.method_1027() < .1D) {
            forward = new class_243(0D, 0D, 1D);
        }
        class_243 side = new class_243(0D, 1D, 0D).method_1036(forward).method_1029();
        if (side.method_1027() < .1D) {
            side = new class_243(1D, 0D, 0D);
        }
        return new Frame(forward, side, forward.method_1036(side).method_1029());
    }

    /**
     * Clamps the input to 0..1 before easing. For example, 0.25 becomes 0.15625 and 0.5 stays 0.5.
     */
    public static double smooth(double value) {
        value = class_3532.method_15350(value, 0D, 1D);
        return value * value * (3D - 2D * value);
    }

    // The disc starts slightly raised and settles onto the aim line over its first few steps.
    public static class_243 centre(class_243 origin, class_243 aim, double distance, double speed) {
        // The lift is 1.3 at distance 0 and reaches 0 at four speed-lengths. At two speed-lengths
        // the smoothstep gives 0.5, so the lift is 0.65.
        double progress = smooth(distance / (speed * 4D));
        return origin.method_1019(aim.method_1021(distance)).method_1031(0D, 1.3D * (1D - progress), 0D);
    }

    /**
     * The half-size of an axis-aligned box measured along the given axis.
     */
    public static double support(class_243 axis, class_243 half) {
        return Math.abs(axis.field_1352) * half.field_1352 + Math.abs(axis.field_1351) * half.field_1351
                + Math.abs(axis.field_1350) * half.field_1350;
    }

    public static boolean touches(class_238 box, class_243 from, class_243 to, Frame frame, double radius) {
        return touches(box, from, to, frame, radius, true);
    }

    public static boolean touchesBlock(class_2338 pos, class_243 from, class_243 to, Frame frame, double radius) {
        return touches(new class_238(pos), from, to, frame, radius, false);
    }

    private static boolean touches(class_238 box, class_243 from, class_243 to, Frame frame, double radius, boolean entity) {
        class_243 span = to.method_1020(from);
        class_243 middle = from.method_1019(to).method_1021(.5D);
        class_243 rel = box.method_1005().method_1020(middle);
        class_243 half = new class_243((box.field_1320 - box.field_1323) / 2D, (box.field_1325 - box.field_1322) / 2D,
                (box.field_1324 - box.field_1321) / 2D);
        // Half of the step's movement along the normal widens the slab, so a disc that drops
        // between steps still covers the space in between.
        double drift = Math.abs(span.method_1026(frame.normal)) / 2D;
        double height = THICKNESS + (entity ? support(frame.normal, half) : 0D) + drift;
        double normal = rel.method_1026(frame.normal);
        // Entities use a symmetric slab that also counts the box's own height. Blocks use a
        // half-open slab, so a block on the upper boundary is excluded.
        if (entity ? Math.abs(normal) > height : normal < -height || normal >= height) return false;
        // These are the gaps between the box and the swept step along the forward and side axes,
        // clamped at 0. They are then checked against a circle of the given radius.
        double along = Math.max(0D, Math.abs(rel.method_1026(frame.forward))
                - Math.abs(span.method_1026(frame.forward)) / 2D - support(frame.forward, half));
        double lateral = Math.max(0D, Math.abs(rel.method_1026(frame.side)
                + (entity ? 0D : .5D)) - (entity ? support(frame.side, half) : 0D)
                - Math.abs(span.method_1026(frame.side)) / 2D);
        // Blocks beyond the radius plus half the sideways movement on the positive side axis are
        // excluded.
        if (!entity && rel.method_1026(frame.side) + .5D >= radius + Math.abs(span.method_1026(frame.side)) / 2D) {
            return false;
        }
        return along * along + lateral * lateral <= radius * radius;
    }

    /**
     * The view distance in blocks, at least 32, plus 32. For example, 10 chunks gives 192 and 1
     * chunk gives 64.
     */
    public static double spaceThreshold(int chunks) {
        return Math.max(32D, chunks * 16D) + 32D;
    }

    public static double spaceOpacity(double ticks) {
        // Fades in over the first 6 ticks and out between ticks 216 and 240. At tick 228 the
        // opacity is 0.5.
        return smooth(ticks / 6D) * (1D - smooth((ticks - 216D) / 24D));
    }
}
