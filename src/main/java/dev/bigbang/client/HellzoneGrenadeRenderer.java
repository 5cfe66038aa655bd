/*
 * Draws every grenade effect in HellzoneGrenadeClient.EFFECTS in world space each frame, taking
 * positions and timing curves from HellzoneGrenadeMath. render shifts the matrix stack by the
 * negative camera position and sets depth, cull and blend state. Each effect then takes one of two
 * branches by age: below 180 ticks it draws orbs, trails, charge spirals and hold rings, and from
 * 180 on it draws the burst, rings, sparks, dust and terrain chunks. Every batch is opened with
 * begin and drawn with end, the shared detail level thins the loops, and a finally block puts the
 * render state back.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.HellzoneGrenadeMath;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_277;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_4587;
import net.minecraft.class_5944;
import net.minecraft.class_757;

import org.joml.Matrix4f;

/** Renders the grenade orbs, their trails and the detonation effects. */
public final class HellzoneGrenadeRenderer {
    /**
     * These three programs are public and assigned outside this class; render draws nothing until
     * all of them are non-null.
     */
    public static class_5944 shader;
    public static class_5944 orbShader;
    public static class_5944 dustShader;
    private static final class_277 RESET = new class_277();
    /**
     * Reset at the start of each render from PresentationBudget.active() and clamped to at least
     * 1. It divides segment counts and is the stride of the terrain loop, so it must stay
     * positive.
     */
    private static int detail = 1;
    /**
     * RGB triples in the 0 to 1 range, passed as colours to EnergyRenderer.
     */
    private static final float[] GOLD = {1.0F, 0.68F, 0.08F};
    private static final float[] WHITE = {1.0F, 0.97F, 0.73F};
    private static final float[] GREEN = {0.39F, 0.9F, 0.2F};
    private static final float[] DUST = {0.34F, 0.25F, 0.16F};

    /**
     * Binds the program, uploads its Time and Mode uniforms and starts a buffer. In render every
     * begin is followed by end before the next begin.
     */
    private static class_287 begin(class_5944 program, float time, int mode) {
        RenderSystem.setShader(() -> program);
        program.method_34582("Time").method_1251(time);
        program.method_34582("Mode").method_35649(mode);
        class_287 b = class_289.method_1348().method_1349();
        b.method_1328(class_293.class_5596.field_27382, class_290.field_20887);
        return b;
    }

    /**
     * Draws everything that was added to the buffer since the matching begin.
     */
    private static void end(class_287 b) {
        class_286.method_43433(b.method_1326());
    }

