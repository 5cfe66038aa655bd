/*
 * Creates sixteen sound events when the class loads, each from an id prefixed with sn_. It
 * registers each one under its own id in the field_41172 registry when initialize runs.
 */
package dev.bigbang;

import net.minecraft.class_2378;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

/** Supernova sound cue registry. */
public final class SupernovaSounds {
    public static final class_3414 IGNITE = cue("ignite");
    public static final class_3414 CHARGE = cue("charge");
    public static final class_3414 LAUNCH = cue("launch");
    public static final class_3414 TRAVEL = cue("travel");
    public static final class_3414 CONTACT = cue("contact");
    public static final class_3414 RUPTURE = cue("rupture");
    public static final class_3414 SPACE = cue("space");
    public static final class_3414 DEBRIS = cue("debris");
    public static final class_3414 DECAY = cue("decay");
    public static final class_3414 SCORE = cue("score");
    /**
     * Its id is sn_orbital_rupture, not the field name.
     */
    public static final class_3414 ORBIT_RUPTURE = cue("orbital_rupture");
    public static final class_3414 SHATTERED_RUMBLE = cue("shattered_rumble");
    public static final class_3414 ARM_TETHER = cue("arm_tether");
    public static final class_3414 OUTBOUND = cue("outbound");
    public static final class_3414 MOON_IMPACT = cue("moon_impact");
    public static final class_3414 COMPRESSION = cue("compression");

    private static class_3414 cue(final String name) {
        // Every cue name gets the sn_ prefix before BigBangMod.id builds the id.
        return class_3414.method_47908(BigBangMod.id("sn_" + name));
    }

    public static void initialize() {
        // A new cue must also be added to this array, or it is created but never registered.
        for (var sound : new class_3414[] { IGNITE, CHARGE, LAUNCH, TRAVEL, CONTACT, RUPTURE, SPACE, DEBRIS, DECAY, SCORE,
                ORBIT_RUPTURE, SHATTERED_RUMBLE, ARM_TETHER, OUTBOUND, MOON_IMPACT, COMPRESSION }) {
            class_2378.method_10230(class_7923.field_41172, sound.method_14833(), sound);
        }
    }

    private SupernovaSounds() {
    }
}
