/*
 * Draws each active explosion effect in world space, then the block fragments those effects throw.
 * render enables additive blending and turns depth writes off. For each effect it moves the matrix
 * stack to the effect's centre relative to the camera and pushes shared uniforms into both
 * programs. It then draws either the charge stage (age under 100) or the released shell. Each
 * visual layer is its own quad batch: begin opens it with the program chosen by mode, and end
 * draws it. A finally block restores render state even if drawing throws.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.FinalExplosionMath;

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
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5944;
import net.minecraft.class_757;
import net.minecraft.class_7833;

import org.joml.Matrix4f;

/** World-space rendering for the Final Explosion: the charge stage, the
 *  released shell with its rings, lightning and dust, and block fragments. */
public final class FinalExplosionRenderer {
    /**
     * Assigned elsewhere; render returns at once unless both programs are non-null.
     */
    public static class_5944 shader;
    public static class_5944 volumeShader;
    private static final class_277 RESET = new class_277();

    /**
     * RGB triples in the 0..1 range, passed as colours to the EnergyRenderer primitives.
     */
    private static final float[] GOLD = {1.0f, .78f, .13f};
    private static final float[] WHITE = {1.0f, .99f, .92f};
    private static final float[] BLUE = {.32f, .73f, 1.0f};
    private static final float[] DUST = {.38f, .31f, .23f};
    private static final double TAU = Math.PI * 2.0;
    /**
     * Mode 0 selects the volume program and any other mode selects the plain one, with Time and
     * Mode uniforms set before the batch starts. Each batch comes from the same shared instance,
     * so it must reach end before begin is called again.
     */
    private static class_287 begin(float time, int mode) {
        var program = (mode == 0 ? volumeShader : shader);
        RenderSystem.setShader(() -> program);
        program.method_34582("Time").method_1251(time);
        program.method_34582("Mode").method_35649(mode);
        var b = class_289.method_1348().method_1349();
        b.method_1328(class_293.class_5596.field_27382, class_290.field_20887);
        return b;
    }


    /**
     * Finishes the batch and draws it with the program that begin bound.
     */
    private static void end(class_287 b) { class_286.method_43433(b.method_1326()); }

