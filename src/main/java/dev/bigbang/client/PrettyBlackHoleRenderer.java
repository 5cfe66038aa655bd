/*
 * Draws each active black hole effect from PrettyBlackHoleClient in three passes, plus a held-item
 * version. The first pass draws in-flight debris fragments as block models through FadedVertex.
 * The second, renderCurrents, adds additive energy trails. The third draws a camera-facing lens
 * quad, but only when the static shader has been assigned. renderItem builds a small model from
 * FusionCoreRenderer spheres and tori, then draws the same lens with the Relic uniform set. Each
 * pass turns on the blend, depth and cull state it needs, and restores defaults and the
 * position-color shader in a finally block.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.PrettyBlackHoleDebrisMath;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1059;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_284;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5944;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.joml.Matrix4f;

/** Renders black hole effects: falling block fragments, energy currents and the shader-driven lens quad. */
public final class PrettyBlackHoleRenderer {
    /**
     * Read through the shader supplier in lens; while null, render skips the lens pass and
     * renderItem draws nothing.
     */
    public static class_5944 shader;
    /**
     * Set to true by every renderItem call that gets past the shader check; nothing in this class
     * resets it.
     */
    public static boolean itemRendered;
    /**
     * One flag per class_811 value, indexed by ordinal, set when renderItem draws in that mode.
     */
    public static final boolean[] itemContexts = new boolean[class_811.values().length];

