/*
 * Holds the stateless timing and geometry behind the ghost swarm. Before command, the manager
 * calls formation each tick to place ghosts. During flight it calls steer each tick for new
 * velocities. targetSlot maps ghosts onto a target list round robin.
 */
package dev.bigbang;

import net.minecraft.class_243;

/** Pure 10-shot armada layout and guidance. */
public final class SuperGhostMath {
    /**
     * All values are in ticks except COUNT: EXPIRE bounds the whole cast from its start, and
     * FLIGHT_LIMIT bounds each ghost after its launch.
     */
    public static final int COUNT = 10, SUMMON = 60, EXPIRE = 600, FLIGHT_LIMIT = 180;
    /**
     * Clamped smoothstep: 0.25 becomes 0.15625 and 0.5 stays 0.5.
     */
    public static double smooth(double value) { value = Math.max(0, Math.min(1, value)); return value * value * (3 - 2 * value); }
    /**
     * Births fall at ticks 5, 9, … 41, and launch delays at 0, 3, … 27.
     */
    public static int birth(int index) { return 5 + index * 4; }
    public static int launchDelay(int index) { return index * 3; }
    /** Two ranks emerge from just in front of the eye, then settle into a double arc in front of the wielder. */
    public static class_243 formation(class_243 eye, class_243 look, int index, double age) {
        // Flattens the look direction to horizontal; a near-vertical look falls back to +z.
        class_243 forward = new class_243(look.field_1352, 0, look.field_1350).method_1029(); if (forward.method_1027() < .01) forward = new class_243(0,0,1);
        // Indices 0–4 form the front rank and 5–9 the back rank. Slots spread from -3.24 to +3.24
        // sideways. Distance is 3.4 for the front rank and 5.65 for the back, minus 0.28 per slot
        // from center, so the outer ends curve back: slot 0 in front sits at 2.84.
        class_243 side = new class_243(forward.field_1350, 0, -forward.field_1352); int rank = index / 5, slot = index % 5; double lateral = (slot - 2) * 1.62, distance = 3.4 + rank * 2.25 - Math.abs(slot - 2) * .28;
        // The back rank sits 0.9 higher, and each ghost bobs ±0.18 with its own phase.
        class_243 home = eye.method_1019(side.method_1021(lateral)).method_1019(forward.method_1021(distance)).method_1031(0, .75 + rank * .9 + Math.sin(age * .065 + index * 1.7) * .18, 0);
        // Emergence starts 0.4 along the look and 0.22 below the eye, reaching home 18 ticks after
        // birth.
        class_243 mouth = eye.method_1019(look.method_1021(.4)).method_1031(0,-.22,0); double birth = smooth((age - birth(index)) / 18.0);
        // A sideways bulge of sin(πb)·0.45 alternates sides by index and is zero at both ends of
        // the path.
        return mouth.method_35590(home, birth).method_1019(side.method_1021(Math.sin(birth * Math.PI) * (index % 2 == 0 ? 1 : -1) * .45));
    }
    public static class_243 steer(class_243 velocity, class_243 position, class_243 target, int index, int ageAfterLaunch) {
        // Within 1e-4 of the target, the steering returns the constant rather than dividing by a
        // near-zero length.
        class_243 toTarget = target.method_1020(position); if (toTarget.method_1027() < 1.0E-8) return class_243.field_1353;
        // The arc term drops linearly from 1 at launch to 0 at 32 ticks.
        class_243 side = toTarget.method_1029().method_1036(new class_243(0,1,0)).method_1029(); double arc = Math.max(0, 1 - ageAfterLaunch / 32.0);
        // Early flight bends out by ±0.45·arc and up by 0.24·arc. Speed ramps from 0.38 to 1.36
        // over 18 ticks: at 9 ticks smooth gives 0.5, so speed is 0.87.
        double sign = index % 2 == 0 ? 1 : -1; class_243 desired = toTarget.method_1029().method_1019(side.method_1021(sign * arc * .45)).method_1031(0, arc * .24, 0).method_1029().method_1021(.38 + smooth(ageAfterLaunch / 18.0) * .98);
        // The blend toward the desired velocity rises from 0.23 to 0.58 over 45 ticks, so turning
        // sharpens with age.
        return velocity.method_35590(desired, .23 + smooth(ageAfterLaunch / 45.0) * .35);
    }
    /**
     * Returns -1 for an empty list, and callers check for that first. With 12 targets, ghost 7
     * still gets 7 % 10 = 7.
     */
    public static int targetSlot(int ghost, int targetCount) { return targetCount <= 0 ? -1 : ghost % Math.min(COUNT, targetCount); }
}