    /** Render every active explosion on the client. */
    public static void render(WorldRenderContext ctx) {
        if (shader == null || volumeShader == null || FinalExplosionClient.EFFECTS.isEmpty()) return;
        var m = ctx.matrixStack();
        var camera = ctx.camera().method_19326();
        RenderSystem.setShader(() -> shader);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(770, 1); //GL_SRC_ALPHA, GL_ONE — many additive light layers.
        RenderSystem.enableDepthTest();
        // Depth testing stays on so terrain still hides the effect, but depth writes are off so
        // overlapping additive layers do not cut each other out.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        try {
            for (var e : FinalExplosionClient.EFFECTS.values()) {
                // time is age in twentieths, e.g. age 50 gives time 2.5, which drives the Time
                // uniform and every animation phase below.
                float age = e.age(ctx.tickDelta()), time = age / 20f;
                float fade = (float) FinalExplosionMath.fade(age);
                if (fade <= 0f) continue;
                // The push here is balanced by the pop at the end of the loop body; the
                // faded-effect skip happens before the push, so it leaves the stack balanced.
                m.method_22903();
                m.method_22904(e.centre.field_1352 - camera.field_1352,
                        e.centre.field_1351 - camera.field_1351,
                        e.centre.field_1350 - camera.field_1350);
                var matrix = m.method_23760().method_23761();
                // Per-effect uniforms shared by both programs; the camera is
                // given relative to the explosion centre.
                for (var program : new class_5944[]{shader, volumeShader}) {
                    program.method_34582("Camera").method_1249(
                            (float) (camera.field_1352 - e.centre.field_1352),
                            (float) (camera.field_1351 - e.centre.field_1351),
                            (float) (camera.field_1350 - e.centre.field_1350));
                    program.method_34582("Fade").method_1251(fade);
                    program.method_34582("VolumeTransform").method_1250(matrix);
                    program.method_34582("Age").method_1251(age);
                    // High detail (28) is used only when the camera is within 160 of the centre
                    // and at most two presentations are active; otherwise detail is 16.
                    boolean cinematic = camera.method_1022(e.centre) <= 160.0 && PresentationBudget.active() <= 2;
                    program.method_34582("Detail").method_35649(cinematic ? 28 : 16);
                }
                var program = shader;
                // charge takes age/100, so its input runs from 0 to 1 over exactly the charge
                // stage.
                double charge = FinalExplosionMath.smooth(age / 100f);
                double radius = FinalExplosionMath.front(age, e.radius);
                // Both programs get the radius clamped to at least 0.1, e.g. a front of 0.02
                // uploads 0.1, so the shaders never see zero.
                program.method_34582("Radius").method_1251((float) Math.max(.1, radius));
                volumeShader.method_34582("Radius").method_1251((float) Math.max(.1, radius));
                var up = new EnergyRenderer.Frame(new class_243(0, 1, 0));

                if (age < 100f) { // charge stage: spiralling beams rising from below
                    var b = begin(time, 1);
                    // 26 beams evenly spaced around the axis, slowly rotating with time; beams 0,
                    // 4, 8 and so on are white, the rest gold.
                    for (int i = 0; i < 26; i++) {
                        // The input goes from 0 at age 76 to 1 at age 100, so the last 24 ticks of
                        // charging pull the beam radius in by up to 22%.
                        double collapse = FinalExplosionMath.smooth((age - 76f) / 24.0);
                        double a = TAU * i / 26.0 + time * .12;
                        double r = (.8 + charge * 1.0) * (1 - collapse * .22);
                        var last = new class_243(Math.cos(a) * r, -1.05, Math.sin(a) * r);
                        // Each beam is 12 ribbon segments rising from y=-1.05 by 3 + 3.5*charge,
                        // each drawn from the previous point to the next.
                        for (int s = 1; s <= 12; s++) {
                            double progress = s / 12.0;
                            double y = -1.05 + progress * (3.0 + charge * 3.5);
                            // At the top (progress 1) the sine term is 0 and the taper is 0.35, so
                            // the spiral radius is 0.55*0.35 of r, about 0.19r, and the beams
                            // converge near the axis.
                            double spiral = r * (.55 + Math.sin(progress * Math.PI) * .75) * (1 - progress * .65);
                            double angle = a + Math.sin(time * 5 + progress * 4 + i) * .13;
                            var point = new class_243(Math.cos(angle) * spiral, y, Math.sin(angle) * spiral);
                            EnergyRenderer.ribbon(b, matrix, last, point,
                                    new class_243(Math.cos(angle), 0, Math.sin(angle)),
                                    .035 + charge * .075, i % 4 == 0 ? WHITE : GOLD, .18f + (float) charge * .42f);
                            last = point;
                        }
                    }
                    end(b);

                    // Ground ring radius grows from 1.2 toward 5.0 as charge goes from 0 to 1.
                    b = begin(time, 2); // ground ring and rising lightning
                    EnergyRenderer.ring(b, matrix, up, new class_243(0, -1.06, 0), 1.2 + charge * 3.8,
                            .055, GOLD, .50f);
                    // Twelve bolts from near the ground ring up to a tighter, higher point offset
                    // by 0.7 radians; every third is blue, and their alpha scales with charge.
                    for (int i = 0; i < 12; i++) {
                        double a = TAU * i / 12.0 + time * .3, r = 1 + charge * 1.2;
                        EnergyRenderer.lightning(b, matrix, up,
                                new class_243(Math.cos(a) * r, -.9, Math.sin(a) * r),
                                new class_243(Math.cos(a + .7) * r * .4, 2.0 + charge * 3.0,
                                        Math.sin(a + .7) * r * .4),
                                time, i, .018 + charge * .028, i % 3 == 0 ? BLUE : WHITE, .75f * (float) charge);
                    }
                    end(b);

                    b = begin(time, 3); // rising dust
                    for (int i = 0; i < 54; i++) {
                        // Angles step by a fixed increment per particle, and the radius cycles
                        // through seven values from 1.5 to 3.66 (1.5 + 6*0.36).
                        double a = i * 2.39996, r = 1.5 + i % 7 * .36;
                        // The fractional part wraps from 1 back to 0, so each particle loops
                        // upward, and the loop height stretches to 5.5 at full charge.
                        double y = ((time * .38 + i * .113) % 1.0) * (1 + charge * 4.5);
                        var point = new class_243(Math.cos(a) * r, -1 + y, Math.sin(a) * r);
                        // Each particle's frame is built from the camera and the particle's world
                        // position (centre plus offset), so every billboard faces the viewer
                        // individually.
                        EnergyRenderer.billboard(b, matrix,
                                new EnergyRenderer.Frame(camera.method_1020(e.centre.method_1019(point))),
                                point, .025 + i % 4 * .018, DUST, .38f * (float) charge);
                    }
                    end(b);
                } else if (radius > .01) { // release
                    double shellAge = age - 100f;
                    var toCamera = camera.method_1020(e.centre);
                    // Camera-facing quad for the volume shader.
                    var frame = new EnergyRenderer.Frame(toCamera);
                    // The same axes used for the shell quad are uploaded so the volume shader
                    // works in the quad's own orientation.
                    volumeShader.method_34582("BillboardRight").method_1249(
                            (float) frame.u.field_1352, (float) frame.u.field_1351, (float) frame.u.field_1350);
                    volumeShader.method_34582("BillboardUp").method_1249(
                            (float) frame.v.field_1352, (float) frame.v.field_1351, (float) frame.v.field_1350);
                    var b = begin(time, 0);
                    EnergyRenderer.billboard(b, matrix, frame, class_243.field_1353,
                            radius * 1.28, WHITE, fade);
                    end(b);
                    b = begin(time, 2);
                    // Two ground rings slightly wider than the shell (1.18 and 1.23 times the
                    // radius), with widths growing as the radius grows.
                    EnergyRenderer.ring(b, matrix, up, new class_243(0, -1, 0), radius * 1.18,
                            .17 + radius * .008, WHITE, fade * .45f);
                    EnergyRenderer.ring(b, matrix, up, new class_243(0, -.93, 0), radius * 1.23,
                            .40 + radius * .016, GOLD, fade * .18f);
                    // A few branching strokes around the shell.
                    for (int i = 0; i < 18; i++) {
                        double azimuth = TAU * i / 18.0 + time * .22;
                        double to = azimuth + Math.sin(time * 2 + i) * .17;
                        var start = new class_243(Math.cos(azimuth) * radius * .82,
                                .15 + radius * .12, Math.sin(azimuth) * radius * .82);
                        var end = new class_243(Math.cos(to) * radius * (1.10),
                                .30 + Math.sin(i * 8 + time) * radius * .16, Math.sin(to) * radius * (1.10));
                        // The index argument runs 66 to 83, so it never repeats the 0 to 11 used
                        // by the charge-stage bolts.
                        EnergyRenderer.lightning(b, matrix, up, start, end, time, i + 66,
                                .028 + radius * .0014, WHITE, fade * .55f);
                    }
                    end(b);
                    b = begin(time, 3);
                    // Dust count is 72 split across active presentations with a floor of 16: one
                    // active gives 72, three give 24, five give 14, raised to 16. The inner max
                    // avoids division by zero.
                    int dustBudget = Math.max(16, 72 / Math.max(1, PresentationBudget.active()));
                    for (int i = 0; i < dustBudget; i++) {
                        // Distance swings between 0.65 and 1.15 of the radius, keeping the dust
                        // near the shell edge.
                        double azimuth = i * 2.39996, distance = radius * (.90 + .25 * Math.sin(i * 81));
                        double height = .40 + Math.abs(Math.sin(i * 43 + time * .4)) * (2.0 + radius * .19);
                        var point = new class_243(Math.cos(azimuth) * distance, height - 1.0,
                                Math.sin(azimuth) * distance);
                        EnergyRenderer.billboard(b, matrix,
                                new EnergyRenderer.Frame(camera.method_1020(e.centre.method_1019(point))),
                                point, .45 + radius * .04, DUST, fade * .22f);
                    }
                    end(b);
                }
                m.method_22909();
            }
            // Fragments are drawn after every effect's layers, under the same blend and depth
            // state, before the finally block restores it.
            renderFragments(ctx, camera);
        } finally {
            RenderSystem.depthMask(true); RenderSystem.enableCull(); RESET.method_1244();
            RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend(); RenderSystem.setShader(class_757::method_34541);
        }
    }

    /** Real block fragments launched outward from their source while spinning.
     *  This never creates block entities or collisions. */
    private static void renderFragments(WorldRenderContext ctx, class_243 camera) {
        var client = class_310.method_1551();
        var consumer = client.method_22940().method_23000();
        // One counter is shared by all effects, so at most 32 fragments are drawn per frame. Each
        // break leaves only the current effect's list, and once the counter is spent, later
        // effects break on their first eligible fragment.
        int used = 32;
        for (var effect : FinalExplosionClient.EFFECTS.values()) {
            int index = -1;
            for (var fragment : effect.fragments) {
                index++;
                var source = class_243.method_24953(fragment.position());
                // Outward direction is horizontal only: the vertical component is zeroed before
                // normalising.
                var direction = source.method_1020(effect.centre).method_18805(1, 0, 1).method_1029();
                // launchAge is the time since the expanding front reached this fragment's distance
                // from the centre.
                double launchAge = effect.age(ctx.tickDelta())
                        - FinalExplosionMath.contactAge(source.method_1022(effect.centre), effect.radius);
                // Fragments are skipped before launch, after 70 ticks, or when the squared camera
                // distance exceeds 25600, which is 160 squared, the same range as the detail
                // check.
                if (launchAge < 0.0 || launchAge > 70.0 || source.method_1025(camera) > 25600) continue;
                if (used-- <= 0 || !PresentationBudget.fragment()) break;
                // Horizontal speed is 0.13 to 0.19 per tick depending on index%4. The height
                // follows 0.30t - 0.006t², peaking at 3.75 at t=25, returning to 0 at t=50 and
                // reaching -8.4 at t=70.
                var position = source.method_1019(direction.method_1021(launchAge * (.13 + index % 4 * .02)))
                        .method_1031(0, launchAge * .30 - launchAge * launchAge * .006, 0);
                // Scale is 0.34 until the input reaches 0, from age 52, and shrinks as the input
                // rises to 1 at age 70.
                float scale = (float) (.34 * (1 - FinalExplosionMath.smooth((launchAge - 52.0) / 18.0)));
                var matrices = ctx.matrixStack(); matrices.method_22903(); matrices.method_22904(
                        position.field_1352 - camera.field_1352,
                        position.field_1351 - camera.field_1351,
                        position.field_1350 - camera.field_1350);
                matrices.method_22907(class_7833.field_40716.rotationDegrees((float) (launchAge * (4 + index % 3))));
                matrices.method_22907(class_7833.field_40718.rotationDegrees((float) (launchAge * 3)));
                matrices.method_22905(scale, scale, scale);
                // Applied after the rotations and scale, this shift centres the unit block model
                // on the pivot, so it spins about its middle rather than a corner.
                matrices.method_22904(-.5, -.5, -.5);
                client.method_1541().method_3353(fragment.state(), matrices, consumer,
                        15_728_880, class_4608.field_21444);
                matrices.method_22909();
            }
        }
        // The buffer is flushed once after all fragments, not per fragment.
        consumer.method_22993();
    }
}
