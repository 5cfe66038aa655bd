/*
 * Draws every active effect in SuperGhostClient.EFFECTS in camera-relative world space, in three
 * kinds of pass. First, each ghost in state 1 or 2 gets a mesh plus a procedural sphere-and-cone
 * shell. Then, per effect, additive energy billboards, orbiting sparks and trail ribbons are drawn
 * for live ghosts, with an expanding burst for ended ones, followed by ring outlines for state-3
 * ghosts. The matrix stack, blend, depth and shader state changed here are restored in the finally
 * block on every path out of the try. Nothing is drawn until pearlShader has been assigned.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.PresentationTimeline;
import dev.bigbang.SuperGhostMath;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_277;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_5944;
import net.minecraft.class_757;
import net.minecraft.class_7833;

import org.joml.Matrix4f;

public final class SuperGhostRenderer {
    private static final class_277 RESET = new class_277();
    private static final float[] CYAN = {0.12f, 0.75f, 1.0f};
    private static final float[] WHITE = {0.90f, 0.98f, 1.0f};
    /**
     * While null, render returns before touching any render state.
     */
    public static class_5944 pearlShader;
    public static long modelNanos, peakModelNanos, modelFrames;
    private static int warmup;

    public static void render(WorldRenderContext ctx) {
        // This early return comes before any push or state change, so nothing needs restoring.
        if (pearlShader == null || SuperGhostClient.EFFECTS.isEmpty()) return;
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;
        class_4587 matrices = ctx.matrixStack();
        class_243 cam = ctx.camera().method_19326();
        matrices.method_22903();
        // Shifting by the negated camera position lets later translations use absolute world
        // positions; the finally block pops this entry.
        matrices.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);
        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        try {
            long t0 = System.nanoTime();
            int drawn = 0;
            RenderSystem.setShader(() -> pearlShader);
            class_287 model = class_289.method_1348().method_1349();
            // One buffer collects the shells of all ghosts across all effects and is drawn once
            // after the loop.
            model.method_1328(class_293.class_5596.field_27379, class_290.field_1576);
            for (SuperGhostClient.Effect e : SuperGhostClient.EFFECTS.values()) for (int i = 0; i < 10; i++) {
                SuperGhostClient.Ghost g = e.ghosts[i];
                if (g.state == 0 || g.state >= 3) continue;
                double age = e.age(ctx.tickDelta());
                // The argument rises from 0 to 1 over the 12 ticks after ghost i's birth offset,
                // and the result scales the whole ghost. A ghost with birth <= 0 is not yet born
                // and is skipped.
                double birth = SuperGhostMath.smooth((age - SuperGhostMath.birth(i)) / 12.0);
                if (birth <= 0) continue;
                drawn++;
                class_243 pos = g.position(ctx.tickDelta());
                matrices.method_22903();
                // The origin is lowered by 0.62 so the shell sphere at local y 0.62 sits on the
                // ghost position at full size.
                matrices.method_22904(pos.field_1352, pos.field_1351 - 0.62, pos.field_1350);
                matrices.method_22907(class_7833.field_40716.rotation((float) Math.atan2(g.face.field_1352, g.face.field_1350)));
                // The i * 1.73 phase offset keeps the ten ghosts from bobbing in step.
                double bob = Math.sin(age * 0.095 + i * 1.73);
                // State 2 leans forward by 0.38 rad with a small wobble; other drawn ghosts only
                // wobble.
                matrices.method_22907(class_7833.field_40714.rotation(g.state == 2 ? 0.38f + (float) bob * 0.035f : (float) bob * 0.018f));
                double stretch = g.state == 2 ? 1.12 : 1.0 + bob * 0.025;
                // Height is multiplied by stretch and width and depth by 1/sqrt(stretch), so
                // volume stays birth cubed. For example, stretch 1.12 gives x and z about 0.945.
                matrices.method_22905((float) (birth / Math.sqrt(stretch)), (float) (birth * stretch), (float) (birth / Math.sqrt(stretch)));
                BlenderMesh.get("super_ghost").drawGhost(matrices.method_23760().method_23761(), age / 20.0, i, 1.0f, g.state == 2);
                SuperGhostMesh.sphere(model, matrices.method_23760().method_23761(), new class_243(0, 0.62, 0), new class_243(0.5, 0.5, 0.5), CYAN, 0.3f, 12, 8);
                SuperGhostMesh.cone(model, matrices.method_23760().method_23761(), new class_243(0, 0.4, 0), new class_243(0, -0.5, -0.4), 0.4, CYAN, 0.3f, 12);
                matrices.method_22909();
            }
            // The procedural shell writes position and colour only, so it is drawn with the
            // position-colour program rather than the pearl shader.
            RenderSystem.setShader(class_757::method_34540);
            class_286.method_43433(model.method_1326());
            // Returning here still runs the finally block; the shell has already been drawn.
            if (EnergyRenderer.shader == null) return;
            RenderSystem.setShader(() -> EnergyRenderer.shader);
            // additive blending: SRC_ALPHA, ONE
            RenderSystem.blendFunc(770, 1);
            // With additive blending and depth writes off, overlapping translucent layers brighten
            // each other instead of hiding each other.
            RenderSystem.depthMask(false);
            for (SuperGhostClient.Effect e : SuperGhostClient.EFFECTS.values()) {
                float time = e.age(ctx.tickDelta()) / 20.0f;
                // Uniforms are set per effect because each effect is flushed as its own buffer
                // with its own time.
                EnergyRenderer.shader.method_34582("Time").method_1251(time);
                EnergyRenderer.shader.method_34582("Mode").method_35649(3);
                class_287 tris = class_289.method_1348().method_1349();
                tris.method_1328(class_293.class_5596.field_27382, class_290.field_20887);
                org.joml.Matrix4f mat = matrices.method_23760().method_23761();
                for (int i = 0; i < 10; i++) {
                    SuperGhostClient.Ghost g = e.ghosts[i];
                    if (g.state == 0 || g.state == 4) continue;
                    class_243 pos = g.position(ctx.tickDelta());
                    // The frame is built from the ghost-to-camera vector, and its u axis gives
                    // ribbons their width direction.
                    EnergyRenderer.Frame f = new EnergyRenderer.Frame(cam.method_1020(pos));
                    if (g.state < 3) {
                        EnergyRenderer.billboard(tris, mat, f, pos, 1.12, CYAN, 0.12f);
                        EnergyRenderer.billboard(tris, mat, f, pos, 1.52, CYAN, 0.035f);
                        for (int j = 0; j < 7; j++) {
                            // Seven motes sit 2π/7 apart and turn 0.6 rad per time unit. Each
                            // sinks from -0.7 to -1.7 and wraps, staggered 0.16 per mote; for
                            // example, j = 0 at time 1 gives y = -1.05.
                            double a = j * Math.PI * 2.0 / 7.0 + time * 0.6, y = -0.7 - ((time * 0.35 + j * 0.16) % 1.0);
                            class_243 sp = pos.method_1031(Math.cos(a) * 0.32, y, Math.sin(a) * 0.26);
                            EnergyRenderer.billboard(tris, mat, f, sp, 0.22, CYAN, 0.09f);
                            class_243 streak = sp.method_1031(Math.cos(a + 0.6) * 0.13, 0.20, Math.sin(a + 0.6) * 0.13);
                            EnergyRenderer.ribbon(tris, mat, sp, streak, f.u, 0.035, CYAN, 0.14f);
                        }
                        class_243 last = null;
                        int k = 0;
                        for (class_243 pt : g.trail) {
                            k++;
                            // Fade grows linearly with the point's index: a four-point trail gives
                            // 0.25, 0.5, 0.75 and 1.0.
                            float fade = (float) k / Math.max(1, g.trail.size());
                            // Comparing squared distance skips the first point and any segment
                            // shorter than about 0.0032.
                            if (last != null && last.method_1025(pt) > 1.0e-5) {
                                EnergyRenderer.ribbon(tris, mat, last, pt, f.u, 0.13 * fade, CYAN, fade * 0.24f);
                                // The white core appears only where fade exceeds 0.65, which is
                                // segments three and four of a four-point trail.
                                if (fade > 0.65) EnergyRenderer.ribbon(tris, mat, last, pt, f.u, 0.025 * fade, WHITE, fade * 0.16f);
                            }
                            last = pt;
                        }
                    } else if (g.ended >= 0) {
                        // Age is measured in ticks since the ghost ended, made fractional by
                        // tickDelta.
                        float age = client.field_1687.method_8510() - g.ended + ctx.tickDelta();
                        float fade = (float) (1.0 - SuperGhostMath.smooth(age / 26.0f));
                        if (fade <= 0) continue;
                        double radius = 0.35 + SuperGhostMath.smooth(age / 14.0f) * 2.6;
                        float flash = (float) PresentationTimeline.impactFlash(age);
                        EnergyRenderer.billboard(tris, mat, f, pos, radius * 1.75, CYAN, fade * 0.22f);
                        EnergyRenderer.sphere(tris, mat, f, pos, radius * 0.60, WHITE, fade * 0.10f + flash * 0.30f);
                        EnergyRenderer.sphere(tris, mat, f, pos, radius, CYAN, fade * 0.09f);
                        // Ghosts within 96 blocks use 20 sparks and farther ones use 10, divided
                        // by the active budget with a floor of 6. For example, a near ghost with
                        // budget 3 gives 20/3 = 6.
                        int sparks = Math.max(6, (cam.method_1025(pos) > 96.0 * 96.0 ? 10 : 20) / PresentationBudget.active());
                        // sparks spread evenly over a sphere (golden-angle spiral)
                        for (int p = 0; p < sparks; p++) {
                            // Azimuth steps 2.399 rad per spark, offset 0.7 per ghost. y is spaced
                            // evenly between 1 and -1 (0.95 for p = 0 of 20), and pr keeps dir at
                            // unit length.
                            double az = p * 2.399d + i * 0.7, y = 1.0 - 2.0 * (p + 0.5) / sparks, pr = Math.sqrt(1.0 - y * y);
                            class_243 dir = new class_243(Math.cos(az) * pr, y, Math.sin(az) * pr), spark = pos.method_1019(dir.method_1021(age * 0.22));
                            EnergyRenderer.billboard(tris, mat, f, spark, 0.055, WHITE, fade * 0.80f);
                            // The tail reaches back to where the spark was 4 ticks earlier,
                            // clamped at the centre.
                            EnergyRenderer.ribbon(tris, mat, spark, pos.method_1019(dir.method_1021(Math.max(0, age - 4) * 0.22)), f.u, 0.018, CYAN, fade * 0.65f);
                        }
                    }
                }
                class_286.method_43433(tris.method_1326());
                EnergyRenderer.shader.method_34582("Mode").method_35649(2);
                class_287 rings = class_289.method_1348().method_1349();
                rings.method_1328(class_293.class_5596.field_27382, class_290.field_20887);
                // Rings follow g.head rather than the interpolated position, and only for ghosts
                // in state 3 that have an end time.
                for (SuperGhostClient.Ghost g : e.ghosts) if (g.state == 3 && g.ended >= 0) {
                    float age = client.field_1687.method_8510() - g.ended + ctx.tickDelta();
                    float f = (float) (1.0 - SuperGhostMath.smooth(age / 26.0f));
                    if (f > 0) {
                        // One ring lies horizontal and one faces the camera; their radii grow by
                        // 0.22 and 0.14 per tick.
                        EnergyRenderer.ring(rings, mat, new EnergyRenderer.Frame(new class_243(0, 1, 0)), g.head, 0.35 + age * 0.22, 0.035, CYAN, f * 0.80f);
                        EnergyRenderer.ring(rings, mat, new EnergyRenderer.Frame(cam.method_1020(g.head)), g.head, 0.20 + age * 0.14, 0.022, WHITE, f * 0.55f);
                    }
                }
                class_286.method_43433(rings.method_1326());
            }
        } finally {
            // This pop matches the push made before the camera translation.
            matrices.method_22909();
            RESET.method_1244();
            RenderSystem.depthMask(true); RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend();
            // Leaves a default shader bound for whatever renders next.
            RenderSystem.setShader(class_757::method_34541);
        }
    }
}