    public static void render(WorldRenderContext ctx) {
        if (shader == null || orbShader == null || dustShader == null || HellzoneGrenadeClient.EFFECTS.isEmpty()) return;

        class_4587 m = ctx.matrixStack();
        class_243 camera = ctx.camera().method_19326();
        m.method_22903();
        // After this translation, world coordinates passed to EnergyRenderer land relative to the
        // camera. The push above is undone by the pop in the finally block.
        m.method_22904(-camera.field_1352, -camera.field_1351, -camera.field_1350);
        Matrix4f matrix = m.method_23760().method_23761();

        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // Depth testing stays on while depth writes are off, so terrain hides the effects but the
        // effects do not hide each other.
        RenderSystem.depthMask(false);
        RenderSystem.blendFunc(770, 1);

        detail = Math.max(1, PresentationBudget.active());

        try {
            for (HellzoneGrenadeClient.Effect e : HellzoneGrenadeClient.EFFECTS.values()) {
                // Skips effects farther than 240 blocks from the camera, compared against 240
                // squared.
                if (e.origin.method_1025(camera) > 240.0 * 240.0) continue;
                float age = e.age(ctx.tickDelta());
                float time = age / 20.0F;
                float fade = (float) HellzoneGrenadeMath.fade(age);
                if (fade <= 0.0F) continue;
                EnergyRenderer.Frame up = new EnergyRenderer.Frame(new class_243(0, 1, 0));

                // Age 180 is the dividing point: before it the orb phase is drawn, and from it on
                // the detonation phase is drawn.
                if (age < 180.0F) {
                    // Orbs use the default blend. The blend function is set back to 770, 1 before
                    // the trails are drawn.
                    RenderSystem.defaultBlendFunc();
                    class_287 b = begin(orbShader, time, 0);
                    for (int i = 0; i < 30; i++) {
                        // Orbs are staggered: orb i does not appear until age reaches birth(i).
                        if (age < HellzoneGrenadeMath.birth(i)) continue;
                        class_243 p = HellzoneGrenadeMath.orb(e.origin, e.contact, e.aim, i, age);
                        double r = HellzoneGrenadeMath.orbRadius(age, i);
                        double command = HellzoneGrenadeMath.smooth((age - 156.0F) / 10.0F);
                        // Shrinks the orbs as command rises after age 156. When command is 1 the
                        // radius is 88 percent of normal.
                        r *= 1.0 - command * 0.12;
                        EnergyRenderer.billboard(b, matrix, new EnergyRenderer.Frame(camera.method_1020(p)), p, r * 2.7, GOLD, 0.9F);
                    }
                    // The hand glows last 105 ticks. Their size rises with age/35 and falls away
                    // again after age 95.
                    if (age < 15 + 35 + 55) {
                        double power = HellzoneGrenadeMath.smooth(age / 35.0F) * (1.0 - HellzoneGrenadeMath.smooth((age - 95.0F) / 10.0F));
                        for (int i = 0; i < 2; i++) {
                            class_243 p = HellzoneGrenadeMath.hand(e.origin, e.aim, i);
                            EnergyRenderer.billboard(b, matrix, new EnergyRenderer.Frame(camera.method_1020(p)), p, 0.55 * power, GOLD, 0.8F);
                        }
                    }
                    end(b);

                    RenderSystem.blendFunc(770, 1);
                    b = begin(shader, time, 1);
                    for (int i = 0; i < 30; i++) {
                        double born = HellzoneGrenadeMath.birth(i);
                        // An orb's trail is shown for its first 36 ticks, hidden until age 156 and
                        // then shown again. For example, with born 20 it is visible from age 20 to
                        // 55 and from 156 until 180.
                        if (age < born || age >= born + 36.0 && age < 156.0F) continue;
                        // With detail 1 there are 8 segments, with detail 2 there are 4, and with
                        // detail 3 there are 3, because 8/3 is 2 and the minimum is 3.
                        int steps = Math.max(3, 8 / detail);
                        // The trail follows the last 8 ticks of the orb's path, clamped at its
                        // birth. For age 50 and born 20, the samples run from age 42 to age 50.
                        class_243 last = HellzoneGrenadeMath.orb(e.origin, e.contact, e.aim, i, Math.max(born, age - 8.0F));
                        for (int j = 1; j <= steps; j++) {
                            double portion = j / (double) steps;
                            double trailAge = Math.max(born, age - 8.0F + 8.0 * portion);
                            class_243 p = HellzoneGrenadeMath.orb(e.origin, e.contact, e.aim, i, trailAge);
                            // Segments of almost zero length are skipped, although last still
                            // advances.
                            if (last.method_1025(p) > 1.0e-5) {
                                EnergyRenderer.Frame f = new EnergyRenderer.Frame(camera.method_1020(p));
                                // A wide gold ribbon and a thin white core are drawn together.
                                // Both grow wider and more opaque toward the head of the trail,
                                // where portion is 1.
                                EnergyRenderer.ribbon(b, matrix, last, p, f.u, 0.03 + portion * 0.048, GOLD, (float) (0.1 + portion * 0.272));
                                EnergyRenderer.ribbon(b, matrix, last, p, f.u, 0.009 + portion * 0.008, WHITE, (float) (0.2 + portion * 0.28));
                            }
                            last = p;
                        }
                    }
                    // Eight spiral strands rise around the origin during the first 40 ticks, while
                    // charge builds.
                    if (age < 40) {
                        double charge = HellzoneGrenadeMath.smooth(age / 35.0F);
                        for (int i = 0; i < 8; i++) {
                            double a = (Math.PI * 2.0 * i / 8) + time * 0.55;
                            class_243 last = e.origin.method_1031(Math.cos(a) * 0.6, -1.4, Math.sin(a) * 0.6);
                            for (int j = 1; j <= 10; j++) {
                                double h = j / 10.0;
                                double theta = a + h * 2.7 + Math.sin(time * 2.0F + h * 5.0 + i) * 0.16;
                                // The strand radius bulges and then narrows. At h=0 it is 0.6, at
                                // h=0.5 it is (0.6+0.45)*0.7, which is 0.735, and at h=1 it is
                                // 0.24.
                                double r = (0.6 + Math.sin(h * Math.PI) * 0.45) * (1.0 - h * 0.6);
                                class_243 p = e.origin.method_1031(Math.cos(theta) * r, -1.4 + h * (1.7 + charge * 0.75), Math.sin(theta) * r);
                                // Strands 0 and 4 are green and the rest are gold. Width scales
                                // with the square root of charge, so the strands thicken quickly
                                // at first.
                                EnergyRenderer.ribbon(b, matrix, last, p, new class_243(Math.cos(theta), 0, Math.sin(theta)), (0.022 + 0.043 * (1.0 - h)) * Math.sqrt(charge), i % 4 == 0 ? GREEN : GOLD, (float) (charge * 0.3 * (1.0 - h * 0.45)));
                                last = p;
                            }
                        }
                    }
                    end(b);

                    // From age 134, each orb is circled by a white loop. hold fades the loop in
                    // over about 9 ticks.
                    if (age >= 134) {
                        b = begin(shader, time, 1);
                        double hold = HellzoneGrenadeMath.smooth((age - 134.0F) / 9.0F);
                        double command = HellzoneGrenadeMath.smooth((age - 156.0F) / 10.0F);
                        for (int i = 0; i < 30; i++) {
                            class_243 p = HellzoneGrenadeMath.orb(e.origin, e.contact, e.aim, i, age);
                            EnergyRenderer.Frame axis = new EnergyRenderer.Frame(e.contact.method_1020(p));
                            class_243 last = null;
                            int steps = Math.max(4, 9 / detail);
                            for (int j = 0; j <= steps; j++) {
                                // Each loop spans 3.1 radians, just under half a turn, around the
                                // axis from the contact point to the orb, and it rotates with
                                // time.
                                double a = time * 2.8 + i * 0.73 + (j / (double) steps) * 3.1;
                                class_243 q = p.method_1019(axis.at(Math.cos(a) * 0.41, Math.sin(a) * 0.41, Math.sin(a * 1.7) * 0.055));
                                if (last != null) EnergyRenderer.ribbon(b, matrix, last, q, axis.w, 0.012, WHITE, (float) (hold * 0.26));
                                last = q;
                            }
                            // Once command rises after age 156, a white ribbon runs from each orb
                            // toward the contact point. Its end fraction grows from 0.16 to 0.38.
                            if (command > 0) {
                                class_243 flow = p.method_35590(e.contact, 0.16 + command * 0.22);
                                EnergyRenderer.ribbon(b, matrix, p, flow, new EnergyRenderer.Frame(camera.method_1020(p)).u, 0.012 + command * 0.013, WHITE, (float) (command * 0.3));
                            }
                        }
                        end(b);
                    }
                } else {
                    // t counts ticks since detonation. blast fades from 1 toward 0 over roughly
                    // the first 24 ticks.
                    double t = age - 180.0F;
                    double radius = HellzoneGrenadeMath.shockRadius(age);
                    double blast = 1.0 - HellzoneGrenadeMath.smooth(t / 24.0);
                    EnergyRenderer.Frame facing = new EnergyRenderer.Frame(camera.method_1020(e.contact));
                    class_287 b = begin(shader, time, 0);
                    for (int i = 0; i < 18; i++) {
                        double a = i * 2.39996;
                        // yy steps evenly from near 1 to near -1, and the angle steps by 2.39996
                        // radians, which spreads the points over a unit sphere. For i=0 of 18, yy
                        // is 0.944 and rr is 0.33.
                        double yy = 1.0 - 2.0 * (i + 0.5) / 18.0;
                        double rr = Math.sqrt(1.0 - yy * yy);
                        class_243 offset = new class_243(Math.cos(a) * rr, yy, Math.sin(a) * rr);
                        // The burst shell starts at radius 1 and grows by 0.12 per tick, capped at
                        // 4 total from t=25 onward.
                        class_243 p = e.contact.method_1019(offset.method_1021(1.0 + Math.min(3.0, t * 0.12)));
                        EnergyRenderer.billboard(b, matrix, new EnergyRenderer.Frame(camera.method_1020(p)), p, (0.5 + t * 0.055) * blast, GOLD, (float) (blast * 0.43));
                    }
                    end(b);

                    b = begin(shader, time, 2);
                    // Two flat rings grow with shockRadius just below the contact point. A third
                    // ring faces the camera.
                    EnergyRenderer.ring(b, matrix, up, e.contact.method_1031(0, -0.65, 0), 0.3 + radius, 0.065 + radius * 0.016, WHITE, fade * 0.64F);
                    EnergyRenderer.ring(b, matrix, up, e.contact.method_1031(0, -0.58, 0), 0.5 + radius * 1.12, 0.12 + radius * 0.025, GOLD, fade * 0.25F);
                    EnergyRenderer.ring(b, matrix, facing, e.contact, 0.4 + radius * 0.64, 0.035, WHITE, fade * 0.28F);
                    end(b);

                    b = begin(shader, time, 1);
                    // Sets the spark count. Detail 1 gives 64, detail 4 gives 16, and detail 8
                    // gives only 8, so the minimum of 12 is used.
                    int count = Math.max(12, 64 / detail);
                    for (int i = 0; i < count; i++) {
                        double a = i * 2.39996;
                        double yy = 1.0 - 2.0 * (i + 0.5) / count;
                        double rr = Math.sqrt(1.0 - yy * yy);
                        double speed = 0.2 + (i % 7) * 0.022;
                        // The vertical component is always at least 0.1, so every spark travels
                        // upward as well as outward.
                        class_243 dir = new class_243(Math.cos(a) * rr, Math.abs(yy) * 0.7 + 0.1, Math.sin(a) * rr);
                        class_243 p = e.contact.method_1019(dir.method_1021(t * speed));
                        // Each spark is a ribbon from its current position to where it was 4 ticks
                        // earlier, clamped at t=0, so it reads as a streak.
                        EnergyRenderer.ribbon(b, matrix, p, e.contact.method_1019(dir.method_1021(Math.max(0, t - 4.0) * speed)), facing.u, 0.014 + (i % 3) * 0.004, WHITE, fade * 0.6F);
                    }
                    end(b);

                    // The dust layers use the default blend, and the 770, 1 blend is set back at
                    // the end of this branch.
                    RenderSystem.defaultBlendFunc();
                    b = begin(dustShader, time, 4);
                    // The central cloud grows from size 3.5 to 6, reaching the cap at about
                    // t=20.8. It fades with blast.
                    EnergyRenderer.billboard(b, matrix, facing, e.contact.method_1031(0, 0.35, 0), 3.5 + Math.min(2.5, t * 0.12), GOLD, (float) (blast * 0.93));
                    for (int i = 0; i < 5; i++) {
                        double a = i * 2.39996;
                        double r = 1.2 + Math.min(1.7, t * 0.075);
                        class_243 p = e.contact.method_1031(Math.cos(a) * r, 0.25 + (i % 3) * 0.55 + t * 0.035, Math.sin(a) * r);
                        EnergyRenderer.billboard(b, matrix, new EnergyRenderer.Frame(camera.method_1020(p)), p, 1.4 + t * 0.025, GOLD, (float) (blast * 0.34));
                    }
                    end(b);

                    b = begin(dustShader, time, 3);
                    int count1 = Math.max(6, 32 / detail);
                    for (int i = 0; i < count1; i++) {
                        double a = i * 2.39996;
                        double speed = 0.070 + (i % 6) * 0.018;
                        double travel = t * speed;
                        // The dust height rises steadily with t. Its base is spread across five
                        // levels by i%5.
                        double h = Math.max(0.0, 0.45 + (i % 5) * 0.26 + t * 0.035);
                        class_243 p = e.contact.method_1031(Math.cos(a) * travel, h - 0.65, Math.sin(a) * travel);
                        EnergyRenderer.billboard(b, matrix, new EnergyRenderer.Frame(camera.method_1020(p)), p, 0.55 + t * 0.024 + (i % 4) * 0.12, DUST, fade * 0.22F * (float) HellzoneGrenadeMath.smooth(t / 8.0));
                    }
                    end(b);

                    b = begin(dustShader, time, 5);
                    // Stepping by detail draws every patch at detail 1 and every second patch at
                    // detail 2.
                    for (int i = 0; i < e.terrain.size(); i += detail) {
                        HellzoneGrenadeClient.TerrainPatch evidence = e.terrain.get(i);
                        class_243 radial = evidence.source().method_1020(e.contact);
                        // The outward direction is horizontal, pointing from the contact point
                        // toward the patch's source.
                        class_243 outward = new class_243(radial.field_1352, 0, radial.field_1350).method_1029();
                        double speed = 0.070 + (i % 6) * 0.028;
                        // The chunk height follows a parabola. For i%5==0 it is 0.1t-0.0028t²,
                        // which peaks near t=18, and the chunk is dropped once it falls below
                        // -0.6, at about t=41.
                        double h = t * (0.1 + (i % 5) * 0.025) - t * t * 0.0028;
                        if (h < -0.6) continue;
                        class_243 p = evidence.source().method_1019(outward.method_1021(t * speed)).method_1031(0, h, 0);
                        double size = 0.045 + (i % 5) * 0.025;
                        chunk(b, matrix, p, size, time + i, fade, evidence.tint());
                    }
                    end(b);
                    RenderSystem.blendFunc(770, 1);
                }
            }
        } finally {
            // Runs even if drawing throws, so the matrix push, depth mask, cull, blend and shader
            // never leak into later rendering.
            m.method_22909();
            RESET.method_1244();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShader(class_757::method_34541);
        }
    }

