/*
 * Draws the stardust breaker visuals for every live effect each frame, choosing what to draw by
 * effect age: a charging phase below 60 ticks, a travel phase from 60 to 92, and an impact phase
 * after that. For each effect it first draws a core orb with this class's own shader while age is
 * below 92. It then fills an additive batch from EnergyRenderer with ribbons and rings, and a
 * second batch with glow billboards, sparks and, for confirmed lethal hits, drifting motes. Mote
 * lists are generated once per effect id from the target UUID hash and kept in MOTES until that
 * effect disappears. The matrix push and every GL state change are undone in the finally block.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.BigBangMod;
import dev.bigbang.PresentationTimeline;
import dev.bigbang.StardustBreakerMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_277;
import net.minecraft.class_286;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_4587;
import net.minecraft.class_5944;
import net.minecraft.class_757;

import org.joml.Matrix4f;

public final class StardustBreakerRenderer {
    public static class_5944 shader;
    /**
     * RGB triples used for billboard and ring colours.
     */
    private static final float[] WHITE = {0.94F, 0.94F, 1.0F};
    private static final float[] LAVENDER = {0.49F, 0.36F, 1.0F};
    private static final class_277 RESET = new class_277();

    /**
     * local is an offset inside the target's width and height box, birth and life are in ticks
     * measured from age 92, phase is a starting angle in radians, and size is the billboard size
     * before scaling.
     */
    private record Mote(class_243 local, double birth, double life, double phase, double size) {}
    private static final Map<UUID, List<Mote>> MOTES = new HashMap<>();

    /**
     * Seeding Random with the target UUID hash gives the same layout for the same target. The
     * count follows visualQuality at creation (2 gives 1050, 1 gives 620, anything else 260) and
     * does not change until the list is discarded.
     */
    private static List<Mote> motes(StardustBreakerClient.Effect e) {
        return MOTES.computeIfAbsent(e.id, id -> {
            var random = new Random(e.targetUuid.hashCode());
            var list = new ArrayList<Mote>();
            int count = BigBangMod.CONFIG.visualQuality == 2 ? 1050 : BigBangMod.CONFIG.visualQuality == 1 ? 620 : 260;
            for (int i = 0; i < count; i++) {
                double x = (random.nextDouble() - .5) * e.width;
                double y = random.nextDouble() * e.height;
                double z = (random.nextDouble() - .5) * e.width;
                // Three of every four motes are pushed onto a face of the box: i % 6 of 0 goes to
                // the bottom, 1 to the top, 2 or 3 to an x side, and 4 or 5 to a z side. For
                // example i = 7 has 7 % 4 = 3 and 7 % 6 = 1, so it sits on the top face, while i =
                // 8 stays inside.
                if (i % 4 != 0) {
                    switch (i % 6) {
                        case 0 -> y = 0;
                        case 1 -> y = e.height;
                        case 2, 3 -> x = (random.nextBoolean() ? -.5 : .5) * e.width;
                        default -> z = (random.nextBoolean() ? -.5 : .5) * e.width;
                    }
                }
                // birth falls in 6..33 ticks, life in 34..70, phase in 0..2π, and size in
                // .012..040.
                list.add(new Mote(
                        new class_243(x, y, z),
                        6 + random.nextDouble() * 27,
                        34 + random.nextDouble() * 36,
                        random.nextDouble() * Math.PI * 2,
                        .012 + random.nextDouble() * .028
                ));
            }
            return list;
        });
    }

    public static void render(WorldRenderContext ctx) {
        // Drops every cached mote list when a shader is missing or nothing is live, so lists never
        // outlive their effects.
        if (shader == null || EnergyRenderer.shader == null || StardustBreakerClient.EFFECTS.isEmpty()) {
            MOTES.clear();
            return;
        }
        // Discards mote lists for effects that have ended while keeping those still playing.
        MOTES.keySet().retainAll(StardustBreakerClient.EFFECTS.keySet());

        class_4587 ms = ctx.matrixStack();
        var camera = ctx.camera().method_19326();
        ms.method_22903();
        // Translating by the negative camera position lets every later call pass world
        // coordinates. m is captured once here and shared by all effects.
        ms.method_22904(-camera.field_1352, -camera.field_1351, -camera.field_1350);
        Matrix4f m = ms.method_23760().method_23761();

        try {
            for (StardustBreakerClient.Effect e : StardustBreakerClient.EFFECTS.values()) {
                float age = e.age(ctx.tickDelta());
                float s = age / 20f;
                double charge = StardustBreakerMath.smooth(age / 60f);
                double fade = StardustBreakerMath.fade(age);
                // Effects that have fully faded are skipped before any state change or geometry.
                if (fade <= 0) continue;
                // Builds the mote list during flight, so the impact pass usually finds it already
                // cached.
                if (age < 92) motes(e);

                // While charging, the core follows the hand; from age 60 it follows the flight
                // path toward contact.
                class_243 core = age < 60
                        ? StardustBreakerMath.hand(e.eye, e.aim, age, e.right)
                        : StardustBreakerMath.path(e.origin, e.contact, e.aim, age);
                // The radius grows from .13 at zero charge to .41 at full charge, with a pulse of
                // ±1.6% from the sine term.
                double radius = (.13 + .28 * charge) * (1 + .016 * Math.sin(age * .30));

                RenderSystem.enableDepthTest();
                RenderSystem.disableCull();
                // Depth testing stays on, but depth writes are off so overlapping translucent
                // layers do not hide each other.
                RenderSystem.depthMask(false);
                RenderSystem.enableBlend();

                // The core orb exists only before impact. Travel is passed to the shader as 1 once
                // age reaches 60 and as 0 before that.
                if (age < 92) {
                    RenderSystem.defaultBlendFunc();
                    RenderSystem.setShader(() -> shader);
                    shader.method_34582("Time").method_1251(s);
                    shader.method_34582("Charge").method_1251((float) charge);
                    shader.method_34582("Travel").method_1251(age >= 60 ? 1 : 0);
                    var b = class_289.method_1348().method_1349();
                    b.method_1328(class_293.class_5596.field_27382, class_290.field_20887);
                    EnergyRenderer.billboard(
                            b, m, new EnergyRenderer.Frame(camera.method_1020(core)),
                            core, radius, WHITE, 1
                    );
                    // The orb is drawn immediately, before the blend function is switched for the
                    // additive batches below.
                    class_286.method_43433(b.method_1326());
                }

                RenderSystem.setShader(() -> EnergyRenderer.shader);
                // additive blending: src alpha, one
                RenderSystem.blendFunc(770, 1);

                // Geometry goes into b until EnergyRenderer.finish draws it below, after the
                // phase-specific shapes.
                var b = EnergyRenderer.begin(s, 2);
                var direction = new EnergyRenderer.Frame(e.aim);
                var up = new EnergyRenderer.Frame(new class_243(0, 1, 0));

                // Charging phase: five spiral ribbons of 24 segments each. At p = 0 a ribbon
                // starts 1.9 below the core at radius (.9 + .7 × charge) + radius, and at p = 1 it
                // ends level with the core at the core radius. Alpha and width rise with p.
                if (age < 60) {
                    for (int i = 0; i < 5; i++) {
                        class_243 last = null;
                        for (int j = 0; j <= 24; j++) {
                            double p = j / 24.0;
                            double angle = i * Math.PI * 2 / 5 + s * (.55 + i * .025) + p * 5.5;
                            double r = (1.0 - p) * (.9 + .7 * charge) + radius;
                            class_243 pt = core.method_1031(Math.cos(angle) * r, -1.9 * (1 - p), Math.sin(angle) * r);
                            // The first point of each spiral only seeds last, so 24 segments come
                            // from 25 points.
                            if (last != null)
                                EnergyRenderer.ribbon(
                                        b, m, last, pt, direction.u,
                                        .006 + .009 * p,
                                        StardustBreakerMath.prism(i * .2 + p * .11),
                                        (float) (charge * .30 * p)
                                );
                            last = pt;
                        }
                    }
                    // Three tilted rings around the core, with even and odd indices spinning in
                    // opposite directions at .60 and −.55 radians per second.
                    for (int i = 0; i < 3; i++) {
                        double angle = s * (i % 2 == 0 ? .60 : -.55) + i * 2.1;
                        var plane = new EnergyRenderer.Frame(
                                new class_243(Math.cos(angle) * .7, .75, Math.sin(angle) * .7)
                        );
                        EnergyRenderer.ring(
                                b, m, plane, core, radius * (1.3 + i * .12),
                                .008, LAVENDER, (float) charge * .36F
                        );
                    }
                    // A faint ground ring centred 1.6 below the eye, widening with charge.
                    EnergyRenderer.ring(
                            b, m, up,
                            e.eye.method_1031(0, -1.6, 0),
                            .85 + .3 * charge,
                            .014, LAVENDER, (float) charge * .15F
                    );
                } else if (age < 92) {
                    // The tail length in ticks grows with time since launch and caps at 9 from age
                    // 69. For example, at age 64 the tail is 4, so segment i samples the path at
                    // age − 4i/32.
                    double tail = Math.min(9.0F, age - 60);
                    for (int strand = 0; strand < 4; strand++) {
                        for (int i = 0; i < 32; i++) {
                            double behind = tail * i / 32.0;
                            double behind2 = tail * (i + 1) / 32.0;
                            double p = i / 32.0;
                            // Four strands sit a quarter turn apart and twist along the tail.
                            // Their offset from the path grows with p while width and alpha
                            // shrink, so each strand fans out and fades toward its far end.
                            double angle = strand * 1.57 + behind * .95;
                            class_243 a = StardustBreakerMath.path(
                                            e.origin, e.contact, e.aim, age - behind)
                                    .method_1019(direction.u.method_1021(Math.cos(angle) * radius * p * .6))
                                    .method_1019(direction.v.method_1021(Math.sin(angle) * radius * p * .6));
                            class_243 d = StardustBreakerMath.path(
                                            e.origin, e.contact, e.aim, age - behind2)
                                    .method_1019(direction.u.method_1021(Math.cos(angle + .2) * radius * p * .6))
                                    .method_1019(direction.v.method_1021(Math.sin(angle + .2) * radius * p * .6));
                            EnergyRenderer.ribbon(
                                    b, m, a, d, direction.u,
                                    .010 + .022 * (1 - p),
                                    StardustBreakerMath.prism(strand * .22 + s * .035),
                                    (float) Math.pow(1 - p, 1.3) * .55F
                            );
                        }
                    }
                } else {
                    // Impact phase: t counts ticks since 92. flash decays exponentially, for
                    // example t = 3.5 gives about .37. ringFade also falls with the smoothed value
                    // and with the effect's overall fade.
                    double t = age - 92.0F;
                    double flash = Math.exp(-t / 3.5);
                    double ringFade = (1 - StardustBreakerMath.smooth((t - 7) / 37.0)) * fade;
                    // Three rings at the contact point in the aim plane, the horizontal plane and
                    // one fixed tilted plane, expanding at .12 + .016i blocks per tick from .30,
                    // with thickness boosted by flash.
                    for (int i = 0; i < 3; i++) {
                        var plane = i == 0 ? direction
                                : i == 1 ? up
                                : new EnergyRenderer.Frame(new class_243(.6, .7, .3));
                        EnergyRenderer.ring(
                                b, m, plane, e.contact,
                                .30 + t * (.12 + i * .016),
                                .034 + .055 * flash,
                                StardustBreakerMath.prism(i * .3 + s * .07),
                                (float) ringFade * .52F
                        );
                    }

                    // Twenty-eight rays are spread over a sphere: theta steps by 2.399963 radians,
                    // y runs evenly from about .964 down to −.964, and ring = √(1 − y²) keeps each
                    // ray at unit length.
                    for (int i = 0; i < 28; i++) {
                        double theta = i * 2.399963;
                        double y = 1.0 - 2.0 * (i + .5) / 28.0;
                        double ring = Math.sqrt(1.0 - y * y);
                        class_243 ray = new class_243(
                                Math.cos(theta) * ring,
                                y,
                                Math.sin(theta) * ring
                        );
                        // Each ray's inner end moves out at .055 per tick and its outer end at
                        // .16, so the streak lengthens as it travels.
                        class_243 a = e.contact.method_1019(
                                ray.method_1021(.4 + t * .055)
                        );
                        class_243 d = e.contact.method_1019(
                                ray.method_1021(1.4 + t * .16)
                        );
                        EnergyRenderer.ribbon(
                                b, m, a, d, StardustBreakerMath.side(ray),
                                .016, StardustBreakerMath.prism(i / 28.0),
                                (float) ringFade * .36F
                        );
                    }
                }

                EnergyRenderer.finish(b);

                // A second batch for the glow billboards, sparks and motes.
                b = EnergyRenderer.begin(s, 3);
                if (age < 92) {
                    var facing = new EnergyRenderer.Frame(camera.method_1020(core));
                    EnergyRenderer.billboard(
                            b, m, facing, core, radius * 4.2,
                            LAVENDER, .16F
                    );
                    EnergyRenderer.billboard(
                            b, m, facing, core, radius * 1.9,
                            WHITE, .055F
                    );
                    // Spark count depends only on whether visualQuality is 0 (38 sparks) or not
                    // (90 sparks).
                    int count = BigBangMod.CONFIG.visualQuality == 0 ? 38 : 90;
                    for (int i = 0; i < count; i++) {
                        // Each spark's p cycles through 0..1, advancing .55 per second and offset
                        // by .618033 per index, so spark 1 starts at .618 when s is 0.
                        double p = (s * .55 + i * .618033) % 1;
                        double angle = i * 2.399963 + s * .65;
                        // While charging, sparks spiral inward from up to 1.8 beyond the radius
                        // and 1.8 below the core. In travel they trail the path up to 10 ticks
                        // back, clamped so they never sample before age 60.
                        double r = radius + (1 - p) * (age < 60 ? 1.8 : .8);
                        class_243 pt = age < 60
                                ? core.method_1031(Math.cos(angle) * r, -1.8 * (1 - p), Math.sin(angle) * r)
                                : StardustBreakerMath.path(e.origin, e.contact, e.aim, Math.max(60, age - p * 10))
                                .method_1019(direction.u.method_1021(Math.cos(angle) * p * .38))
                                .method_1019(direction.v.method_1021(Math.sin(angle) * p * .38));
                        var facingP = new EnergyRenderer.Frame(camera.method_1020(pt));
                        // sin(pπ) is zero at both ends of a spark's cycle, so sparks appear and
                        // vanish smoothly, peaking at .6 × charge when p is .5.
                        float pointAlpha = (float) (charge * Math.sin(p * Math.PI) * .6);
                        EnergyRenderer.billboard(
                                b, m, facingP, pt, .035,
                                StardustBreakerMath.prism(i * .618), pointAlpha
                        );
                        EnergyRenderer.billboard(
                                b, m, facingP, pt, .095,
                                WHITE, pointAlpha * .13F
                        );
                    }
                } else {
                    double t = age - 92.0F;
                    double flash = PresentationTimeline.impactFlash(t);
                    EnergyRenderer.billboard(
                            b, m, new EnergyRenderer.Frame(camera.method_1020(e.contact)),
                            e.contact, 1.5 + t * .025, WHITE, (float) flash * .7F
                    );
                    EnergyRenderer.billboard(
                            b, m, new EnergyRenderer.Frame(camera.method_1020(e.contact)),
                            e.contact, 4.2 + t * .01, LAVENDER, (float) flash * .28F
                    );

                    // Motes are drawn only when the hit is both confirmed and lethal.
                    if (e.confirmed && e.lethal) {
                        int sample = 0;
                        // Thins the motes by the active presentation budget, at least 1, doubled
                        // when the contact is more than 96 blocks away (compared as squared
                        // distances). For example, a budget of 3 on a far contact draws every
                        // sixth mote.
                        int stride = Math.max(1, PresentationBudget.active())
                                * (camera.method_1025(e.contact) > 96 * 96 ? 2 : 1);
                        for (Mote mote : motes(e)) {
                            // The post-increment tests the old count, so mote 0 is always drawn
                            // whatever the stride.
                            if (sample++ % stride != 0) continue;
                            double dt = t - mote.birth;
                            // Motes are skipped before their birth tick and after their life ends.
                            if (dt < 0 || dt > mote.life) continue;
                            double life = dt / mote.life;
                            double angle = mote.phase + dt * .025;
                            // Spread and rise both accelerate with time. At dt = 10 the spread is
                            // .09 + .24 = .33 and the rise is .27 + .01 = .28.
                            double spread = .0009 * dt * dt + .024 * dt;
                            class_243 pt = e.position().method_1019(mote.local)
                                    .method_1031(
                                            Math.cos(angle) * spread,
                                            .027 * dt + .0001 * dt * dt,
                                            Math.sin(angle) * spread
                                    );
                            var facingP = new EnergyRenderer.Frame(camera.method_1020(pt));
                            // Alpha ramps in over the first 3 ticks, decays as (1 − life)^1.5, and
                            // follows the effect's overall fade.
                            float alpha = (float) (Math.min(1, dt / 3) * Math.pow(1 - life, 1.5) * fade);
                            float[] color = StardustBreakerMath.prism(
                                    mote.phase / (Math.PI * 2) + dt * .001
                            );
                            EnergyRenderer.billboard(
                                    b, m, facingP, pt, mote.size * 1.45,
                                    color, alpha * .73F
                            );
                            EnergyRenderer.billboard(
                                    b, m, facingP, pt, mote.size * 4.5,
                                    color, alpha * .10F
                            );
                            // Only motes larger than .03 get the small white centre.
                            if (mote.size > .03)
                                EnergyRenderer.billboard(
                                        b, m, facingP, pt, mote.size * .48,
                                        WHITE, alpha * .70F
                                );
                        }
                    }
                }
                EnergyRenderer.finish(b);
            }
        } finally {
            // Runs even if a draw throws, so the pushed matrix is popped and depth writes,
            // culling, blending and the shader are restored for later rendering.
            ms.method_22909();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RESET.method_1244();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShader(class_757::method_34541);
        }
    }
}
