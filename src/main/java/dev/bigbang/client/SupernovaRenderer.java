/*
 * Draws the client-side visuals for every active supernova effect in the current dimension during
 * the world render's after-entities stage. Each effect is drawn according to its phase and contact
 * age: a growing body with a tether while forming, a stretched body with a trailing wake in phase
 * 1, and after contact a collapsing body, shockwave rings, ejecta and tumbling terrain blocks.
 * render builds the per-frame state and calls the drawing helpers, then fragments. renderEmission
 * redraws the same bodies in glow-only mode. DEBRIS, keyed by effect id, caches fragment start
 * times across frames and is dropped whenever the world object changes.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.SupernovaPresentation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class SupernovaRenderer {

    /**
     * RGB triples, each channel in 0..1, shared by every ribbon, ring and billboard below.
     */
    private static final float[] ORANGE = {1f, 0.19f, 0.014f}, GOLD = {1f, 0.57f, 0.065f},
            HOT = {1f, 0.9f, 0.5f}, DUST = {0.24f, 0.13f, 0.07f};
    /**
     * Fixed vertical frame used only by the fallback sphere when the sphere shader is missing.
     */
    private static final EnergyRenderer.Frame UP = new EnergyRenderer.Frame(new net.minecraft.class_243(0, 1, 0));
    /** Per-effect fragment birth times. */
    private static final class DebrisClock {
        /**
         * Set once, when the effect is first seen. It is true if the effect was already in phase 2
         * or later, and then cached start times are not clamped to the latest update.
         */
        final boolean joinedLate;
        /**
         * Keyed by fragment block position, so a fragment keeps its first computed start tick for
         * the life of the effect.
         */
        final Map<class_2338, Float> born = new HashMap<>();
        DebrisClock(boolean late) { joinedLate = late; }
    }
    /**
     * Pruned every frame to ids still present in SupernovaClient.EFFECTS, and fully cleared by
     * clear().
     */
    private static final Map<UUID, DebrisClock> DEBRIS = new HashMap<>();
    /**
     * Compared by identity with the client world each frame, so switching worlds resets all cached
     * state.
     */
    private static Object world;
    /** Pose of the body while it collapses into the contact point after impact. */
    private record Compression(class_243 centre, double radius, double stretch, float alpha) {}

    /**
     * Culls back faces while the camera is outside the (stretched) shell and disables
     * culling inside it; restores the previous cull state on close.
     */
    private static final class ShellCull implements AutoCloseable {
        /**
         * Field initialisers run before the constructor body, so the cull state is captured before
         * the constructor changes it.
         */
        private final boolean enabled = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        private final int mode = GL11.glGetInteger(GL11.GL_CULL_FACE_MODE);

        ShellCull(class_243 camera, class_243 centre, double radius, class_243 axis, double stretch) {
            class_243 relative = camera.method_1020(centre);
            double parallel = relative.method_1026(axis);
            // Subtracting the squared axial part from the squared length leaves the squared
            // perpendicular part; the max guards against small negatives from rounding.
            double u = Math.max(0, relative.method_1027() - parallel * parallel);
            // Squared distance in shell units, compared against the squared radius.
            double unitRadius = u * stretch + parallel * parallel / (stretch * stretch);
            // The floor on the squared radius avoids a division by zero. For example, with radius
            // 2, stretch 1 and the camera 3 along the axis: parallel = 3, u = 0, unitRadius = 9,
            // distance = 2.25, so back faces are culled. At 1 unit the distance is 0.25, and
            // culling is turned off so the inside of the shell stays visible.
            double distance = unitRadius / Math.max(1.0e-6, radius * radius);
            // The 1% margin keeps culling off while the camera sits right on the surface.
            if (distance > 1.01) {
                GL11.glCullFace(GL11.GL_BACK);
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
        }

        /**
         * Runs through try-with-resources, so the caller's face mode and enable flag come back
         * even if drawing throws.
         */
        @Override public void close() {
            GL11.glCullFace(mode);
            if (enabled) RenderSystem.enableCull();
            else RenderSystem.disableCull();
        }
    }

    /**
     * Collapse pose for the first 18 ticks after contact. At t = 9, amount is 0.5, the radius is
     * sphereRadius × 1.18 × 0.5 = 0.59 × sphereRadius, the stretch is 0.838 and the alpha is
     * 0.5^0.6 ≈ 0.66. The centre moves by the eased fraction from the effect position toward a
     * point 0.18 radii off the contact along the normal.
     */
    private static Compression compression(SupernovaClient.Effect effect, float tick) {
        float t = Math.max(0, effect.impactAge(tick));
        double amount = Math.max(0, 1 - t / 18f);
        double radius = effect.sphereRadius * (1 + 0.02 * t) * amount;
        double eased = SupernovaPresentation.ease(t / 18.0);
        return new Compression(effect.position.method_35590(
                effect.contact.method_1019(effect.normal.method_1021(radius * 0.18)), eased),
                radius, Math.max(0.55, 1 - t * 0.018), (float) Math.pow(amount, 0.6));
    }

    /**
     * Resets the debris cache, the remembered world and the surface lighting together, so no state
     * carries over into a new world.
     */
    public static void clear() {
        DEBRIS.clear();
        world = null;
        SupernovaSurfaceLighting.clear();
    }

    private SupernovaRenderer() {}

    /**
     * The sphere shader may have been bound by body, so EnergyRenderer's shader is rebound before
     * each EnergyRenderer batch starts.
     */
    private static net.minecraft.class_287 begin(float t, int r) {
        com.mojang.blaze3d.systems.RenderSystem.setShader(() -> EnergyRenderer.shader);
        return EnergyRenderer.begin(t, r);
    }

    public static void initialize() {
        // Hooks render into the after-entities stage, so terrain and entities already have depth
        // for the depth test.
        WorldRenderEvents.AFTER_ENTITIES.register((WorldRenderEvents.AfterEntities) SupernovaRenderer::render);
    }

    public static void render(WorldRenderContext ctx) {
        class_310 mc = class_310.method_1551();
        // The world check runs before pruning and before the early return, so a world change
        // clears the caches even on frames that draw nothing.
        if (world != mc.field_1687) { clear(); world = mc.field_1687; }
        DEBRIS.keySet().removeIf(id -> !SupernovaClient.EFFECTS.containsKey(id));
        if (mc.field_1687 == null || EnergyRenderer.shader == null || SupernovaClient.EFFECTS.isEmpty()) return;
        class_243 cam = ctx.camera().method_19326();
        float tick = ctx.tickDelta();
        class_4587 m = ctx.matrixStack();
        // The screen pass wraps every draw, including fragments, and closes after the matrix pop.
        try (var screenPass = new CinematicScreenPass()) {
        // Depth is tested but not written, and blending is source-alpha additive (770, 1), so
        // overlapping glows brighten instead of hiding each other.
        RenderSystem.enableDepthTest(); RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend(); RenderSystem.blendFunc(770, 1);
        // Shifting by the negative camera position lets every helper pass world coordinates
        // straight into the matrix.
        m.method_22903(); m.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);
        try {
            Matrix4f mx = m.method_23760().method_23761();
            int budget = PresentationBudget.active();
            for (SupernovaClient.Effect e : SupernovaClient.EFFECTS.values()) {
                if (!e.dimension.equals(mc.field_1687.method_27983().method_29177())
                        || cam.method_1025(e.centre(tick)) > 720.0 * 720.0) continue;
                if (SupernovaSpace.hidesLocalWorldBody(e, tick)) continue;
                // Time in seconds plus a per-seed offset of 0 to about 32 seconds, so effects are
                // out of step. For example, seed 100 adds 3.125.
                float ot = e.age(tick) / 20f + (e.seed & 1023) * 0.03125f;
                // Negative contact age means the body has not hit yet.
                float impact = e.impactAge(tick);
                // Created before any fragment drawing, because fragments skips effects that have
                // no clock.
                DEBRIS.computeIfAbsent(e.id, id -> new DebrisClock(e.phase >= 2));
                boolean nearField = cam.method_1022(e.centre(tick)) <= 180.0 && budget <= 2;
                // Detail level: 0 when far (over 180 blocks) or when the budget is above 2;
                // otherwise the configured quality, capped at 1 when the budget is 2 and at 2 when
                // it is 1 or less. For example, config 3 with budget 2 gives 1.
                int q = nearField ? Math.min(dev.bigbang.BigBangMod.CONFIG.visualQuality,
                        budget > 1 ? 1 : 2) : 0;
                if (impact >= 0) {
                    // The collapsing body shows only for the 18 ticks that compression covers; the
                    // rupture and lighting continue after it.
                    if (impact < 18) {
                        Compression source = compression(e, tick);
                        body(mx, cam, source.centre, source.radius, e.direction(), source.stretch,
                                ot, 1, source.alpha, q);
                    }
                    rupture(mx, cam, e, ot, impact, q);
                    SupernovaSurfaceLighting.render(ctx, mx, e.id, e.contact.method_1031(0, 5, 0),
                            e.contact, 18.0, (float) (0.22 * Math.exp(-impact / 95f)), ot);
                    // Skips the pre-contact drawing below, so a body never shows in both its
                    // flying pose and its collapse pose.
                    continue;
                }
                double r = e.radius(tick);
                class_243 c = e.centre(tick);
                // Only phase 1 is elongated, by 11% along its direction; every other phase is an
                // unstretched vertical sphere.
                class_243 axis = e.phase == 1 ? e.direction() : new class_243(0, 1, 0);
                double stretch = e.phase == 1 ? 1.11 : 1;
                body(mx, cam, c, r, axis, stretch, ot,
                        e.phase == 0 ? (float) SupernovaPresentation.growth(e.age(tick)) : 1, 1, q);
                prominences(mx, cam, c, r, axis, ot, e.phase == 1, q);
                if (e.phase == 0) formation(mx, cam, e, ot, tick);
                else wake(mx, cam, e, c, r, ot, q);
                SupernovaSurfaceLighting.render(ctx, mx, e.id, c,
                        e.phase == 0 ? e.anchor : c, Math.min(18, 4 + r), 0.17f, ot);

            }
        } finally { m.method_22909(); }
        // Runs after the pop because fragments pushes its own camera-relative matrices.
        fragments(ctx, cam, tick);
        }
    }

    /** Draws the star body with the sphere shader (or a fallback sphere) plus a billboard glow. */
    private static void body(Matrix4f mx, class_243 cam, class_243 c, double r, class_243 axis, double stretch, float t,
                             float charge, float alpha, int quality) {
        // Nothing is drawn for radius below 0.015 or alpha below 0.004, which is the end of the
        // collapse fade.
        if (r < 0.015 || alpha < 0.004) return;
        if (SupernovaShaders.sphere != null) {
            com.mojang.blaze3d.systems.RenderSystem.setShader(() -> SupernovaShaders.sphere);
            SupernovaShaders.sphere.method_34582("Time").method_1251(t);
            SupernovaShaders.sphere.method_34582("Charge").method_1251(charge);
            SupernovaShaders.sphere.method_34582("GlowOnly").method_1251(0.0f);
            class_243 facing = cam.method_1020(c).method_1029();
            // Guards the case where the camera sits at the centre and the facing vector is near
            // zero.
            if (facing.method_1027() < 1.0e-3) facing = new class_243(0, 1, 0);
            SupernovaShaders.sphere.method_34582("Facing")
                    .method_1249((float) facing.field_1352, (float) facing.field_1351,
                            (float) facing.field_1350);
            // The shell blends normally and writes depth only when it is almost opaque, so
            // translucent collapse frames do not hide what lies behind them.
            RenderSystem.defaultBlendFunc(); RenderSystem.depthMask(alpha > 0.98f);
            net.minecraft.class_287 b = net.minecraft.class_289.method_1348().method_1349();
            b.method_1328(net.minecraft.class_293.class_5596.field_27382, net.minecraft.class_290.field_20887);
            try (ShellCull cull = new ShellCull(cam, c, r, axis, stretch)) {
                SupernovaSphereMesh.draw(b, mx, c, r, axis, stretch, quality, alpha);
                EnergyRenderer.finish(b);
            }
            // Puts back the no-depth-write, additive state that render set up and that later
            // batches expect.
            RenderSystem.depthMask(false); RenderSystem.blendFunc(770, 1);
        } else {
            net.minecraft.class_287 b = begin(t, 20);
            EnergyRenderer.sphere(b, mx, UP, c, r, GOLD, alpha); EnergyRenderer.finish(b);
        }
        // The two glow billboards are drawn whichever path drew the shell, at 1.32 and 1.7 radii
        // with falling alpha.
        net.minecraft.class_287 b = begin(t, 3);
        EnergyRenderer.Frame cf = new EnergyRenderer.Frame(cam.method_1020(c));
        EnergyRenderer.billboard(b, mx, cf, c, r * 1.32, GOLD, 0.13f * alpha);
        EnergyRenderer.billboard(b, mx, cf, c, r * 1.7, ORANGE, 0.045f * alpha);
        EnergyRenderer.finish(b);
    }

    private static void prominences(Matrix4f m, class_243 cam, class_243 c, double r, class_243 axis, float t,
                                    boolean fly, int q) {
        net.minecraft.class_287 b = begin(t, 22);
        // Loop count per detail level: 7, 11 or 16 arches.
        int loops = q == 0 ? 7 : q == 1 ? 11 : 16;
        EnergyRenderer.Frame f = new EnergyRenderer.Frame(axis);
        for (int i = 0; i < loops; i++) {
            // The angle steps by the golden angle with a slight wobble over time, so roots spread
            // evenly around the axis; h varies the arch height between 0.18 and 0.32 radii.
            double a = i * 2.399963 + 0.12 * Math.sin(t * 0.19 + i), h = 0.18 + 0.14 * (0.5 + 0.5 * Math.sin(i * 1.9 + t * 0.42));
            // Spreads the polar angle from 0.20 to about 2.08 rad. For example, i = 3 gives 87 %
            // 77 = 10, so 0.20 + 0.247 ≈ 0.447.
            double latitude = 0.20 + ((i * 29) % 77) / 77.0 * 1.90;
            class_243 root = f.at(Math.cos(a) * Math.sin(latitude), Math.sin(a) * Math.sin(latitude), Math.cos(latitude));
            class_243 tangent = root.method_1036(f.v).method_1029();
            // Falls back to the frame's u vector when the root is nearly parallel to f.v and the
            // cross product degenerates.
            if (tangent.method_1027() < 0.01) tangent = f.u;
            class_243 old = c.method_1019(root.method_1021(r));
            for (int s = 1; s <= 18; s++) {
                // arch is zero at both ends and 1 at the middle, so each loop leaves and rejoins
                // the surface while its height, width and alpha peak mid-span.
                double u = s / 18.0, arch = Math.sin(Math.PI * u);
                double curl = 0.17 * arch * Math.sin(t * 0.8 + i + u * 3);
                class_243 dir = root.method_1021(Math.cos(u * 0.32)).method_1019(tangent.method_1021(Math.sin(u * 0.32)));
                class_243 p = c.method_1019(dir.method_1021(r * (1 + h * arch))).method_1019(f.v.method_1021(r * curl));
                // In flight, the middle of each loop is pulled back along the axis by up to 0.16
                // radii.
                if (fly) p = p.method_1020(axis.method_1021(r * arch * 0.16));
                EnergyRenderer.ribbon(b, m, old, p, new EnergyRenderer.Frame(cam.method_1020(old.method_35590(p, 0.5))).u,
                        r * (0.005 + 0.011 * arch), s > 7 && s < 12 ? HOT : ORANGE, (float) (0.22 + 0.5 * arch));
                old = p;
            }
        }
        EnergyRenderer.finish(b);
    }

    private static void formation(Matrix4f m, class_243 cam, SupernovaClient.Effect e, float t, float tick) {
        float p = (float) SupernovaPresentation.growth(e.age(tick)),
                recall = (float) SupernovaPresentation.tether(e.age(tick));
        class_1657 player = class_310.method_1551().field_1687.method_18470(e.owner);
        class_243 look = class_243.method_1030(0, e.yaw), right = look.method_1036(new class_243(0, 1, 0));
        // Offset toward the owner's main arm.
        double side = player != null && player.method_6068() == net.minecraft.class_1306.field_6182 ? -1 : 1;
        // The anchor shifts 0.38 sideways, moves up to 0.42 along the yaw and drops by up to 0.28
        // as recall rises from 0 to 1.
        class_243 anchor = e.anchor.method_1019(right.method_1021(0.38 * side))
                .method_1019(class_243.method_1030(0, e.yaw).method_1021(0.42 * recall)).method_1031(0, 2.55 - recall * 0.28, 0);
        // The tether ends just inside the bottom of the body, 0.91 radii below its centre.
        class_243 surface = e.centre(tick).method_1031(0, -e.radius(tick) * 0.91, 0);
        net.minecraft.class_287 b = begin(t, 22);
        EnergyRenderer.ribbon(b, m, anchor, surface, new EnergyRenderer.Frame(cam.method_1020(anchor)).u,
                0.035 + p * 0.075, GOLD, 0.22f * (1 - recall));
        EnergyRenderer.finish(b);
        if (recall > 0.001f) {
            EnergyRenderer.Frame tf = new EnergyRenderer.Frame(surface.method_1020(anchor));
            double length = anchor.method_1022(surface);
            double radius = (0.14 + 0.055 * Math.sin(t * 8f)) * recall;
            b = begin(t, 22);
            // Three nested beams, wide and faint to narrow and bright, at 3.5, 1.7 and 0.6 times a
            // radius that pulses with time.
            EnergyRenderer.ribbon(b, m, anchor, surface, new EnergyRenderer.Frame(cam.method_1020(anchor.method_35590(surface, 0.5))).u,
                    radius * 3.5, ORANGE, 0.28f * recall);
            EnergyRenderer.ribbon(b, m, anchor, surface, new EnergyRenderer.Frame(cam.method_1020(anchor.method_35590(surface, 0.5))).u,
                    radius * 1.7, GOLD, 0.66f * recall);
            EnergyRenderer.ribbon(b, m, anchor, surface, new EnergyRenderer.Frame(cam.method_1020(anchor.method_35590(surface, 0.5))).u,
                    radius * 0.6, HOT, 0.92f * recall);
            // Five coils spaced 2π/5 apart, each with 28 segments, twisting along the beam. The
            // coil radius is 0.22 at the ends and bulges in the middle, more for longer beams.
            for (int s = 0; s < 5; s++) {
                class_243 old = anchor;
                for (int k = 1; k <= 28; k++) {
                    double u = k / 28.0, a = s * 1.256637 + t * 3f - u * 14;
                    double coil = 0.22 + Math.sin(Math.PI * u) * (0.30 + length * 0.004);
                    class_243 pos = anchor.method_35590(surface, u).method_1019(tf.u.method_1021(Math.cos(a) * coil))
                            .method_1019(tf.v.method_1021(Math.sin(a) * coil));
                    EnergyRenderer.ribbon(b, m, old, pos, new EnergyRenderer.Frame(cam.method_1020(old)).u,
                            0.028 + Math.sin(Math.PI * u) * 0.026, s % 2 == 0 ? HOT : GOLD, 0.65f * recall);
                    old = pos;
                }
            }
            EnergyRenderer.finish(b);
            b = begin(t, 3);
            EnergyRenderer.billboard(b, m, new EnergyRenderer.Frame(cam.method_1020(surface)), surface, 0.7 + recall * 1.3, HOT, 0.60f * recall);
            EnergyRenderer.finish(b);
        }
        b = begin(t, 3);
        EnergyRenderer.billboard(b, m, new EnergyRenderer.Frame(cam.method_1020(anchor)), anchor, 0.26 + p * 0.20, HOT, 0.42f);
        EnergyRenderer.finish(b);
        b = begin(t, 22);
        for (int i = 0; i < 16; i++) {
            // u wraps from 0 to 1 over time, so each of the 16 motes rises from the anchor ring,
            // fades and restarts at the bottom.
            double a = i * 2.399963, u = (t * 0.18 + i * 0.163) % 1, r = 1.8 + 3 * p;
            double height = u * (2.5 + p * 3);
            class_243 pos = e.anchor.method_1031(Math.cos(a + u * 0.28) * r * (1 - u * 0.12), height, Math.sin(a + u * 0.28) * r * (1 - u * 0.12));
            EnergyRenderer.ribbon(b, m, pos.method_1031(0, -0.22, 0), pos, new EnergyRenderer.Frame(cam.method_1020(pos)).u,
                    0.027, GOLD, (float) ((1 - u) * p * 0.25));
        }
        EnergyRenderer.finish(b);
    }

    private static void wake(Matrix4f m, class_243 cam, SupernovaClient.Effect e, class_243 c, double r, float t, int q) {
        net.minecraft.class_287 b = begin(t, 22);
        EnergyRenderer.Frame f = new EnergyRenderer.Frame(e.direction());
        // Ray count per detail level: 10 at far detail, 22 otherwise.
        int rays = q == 0 ? 10 : 22;
        for (int i = 0; i < rays; i++) {
            // Each ray gets a fixed breadth of 0.4 to 0.9 radii and a length of 0.8 to 2.2 radii.
            // For example, i = 0 gives 0.65 and 1.5r.
            double a = i * 2.399963, breadth = 0.65 + 0.25 * Math.sin(i * 1.7), length = r * (1.5 + 0.7 * Math.sin(i * 1.1));
            // Rays start a quarter radius back along the negative third frame coordinate and
            // extend further that way as u grows.
            class_243 old = c.method_1019(f.at(Math.cos(a) * r * breadth, Math.sin(a) * r * breadth, -r * 0.25));
            for (int s = 1; s <= 9; s++) {
                double u = s / 9.0;
                class_243 pos = c.method_1019(f.at(Math.cos(a + u * 0.22) * r * breadth * (1 + u * 0.16),
                        Math.sin(a + u * 0.22) * r * breadth * (1 + u * 0.16), -r * 0.25 - length * u));
                EnergyRenderer.ribbon(b, m, old, pos, new EnergyRenderer.Frame(cam.method_1020(old)).u,
                        r * 0.022 * (1 - u * 0.85), i % 4 == 0 ? HOT : ORANGE, (float) ((1 - u) * 0.42));
                old = pos;
            }
        }
        EnergyRenderer.finish(b);
    }

    private static void rupture(Matrix4f m, class_243 cam, SupernovaClient.Effect e, float t, float s, int q) {
        // The shock front is clamped to 0 to 320, and the ring never falls below 0.3 of the body
        // radius.
        double front = Math.max(0, Math.min(320, e.frontRadius));
        double ring = Math.max(e.sphereRadius * 0.3, front);
        double localScale = dev.bigbang.SupernovaClientScope.localExtent(ring);
        // s is the time since contact. fade halves roughly every 73 ticks.
        float fade = (float) Math.exp(-s / 105f);
        net.minecraft.class_287 b = begin(t, 22);
        // Both shock rings stop after 100 ticks. They sit 0.8 and 2.0 off the contact along the
        // normal, with minimum widths of 0.3 and 0.5.
        if (s < 100) {
            EnergyRenderer.ring(b, m, new EnergyRenderer.Frame(e.normal), e.contact.method_1019(e.normal.method_1021(0.8)),
                    ring, Math.max(0.3, localScale * 0.025), HOT, fade * 0.54f);
            EnergyRenderer.ring(b, m, new EnergyRenderer.Frame(e.normal), e.contact.method_1019(e.normal.method_1021(2.0)),
                    ring * 0.93, Math.max(0.5, localScale * 0.04), ORANGE, fade * 0.24f);
        }
        int count = q == 0 ? 14 : 28;
        EnergyRenderer.Frame f = new EnergyRenderer.Frame(e.normal);
        for (int i = 0; i < count; i++) {
            // z runs from 0.20 to about 0.98, and speed from 0.38 to about 1.11 blocks per tick,
            // with the modulo patterns giving each ejecta streak its own value.
            double a = i * 2.399963, z = 0.20 + ((i * 17) % 41) / 41.0 * 0.80, speed = 0.38 + ((i * 13) % 23) / 23.0 * 0.76;
            class_243 dir = f.at(Math.cos(a) * Math.sqrt(1 - z * z), Math.sin(a) * Math.sqrt(1 - z * z), z);
            // The drop is quadratic: at s = 50 it is 50 × 50 × 0.0018 = 4.5 blocks.
            class_243 pos = e.contact.method_1019(dir.method_1021(s * speed)).method_1031(0, -s * s * 0.0018, 0);
            EnergyRenderer.ribbon(b, m, pos.method_1020(dir.method_1021(3 + s * 0.06)), pos,
                    new EnergyRenderer.Frame(cam.method_1020(pos)).u, 0.12 + s * 0.003, i % 5 == 0 ? HOT : ORANGE, fade * 0.52f);
        }
        EnergyRenderer.finish(b);
        b = begin(t, 3);
        // A contact flash shows for the first 8 ticks with a sharp exponential fade.
        if (s < 8f) {
            EnergyRenderer.billboard(b, m, new EnergyRenderer.Frame(cam.method_1020(e.contact)), e.contact,
                    e.sphereRadius * 1.55, HOT, (float) (0.48 * Math.exp(-s / 2.4)));
        }
        // Dust plumes follow the first 8 or 18 fragments, or fewer if there are fewer.
        int dust = Math.min(e.fragments.size(), q == 0 ? 8 : 18);
        for (int i = 0; i < dust; i++) {
            class_243 base = class_243.method_24953(e.fragments.get(i).position());
            // The outward direction is flattened to horizontal, so dust spreads sideways and rises
            // on its own fixed schedule.
            class_243 out = base.method_1020(e.contact).method_18805(1, 0, 1).method_1029();
            class_243 pos = base.method_1019(out.method_1021(s * 0.22)).method_1031(0, 1 + s * 0.08, 0);
            EnergyRenderer.billboard(b, m, new EnergyRenderer.Frame(cam.method_1020(pos)), pos, 2.0 + s * 0.045, DUST, (float) (0.20 * Math.exp(-s / 145f)));
        }
        EnergyRenderer.finish(b);
    }

    /** Renders flying terrain fragments as tumbling blocks after impact. */
    private static void fragments(WorldRenderContext ctx, class_243 cam, float tick) {
        class_310 mc = class_310.method_1551();
        net.minecraft.class_4597.class_4598 consumers = mc.method_22940().method_23000();
        // One budget of 48 blocks is shared by all effects. Once it runs out, every later effect
        // breaks on its first fragment.
        int max = 48;
        for (SupernovaClient.Effect e : SupernovaClient.EFFECTS.values()) {
            if (!e.dimension.equals(mc.field_1687.method_27983().method_29177())) continue;
            float impact = e.impactAge(tick);
            // Blocks are drawn only within the first 125 ticks after contact.
            if (impact < 0 || impact > 125) continue;
            DebrisClock born = DEBRIS.get(e.id);
            if (born == null) continue;
            int index = 0;
            for (SupernovaClient.Fragment fragment : e.fragments) {
                if (max-- <= 0 || !PresentationBudget.fragment()) break;
                class_243 base = class_243.method_24953(fragment.position());
                class_243 radial = base.method_1020(e.contact);
                float start = born.born.computeIfAbsent(fragment.position(), p -> {
                    // front is the fragment's horizontal distance from the contact as a fraction
                    // of terrainRadius, clamped to 0..1. The max(1, …) keeps a zero radius from
                    // dividing by zero.
                    double front = Math.max(0, Math.min(1, radial.method_18805(1, 0, 1).method_1033() /
                            Math.max(1, e.terrainRadius)));
                    double low = 0, high = 1;
                    // Twelve bisection steps invert the smoothstep 3x² − 2x³ to find the x where
                    // it equals front. A 0..1 result maps to start ticks 0 to 100; for example,
                    // front 0.5 gives x = 0.5 and a start at tick 50.
                    for (int i = 0; i < 12; i++) {
                        double middle = (low + high) * 0.5;
                        if (middle * middle * (3 - 2 * middle) < front) low = middle;
                        else high = middle;
                    }
                    float expected = (float) ((low + high) * 50);
                    // Unless the effect was joined late, the start is held to no earlier than
                    // three ticks before the latest update's contact age.
                    return born.joinedLate ? expected : Math.max(expected, e.updated - e.impacted - 3);
                });
                float age = impact - start;
                // Each block lives for 90 ticks. The index still advances, so per-block variety
                // stays tied to list position.
                if (age < 0 || age > 90) { index++; continue; }
                class_243 out = radial.method_18805(1, 0, 1).method_1029();
                class_243 p = base.method_1019(out.method_1021(age * (0.25 + index % 7 * 0.035)))
                        .method_1031(0, age * (0.5 + index % 5 * 0.08) - age * age * 0.008, 0);
                class_4587 m = ctx.matrixStack();
                m.method_22903();
                m.method_22904(p.field_1352 - cam.field_1352, p.field_1351 - cam.field_1351, p.field_1350 - cam.field_1350);
                m.method_22907(net.minecraft.class_7833.field_40716.rotationDegrees(age * (2 + index % 5)));
                m.method_22907(net.minecraft.class_7833.field_40714.rotationDegrees(age * (1 + index % 3)));
                float s = 0.32f + index % 5 * 0.13f;
                m.method_22905(s, s, s);
                // Centres the unit block on the pivot, so the rotations and scaling (0.32 to 0.84)
                // tumble it about its middle.
                m.method_22904(-0.5, -0.5, -0.5);
                mc.method_1541().method_3353(fragment.state(), m, consumers, 15728880, net.minecraft.class_4608.field_21444);
                m.method_22909();
                index++;
            }
        }
        // Flush the buffered fragment geometry.
        consumers.method_22993();
    }

    /** Redraws the visible star bodies in glow-only mode for the emissive pass. */
    static void renderEmission(WorldRenderContext ctx) {
        class_310 mc = class_310.method_1551();
        // The glow pass needs the sphere shader and has no fallback.
        if (mc.field_1687 == null || SupernovaShaders.sphere == null) return;
        class_243 cam = ctx.camera().method_19326();
        class_4587 m = ctx.matrixStack();
        m.method_22903();
        m.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);
        try {
            Matrix4f mx = m.method_23760().method_23761();
            com.mojang.blaze3d.systems.RenderSystem.setShader(() -> SupernovaShaders.sphere);
            for (SupernovaClient.Effect e : SupernovaClient.EFFECTS.values()) {
                if (!e.dimension.equals(mc.field_1687.method_27983().method_29177())
                        || cam.method_1025(e.centre(ctx.tickDelta())) > 720.0 * 720.0) continue;
                if (SupernovaSpace.hidesLocalWorldBody(e, ctx.tickDelta())) continue;
                float impact = e.impactAge(ctx.tickDelta());
                float alpha = 1.0f;
                double r = e.radius(ctx.tickDelta());
                class_243 c = e.centre(ctx.tickDelta());
                // After 18 contact ticks the body is gone, so there is nothing to glow.
                if (impact >= 18f) continue;
                Compression compression = impact < 0 ? null : compression(e, ctx.tickDelta());
                if (compression != null) {
                    r = compression.radius;
                    c = compression.centre;
                    alpha = compression.alpha;
                }
                float t = e.age(ctx.tickDelta()) / 20f + (e.seed & 1023) * 0.03125f;
                var shader = SupernovaShaders.sphere;
                shader.method_34582("Time").method_1251(t);
                shader.method_34582("Charge").method_1251(e.charge(ctx.tickDelta()));
                shader.method_34582("GlowOnly").method_1251(1.0f);
                class_243 facing = cam.method_1020(c).method_1029();
                if (facing.method_1027() < 1.0e-3) facing = new class_243(0, 1, 0);
                shader.method_34582("Facing")
                        .method_1249((float) facing.field_1352, (float) facing.field_1351,
                                (float) facing.field_1350);
                net.minecraft.class_287 b = net.minecraft.class_289.method_1348().method_1349();
                b.method_1328(net.minecraft.class_293.class_5596.field_27382, net.minecraft.class_290.field_20887);
                // The axis is vertical only in phase 0 and follows the direction in every later
                // phase, while the stretch comes from phase 1 or from the compression pose.
                class_243 axis = e.phase == 0 ? new class_243(0, 1, 0) : e.direction();
                double stretch = e.phase == 1 ? 1.11 : compression == null ? 1 : compression.stretch;
                int budget = PresentationBudget.active();
                boolean nearField = cam.method_1022(c) <= 180.0 && budget <= 2;
                int q = nearField ? Math.min(dev.bigbang.BigBangMod.CONFIG.visualQuality,
                        budget > 1 ? 1 : 2) : 0;
                // Uses the same cull rule and mesh as body, so the glow matches the visible shell.
                try (ShellCull cull = new ShellCull(cam, c, r, axis, stretch)) {
                    SupernovaSphereMesh.draw(b, mx, c, r, axis, stretch, q, alpha);
                    EnergyRenderer.finish(b);
                }
            }
        } finally {
            // Restore the normal (non-glow) shader mode.
            SupernovaShaders.sphere.method_34582("GlowOnly").method_1251(0.0f);
            m.method_22909();
        }
    }
}