    /**
     * Draws a small tinted cube of half-size r centred on p. The cube is oriented by a frame that
     * turns with angle, so each chunk tumbles over time.
     */
    private static void chunk(class_287 b, Matrix4f m, class_243 p, double r, double angle, float alpha, float[] material) {
        EnergyRenderer.Frame f = new EnergyRenderer.Frame(new class_243(Math.sin(angle), 0.6, Math.cos(angle)));
        class_243[] v = new class_243[8];
        // Bits 0, 1 and 2 of i pick the sign along each frame axis, which yields all eight corners
        // exactly once.
        for (int i = 0; i < 8; i++) v[i] = p.method_1019(f.at((i & 1) == 0 ? -r : r, (i & 2) == 0 ? -r : r, (i & 4) == 0 ? -r : r));
        int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
        for (int i = 0; i < 6; i++) {
            int[] q = faces[i];
            // Each face gets a fixed brightness from 0.45 to 0.75, so the six faces of a cube stay
            // distinguishable.
            float shade = 0.45F + i * 0.06F;
            float[] tint = {shade * material[0], shade * material[1], shade * material[2]};
            EnergyRenderer.quad(b, m, v[q[0]], v[q[1]], v[q[2]], v[q[3]], tint, alpha, 0, 0, 1, 1);
        }
    }
}
