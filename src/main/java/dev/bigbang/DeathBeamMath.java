/*
 * Supplies the timing and geometry for a group of ten beams: how long each beam lasts, which beam
 * a pose time falls in, and which side each beam leaves from. It also gives a start point beside
 * the eye and a curved path from that point to a target. handOrigin and path both split an index
 * into a slot (index % 5) and a side sign from hand. Indices 0–4 get sign -1 and indices 5–9 get
 * +1, so the two groups fan out as mirror images.
 */
package dev.bigbang;

import net.minecraft.class_243;

public final class DeathBeamMath {
    public static final int COUNT = 10;
    public static final int WARMUP = 60;
    public static final int END = 128;
    public static final double RANGE = 50D;

    /**
     * Beams 0 to 2 get fixed lengths 20, 32 and 44. Later beams use 22 plus (beam * 7) mod 23,
     * because * and % bind left to right. For example, beam 3 gives 22 + 21 = 43 and beam 4 gives
     * 22 + 28 % 23 = 27. Any non-negative beam therefore lasts 20 to 44 ticks.
     */
    public static int duration(int beam) {
        return beam == 0 ? 20 : beam == 1 ? 32 : beam == 2 ? 44 : 22 + beam * 7 % 23;
    }

    public static double smooth(double value) {
        return SpiritBombMath.smooth(value);
    }

    /**
     * Uses only the first two durations as cut-offs after the 60-tick warmup. A pose below 80
     * gives 0, a pose below 92 gives 1, and anything later gives 2.
     */
    public static int chaseIndex(double pose) {
        return pose < WARMUP + duration(0) ? 0 : pose < WARMUP + duration(1) ? 1 : 2;
    }

    public static int hand(int index) {
        return index < COUNT / 2 ? -1 : 1;
    }

    /**
     * Builds the horizontal perpendicular (-z, 0, x) of the aim and normalizes it. A near-vertical
     * aim makes this vector almost zero (squared length under 0.01), so a fixed (-1, 0, 0) is used
     * instead of normalizing it. For example, aim (0, 0, 1) gives (-1, 0, 0).
     */
    public static class_243 right(class_243 aim) {
        class_243 side = new class_243(-aim.field_1350, 0D, aim.field_1352);
        return side.method_1027() < 0.01D ? new class_243(-1D, 0D, 0D) : side.method_1029();
    }

    /**
     * Starts 0.88 blocks ahead of the eye and then shifts sideways by 0.36 ± 0.045 per slot step
     * from the middle slot. Slot 0 sits 0.27 out and 0.29 down; slot 4 sits 0.45 out and 0.15
     * down.
     */
    public static class_243 handOrigin(class_243 eye, class_243 aim, int index) {
        int slot = index % 5;
        class_243 side = right(aim);
        return eye.method_1019(aim.method_1021(0.88D))
                .method_1019(side.method_1021(hand(index) * (0.36D + (slot - 2) * 0.045D)))
                .method_1031(0D, -0.22D + (slot - 2) * 0.035D, 0D);
    }

    // Cubic Bezier from the hand to the target, bowing out to the beam's side and upward.
    public static class_243 path(class_243 origin, class_243 aim, class_243 target, int index, double raw) {
        // Out-of-range progress is clamped, so the curve never runs past the origin or the target.
        double progress = Math.max(0D, Math.min(1D, raw));
        double inverse = 1D - progress;
        double distance = origin.method_1022(target);
        int slot = index % 5;
        double side_sign = hand(index);
        // Slot 0 bows 4 blocks to its side and slot 4 bows 8.6 blocks to its side.
        double spread = side_sign * (4D + slot * 1.15D);
        class_243 side = right(aim);
        // The first control point reaches min(10, 2 + 0.4·distance) ahead. At a distance of 20
        // that gives the full 10 blocks.
        class_243 first = origin.method_1019(aim.method_1021(Math.min(10D, 2D + distance * 0.4D)))
                .method_1019(side.method_1021(spread))
                .method_1031(0D, 4D + slot * 0.75D, 0D);
        class_243 second = target.method_1020(aim.method_1021(Math.min(8D, distance * 0.3D)))
                .method_1019(side.method_1021(spread * 0.6D))
                .method_1031(0D, 4D + distance * 0.08D, 0D);
        // Bernstein weights always sum to 1. At progress 0.5 they are 0.125, 0.375, 0.375 and
        // 0.125, so the midpoint leans toward the two raised control points.
        return origin.method_1021(inverse * inverse * inverse)
                .method_1019(first.method_1021(3D * inverse * inverse * progress))
                .method_1019(second.method_1021(3D * inverse * progress * progress))
                .method_1019(target.method_1021(progress * progress * progress));
    }
}
