/*
 * Supplies a camera View during the first 60 ticks of the local Death Beam effect, and returns
 * null otherwise so that the caller keeps its own camera. view places an orbit point behind,
 * beside and above the caster, pulls it in front of any block hit, and blends from the vanilla
 * position towards it by DeathBeamMath.smooth(age / 14). It always looks at a point 2 blocks ahead
 * of the caster along the aim.
 */
package dev.bigbang.client;

import dev.bigbang.DeathBeamMath;

import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/** Camera for the first 60 ticks of the local player's Death Beam charge. */
public final class DeathBeamCamera {
    /**
     * Nothing is stored here, so there is nothing to clear.
     */
    public static void clear() {}

    public static boolean active() {
        DeathBeamClient.Effect effect = DeathBeamClient.local();
        // active reads the age at delta 0 while view uses the partial tick, so near tick 60 active
        // can be true while view returns null.
        return effect != null && effect.age(0.0F) < 60.0F;
    }

    public static CinematicController.View view(class_243 vanilla, float delta) {
        class_310 mc = class_310.method_1551();
        DeathBeamClient.Effect effect = DeathBeamClient.local();
        if (effect == null || mc.field_1724 == null || mc.field_1687 == null
            || effect.age(delta) >= 60.0F) return null;
        double age = effect.age(delta);
        double charge = DeathBeamMath.smooth(age / 60.0);
        class_243 caster = mc.field_1724.method_5836(delta);
        // Behind, to the side of and above the caster, moving further out as the charge grows.
        class_243 side = DeathBeamMath.right(effect.aim);
        class_243 eye = caster.method_1020(effect.aim.method_1021(3.2 + charge * 2.8))
            .method_1019(side.method_1021(2.0 + charge * 1.7))
            .method_1031(0.0, 1.3 + charge, 0.0);
        class_3965 hit = mc.field_1687.method_17742(new class_3959(caster, eye,
            class_3959.class_3960.field_17558, class_3959.class_242.field_1348, mc.field_1724));
        if (hit.method_17783() != class_239.class_240.field_1333) {
            // A blocked orbit point is placed 0.45 blocks from the hit, back towards the caster.
            eye = hit.method_17784().method_1019(caster.method_1020(eye).method_1029().method_1021(0.45));
        }
        double blend = DeathBeamMath.smooth(age / 14.0);
        return CinematicController.lookAt(vanilla.method_35590(eye, blend),
            caster.method_1019(effect.aim.method_1021(2.0)));
    }
}
