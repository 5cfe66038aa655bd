/*
 * Draws the glowing disc effects for three client-side collections in DiscClient: discs being
 * charged by players, discs in flight, and short impact bursts. render sets the shared blend,
 * depth and cull state once, then loops over each entry. For each entry it updates the shader's
 * Time uniform and calls the geometry methods. Each geometry method sets Progress and Layer, fills
 * a quad buffer around the entry's centre relative to the camera, and draws it. The static detail
 * field is written before each entry's geometry and read by mesh, corona, wake and inwardWisps, so
 * it must be set first. Every point is built from a Frame of side, forward and normal directions,
 * and vertex emits it with one fixed warm tint.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.BigBangMod;
import dev.bigbang.DiscMath;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_5944;
import net.minecraft.class_757;

import org.joml.Matrix4f;

public final class DiscRenderer {
    /**
     * Set from outside this class; render draws nothing while it is null.
     */
    public static class_5944 shader;
    /**
     * Segment count shared by the geometry methods. detail() only ever returns 56 or 28, and the
     * other methods compare it with 28 to halve their own counts.
     */
    private static int detail = 56;
    // Unit circle sampled at 112 steps; the extra entry closes the loop.
    private static final double[][] CIRCLE = new double[113][2];
    static {
        for (int i = 0; i <= 112; i++) {
            final double a = (i * Math.PI * 2.0) / 112.0;
            CIRCLE[i][0] = Math.cos(a);
            CIRCLE[i][1] = Math.sin(a);
        }
    }

    public static void render(final WorldRenderContext context) {
        final class_310 client = class_310.method_1551();
        // Returns before touching any render state when there is no shader, no loaded world, or
        // nothing to draw.
        if (shader == null || client.field_1687 == null || (DiscClient.CHARGES.isEmpty() && DiscClient.SHOTS.isEmpty() && DiscClient.HITS.isEmpty())) return;
        try (CinematicScreenPass ignored = new CinematicScreenPass()) {
        final class_243 camera = context.camera().method_19326();
        float ticks = context.tickDelta();
        // Default Time in seconds: the world time value is reduced modulo 24000 to keep the float
        // small, the partial tick is added, and the sum is divided by 20. Each loop below
        // overwrites it per entry.
        float time = (client.field_1687.method_8510() % 24_000L + ticks) / 20F;
        RenderSystem.setShader(() -> shader);
        shader.method_34582("Time").method_1251(time);
        RenderSystem.enableBlend();
        // GL_SRC_ALPHA, GL_ONE: additive blending
        RenderSystem.blendFunc(770, 1);
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so the translucent layers do not hide each other.
        RenderSystem.depthMask(false);
        // Culling is off so the quads show from either face of the disc.
        RenderSystem.disableCull();
        // The finally block restores the default blend, depth writes, culling and shader even if a
        // draw throws.
        try {
        for (DiscClient.Charge charge : DiscClient.CHARGES.values()) {
            class_1657 player = client.field_1687.method_18470(charge.owner());
            // Charges whose owner is not found in the current world are skipped.
            if (player == null) continue;
            // For a charge, Time counts seconds since the charge started. It is clamped at 0 so
            // that a start later than the current world time cannot give negative animation.
            time = (float) Math.max(0.0, (client.field_1687.method_8510() - charge.start() + ticks) / 20.0);
            shader.method_34582("Time").method_1251(time);
            detail = detail(camera, charge.centre(ticks));
            final double p = charge.progress(ticks);
            // Grows from 0.22 toward the charge's own radius. When smooth returns 0 the radius is
            // 0.22; when it returns 1 the radius equals charge.radius().
            final double radius = 0.22 + (charge.radius() - 0.22) * DiscMath.smooth(p);
            // Up wobbles around world vertical, tilting by at most about 0.024 in x and z.
            final class_243 up = new class_243(Math.sin(time * 1.9) * 0.024, 1.0, Math.cos(time * 1.7) * 0.024).method_1029();
            // Side is the x axis with its part along up removed, then normalised, so it stays
            // perpendicular to the wobbling up. up's x component serves as the dot product because
            // the other components of the x axis are zero.
            final class_243 side = new class_243(1.0, 0.0, 0.0).method_1020(up.method_1021(up.field_1352)).method_1029();
            final DiscMath.Frame frame = new DiscMath.Frame(side.method_1036(up).method_1029(), side, up);
            // Bobs the centre vertically by up to 0.035.
            final class_243 centre = charge.centre(ticks).method_1031(0.0, Math.sin(time * 2.2) * 0.035, 0.0);
            mesh(context.matrixStack(), camera, centre, frame, radius, p, 0.94);
            corona(context.matrixStack(), camera, centre, frame, radius, p, time, 0.75);
            inwardWisps(context.matrixStack(), camera, centre, frame, radius, p, time);
        }
        // A squared cull distance, so it compares directly with the squared-distance values tested
        // per shot below.
        final double maxDistance = Math.pow(DiscMath.spaceThreshold(client.field_1690.method_42503().method_41753()), 2.0);
        for (DiscClient.Shot shot : DiscClient.SHOTS) {
            final class_243 centre = shot.centre(ticks);
            // Shots farther than the threshold get no geometry at all.
            if (centre.method_1025(camera) > maxDistance) continue;
            // Shot time counts from castStarted using DiscClient.now(), not world time.
            time = (float) Math.max(0.0, (DiscClient.now() - shot.castStarted + ticks) / 20.0);
            shader.method_34582("Time").method_1251(time);
            detail = detail(camera, centre);
            final DiscMath.Frame orbit = DiscMath.frame(shot.aim);
            // launch eases with age over the first 6 ticks, so a new shot starts with the
            // charge-style wobbling upright normal and turns toward the orbit normal of its aim.
            // At age 3 the argument to smooth is 0.5.
            final double launch = DiscMath.smooth(shot.age(ticks) / 6.0);
            final class_243 normal = new class_243(Math.sin(time * 1.9) * 0.024, 1.0, Math.cos(time * 1.7) * 0.024).method_1029()
                    .method_35590(orbit.normal(), launch)
                    .method_1029();
            // Same construction as for charges: the orbit side minus its component along the
            // blended normal, giving a side perpendicular to that normal.
            final class_243 y = orbit.side().method_1020(normal.method_1021(orbit.side().method_1026(normal))).method_1029();
            final DiscMath.Frame frame = new DiscMath.Frame(y.method_1036(normal).method_1029(), y, normal);
            // Shots use full progress and alpha, a fainter corona than charges, and a wake
            // trailing behind them.
            mesh(context.matrixStack(), camera, centre, frame, shot.radius, 1.0, 1.0);
            corona(context.matrixStack(), camera, centre, frame, shot.radius, 1.0, time, 0.55);
            wake(context.matrixStack(), camera, centre, frame, shot.aim, shot.radius, shot.age(ticks));
        }
        for (DiscClient.Hit hit : DiscClient.HITS) {
            shader.method_34582("Time").method_1251((client.field_1687.method_8510() - hit.start() + ticks) / 20F);
            // Hits use an 18-tick lifetime: t is 0 at the hit and reaches 1 after 18 ticks, from
            // which point impactSparks draws nothing.
            double t = (client.field_1687.method_8510() - hit.start() + ticks) / 18.0F;
            // Spark extent starts at 0.4 and grows 0.3 per unit of width, capped at 2.2. Width 4
            // gives 1.6; width 7 would give 2.5 and is clipped to 2.2.
            impactSparks(context.matrixStack(), camera, hit.centre(), DiscMath.frame(hit.aim()), Math.min(2.2, 0.4 + hit.width() * 0.3), t);
        }
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShader(class_757::method_34541);
        }
        }
    }

    // Lower detail for low quality settings, distant discs or a busy presentation budget.
    private static int detail(final class_243 camera, final class_243 centre) {
        // Returns 28 when visualQuality is 0, when the disc is beyond 64 units (tested squared
        // against 4096), or when PresentationBudget.active() exceeds 3; otherwise returns 56.
        return BigBangMod.CONFIG.visualQuality == 0 || centre.method_1025(camera) > 64.0 * 64.0
                || PresentationBudget.active() > 3 ? 28 : 56;
    }

    /**
     * Returns the offset of table entry index on a circle of the given radius in the side–forward
     * plane, lifted by height along the normal. index must lie in 0..112.
     */
    private static class_243 sample(final DiscMath.Frame frame, final int index, final double radius, final double height) {
        return frame.side().method_1021(CIRCLE[index][0] * radius)
                .method_1019(frame.forward().method_1021(CIRCLE[index][1] * radius))
                .method_1019(frame.normal().method_1021(height));
    }

    private static void wake(final class_4587 pose, final class_243 camera, final class_243 centre, final DiscMath.Frame frame, final class_243 aim, final double radius, final double age) {
        // Nothing is drawn until the shot has some age, so the wake length is never zero or
        // negative.
        if (age <= 0.0) return;
        pose.method_22903();
        // Geometry is positioned relative to the camera, which keeps vertex coordinates small.
        pose.method_22904(centre.field_1352 - camera.field_1352, centre.field_1351 - camera.field_1351, centre.field_1350 - camera.field_1350);
        final Matrix4f matrix = pose.method_23760().method_23761();
        shader.method_34582("Progress").method_1251(1F);
        shader.method_34582("Layer").method_1251(1F);
        final class_287 buffer = class_289.method_1348().method_1349();
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_20887);
        // Draws 3 or 5 streaks, spread across the disc from -0.85 to +0.85 of the radius. With 5
        // lines, across takes -0.85, -0.425, 0, 0.425 and 0.85; lines - 1 is never zero.
        final int lines = detail == 28 ? 3 : 5;
        // The wake lengthens by 1.6 per tick of age until it caps at 6.5, just after age 4.
        final double length = Math.min(age * 1.6, 6.5);
        for (int line = 0; line < lines; line++) {
            final double across = ((double) line / (lines - 1) - 0.5) * 1.7;
            final class_243 edge = frame.side().method_1021(radius * across);
            for (int step = 0; step < 10; step++) {
                for (int corner = 0; corner < 4; corner++) {
                    // Corners 0 and 1 sit at this step and corners 2 and 3 at the next. v is 0 on
                    // corners 0 and 3 and 1 on corners 1 and 2, so each group of four forms one
                    // quad.
                    final double u = (step + (corner >= 2 ? 1 : 0)) / 10.0;
                    final double v = corner == 0 || corner == 3 ? 0.0 : 1.0;
                    // Each streak runs backward from the disc edge along the aim for the current
                    // length. Its thickness along the normal grows from 0.08 at the disc to 0.18
                    // at the tail.
                    final class_243 p = edge.method_1019(aim.method_1021(-u * length)).method_1019(frame.normal().method_1021((v - 0.5) * (0.08 + 0.1 * u)));
                    // Alpha falls off quadratically: 0.24 at the disc, 0.06 halfway, and 0 at the
                    // tail.
                    vertex(buffer, matrix, p, u, v, 0.24 * (1.0 - u) * (1.0 - u));
                }
            }
        }
        class_286.method_43433(buffer.method_1326());
        pose.method_22909();
    }

    private static void mesh(final class_4587 pose, final class_243 camera, final class_243 centre, final DiscMath.Frame frame, final double radius, final double progress, final double alpha) {
        pose.method_22903();
        pose.method_22904(centre.field_1352 - camera.field_1352, centre.field_1351 - camera.field_1351, centre.field_1350 - camera.field_1350);
        final Matrix4f matrix = pose.method_23760().method_23761();
        shader.method_34582("Progress").method_1251((float) progress);
        shader.method_34582("Layer").method_1251(0F);
        final class_287 buffer = class_289.method_1348().method_1349();
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_20887);
        // With detail 56 each segment spans 2 table steps (a = 2s, b = 2s + 2); with detail 28 it
        // spans 4.
        for (int s = 0; s < detail; s++) {
            final int a = s * 112 / detail;
            final int b = (s + 1) * 112 / detail;
            // Each quad repeats the centre as its first and last corner, so it renders as a
            // triangle. Together these fill a disc at height 0.025 with 1.18 times the radius.
            vertex(buffer, matrix, frame.normal().method_1021(0.025), 0.5, 0.5, alpha);
            // Texture coordinates reach 0.59 from the centre, so the rim maps slightly outside
            // 0..1.
            vertex(buffer, matrix, sample(frame, a, radius * 1.18, 0.025), 0.5 + CIRCLE[a][0] * 0.59, 0.5 + CIRCLE[a][1] * 0.59, alpha);
            vertex(buffer, matrix, sample(frame, b, radius * 1.18, 0.025), 0.5 + CIRCLE[b][0] * 0.59, 0.5 + CIRCLE[b][1] * 0.59, alpha);
            vertex(buffer, matrix, frame.normal().method_1021(0.025), 0.5, 0.5, alpha);
        }
        // Second pass: a band around the rim at the plain radius, 0.13 tall, drawn at 74% of the
        // disc's alpha.
        for (int s = 0; s < detail; s++) {
            final int a = s * 112 / detail;
            final int b = (s + 1) * 112 / detail;
            for (int corner = 0; corner < 4; corner++) {
                final int i = corner < 2 ? a : b;
                final double h = (corner == 0 || corner == 3 ? -0.065 : 0.065);
                vertex(buffer, matrix, sample(frame, i, radius, h), 0.5 + CIRCLE[i][0] * 0.5, 0.5 + CIRCLE[i][1] * 0.5, alpha * 0.74);
            }
        }
        class_286.method_43433(buffer.method_1326());
        pose.method_22909();
    }

    private static void corona(final class_4587 pose, final class_243 camera, final class_243 centre, final DiscMath.Frame frame, final double radius, final double progress, final double time, final double alpha) {
        pose.method_22903();
        pose.method_22904(centre.field_1352 - camera.field_1352, centre.field_1351 - camera.field_1351, centre.field_1350 - camera.field_1350);
        final Matrix4f matrix = pose.method_23760().method_23761();
        shader.method_34582("Progress").method_1251((float) progress);
        shader.method_34582("Layer").method_1251(1F);
        final class_287 buffer = class_289.method_1348().method_1349();
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_20887);
        // Low detail halves both the number of arcs and the steps per arc.
        final int arcs = detail == 28 ? 5 : 9;
        final int steps = detail == 28 ? 14 : 28;
        for (int arc = 0; arc < arcs; arc++) {
            final double direction = arc % 2 == 0 ? 1.0 : -1.0;
            // Even arcs turn one way and odd arcs the other as time passes, faster as progress
            // nears 1. Consecutive arcs start 2.39996 rad apart so they do not line up.
            final double start = arc * 2.39996 + direction * (time * 2.7 + progress * progress * 2.5);
            // arc % 3 cycles span through 1.0, 1.32 and 1.64 rad, and ring through 0.84, 0.917 and
            // 0.994 of the radius.
            final double span = 1.0 + (arc % 3) * 0.32;
            final double ring = 0.84 + (arc % 3) * 0.077;
            for (int step = 0; step < steps; step++) {
                for (int corner = 0; corner < 4; corner++) {
                    final double u = (double) (step + (corner >= 2 ? 1 : 0)) / steps;
                    final double angle = start + span * u;
                    final double v = corner == 0 || corner == 3 ? 0.0 : 1.0;
                    // Arcs are widest mid-span: 1.2% of the radius at the ends and 2% at the
                    // middle.
                    final double width = radius * (0.012 + 0.008 * Math.sin(Math.PI * u));
                    final double r = radius * (ring + 0.016 * Math.sin(angle * 3.0 + time * 2.0)) + (v - 0.5) * width;
                    // Even arcs bow above the disc and odd arcs below it. Height runs from 0.075
                    // at the ends to 0.175 plus 1.8% of the radius at the middle.
                    final double height = ((arc % 2 == 0 ? 1 : -1) * (0.075 + Math.sin(Math.PI * u) * (0.10 + radius * 0.018)));
                    // Alpha scales from 30% at progress 0 to 100% at progress 1.
                    vertex(buffer, matrix, point(frame, angle, r, height), u, v, alpha * (0.30 + 0.70 * progress));
                }
            }
        }
        class_286.method_43433(buffer.method_1326());
        pose.method_22909();
    }

    private static void inwardWisps(final class_4587 pose, final class_243 camera, final class_243 centre, final DiscMath.Frame frame, final double radius, final double progress, final double time) {
        // Wisps appear only once progress reaches 0.07.
        if (progress < 0.07) return;
        pose.method_22903();
        pose.method_22904(centre.field_1352 - camera.field_1352, centre.field_1351 - camera.field_1351, centre.field_1350 - camera.field_1350);
        final Matrix4f matrix = pose.method_23760().method_23761();
        shader.method_34582("Progress").method_1251((float) progress);
        shader.method_34582("Layer").method_1251(2F);
        final class_287 buffer = class_289.method_1348().method_1349();
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_20887);
        final int wisps = detail == 28 ? 7 : 14;
        final int steps = detail == 28 ? 11 : 22;
        for (int wisp = 0; wisp < wisps; wisp++) {
            final double phase = wisp * 2.39996 + time * 0.85;
            // Each wisp loops through a 0..1 cycle, offset by 0.137 per wisp. Opacity is 0 at both
            // ends of the cycle and peaks at 0.5, so a wisp fades out instead of jumping when its
            // cycle wraps.
            final double cycle = (time * 0.65 + wisp * 0.137) % 1.0;
            final double opacity = Math.sin(cycle * Math.PI) * (0.22 + progress * 0.48);
            for (int step = 0; step < steps; step++) {
                for (int corner = 0; corner < 4; corner++) {
                    final double u = (double) (step + (corner >= 2 ? 1 : 0)) / steps;
                    final double v = corner == 0 || corner == 3 ? 0.0 : 1.0;
                    // path runs from cycle * 0.7 at the tail to 0.44 more at the head, so over a
                    // whole cycle it spans 0 to 1.14.
                    final double path = cycle * 0.70 + u * 0.44;
                    final double angle = phase - path * 1.45;
                    // The radius shrinks as path grows while the angle decreases, giving an inward
                    // spiral. It is 1.45 times the disc radius at path 0 and about 0.22 times at
                    // path 1.14.
                    final double r = radius * (1.45 - path * 1.08);
                    // At least 0.015 wide at the middle, tapering to 0 at both ends.
                    final double width = Math.max(0.015, radius * 0.016) * Math.sin(Math.PI * u);
                    // The tail starts 0.42 below the disc and the head reaches the disc plane,
                    // with a lift of up to 0.10 mid-path.
                    final double height = -0.42 * (1.0 - u) + 0.10 * Math.sin(path * Math.PI);
                    vertex(buffer, matrix, point(frame, angle, r + (v - 0.5) * width, height), u, v, opacity);
                }
            }
        }
        class_286.method_43433(buffer.method_1326());
        pose.method_22909();
    }

    private static void impactSparks(final class_4587 pose, final class_243 camera, final class_243 centre, final DiscMath.Frame frame, final double extent, final double age) {
        // Sparks are drawn only while age lies in [0, 1).
        if (age < 0.0 || age >= 1.0) return;
        pose.method_22903();
        pose.method_22904(centre.field_1352 - camera.field_1352, centre.field_1351 - camera.field_1351, centre.field_1350 - camera.field_1350);
        final Matrix4f matrix = pose.method_23760().method_23761();
        shader.method_34582("Progress").method_1251(1F);
        shader.method_34582("Layer").method_1251(1F);
        final class_287 buffer = class_289.method_1348().method_1349();
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_20887);
        final int sparks = 16;
        for (int spark = 0; spark < sparks; spark++) {
            final double angle = spark * 2.39996;
            // scatter lies between 0.55 and 1.0 and varies from spark to spark.
            final double scatter = 0.55 + 0.45 * Math.sin(spark * 1.71) * Math.sin(spark * 1.71);
            // The inner end moves outward with age while the length shrinks by (1 - age), so
            // sparks fly out and shorten to nothing.
            final double from = extent * (0.12 + age * 1.8) * scatter;
            final double to = from + extent * (0.35 + 0.32 * scatter) * (1.0 - age);
            final double halfWidth = extent * 0.028 * (1.0 - age);
            // A direction in the disc plane at right angles to the spark's outward direction, used
            // to give each streak its width.
            final class_243 cross = frame.side().method_1021(-Math.sin(angle)).method_1019(frame.forward().method_1021(Math.cos(angle)));
            final double height = Math.sin(spark * 2.83) * age * 0.45;
            // At age 0.5, alpha is 0.85 * 0.25 = 0.2125.
            final double alpha = 0.85 * (1.0 - age) * (1.0 - age);
            vertex(buffer, matrix, point(frame, angle, from, height).method_1020(cross.method_1021(halfWidth)), 0.0, 0.0, alpha);
            vertex(buffer, matrix, point(frame, angle, from, height).method_1019(cross.method_1021(halfWidth)), 0.0, 1.0, alpha);
            vertex(buffer, matrix, point(frame, angle, to, height).method_1019(cross.method_1021(halfWidth)), 1.0, 1.0, alpha);
            vertex(buffer, matrix, point(frame, angle, to, height).method_1020(cross.method_1021(halfWidth)), 1.0, 0.0, alpha);
        }
        class_286.method_43433(buffer.method_1326());
        pose.method_22909();
    }

    /**
     * Same as sample, but takes any angle instead of a table index.
     */
    private static class_243 point(final DiscMath.Frame frame, final double angle, final double radius, final double height) {
        return frame.side().method_1021(Math.cos(angle) * radius)
                .method_1019(frame.forward().method_1021(Math.sin(angle) * radius))
                .method_1019(frame.normal().method_1021(height));
    }

    /**
     * Writes position, then colour, then texture coordinates, then ends the vertex; this order
     * must match the format each caller sets on the buffer. The colour is a fixed warm tint, and
     * only alpha varies.
     */
    private static void vertex(final class_287 buffer, final Matrix4f matrix, final class_243 point, final double u, final double v, final double alpha) {
        buffer.method_22918(matrix, (float) point.field_1352, (float) point.field_1351, (float) point.field_1350)
                .method_22915(1F, 0.95F, 0.72F, (float) alpha)
                .method_22913((float) u, (float) v)
                .method_1344();
    }
}