    public static void render(WorldRenderContext ctx) {
        class_310 minecraft = class_310.method_1551();
        // Without a world or any effects there is nothing to draw, and no CinematicScreenPass is
        // opened.
        if (minecraft.field_1687 == null || PrettyBlackHoleClient.effects().isEmpty()) {
            return;
        }
        // The pass stays open for the whole method and is closed on every exit, including the
        // early return when shader is null.
        try (CinematicScreenPass ignored = new CinematicScreenPass()) {
        class_243 cam = ctx.camera().method_19326();
        float td = ctx.tickDelta();
        class_4587 stack = ctx.matrixStack();
        class_4597.class_4598 consumers = minecraft.method_22940().method_23000();
        // Draws any pending batched geometry first, so the fragment buffers flushed at the end of
        // the loop hold only fragment quads.
        consumers.method_22993();
        // Caps fragments across all effects at 192, and each effect gets max(16, 192 /
        // effectCount). With 3 effects each gets 64; with 20 effects each gets 16, so the global
        // cap runs out after 12 full effects.
        int globalFragmentBudget = 192;

        for (PrettyBlackHoleClient.Effect effect : PrettyBlackHoleClient.effects()) {
            // Compared as a squared distance, so effects more than 256 blocks from the camera are
            // skipped.
            if (effect.centre.method_1025(cam) > 256 * 256) {
                continue;
            }
            int fragmentBudget = Math.max(16, 192 / Math.max(1, PrettyBlackHoleClient.effects().size()));
            int visibleFragments = 0;
            for (PrettyBlackHoleClient.Fragment fragment : effect.fragments) {
                if (globalFragmentBudget <= 0 || visibleFragments >= fragmentBudget) {
                    break;
                }
                double age = effect.age(td);
                // t is progress from born to arrival, with the span held to at least 5 ticks.
                // Example: born 10, arrival 50, age 30 gives t = 20 / 40 = 0.5.
                double t = (age - fragment.born()) / Math.max(5F, fragment.arrival() - fragment.born());
                if (t < 0 || t >= 1) {
                    continue;
                }
                var p = fragmentPosition(effect, fragment, t);
                // Distant fragments are skipped before either budget is spent on them.
                if (p.method_1025(cam) > 100 * 100) {
                    continue;
                }
                double horizonRadius = effect.radius(td) * 0.37;
                // Fragments inside 0.87 of the horizon radius count as swallowed. With radius 10
                // the horizon is 3.7, so fragments closer than 3.219 are hidden.
                if (p.method_1022(effect.centre) < horizonRadius * 0.87) {
                    continue;
                }
                // A false result ends this effect's fragments only; the outer loop still goes on
                // to the next effect.
                if (!PresentationBudget.fragment()) {
                    break;
                }
                globalFragmentBudget--;
                visibleFragments++;

                float alpha = (float) PrettyBlackHoleDebrisMath.visibleAlpha(t);
                float scale = (float) PrettyBlackHoleDebrisMath.scale(t);
                float heat = (float) PrettyBlackHoleDebrisMath.heat(t);
                // Direction of travel comes from a central difference over t ± 0.004, clamped to
                // [0, 1] at the ends of the path.
                var forward = fragmentPosition(effect, fragment, Math.min(1, t + 0.004))
                    .method_1020(fragmentPosition(effect, fragment, Math.max(0, t - 0.004))).method_1029();
                // Ramps from 0 to 1 over the first 32% of travel, so the pitch, wobble and spin
                // below start at zero and fade in.
                float orient = (float) PrettyBlackHoleClient.smooth(t / 0.32);
                float stretch = (float) PrettyBlackHoleDebrisMath.stretch(t);
                double authoredYaw = PrettyBlackHoleDebrisMath.heading(
                    fragment.origin(), effect.centre, t, fragment.seed());
                double motionYaw = Math.atan2(forward.field_1352, forward.field_1350);
                double yawDelta = motionYaw - authoredYaw;
                // The difference is wrapped into [-π, π], so heading is the motion yaw nearest the
                // authored yaw. Example: authored 3.0, motion -3.0 gives delta -6.0, wrapped to
                // 0.283, so heading is 3.283 rather than a near-full turn.
                double heading = authoredYaw + Math.atan2(Math.sin(yawDelta), Math.cos(yawDelta));
                // Applied as a scale on heading, so the yaw grows from zero between t 0.13 and
                // 0.35.
                float headingBlend = (float) PrettyBlackHoleClient.smooth((t - 0.13) / 0.22);

                stack.method_22903();
                stack.method_22904(p.field_1352 - cam.field_1352, p.field_1351 - cam.field_1351,
                    p.field_1350 - cam.field_1350);
                stack.method_22907(class_7833.field_40716.rotation((float) heading * headingBlend));
                stack.method_22907(class_7833.field_40714.rotation((float)
                    -Math.atan2(forward.field_1351, Math.sqrt(
                        forward.field_1352 * forward.field_1352
                            + forward.field_1350 * forward.field_1350)) * orient));
                // Roll is a seed-phased wobble, using the seed's low five bits, plus a spin that
                // grows with t.
                stack.method_22907(class_7833.field_40718.rotation((float)
                    (Math.sin(t * 7 + (fragment.seed() & 31) * 0.1) * 0.35 * orient
                        + t * 0.70 * orient)));
                // The x and y scales are divided by √stretch while z is multiplied by stretch,
                // which keeps the volume at scale³. Example: stretch 4 gives scale/2, scale/2 and
                // 4·scale.
                stack.method_22905(scale / (float) Math.sqrt(stretch),
                    scale / (float) Math.sqrt(stretch), scale * stretch);
                // Done after scaling, so the block model's unit cube is centred on the fragment
                // position.
                stack.method_22904(-0.5, -0.5, -0.5);

                int natural = class_761.method_23794(minecraft.field_1687, class_2338.method_49638(p));
                // Takes the packed block-light nibble (bits 4–7) and sky nibble (bits 20–23), and
                // raises block light to heat·14 so hot fragments glow. Example: heat 0.5 gives at
                // least 7.
                int light = class_765.method_23687(Math.max(natural >> 4 & 15, (int)(heat * 14)), natural >> 20 & 15);
                // Ignores the layer the block renderer asks for and always returns the same buffer
                // wrapped in FadedVertex, so every model quad gets the alpha and heat tint.
                class_4597 faded = layer -> new FadedVertex(
                    consumers.getBuffer(class_1921.method_23580(class_1059.field_5275)), alpha, heat);
                minecraft.method_1541().method_3353(fragment.state(), stack, faded, light, class_4608.field_21444);
                stack.method_22909();
            }
        }
        // Sends the fragment quads before renderCurrents changes GL state and draws from its own
        // buffer.
        consumers.method_22993();
        renderCurrents(ctx, cam, td);

        // Without a lens shader, the fragments and currents are still drawn, but no lens is.
        if (shader == null) {
            return;
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so nearer world geometry hides the quad while the quad
        // hides nothing drawn after it. With culling off it shows from either side.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        try {
            for (PrettyBlackHoleClient.Effect effect : PrettyBlackHoleClient.effects()) {
                if (effect.centre.method_1025(cam) > 256 * 256) {
                    continue;
                }
                // Builds a billboard basis: fwd points from the centre toward the camera, and
                // right is horizontal and perpendicular to it.
                var fwd = cam.method_1020(effect.centre).method_1029();
                var right = new class_243(fwd.field_1350, 0, -fwd.field_1352).method_1029();
                // A right vector with almost no length occurs when fwd is vertical; a fixed x axis
                // is used in its place.
                if (right.method_1027() < 0.01) {
                    right = new class_243(1, 0, 0);
                }
                var up = fwd.method_1036(right).method_1029();
                stack.method_22903();
                stack.method_22904(effect.centre.field_1352 - cam.field_1352, effect.centre.field_1351 - cam.field_1351,
                    effect.centre.field_1350 - cam.field_1350);
                // enter fades the quad in over the first 15 ticks; time is age converted to
                // seconds at 20 ticks per second.
                float enter = (float) PrettyBlackHoleClient.smooth(effect.age(td) / 15F);
                float time = effect.age(td) / 20F;
                float mass = effect.mass();
                // Example: viewed level, |fwd.y| = 0, gives 0.16; viewed from straight above, 0.73
                // + 0.16 = 0.89 is clamped to 0.83.
                float inclination = (float) Math.max(0.16, Math.min(0.83, Math.abs(fwd.field_1351) * 0.73 + 0.16));
                lens(stack, right, up, effect.radius(td) * 1.72, time, mass, inclination, enter, false);
                stack.method_22909();
            }
        } finally {
            // Restores the defaults even if a lens draw throws.
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShader(class_757::method_34541);
        }
        }
    }

