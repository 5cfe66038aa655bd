/*
 * Draws every active Hakai effect each frame in two additive batches. The first holds binding
 * rings and bolts around the target, a pulsing sphere at the owner's hand with a tether, and a
 * frontier ring that sweeps down the target. The second holds a soft glow and a cloud of
 * spiralling fragments. The fragment layout is built once per effect and cached in FRAGMENTS,
 * which `render` prunes as effects end and empties when none remain. `render` changes blend, depth
 * and cull state and the shader, and restores them in a `finally` block even if drawing throws.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.BigBangMod;
import dev.bigbang.HakaiMath;
import dev.bigbang.SpiritBombMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_277;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.joml.Matrix4f;

public final class HakaiRenderer {
    /**
     * RGB colour triples passed to every draw call: PURPLE for the outer glow and bolts, HOT for
     * bright cores.
     */
    private static final float[] PURPLE = {0.58F, 0.045F, 1F};
    private static final float[] HOT = {0.92F, 0.48F, 1F};
    /**
     * Frame built on +Y, used for horizontal rings and upright bolts.
     */
    private static final EnergyRenderer.Frame UP = new EnergyRenderer.Frame(new class_243(0, 1, 0));
    private static final class_277 RESET = new class_277();
    /**
     * Per-effect fragment layouts, so fragments stay put from frame to frame instead of being
     * rerolled.
     */
    private static final Map<HakaiClient.Effect, List<Fragment>> FRAGMENTS = new HashMap<>();

    /**
     * Builds the fragment list lazily on first request. The random generator is seeded from the
     * target's hash code, so the same target always gets the same layout. Quality settings 2, 1
     * and anything else give 1100, 600 and 240 fragments.
     */
    private static List<Fragment> fragments(HakaiClient.Effect fx) {
        return FRAGMENTS.computeIfAbsent(fx, effect -> {
            Random rng = new Random(effect.target.hashCode());
            List<Fragment> list = new ArrayList<>();
            int count = BigBangMod.CONFIG.visualQuality == 2 ? 1100 : BigBangMod.CONFIG.visualQuality == 1 ? 600 : 240;
            for (int idx = 0; idx < count; idx++) {
                double height = rng.nextDouble();
                double angle = rng.nextDouble() * Math.PI * 2;
                double ox = (rng.nextDouble() - .5) * effect.width, oz = (rng.nextDouble() - .5) * effect.width;
                // two of every three fragments sit on a side face of the target's box
                if (idx % 3 != 0) {
                    // For idx not divisible by three, even idx pins x to a face and odd idx pins
                    // z. So idx 1 goes on a z face, idx 2 on an x face, and idx 3 stays inside the
                    // box.
                    if (idx % 2 == 0) {
                        ox = (rng.nextBoolean() ? -.5 : .5) * effect.width;
                    } else {
                        oz = (rng.nextBoolean() ? -.5 : .5) * effect.width;
                    }
                }
                class_243 center = effect.position.method_1031(ox, height * effect.height, oz);
                // Birth is the tick from HakaiMath plus up to 2 ticks of jitter either way,
                // floored at 94, so no fragment appears before age 94. Life is 28 to 58 ticks and
                // size is 0.012 to 0.037.
                list.add(new Fragment(center, Math.max(94, HakaiMath.fragmentBirth(height, effect.duration)
                        + rng.nextDouble() * 4 - 2), 28 + rng.nextDouble() * 30, angle, .012 + rng.nextDouble() * .025));
            }
            return list;
        });
    }

    public static void render(WorldRenderContext ctx) {
        class_310 mc = class_310.method_1551();
        if (EnergyRenderer.shader == null || mc.field_1687 == null || HakaiClient.EFFECTS.isEmpty()) {
            // Dropping the whole cache here means a later effect rebuilds its layout with the
            // current quality setting.
            FRAGMENTS.clear();
            return;
        }
        // forget the fragments of effects that have ended
        FRAGMENTS.keySet().removeIf(effect -> !HakaiClient.EFFECTS.containsValue(effect));
        class_4587 mat = ctx.matrixStack();
        class_243 camera = ctx.camera().method_19326();
        float delta = ctx.tickDelta();
        // World time wrapped to one day plus the partial tick, in seconds. For example, 24010
        // ticks with delta 0.5 gives 10.5 / 20 = 0.525.
        float time = ((mc.field_1687.method_8510() % 24000L) + delta) / 20F;
        mat.method_22903();
        // Shifting by minus the camera lets the draws below use world coordinates directly.
        mat.method_22904(-camera.field_1352, -camera.field_1351, -camera.field_1350);
        Matrix4f m = mat.method_23760().method_23761();
        RenderSystem.setShader(() -> EnergyRenderer.shader);
        RenderSystem.enableBlend();
        // 770 and 1 are the OpenGL source-alpha and one factors, giving additive blending.
        RenderSystem.blendFunc(770, 1);
        RenderSystem.enableDepthTest();
        // Depth is still tested against the world, but not written, so the overlapping translucent
        // layers do not hide each other.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        try {
            for (HakaiClient.Effect fx : HakaiClient.EFFECTS.values()) {
                float age = fx.age(delta), opacity = fx.opacity(delta);
                List<Fragment> source = fragments(fx);
                class_243 center = fx.position.method_1031(0, fx.height * .55, 0);
                // Binding strength rises over the first 10 ticks of age, falls as progress nears
                // 1, and is capped at 0.7 times opacity.
                float bind = (float) SpiritBombMath.smooth(age / 10F) * (1 - fx.progress(delta)) * .7F * opacity;
                class_287 b = EnergyRenderer.begin(time, 2);
                if (bind > .005) {
                    // Three rings at heights of 0.1 plus 0.25, 0.51 and 0.77 of the target height,
                    // just wider than the box.
                    for (int i = 0; i < 3; i++)
                        EnergyRenderer.ring(b, m, UP, fx.position.method_1031(0, .1 + fx.height * (.25 + i * .26), 0), fx.width * .75 + .18, .028, PURPLE, bind);
                    for (int i = 0; i < 5; i++) {
                        // Five bolts 72 degrees apart that turn 0.4 rad per second. Each climbs to
                        // 1.1 times the height while twisting 0.8 rad.
                        double angle = i * Math.PI * 2 / 5 + time * .4, r = fx.width * .75 + .13;
                        EnergyRenderer.lightning(b, m, UP, fx.position.method_1031(Math.cos(angle) * r, .03, Math.sin(angle) * r),
                                fx.position.method_1031(Math.cos(angle + .8) * r, fx.height * 1.1, Math.sin(angle + .8) * r), time, i + 90, .014, PURPLE, bind * .5F);
                    }
                }
                class_1657 owner = mc.field_1687.method_18470(fx.owner);
                // The hand effects stop once age passes 84% of the duration, or if the owner is
                // not loaded.
                if (owner != null && age < fx.duration * .84) {
                    class_243 to = center.method_1020(owner.method_33571()).method_1029();
                    class_243 sideVec = new class_243(-to.field_1350, 0, to.field_1352).method_1029();
                    // Decides whether the sphere sits 0.28 to one side of the aim line or the
                    // other, from the effect's hand flag and the owner's main arm.
                    boolean main = fx.mainHand == (owner.method_6068() == class_1306.field_6183);
                    EnergyRenderer.Frame forward = new EnergyRenderer.Frame(to);
                    class_243 hand = owner.method_5836(delta).method_1019(to.method_1021(.95)).method_1019(sideVec.method_1021(main ? .28 : -.28)).method_1031(0, -.25, 0);
                    EnergyRenderer.sphere(b, m, forward, hand, .1 + .06 * Math.sin(age * .1), HOT, .7F * opacity);
                    // The tether from hand to target lasts 30 ticks and fades as its argument runs
                    // from 0 at age 16 to 1 at age 30.
                    if (age < 30)
                        EnergyRenderer.lightning(b, m, new EnergyRenderer.Frame(to), hand, center, time, 41, .016, PURPLE, (float) (1 - SpiritBombMath.smooth((age - 16) / 14F)) * opacity);
                }
                if (fx.progress(delta) > 0 && fx.progress(delta) < 1) {
                    // Frontier height fraction, clamped to 0..1. It sits at the top until progress
                    // reaches about 0.1 and reaches the bottom at about 0.87. Progress 0.5 gives
                    // 1.13 - 0.65 = 0.48.
                    double wave = Math.max(0, Math.min(1, 1.13 - fx.progress(delta) * 1.3));
                    class_243 frontier = fx.position.method_1031(0, wave * fx.height, 0);
                    EnergyRenderer.ring(b, m, UP, frontier, fx.width * .53, .018, HOT, .45F * opacity);
                    for (int i = 0; i < 8; i++) {
                        double angle = i * Math.PI * 2 / 8 + age * .045, r = fx.width * .52;
                        EnergyRenderer.ribbon(b, m, frontier.method_1031(Math.cos(angle) * r, .012 * Math.sin(age * .4 + i), Math.sin(angle) * r),
                                frontier.method_1031(Math.cos(angle + .2) * r, .03 * Math.sin(age * .3 + i * 2), Math.sin(angle + .2) * r), UP.u, .009, HOT, .7F * opacity);
                    }
                }
                EnergyRenderer.finish(b);
                // The glow and fragments go in a separate batch, flushed after the ring batch.
                b = EnergyRenderer.begin(time, 3);
                EnergyRenderer.Frame toward = new EnergyRenderer.Frame(camera.method_1020(center));
                EnergyRenderer.billboard(b, m, toward, center, Math.max(fx.width, fx.height) * 1.5, PURPLE, bind * .16F);
                int sample = 0;
                // skip fragments under load and beyond 96 blocks
                int lod = Math.max(1, PresentationBudget.active())
                        * (camera.method_1025(center) > 96 * 96 ? 2 : 1);
                for (Fragment p : source) {
                    if (sample++ % lod != 0) continue;
                    double particle_age = age - p.birth();
                    // Fragments outside their own lifetime are skipped. The index still advances,
                    // so the lod sampling stays stable.
                    if (particle_age < 0 || particle_age > p.life()) continue;
                    double t = particle_age / p.life();
                    // Each fragment spirals outward at an accelerating radius while rising faster
                    // over time.
                    double radius = .014 * particle_age + .00018 * particle_age * particle_age;
                    double a = p.phase() + particle_age * .047;
                    class_243 at = p.origin().method_1031(Math.cos(a) * radius, particle_age * .018 + particle_age * particle_age * .00017, Math.sin(a) * radius);
                    // Fades in over the first 2 ticks, then decays as (1 - t)^1.2 towards the end
                    // of its life.
                    float alpha = (float) (Math.min(1, particle_age / 2) * Math.pow(1 - t, 1.2)) * opacity;
                    EnergyRenderer.Frame to_particle = new EnergyRenderer.Frame(camera.method_1020(at));
                    // A small bright core with a halo about three times wider at lower alpha.
                    EnergyRenderer.billboard(b, m, to_particle, at, p.size() * 1.8, HOT, alpha * .6F);
                    EnergyRenderer.billboard(b, m, to_particle, at, p.size() * 5.5, PURPLE, alpha * .2F);
                }
                EnergyRenderer.finish(b);
            }
        } finally {
            // Pops the translation pushed earlier and puts back the default blend, depth, cull and
            // shader state.
            mat.method_22909();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RESET.method_1244();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShader(class_757::method_34541);
        }
    }

    /**
     * Birth and life are in ticks of effect age, and phase is the starting spiral angle in
     * radians.
     */
    private record Fragment(class_243 origin, double birth, double life, double phase, double size) {
    }
}
