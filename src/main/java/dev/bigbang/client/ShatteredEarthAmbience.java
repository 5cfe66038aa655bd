/*
 * Keeps at most one looping rumble sound, Bed, playing while the local player is alive in the
 * shattered_earth dimension. tick drives the lifecycle. It starts a Bed when the player is allowed
 * and the replay cooldown has run out. It forgets a Bed that has finished or that the sound
 * manager no longer reports, and otherwise asks it to fade out when the player, world or dimension
 * changes. Bed also checks the same conditions on its own tick, fading in over 48 ticks and fading
 * out over 32. reviewState reports the current state as a colon-separated string.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.SupernovaSounds;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

public final class ShatteredEarthAmbience {
    private static final class_2960 DIMENSION = BigBangMod.id("shattered_earth");
    private static Bed bed;
    private static boolean initialized;
    private static int replayCooldown;
    /**
     * The guard means repeated calls register the reload listener only once.
     */
    public static void initialize() { if (initialized) return; initialized = true;
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override public class_2960 getFabricId() { return BigBangMod.id("shattered_earth_audio_cleanup"); }
            // clear is queued through client.execute so it runs on the client thread rather than
            // the reload thread.
            @Override public void method_14491(class_3300 manager) { var client = class_310.method_1551(); client.execute(() -> clear(client)); }
        });
    }
    /**
     * Without a world or player, any sound is stopped and the 20-tick cooldown is set.
     */
    public static void tick(class_310 client) { if (client.field_1687 == null || client.field_1724 == null) { clear(client); return; }
        if (replayCooldown > 0) replayCooldown--;
        boolean allowed = client.field_1724.method_5805() && client.field_1687.method_27983().method_29177().equals(DIMENSION);
        if (bed != null) {
            // A finished Bed is dropped with a 12-tick wait. Past age 8, if method_4877 no longer
            // reports it, it is stopped explicitly and a 20-tick wait follows; the age check gives
            // a new sound a few ticks to start.
            if (bed.method_4793()) { bed = null; replayCooldown = 12; }
            else if (bed.age > 8 && !client.method_1483().method_4877(bed)) { client.method_1483().method_4870(bed); bed = null; replayCooldown = 20; }
            else if (!allowed || bed.body != client.field_1724 || bed.world != client.field_1687) bed.exit();
        }
        // A fading Bed still counts as present, so a new one is never started on top of it.
        if (allowed && bed == null && replayCooldown == 0) { bed = new Bed(client); client.method_1483().method_4873(bed); }
    }
    /**
     * The cooldown is reset even when there was nothing to stop.
     */
    public static void clear(class_310 client) { if (bed != null) client.method_1483().method_4870(bed); bed = null; replayCooldown = 20; }

    public static String reviewState() {
        var client = class_310.method_1551();
        String dimension = client.field_1687 == null ? "none" : client.field_1687.method_27983().method_29177().toString().replace(':', '/');
        // The result reads contractHeld:volume:survivor:dimension. With no world and no Bed it is
        // "false:0.0:none:none"; the colon in the dimension id is replaced with '/' so the fields
        // stay separable.
        boolean contractHeld = bed != null && !bed.method_4793() && client.method_1483().method_4877(bed);
        String survivor = bed == null ? "none" : bed.body == client.field_1724 && bed.world == client.field_1687 ? "current" : "changed";
        return contractHeld + ":" + Float.toString(bed == null ? 0f : bed.method_4781()) + ":" + survivor + ":" + dimension;
    }
    private ShatteredEarthAmbience() {}
    private static final class Bed extends class_1101 {
        /**
         * body and world are held as Object only for identity comparison; exit is -1 while no
         * fade-out is running.
         */
        final Object body, world; int age, exit = -1; float exitVolume;
        /**
         * field_5442, which the tick ramps, starts at 0, so the sound always begins silent.
         */
        Bed(class_310 client) { super(SupernovaSounds.SHATTERED_RUMBLE, class_3419.field_15256, class_5819.method_43047()); body=client.field_1724; world=client.field_1687; field_5446=true; field_5451=0; field_18936=true; field_5440=class_1113.class_1114.field_5478; field_5442=0f; field_5441=1f; field_5449=field_5450=field_5439=0.0; }
        @Override public boolean method_4785() { return true; }
        /**
         * Only the first call starts the fade, from whatever level is current; later calls are
         * ignored.
         */
        void exit() { if (exit < 0) { exit = 32; exitVolume = field_5442; } }
        @Override public void method_16896() { age++; var client=class_310.method_1551(); if (client.field_1687 != world || client.field_1724 != body || client.field_1724 == null || !client.field_1724.method_5805() || !client.field_1687.method_27983().method_29177().equals(DIMENSION)) exit();
            // Fade-out scales the captured level by smooth(exit/32). At exit 16, smooth(0.5) = 0.5
            // gives half volume, and method_24876 is called when the counter reaches 0.
            if (exit >= 0) { field_5442 = exitVolume * smooth(exit / 32f); if (--exit <= 0) method_24876(); }
            else field_5442 = 0.16f * smooth(Math.min(1f, age / 48f)); }
        /**
         * Smoothstep 3x² − 2x³ maps 0 to 0 and 1 to 1 with zero slope at both ends; callers here
         * pass values in [0,1].
         */
        private static float smooth(float value) { return value * value * (3f - 2f * value); }
    }
}