    /**
     * Wraps a vertex consumer so every colour it receives is faded by alpha and warmed by heat.
     * Example: heat 1 and alpha 0.5 turn (255, 255, 255, 255) into (255, 246, 216, 127). All other
     * calls are forwarded unchanged and return this, so chained calls stay inside the wrapper.
     */
    private static final class FadedVertex implements class_4588 {
        private final class_4588 delegate;
        private final float alpha;
        private final float heat;

        FadedVertex(class_4588 delegate, float alpha, float heat) {
            this.delegate = delegate;
            this.alpha = alpha;
            this.heat = heat;
        }

        @Override
        public class_4588 method_22912(double x, double y, double z) {
            delegate.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            delegate.method_1336(
                red,
                (int) (green * (1 - 0.035 * heat)),
                (int) (blue * (1 - 0.15 * heat)),
                (int) (alpha * this.alpha)
            );
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            delegate.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_22917(int u, int v) {
            delegate.method_22917(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            delegate.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            delegate.method_22914(x, y, z);
            return this;
        }

        @Override
        public void method_1344() {
            delegate.method_1344();
        }

        /**
         * Applies the same tint as method_1336 to this colour call.
         */
        @Override
        public void method_22901(int red, int green, int blue, int alpha) {
            delegate.method_22901(
                red,
                (int) (green * (1 - 0.035 * heat)),
                (int) (blue * (1 - 0.15 * heat)),
                (int) (alpha * this.alpha)
            );
        }

        @Override
        public void method_35666() {
            delegate.method_35666();
        }
    }

    /**
     * Keeps every path lookup in one place, so fragments and trails follow the same curve for a
     * given t.
     */
    private static class_243 fragmentPosition(PrettyBlackHoleClient.Effect effect,
                                              PrettyBlackHoleClient.Fragment fragment, double t) {
        return PrettyBlackHoleDebrisMath.position(
            fragment.origin(), effect.centre, t, fragment.seed());
    }

    private static void renderCurrents(WorldRenderContext ctx, class_243 cam, float td) {
        RenderSystem.enableBlend();
        // Additive blending (SRC_ALPHA, ONE): overlapping trails brighten instead of covering each
        // other.
        RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(class_757::method_34540);
        try {
            // One quad buffer collects the trails of all effects and is drawn once at the end.
            var b = class_289.method_1348().method_1349();
            b.method_1328(class_293.class_5596.field_27382, class_290.field_1576);
            Matrix4f m = ctx.matrixStack().method_23760().method_23761();
            // Caps trails at 96 in total, and each effect gets max(8, 96 / effectCount).
            int secondaryTrails = 96;
            for (PrettyBlackHoleClient.Effect e : PrettyBlackHoleClient.effects()) {
                if (e.centre.method_1025(cam) > 256 * 256) {
                    continue;
                }
                int trailed = 0;
                for (PrettyBlackHoleClient.Fragment f : e.fragments) {
                    int lane = f.seed();
                    // Folds the high half of the seed into the low bits, and only lanes with both
                    // low bits clear get a trail. Example: seed 0x00010004 folds to 0x00010005,
                    // whose low bits are 01, so it is skipped.
                    lane ^= lane >>> 16;
                    if ((lane & 3) != 0 || trailed >= Math.max(8, 96 / Math.max(1, PrettyBlackHoleClient.effects().size()))
                        || secondaryTrails <= 0) {
                        continue;
                    }
                    double t = (e.age(td) - f.born()) / Math.max(5F, f.arrival() - f.born());
                    // Trails show only between t 0.29 and 0.985, leaving out the start of the path
                    // and the last stretch before arrival.
                    if (t < 0.29 || t >= 0.985) {
                        continue;
                    }
                    var head = fragmentPosition(e, f, t);
                    if (head.method_1025(cam) > 100 * 100
                        || head.method_1022(e.centre) < e.radius(td) * 0.34) {
                        continue;
                    }
                    trailed++;
                    secondaryTrails--;
                    double heat = PrettyBlackHoleDebrisMath.heat(t);
                    // Fades in between t 0.29 and 0.46, scaled by the fragment's visible alpha.
                    double factor = PrettyBlackHoleClient.smooth((t - 0.29) / 0.17)
                        * PrettyBlackHoleDebrisMath.visibleAlpha(t);
                    // Colour moves with heat from (0.48, 0.24, 0.91) at heat 0 to (0.98, 0.66,
                    // 0.31) at heat 1.
                    float r = (float) (0.48 + 0.50 * heat);
                    float g = (float) (0.24 + 0.42 * heat);
                    float bl = (float) (0.91 - 0.60 * heat);
                    double spacing = 0.010 + 0.008 * heat;
                    double width = 0.014 + 0.026 * heat;
                    // Five segments step back along the path. Each quad is widened by the cross
                    // product of the segment direction with the vector to the camera, so it faces
                    // the viewer. Width tapers 13% per segment, and the far edge gets 60% of the
                    // near edge's alpha.
                    for (int segment = 0; segment < 5; segment++) {
                        var a = fragmentPosition(e, f, Math.max(0, t - segment * spacing));
                        var point = fragmentPosition(e, f, Math.max(0, t - (segment + 1) * spacing));
                        var lateral = a.method_1020(point).method_1036(cam.method_1020(a)).method_1029()
                            .method_1021(width * (1 - segment * 0.13));
                        float alpha = (float) (factor * (0.09 + 0.21 * heat) * (1 - segment / 5.0));
                        energyVertex(b, m, a.method_1020(cam).method_1019(lateral), r, g, bl, alpha);
                        energyVertex(b, m, a.method_1020(cam).method_1020(lateral), r, g, bl, alpha);
                        energyVertex(b, m, point.method_1020(cam).method_1020(lateral), r, g, bl, alpha * 0.6f);
                        energyVertex(b, m, point.method_1020(cam).method_1019(lateral), r, g, bl, alpha * 0.6f);
                    }
                    // Hot fragments also get a camera-facing spark quad, 0.022 to 0.044 in
                    // half-size, placed 2.4 spacings behind the head.
                    if (heat > 0.12) {
                        var p = fragmentPosition(e, f, Math.max(0, t - spacing * 2.4));
                        var v = cam.method_1020(p).method_1029();
                        var right = new class_243(v.field_1350, 0, -v.field_1352).method_1029().method_1021(0.022 + 0.022 * heat);
                        var up = v.method_1036(right).method_1029().method_1021(0.022 + 0.022 * heat);
                        var center = p.method_1020(cam);
                        float alpha = (float) (factor * heat * 0.55);
                        energyVertex(b, m, center.method_1020(right).method_1020(up), 1f, 0.68f, 0.32f, alpha);
                        energyVertex(b, m, center.method_1019(right).method_1020(up), 1f, 0.68f, 0.32f, alpha);
                        energyVertex(b, m, center.method_1019(right).method_1019(up), 1f, 0.68f, 0.32f, alpha);
                        energyVertex(b, m, center.method_1020(right).method_1019(up), 1f, 0.68f, 0.32f, alpha);
                    }
                }
            }
            class_286.method_43433(b.method_1326());
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShader(class_757::method_34541);
        }
    }

    /**
     * Positions are camera-relative, transformed by m, with a float colour.
     */
    private static void energyVertex(class_287 b, Matrix4f m, class_243 p,
                                     float r, float g, float bl, float a) {
        b.method_22918(m, (float) p.field_1352, (float) p.field_1351, (float) p.field_1350)
            .method_22915(r, g, bl, a).method_1344();
    }

    /**
     * Sets the shader's uniforms, then draws one quad of half-size radius around the current stack
     * origin in the plane of right and up. The quad has UVs 0 to 1 and a white colour with alpha
     * enter. It needs shader to be non-null.
     */
    private static void lens(class_4587 stack, class_243 right, class_243 up, double radius,
                             float time, float mass, float inclination, float enter, boolean item) {
        RenderSystem.setShader(() -> shader);
        shader.method_34582("Time").method_1251(time);
        shader.method_34582("Growth").method_1251(mass);
        shader.method_34582("Inclination").method_1251(inclination);
        shader.method_34582("Relic").method_1251(item ? 1F : 0F);
        var b = class_289.method_1348().method_1349();
        b.method_1328(class_293.class_5596.field_27382, class_290.field_20887);
        Matrix4f m = stack.method_23760().method_23761();
        vertex(b, m, right.method_1021(-radius).method_1019(up.method_1021(-radius)), 0F, 0F, enter);
        vertex(b, m, right.method_1021(radius).method_1019(up.method_1021(-radius)), 1F, 0F, enter);
        vertex(b, m, right.method_1021(radius).method_1019(up.method_1021(radius)), 1F, 1F, enter);
        vertex(b, m, right.method_1021(-radius).method_1019(up.method_1021(radius)), 0F, 1F, enter);
        class_286.method_43433(b.method_1326());
    }

    private static void vertex(class_287 b, Matrix4f m, class_243 p, float u, float v, float a) {
        b.method_22918(m, (float) p.field_1352, (float) p.field_1351, (float) p.field_1350)
            .method_22915(1F, 1F, 1F, a).method_22913(u, v).method_1344();
    }

    /**
     * RGB triples handed to FusionCoreRenderer for the item model's parts.
     */
    private static final float[] OBSIDIAN = {0.028f, 0.024f, 0.044f};
    private static final float[] GOLD = {0.950f, 0.640f, 0.230f};
    private static final float[] MAGENTA = {0.720f, 0.080f, 0.610f};

    public static void renderItem(class_811 mode, class_4587 stack, class_4597 consumers) {
        if (shader == null || FusionCoreRenderer.shader == null) {
            return;
        }
        itemRendered = true;
        itemContexts[mode.ordinal()] = true;
        // Draws pending batched geometry before this method starts changing GL state directly.
        if (consumers instanceof class_4597.class_4598 immediate) {
            immediate.method_22993();
        }
        class_310.method_1551();
        // Seconds wrapped at 24000 keep float precision: near 24000 a float still resolves about
        // 0.002 seconds.
        float time = (float) ((System.nanoTime() / 1_000_000_000.0) % 24_000.0);

        stack.method_22903();
        // Moves to the centre of the item's unit cube; the finally block pops this push.
        stack.method_22904(0.5, 0.5, 0.5);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.setShader(() -> FusionCoreRenderer.shader);
        FusionCoreRenderer.shader.method_34582("Time").method_1251(time);
        // Halo and Material are zeroed only if the shader declares them.
        class_284 halo = FusionCoreRenderer.shader.method_34582("Halo");
        if (halo != null) {
            halo.method_1251(0f);
        }
        class_284 material = FusionCoreRenderer.shader.method_34582("Material");
        if (material != null) {
            material.method_1251(0f);
        }
        try {
            stack.method_22903();
            stack.method_22904(0, -0.32, 0);
            stack.method_22905(0.12F, 0.09F, 0.12F);
            FusionCoreRenderer.drawSphere(stack, 1, OBSIDIAN, 24);
            stack.method_22909();

            // Three arms 120° apart, each with 11 beads on an arc of radius 0.30 from -1.45 to
            // 0.60 radians. Beads 0, 3, 6 and 9 are gold.
            for (int segment = 0; segment < 3; segment++) {
                stack.method_22903();
                stack.method_22907(class_7833.field_40716.rotationDegrees(segment * 120));
                for (int i = 0; i < 11; i++) {
                    double t = i / 10.0;
                    double angle = -1.45 + t * 2.05;
                    double x = 0.30 * Math.cos(angle);
                    double y = 0.30 * Math.sin(angle) - 0.02;
                    stack.method_22903();
                    stack.method_22904(x, y, 0);
                    stack.method_22905(0.027F, 0.043F, 0.024F);
                    FusionCoreRenderer.drawSphere(stack, 1, i % 3 == 0 ? GOLD : OBSIDIAN, 16);
                    stack.method_22909();
                }
                stack.method_22909();
            }

            // Two tilted rings turn in opposite directions over time, each carrying three gold
            // nodes at 0.33 in the ring's own frame.
            for (int ring = 0; ring < 2; ring++) {
                stack.method_22903();
                stack.method_22907(class_7833.field_40718.rotationDegrees(ring == 0 ? 28F : -42F));
                stack.method_22907(class_7833.field_40714.rotationDegrees(ring == 0 ? 18F : 72F));
                stack.method_22907(class_7833.field_40716.rotation(time * (ring == 0 ? 0.23F : -0.18F)));
                FusionCoreRenderer.drawTorus(stack, ring == 0 ? 0.33 : 0.275, ring == 0 ? 0.013 : 0.008,
                    ring == 0 ? GOLD : MAGENTA, 64, 8);
                for (int node = 0; node < 3; node++) {
                    double angle = node * Math.PI * 2.0 / 3.0;
                    stack.method_22903();
                    stack.method_22904(Math.cos(angle) * 0.33, 0, Math.sin(angle) * 0.33);
                    FusionCoreRenderer.drawSphere(stack, 0.024, GOLD, 16);
                    stack.method_22909();
                }
                stack.method_22909();
            }

            // The black core is drawn opaque before blending is enabled; the lens is then blended
            // over it with depth writes off.
            voidSphere(stack, 0.084);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.depthMask(false);
            stack.method_22903();
            stack.method_22907(class_7833.field_40716.rotationDegrees(-22F));
            // Relic is 1 for the item, and a fixed mass and inclination replace the per-effect
            // values.
            lens(stack, new class_243(1, 0, 0), new class_243(0, 1, 0), 0.40, time, 0.72F, 0.25F, 1F, true);
            stack.method_22909();
        } finally {
            stack.method_22909();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShader(class_757::method_34541);
        }
    }

    /**
     * Draws a 32-column by 16-row latitude-longitude sphere of opaque black quads with the
     * position-color shader.
     */
    private static void voidSphere(class_4587 stack, double radius) {
        RenderSystem.setShader(class_757::method_34540);
        var b = class_289.method_1348().method_1349();
        b.method_1328(class_293.class_5596.field_27382, class_290.field_1576);
        Matrix4f m = stack.method_23760().method_23761();
        int segments = 32;
        for (int row = 0; row < segments / 2; row++) {
            for (int col = 0; col < segments; col++) {
                int[] cols = {col, col + 1, col + 1, col};
                int[] rows = {row, row, row + 1, row + 1};
                for (int i = 0; i < 4; i++) {
                    double theta = cols[i] * Math.PI * 2.0 / segments;
                    double phi = rows[i] * Math.PI / (segments / 2);
                    b.method_22918(m, (float) (Math.sin(phi) * Math.cos(theta) * radius),
                        (float) (Math.cos(phi) * radius), (float) (Math.sin(phi) * Math.sin(theta) * radius))
                        .method_1336(0, 0, 0, 255).method_1344();
                }
            }
        }
        class_286.method_43433(b.method_1326());
    }
}
