/*
 * Draws every active dragon-fist effect each frame in three phases keyed to its age in ticks: a
 * charge-up before tick 50, a flying dragon from 50 to 108, and an impact burst after 108. For
 * each effect, render first draws the solid dragon body with the FusionCoreRenderer shader while
 * depth writes are on. It then draws additive energy geometry and a glow billboard with the
 * EnergyRenderer shader. Both shaders must already exist, and the render state they change is
 * restored in a finally block.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.DragonFistMath;
import dev.bigbang.PresentationTimeline;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_277;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.joml.Matrix4f;

public final class DragonFistRenderer {
    /**
     * RGB triples used for tinting; GOLD is the main energy colour and WHITE is used for
     * highlights and lightning.
     */
    private static final float[] GOLD = {1f, 0.63f, 0.08f};
    private static final float[] WHITE = {1f, 0.95f, 0.68f};
    private static final class_277 RESET = new class_277();

    public static void render(WorldRenderContext ctx) {
        // The method returns before touching the matrix stack when there is nothing to draw or
        // either shader has not been created yet, so no state needs restoring in that case.
        if (DragonFistClient.EFFECTS.isEmpty() || FusionCoreRenderer.shader == null || EnergyRenderer.shader == null) return;
        class_4587 ms = ctx.matrixStack(); class_243 cam = ctx.camera().method_19326();
        // Translating by the negated camera position lets all later geometry be given in world
        // coordinates.
        ms.method_22903(); ms.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);
        try { for (DragonFistClient.Effect e : DragonFistClient.EFFECTS.values()) {
            // t is age in seconds, at 20 ticks per second, and drives shader animation.
            float age = e.age(ctx.tickDelta()); float t = age / 20f;
            // life fades the body once age passes 108; at age 120.5 the argument is 0.5.
            double life = 1.0 - DragonFistMath.smooth((age - 108f) / 25f);
            // The body exists only from launch at tick 50 until life has almost reached zero.
            if (age >= 50f && life > 0.001) renderTube(ms, e, age, t, life, cam);
            // Blend factors 770 and 1 are GL_SRC_ALPHA and GL_ONE, so this pass is additive, and
            // it writes no depth so it cannot hide the body drawn before it.
            RenderSystem.setShader(() -> EnergyRenderer.shader); RenderSystem.enableBlend(); RenderSystem.blendFunc(770, 1); RenderSystem.depthMask(false); RenderSystem.disableCull();
            Matrix4f pose = ms.method_23760().method_23761(); double charge = DragonFistMath.smooth(age / 50f);
            EnergyRenderer.shader.method_34582("Time").method_1251(t); EnergyRenderer.shader.method_34582("Mode").method_35649(2);
            class_287 b = class_289.method_1348().method_1349(); b.method_1328(class_293.class_5596.field_27382, class_290.field_20887);
            // phases: charging before tick 50, flight until tick 108, impact afterwards
            if (age < 50f) renderCharge(b, pose, e, t, charge);
            else if (age < 108f) renderTrailRibbons(b, pose, e, age, t);
            else renderImpact(b, pose, e, age, t);
            // The first buffer is flushed in shader mode 2 before switching to mode 3 for the
            // glow, because each mode applies to a whole draw.
            class_286.method_43433(b.method_1326()); EnergyRenderer.shader.method_34582("Mode").method_35649(3); b.method_1328(class_293.class_5596.field_27382, class_290.field_20887);
            // The glow follows the fist: at the origin while charging, on the path during flight,
            // and at the contact point after impact. Its radius grows with charge, stays at 3 in
            // flight, and then widens by 0.17 per tick, reaching 5.4 at age 128. Impact alpha
            // fades over 46 ticks and adds a flash term.
            class_243 glow = age < 50f ? e.origin : age < 108f ? DragonFistMath.path(e.origin, e.contact, e.aim, age) : e.contact; EnergyRenderer.Frame f = new EnergyRenderer.Frame(cam.method_1020(glow)); double r = age < 50f ? 1 + charge * 2.2 : age < 108f ? 3 : 2 + (age - 108f) * 0.17; double a = age < 50f ? charge * 0.16 : age < 108f ? 0.18 : 0.18 * (1 - DragonFistMath.smooth((age - 108f) / 46f)) + PresentationTimeline.impactFlash(age - 108f) * 0.28;
            EnergyRenderer.billboard(b, pose, f, glow, r, GOLD, (float) a); class_286.method_43433(b.method_1326());
        } } finally { ms.method_22909(); RenderSystem.depthMask(true); RenderSystem.enableCull(); RESET.method_1244(); RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend(); RenderSystem.setShader(class_757::method_34541); }
    }

    private static void renderTube(class_4587 ms, DragonFistClient.Effect e, float age, float t, double life, class_243 cam) {
        // Unlike the energy passes, the body is opaque and depth-tested, so it hides what lies
        // behind it.
        RenderSystem.setShader(() -> FusionCoreRenderer.shader); FusionCoreRenderer.shader.method_34582("NormalMat").method_39978(ms.method_23760().method_23762());
        FusionCoreRenderer.shader.method_34582("Time").method_1251(t); FusionCoreRenderer.shader.method_34582("Halo").method_1251(0);
        RenderSystem.disableBlend(); RenderSystem.enableDepthTest(); RenderSystem.depthMask(true); RenderSystem.disableCull();
        class_287 b = class_289.method_1348().method_1349(); b.method_1328(class_293.class_5596.field_27382, class_290.field_1590);
        // ln stops the head at tick 108, the contact time. tail is the body length in ticks of
        // path, clamped to 1..44; at age 70 it is 20, and from ln 94 onward it is 44.
        double ln = Math.min(age, 108f); double tail = Math.min(44, Math.max(1, ln - 50f));
        // The tangent is taken from the path point 0.3 ticks behind the head, and the aim
        // direction replaces it when it is near zero.
        class_243 head = DragonFistMath.path(e.origin, e.contact, e.aim, ln); class_243 tan = head.method_1020(DragonFistMath.path(e.origin, e.contact, e.aim, ln - .3)).method_1029(); if (tan.method_1027() < 1.0E-2) tan = e.aim;
        DragonFistMesh mesh = new DragonFistMesh(b, ms.method_23760().method_23761(), head, tan, life); mesh.head(t);
        // squared distance within which the full-detail body is drawn
        double dmax = 90.0 * 90.0;
        // Full detail needs both a camera within 90 blocks and fewer than 3 active presentations.
        // It gives 70 segments with 14-sided rings, instead of 42 with 10.
        boolean detailed = cam.method_1025(head) < dmax && PresentationBudget.active() < 3; int steps = detailed ? 70 : 42;
        for (int i = 0; i < steps; i++) {
            // u0 and u1 measure distance back from the head, in path ticks.
            double u0 = tail * i / steps, u1 = tail * (i + 1) / steps;
            class_243 p0 = DragonFistMath.path(e.origin, e.contact, e.aim, ln - u0), p1 = DragonFistMath.path(e.origin, e.contact, e.aim, ln - u1);
            // The radius tapers to zero at the tail end through the 0.32 power, is scaled by life,
            // and ripples by ±4.5% along the body and over time.
            double r0 = DragonFistMath.bodyRadius(u0) * Math.pow(1 - u0 / tail, .32) * life * (1 + .045 * Math.sin(ln * .45 - u0 * .55));
            double r1 = DragonFistMath.bodyRadius(u1) * Math.pow(1 - u1 / tail, .32) * life * (1 + .045 * Math.sin(ln * .45 - u1 * .55));
            // Segments of near-zero length are skipped.
            if (p0.method_1025(p1) < 1.0E-6) continue;
            mesh.cone(p0, p1, r0, r1, DragonFistMesh.GOLD, detailed ? 14 : 10);
            // Scale rings go on every 2nd segment (4th at low detail), leaving out the first four
            // and the last two.
            if (i % (detailed ? 2 : 4) == 0 && i > 3 && i < steps - 2) {
                class_243 d = p0.method_1020(p1).method_1029(); DragonFistMesh sub = new DragonFistMesh(b, ms.method_23760().method_23761(), p0, d, life);
                // Dividing by life takes the life factor back out of r0 for this sub-mesh, which
                // was itself built with life. The floor of 0.001 stops a division by zero.
                for (int k = 0; k < 6; k++) { double ang = k * Math.PI * 2 / 6 + (i % 4) * .2, rr = r0 / Math.max(.001, life); sub.ellipsoid(Math.cos(ang) * rr, Math.sin(ang) * rr, 0, .16, .1, .22, k % 3 == 0 ? DragonFistMesh.LIGHT : DragonFistMesh.GOLD, 8); }
                sub.limb(0, r0 / life, 0, 0, r0 / life + .55 * (1 - u0 / tail), -.4, .17, .002, DragonFistMesh.LIGHT);
            }
            // Two claw pairs sit at fixed fractions of the body: segments 12 and 36 at 70 steps,
            // or 7 and 21 at 42.
            if (i == (int) (steps * .185) || i == (int) (steps * .515)) {
                class_243 d = p0.method_1020(p1).method_1029(); DragonFistMesh claw = new DragonFistMesh(b, ms.method_23760().method_23761(), p0, d, life);
                // Each side mirrors an upper and a lower arm limb and ends in three ivory talons.
                for (int side : new int[]{-1, 1}) { double off = r0 / life; claw.limb(side * off, -.2, 0, side * (off + 1), -.6, -.2, .22, .15, DragonFistMesh.GOLD); claw.limb(side * (off + 1), -.6, -.2, side * (off + 1.15), -1.15, .5, .15, .09, DragonFistMesh.GOLD); for (int k = 0; k < 3; k++) claw.limb(side * (off + 1.1 + k * .14), -1.13, .45, side * (off + 1.04 + k * .22), -1.35, 1.15, .07, .002, DragonFistMesh.IVORY); }
            }
        }
        class_286.method_43433(b.method_1326());
    }

    private static void renderCharge(class_287 b, Matrix4f pose, DragonFistClient.Effect e, float t, double c) {
        // The ground ring sits 1.45 below the origin and grows from radius 1 to 2.7 as charge
        // rises.
        EnergyRenderer.Frame f = new EnergyRenderer.Frame(new class_243(0, 1, 0)); EnergyRenderer.ring(b, pose, f, e.origin.method_1031(0, -1.45, 0), 1 + c * 1.7, .045, GOLD, (float) c * .7f);
        // Each of the 24 streaks cycles frac from 0 to 1, rising from 1.4 below the origin to 1.8
        // above it and fading as it climbs.
        for (int i = 0; i < 24; i++) { double ang = i * Math.PI * 2 / 24 + t * .5; double frac = (t * .55 + i * .17) % 1; double r = 1.3 + c * 1.2; class_243 p0 = e.origin.method_1031(Math.cos(ang) * r, -1.4 + frac * 3.2, Math.sin(ang) * r); class_243 p1 = p0.method_1031(0, .2 + c * .6, 0); EnergyRenderer.ribbon(b, pose, p0, p1, DragonFistMath.side(e.aim), .02 + c * .04, GOLD, (float) (c * (1 - frac) * .75)); }
        // Seeds 190 to 194 give each of the five bolts its own stable jitter.
        for (int i = 0; i < 5; i++) { double ang = i * Math.PI * 2 / 5 + t; class_243 p0 = e.origin.method_1031(Math.cos(ang) * 1.4, -1.3, Math.sin(ang) * 1.4); class_243 p1 = e.origin.method_1031(Math.cos(ang + .5) * .7, 2 + c, Math.sin(ang + .5) * .7); EnergyRenderer.lightning(b, pose, f, p0, p1, t, i + 190, .018, WHITE, (float) c * .55f); }
    }
    private static void renderTrailRibbons(class_287 b, Matrix4f pose, DragonFistClient.Effect e, float age, float t) {
        // A wide faint ribbon follows the flown path in 30 pieces, from the origin to the current
        // point.
        double end = Math.min(age, 108f); class_243 prev = e.origin; for (int i = 1; i <= 30; i++) { double u = 50 + (end - 50) * i / 30.0; class_243 p = DragonFistMath.path(e.origin, e.contact, e.aim, u); EnergyRenderer.ribbon(b, pose, prev, p, DragonFistMath.side(e.aim), .12, GOLD, .3f); prev = p; }
        // Three helical strands start 120° apart and twist 0.28 rad per tick of tail. Each strand
        // sits 0.1 outside the body radius and fades to zero at the tail. At age 50 the tail is 0,
        // so all points collapse to one.
        double tail = Math.min(44, end - 50); for (int strand = 0; strand < 3; strand++) { class_243 last = null; for (int i = 0; i <= 24; i++) { double d = tail * i / 24.0; double u = i / 24.0; class_243 p = DragonFistMath.path(e.origin, e.contact, e.aim, end - d); class_243 tan = p.method_1020(DragonFistMath.path(e.origin, e.contact, e.aim, end - d - .3)).method_1029(); EnergyRenderer.Frame f = new EnergyRenderer.Frame(tan.method_1027() < 1.0E-2 ? e.aim : tan); double ang = strand * Math.PI * 2 / 3 + d * .28; double rr = DragonFistMath.bodyRadius(d) * Math.pow(1 - u, .32) + .1; p = p.method_1019(f.u.method_1021(Math.cos(ang) * rr)).method_1019(f.v.method_1021(Math.sin(ang) * rr)); if (last != null) EnergyRenderer.ribbon(b, pose, last, p, f.u, .014, GOLD, (float) (.42 * (1 - u))); last = p; } }
    }
    private static void renderImpact(class_287 b, Matrix4f pose, DragonFistClient.Effect e, float age, float t) {
        double u = age - 108f; double fade = 1 - DragonFistMath.smooth(u / 46.0);
        // The impact frame faces the travel direction at arrival, sampled between ticks 107.5 and
        // 108.
        class_243 tan = DragonFistMath.path(e.origin, e.contact, e.aim, 108.0).method_1020(DragonFistMath.path(e.origin, e.contact, e.aim, 107.5)).method_1029(); EnergyRenderer.Frame f = new EnergyRenderer.Frame(tan.method_1027() < 1.0E-2 ? e.aim : tan);
        EnergyRenderer.Frame up = new EnergyRenderer.Frame(new class_243(0, 1, 0));
        // One ring faces along the travel direction, and a second lies flat 1 below the contact
        // point; both widen with ticks since impact and fade over 46 ticks.
        EnergyRenderer.ring(b, pose, f, e.contact, .7 + u * .36, .14, GOLD, (float) fade * .8f); EnergyRenderer.ring(b, pose, up, e.contact.method_1031(0, -1, 0), 1 + u * .5, .12, WHITE, (float) fade * .65f);
        // Integer division lowers the detail under load. With 1 active presentation there are 12
        // wisps and 12 segments; with 2 there are 6 and 6; from 3 there are 4 and 5.
        int wisps = Math.max(4, 12 / PresentationBudget.active()); int segs = Math.max(5, 12 / PresentationBudget.active());
        // The seed step is the golden angle, which spreads the wisps evenly. Each wisp spirals
        // outward along the frame's w axis, drifts upward over time, and thins and fades toward
        // its end.
        for (int i = 0; i < wisps; i++) { class_243 last = null; double seed = i * 2.399963, offset = .8 + i % 5 * .19; for (int s = 0; s <= segs; s++) { double k = s / (double) segs, ring = k * (1.8 + u * .1), ang = seed + k * (1.3 + i % 3 * .3) + u * .035, rr = (.35 + k * (.8 + u * .11)) * Math.sin(k * Math.PI * .82); class_243 p = e.contact.method_1019(f.u.method_1021(Math.cos(ang) * rr)).method_1019(f.v.method_1021(Math.sin(ang) * rr)).method_1019(f.w.method_1021(ring * offset)).method_1031(0, k * u * .012, 0); if (last != null) EnergyRenderer.ribbon(b, pose, last, p, f.u, .022 * (1 - k * .7), i % 4 == 0 ? WHITE : GOLD, (float) (fade * (1 - k) * .58)); last = p; } }
    }
}
